/*
 * Implements SAML 2.0 as a pluggable protocol for the authentication service, covering both the
 * local identity provider and the local service provider on each configured HTTP interface.
 * Construction registers XML helpers; initialize must run next, because it picks the interfaces,
 * derives the provider ID and builds one entity descriptor per interface, which
 * getMetadataDocument, buildString and the attribute methods later read. Trusted partners are
 * loaded from metadata through parsing, validation, optional key replacement from saved updated
 * metadata, encryption-algorithm pruning and certificate checks. Each one is then attached
 * crosswise: trusted identity providers go to the local service provider, and trusted service
 * providers go to the local identity provider.
 */
package internal.osp.oidp.service.saml2;

import internal.atlaslite.jcce.crypto.HashAlgorithm;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.exception.CoreReflectionException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.util.AtomizedStrings;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessage;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlEnc;
import internal.atlaslite.jcce.xml.w3c.XmlKeyIdentification;
import internal.atlaslite.jcce.xml.w3c.displayfilters.XMLDisplayFilterInstances;
import internal.atlaslite.jcce.xml.w3c.displayfilters.XMLDisplayFilterText;
import internal.atlaslite.jcce.xml.w3c.displayfilters.XMLDisplayPath;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPKeys;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.util.URLUtil;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.protocol.saml2.CFGSAML2IDP;
import internal.osp.oidp.configuration.protocol.saml2.CFGSAML2IDPAccessSettings;
import internal.osp.oidp.configuration.protocol.saml2.CFGSAML2Protocol;
import internal.osp.oidp.configuration.protocol.saml2.CFGSAML2SP;
import internal.osp.oidp.configuration.protocol.saml2.CFGSAML2SPAccessSettings;
import internal.osp.oidp.configuration.protocol.saml2.CFGSAML2SPAttribute;
import internal.osp.oidp.configuration.protocol.xmlenc.CFGKeyManagementAlgorithm;
import internal.osp.oidp.configuration.xml.schema.CFGAttribute;
import internal.osp.oidp.configuration.xml.schema.CFGTrustedEntity;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthnContext;
import internal.osp.oidp.service.configuration.ConfigurationManager;
import internal.osp.oidp.service.protocol.DiscoveryProtocol;
import internal.osp.oidp.service.protocol.TrustedProviderEncryptingProtocol;
import internal.osp.oidp.service.protocol.profile.ProviderDiscoveryProfile;
import internal.osp.oidp.service.protocol.protocol.AuthnRequest;
import internal.osp.oidp.service.protocol.provider.Entity;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.saml2.assertion.SAML2AssertionConstants;
import internal.osp.oidp.service.saml2.assertion.SAML2Attribute;
import internal.osp.oidp.service.saml2.assertion.SAML2AuthnContext;
import internal.osp.oidp.service.saml2.authority.xml.ConfiguratorSaml2;
import internal.osp.oidp.service.saml2.profile.SAML2ProviderDiscoveryProfile;
import internal.osp.oidp.service.saml2.protocol.SAML2AuthnProxyRequest;
import internal.osp.oidp.service.saml2.protocol.SAML2AuthnRequest;
import internal.osp.oidp.service.saml2.protocol.SAML2SolicitedAuthnRequest;
import internal.osp.oidp.service.saml2.protocol.SAML2UnsolicitedAuthnRequest;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedAttrProvider;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedIdentityProvider;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedServiceProvider;
import internal.osp.oidp.service.saml2.provider.metadata.AttributeAuthorityDescriptor;
import internal.osp.oidp.service.saml2.provider.metadata.EntityDescriptor;
import internal.osp.oidp.service.saml2.provider.metadata.IDPSSODescriptor;
import internal.osp.oidp.service.saml2.provider.metadata.RoleDescriptor;
import internal.osp.oidp.service.saml2.provider.metadata.SAML2KeyDescriptor;
import internal.osp.oidp.service.saml2.provider.metadata.SPSSODescriptor;
import internal.osp.oidp.service.saml2.provider.policy.SAML2IDPAccessPolicy;
import internal.osp.oidp.service.saml2.provider.policy.SAML2SPAccessPolicy;
import internal.osp.oidp.service.servlets.handler.BaseHandler;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.servlet.http.HttpServletRequest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * SAML 2.0 protocol implementation for the local identity and service providers.
 */
public class SAML2Protocol
  extends
  TrustedProviderEncryptingProtocol<CFGSAML2Protocol, CFGSAML2SPAccessSettings, CFGSAML2IDPAccessSettings, CFGSAML2SPAttribute, CFGAttribute>
  implements DiscoveryProtocol {

  /**
   * Display filter for the text at the Assertion/AttributeStatement/Attribute/AttributeValue
   * element path, all in the SAML assertion namespace. The constructor registers it once per
   * protocol instance.
   */
  private static final XMLDisplayFilterText FILTER_SAML_ASSERTION = new XMLDisplayFilterText(new XMLDisplayPath(
    CollectionUtil.<QName>finalCollection(
      new QName("Assertion", SAML2AssertionConstants.SAML_NS),
      new QName("AttributeStatement", SAML2AssertionConstants.SAML_NS),
      new QName("Attribute", SAML2AssertionConstants.SAML_NS),
      new QName("AttributeValue", SAML2AssertionConstants.SAML_NS))));

  /**
   * Kept as a list of entries rather than a map, so one class URI can serve several internal
   * types. PreviousSession covers PREVIOUS_SESSION and TOKEN, Kerberos covers both Kerberos types,
   * TimeSyncToken covers HOTP and TOTP, and unspecified covers BIOMETRIC and OTHER. The list is
   * handed to setAuthnClasses during initialize.
   */
  private static final Collection<? extends java.util.Map.Entry<String, AuthClassType>> AUTHN_CLASS_REFS =
    CollectionUtil.finalCollection(
      CollectionUtil.newEntry("urn:oasis:names:tc:SAML:2.0:ac:classes:PreviousSession", AuthClassType.PREVIOUS_SESSION),
      CollectionUtil.newEntry("urn:oasis:names:tc:SAML:2.0:ac:classes:PreviousSession", AuthClassType.TOKEN),
      CollectionUtil.newEntry("urn:oasis:names:tc:SAML:2.0:ac:classes:InternetProtocol", AuthClassType.INTERNET_PROTOCOL),
      CollectionUtil.newEntry("urn:oasis:names:tc:SAML:2.0:ac:classes:Password", AuthClassType.PASSWORD),
      CollectionUtil.newEntry("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport", AuthClassType.PROTECTED_PASSWORD),
      CollectionUtil.newEntry("urn:oasis:names:tc:SAML:2.0:ac:classes:X509", AuthClassType.X509),
      CollectionUtil.newEntry("urn:oasis:names:tc:SAML:2.0:ac:classes:Kerberos", AuthClassType.KERBEROS),
      CollectionUtil.newEntry("urn:oasis:names:tc:SAML:2.0:ac:classes:Kerberos", AuthClassType.SPNEGO_KERBEROS),
      CollectionUtil.newEntry("urn:oasis:names:tc:SAML:2.0:ac:classes:Smartcard", AuthClassType.SMARTCARD),
      CollectionUtil.newEntry("urn:oasis:names:tc:SAML:2.0:ac:classes:SmartcardPKI", AuthClassType.SMARTCARDPKI),
      CollectionUtil.newEntry("urn:oasis:names:tc:SAML:2.0:ac:classes:TimeSyncToken", AuthClassType.HOTP),
      CollectionUtil.newEntry("urn:oasis:names:tc:SAML:2.0:ac:classes:TimeSyncToken", AuthClassType.TOTP),
      CollectionUtil.newEntry("urn:oasis:names:tc:SAML:2.0:ac:classes:MobileOneFactorUnregistered", AuthClassType.MOBILE_ONE_FACTOR_UNREGISTERED),
      CollectionUtil.newEntry("urn:oasis:names:tc:SAML:2.0:ac:classes:MobileTwoFactorUnregistered", AuthClassType.MOBILE_TWO_FACTOR_UNREGISTERED),
      CollectionUtil.newEntry("urn:oasis:names:tc:SAML:2.0:ac:classes:MobileOneFactorContract", AuthClassType.MOBILE_ONE_FACTOR_CONTRACT),
      CollectionUtil.newEntry("urn:oasis:names:tc:SAML:2.0:ac:classes:MobileTwoFactorContract", AuthClassType.MOBILE_TWO_FACTOR_CONTRACT),
      CollectionUtil.newEntry("urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified", AuthClassType.BIOMETRIC),
      CollectionUtil.newEntry("urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified", AuthClassType.OTHER));

  /**
   * Short identifiers for each concrete AuthnRequest class. getAuthnRequest resolves the "ic"
   * attribute of a session envelope through the reverse map, so the identifiers must stay unique
   * and unchanged for stored session data to load.
   */
  private static final Map<? extends Class<? extends SAML2AuthnRequest>, ? extends String> AR_CLASS_TO_ID =
    CollectionUtil.<Class<? extends SAML2AuthnRequest>, String>finalHashMap(
      CollectionUtil.newEntry(SAML2SolicitedAuthnRequest.class, "sr"),
      CollectionUtil.newEntry(SAML2UnsolicitedAuthnRequest.class, "ur"),
      CollectionUtil.newEntry(SAML2AuthnProxyRequest.class, "pr"));

  /**
   * Reverse of AR_CLASS_TO_ID, built once at class load; for example "ur" resolves to
   * SAML2UnsolicitedAuthnRequest.class.
   */
  private static final Map<? extends String, ? extends Class<? extends SAML2AuthnRequest>> ID_TO_AR_CLASS =
    CollectionUtil.finalReverseMap(AR_CLASS_TO_ID);

  /**
   * Any descriptor with an {@link SPSSODescriptor} section.
   */
  public static final EntityDescriptor.DescriptorFilter SP_FILTER = new SPDescriptorFilter();

  /**
   * Any descriptor with an {@link IDPSSODescriptor} section.
   */
  public static final EntityDescriptor.DescriptorFilter IDP_FILTER = new IDPDescriptorFilter();

  /**
   * Also used as a path component of the SSO and SLO URLs in registerSessionStrings, and as the
   * prefix of the self-provider IDs, for example "saml2-self-IDP".
   */
  public static String getProtocolId() {
    return "saml2";
  }

  @Override
  public String getId() {
    return getProtocolId();
  }

  /**
   * Entity descriptors keyed by HTTP interface, filled only by initialize. A primary interface and
   * its subsidiary interfaces map to the same descriptor instance, so any change to one is seen
   * through all of those keys.
   */
  private final Map<CFGOHTTPInterface, EntityDescriptor> m_descriptors;
  /**
   * Attribute authority descriptor taken from the descriptor of the last interface processed in
   * initialize. Each pass of that loop overwrites it.
   */
  private AttributeAuthorityDescriptor m_attrDescriptor;

  public SAML2Protocol(
    final NIDPAuthenticationService service,
    final CFGSAML2Protocol config,
    final Properties props)
    throws CoreInitializationException {
    super(service, config, props);

    // Sized for about three interfaces; more entries simply make the map grow.
    m_descriptors = new HashMap<CFGOHTTPInterface, EntityDescriptor>(
      CollectionUtil.getHashInitialCapacity(3));

    // Registers the SAML entity resolver, the assertion display filter and the handler URL
    // commands. Any CoreException from these is wrapped, so a failed registration stops the
    // protocol from being built.
    try {
      SAML2EntityResolver.register();
      XMLDisplayFilterInstances.getInstance().register(FILTER_SAML_ASSERTION);
      SAML2Handler.registerURLCommandMap();
    } catch (CoreException e) {
      throw new CoreInitializationException("Error constructing SAML2 protocol.", e);
    }
  }

  /**
   * The default signature settings are SHA-256 digests, exclusive canonicalization and X.509
   * certificate key identification. Encrypted data carries no key identification by default.
   */
  @Override
  protected HashAlgorithm getDefaultSignatureDigestAlgorithm() {
    return HashAlgorithm.SHA_256;
  }

  @Override
  protected String getDefaultSignatureC14nAlgorithm() {
    return "http://www.w3.org/2001/10/xml-exc-c14n#";
  }

  @Override
  protected XmlKeyIdentification getDefaultSignatureKeyIdentification() {
    return XmlKeyIdentification.X509_CERTIFICATE;
  }

  @Override
  protected XmlKeyIdentification getDefaultEncryptionKeyIdentification() {
    return XmlKeyIdentification.NONE;
  }

  /**
   * Only RSA keys are supported, and they map to RSA-OAEP with MGF1. Any other key algorithm, such
   * as EC, throws IllegalArgumentException instead of falling back.
   */
  @Override
  protected String getDefaultKeyManagementAlgorithm(
    final PublicKey key) {
    String answer;
    final String algorithm = key.getAlgorithm();
    if ("RSA".equals(algorithm)) {
      answer = "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p";
    } else {
      throw new IllegalArgumentException("Encryption key algorithm " + algorithm + " not supported");
    }
    return answer;
  }

  /**
   * Picks the strongest AES-GCM variant that the security properties report as available. For
   * example, with AES256Available absent and AES192Available TRUE, the result is aes192-gcm. The
   * 128-bit variant is the fallback when neither flag is TRUE. A value that is not a Boolean fails
   * the cast.
   */
  @Override
  protected String getDefaultContentEncryptionAlgorithm() {
    final Boolean aes256 = (Boolean) getSecurityProperties().get("AES256Available");
    if ((aes256 != null) && aes256.booleanValue()) {
      return "http://www.w3.org/2009/xmlenc11#aes256-gcm";
    }
    final Boolean aes192 = (Boolean) getSecurityProperties().get("AES192Available");
    if ((aes192 != null) && aes192.booleanValue()) {
      return "http://www.w3.org/2009/xmlenc11#aes192-gcm";
    }
    return "http://www.w3.org/2009/xmlenc11#aes128-gcm";
  }

  @Override
  public String getIndicator() {
    return "saml";
  }

  @Override
  public String getIntroCookieName() {
    return "_saml_idp";
  }

  /**
   * URL-decodes the stored cookie value. If decoding throws for any reason, the raw value is
   * returned unchanged, so a malformed cookie does not end the request.
   */
  @Override
  public String getIntroCookie(final String value) {
    String answer;
    try {
      answer = URLUtil.urlDecode(value);
    } catch (Exception e) {
      answer = value;
    }
    return answer;
  }

  /**
   * Counterpart of getIntroCookie. It URL-encodes the value and falls back to the unencoded value
   * if encoding throws.
   */
  @Override
  public String setIntroCookie(final String value) {
    String answer;
    try {
      answer = URLUtil.urlEncode(value);
    } catch (Exception e) {
      answer = value;
    }
    return answer;
  }

  /**
   * Lookup uses the exact class, so a subclass of a mapped class is not found and throws
   * IllegalStateException. The result is drawn from the same identifiers that getAuthnRequest
   * resolves from the "ic" attribute.
   */
  public static <T extends SAML2AuthnRequest> String getImplClassId(
    final Class<? extends T> clazz)
    throws IllegalStateException {
    final String answer = AR_CLASS_TO_ID.get(clazz);
    if (answer == null) {
      throw new IllegalStateException("Unmapped SAML2 AuthnRequest class");
    }
    return answer;
  }

  /**
   * Rebuilds a request stored in a session data envelope. It maps the "ic" attribute to a class
   * and reflectively calls that class's static getFactory(MeProvider, String, service,
   * Properties), passing null for the String. The factory then builds the request from the
   * envelope's child elements, and fromXML fills it from the envelope itself.
   */
  @Override
  public AuthnRequest getAuthnRequest(
    final Element eltDataEnc,
    final MeProvider me,
    final boolean fIsMe,
    final Properties props)
    throws CoreException {
    final String rawClassId = XMLUtil.getAttributeNS(eltDataEnc, Namespace.NULL, "ic");

    final Class<? extends SAML2AuthnRequest> deserializeClass = ID_TO_AR_CLASS.get(rawClassId);
    // A missing or unknown "ic" value, such as data written under a different identifier, ends
    // here with a severe CoreException.
    if (deserializeClass == null) {
      throw new CoreException(
        new LoggableMessageBuilder(
          "Error resolving SAML2AuthnRequest class identifier to class; identifier=\"" + rawClassId + "\"")
            .level(Level.SEVERE)
            .build());
    }

    XMLBaseFactory factory;
    try {
      final Method method =
        deserializeClass.getMethod("getFactory", MeProvider.class, String.class, NIDPAuthenticationService.class, Properties.class);
      // The invocation target is null because getFactory is expected to be static. Any reflection
      // failure, including an exception thrown inside getFactory, is rethrown as
      // CoreReflectionException.
      factory = (XMLBaseFactory) method.invoke(null, me, null, getService(), props);
    } catch (final NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
      | InvocationTargetException e) {
      throw new CoreReflectionException("Unable to resolve factory for serialized SAML2 AuthnRequest", e);
    }
    final SAML2AuthnRequest ar = (SAML2AuthnRequest) factory.newInstance(XMLUtil.getChildElements(eltDataEnc));
    // The factory returns null when none of the child elements is a request it recognizes.
    if (ar == null) {
      throw new CoreException(
        new LoggableMessage("No SAML authentication request found in session data envelope.", Level.SEVERE));
    }
    ar.fromXML(eltDataEnc);
    return ar;
  }

  /**
   * Follows the same resolution steps as getAuthnRequest and differs only in the last step, where
   * fromXmlConcise reads the envelope instead of fromXML. Both methods must change together if the
   * envelope format or the factory signature changes.
   */
  @Override
  public AuthnRequest getAuthnRequestConcise(
    final Element eltDataEnc,
    final MeProvider me,
    final boolean fIsMe,
    final Properties props)
    throws CoreException {
    final String rawClassId = XMLUtil.getAttributeNS(eltDataEnc, Namespace.NULL, "ic");

    final Class<? extends SAML2AuthnRequest> deserializeClass = ID_TO_AR_CLASS.get(rawClassId);
    if (deserializeClass == null) {
      throw new CoreException(
        new LoggableMessageBuilder(
          "Error resolving SAML2AuthnRequest class identifier to class; identifier=\"" + rawClassId + "\"")
            .level(Level.SEVERE)
            .build());
    }

    XMLBaseFactory factory;
    try {
      final Method method =
        deserializeClass.getMethod("getFactory", MeProvider.class, String.class, NIDPAuthenticationService.class, Properties.class);
      factory = (XMLBaseFactory) method.invoke(null, me, null, getService(), props);
    } catch (final NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
      | InvocationTargetException e) {
      throw new CoreReflectionException("Unable to resolve factory for serialized SAML2 AuthnRequest", e);
    }
    final SAML2AuthnRequest ar = (SAML2AuthnRequest) factory.newInstance(XMLUtil.getChildElements(eltDataEnc));
    if (ar == null) {
      throw new CoreException(
        new LoggableMessage("No SAML authentication request found in session data envelope.", Level.SEVERE));
    }
    ar.fromXmlConcise(eltDataEnc);
    return ar;
  }

  @Override
  public void initialize(
    final ConfigurationManager cm)
    throws CoreInitializationException {
    // The interfaces must be set first, because the provider ID is derived from the primary
    // interface. For example, a primary path ending in ".../saml2" gives a provider ID ending in
    // ".../saml2/metadata".
    setHTTPInterfaces(cm.getHttpInterfaces(getConfig().getInterfaceRefIds(), HTTP_INTERFACE_COMPARATOR));
    setProviderId(getPath(getPrimaryHTTPInterface()).appendPathComponent("metadata").toString());

    // The configurator receives this protocol instance and builds one entity descriptor for each
    // interface passed to configure.
    final ConfiguratorSaml2 cfg = new ConfiguratorSaml2(getService(), getConfig(), this, cm, getSecurityProperties());

    // The builder logs at FINER and FINEST and is closed by try-with-resources even when configure
    // throws.
    try (
      final LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging())) {
      StringUtil.labelTerse(lmb, "Creating SAML 2.0 runtime configuration", 0);
      for (final CFGOHTTPInterface httpIf : getHTTPInterfaces()) {
        StringUtil.toStringAbbreviatedTerse(lmb, "Interface", httpIf, 1);
        final EntityDescriptor ed = cfg.configure(getProviderID(), httpIf, lmb, 1);
        // The descriptor is stored under the interface and, a few lines below, under each of its
        // subsidiaries, so a lookup by any of them finds the same metadata.
        m_descriptors.put(httpIf, ed);
        m_attrDescriptor = ed.getAttributeDescriptor();
        for (final CFGOHTTPInterface subsidiary : getSubsidiaryInterfaces(httpIf)) {
          m_descriptors.put(subsidiary, ed);
        }
      }
    }

    // Runs after the descriptors are built. initializeEntityIdAtoms is the last step of
    // initialization.
    setAuthnClasses(AUTHN_CLASS_REFS);

    initializeEntityIdAtoms();
  }

  /**
   * Registers every string that request handling may repeat, for each interface. These are the
   * provider IDs of the local identity and service providers, the IDs of their trusted entities,
   * and the SSO and SLO endpoint URLs. A side that is not configured (null) is skipped.
   */
  @Override
  public void registerSessionStrings(
    final AtomizedStrings allRequestsAtomStrings) {
    for (final CFGOHTTPInterface httpIf : getHTTPInterfaces()) {
      final MeProvider meIdp = getMeIDP(httpIf);
      if (meIdp != null) {
        allRequestsAtomStrings.register(meIdp.getProviderID());
        for (final Entity tp : meIdp.getTrustedEntities()) {
          allRequestsAtomStrings.register(tp.getProviderID());
        }
      }

      final MeProvider meSp = getMeSP(httpIf);
      if (meSp != null) {
        allRequestsAtomStrings.register(meSp.getProviderID());
        for (final Entity tp : meSp.getTrustedEntities()) {
          allRequestsAtomStrings.register(tp.getProviderID());
        }
      }

      // The SSO and SLO URLs are each built on a fresh copy of this base, so appending "saml2/sso"
      // does not leak into the SLO URL. For example, base ".../x" gives ".../x/saml2/sso" and
      // ".../x/saml2/slo".
      final GenericURI base = new GenericURI(OSPRequestContext.getRequestInterfaceBaseUrl(
        httpIf,
        1595,
        OSPContext.getOSPContext().getWebAppContextPath(),
        getService().getTenant().getId(),
        getService().getId()).toString());
      final GenericURI sso = new GenericURI(base);
      sso.appendPathComponent(getId());
      sso.appendPathComponent("sso");
      allRequestsAtomStrings.register(sso.toString());

      final GenericURI slo = new GenericURI(base);
      slo.appendPathComponent(getId());
      slo.appendPathComponent("slo");
      allRequestsAtomStrings.register(slo.toString());
    }
  }

  @Override
  public void shutdown() {
  }

  @Override
  public Collection<? extends String> getWhitelistEndpoints() {
    return Collections.emptyList();
  }

  /**
   * When the superclass maps the type to no class URIs (null or empty), the SAML unspecified class
   * is returned, so callers always get at least one URI.
   */
  @Override
  public Collection<? extends String> getProtocolClasses(
    final AuthClassType type) {
    Collection<? extends String> answer = super.getProtocolClasses(type);
    if (CollectionUtil.isEmpty(answer)) {
      answer = Collections.singleton("urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified");
    }
    return answer;
  }

  /**
   * An interface that was not recorded in initialize, including one that is not a subsidiary of a
   * configured interface, is rejected with HTTP 400.
   */
  public Document getMetadataDocument(
    final CFGOHTTPInterface httpIf)
    throws CoreRequestException {
    final EntityDescriptor descriptor = m_descriptors.get(httpIf);
    if (descriptor == null) {
      throw new CoreRequestException("Unrecognized HTTP interface", XdasOutcome.XDAS_OUT_POLICY_VIOLATION, 400);
    }
    // The signature is cleared on the shared descriptor object, which also serves the interface's
    // subsidiaries, before the document is rendered.
    descriptor.clearSignature();
    return descriptor.toDocument();
  }

  @Override
  public ProviderDiscoveryProfile getDiscoveryProfile(
    final NIDPSession session)
    throws Exception {
    return new SAML2ProviderDiscoveryProfile(getService(), session);
  }

  /**
   * Selects the local identity or service provider for the interface according to fIsIDP. When
   * that role has no local provider on the interface, the request fails with HTTP 404.
   */
  @Override
  public BaseHandler getHandler(
    final CFGOHTTPInterface httpIf,
    final boolean fIsIDP)
    throws CoreRequestException {
    final MeProvider me = getMe(httpIf, fIsIDP);
    if (me == null) {
      throw new CoreRequestException(
        "No local SAML 2.0 " + (fIsIDP ? "Identity" : "Service") + " Provider for interface",
        XdasOutcome.XDAS_OUT_INVALID_INPUT,
        404);
    }
    return SAML2Handler.getInstance(getService(), me);
  }

  public SAML2AuthnContext getContext() {
    return new SAML2AuthnContext(getService());
  }

  /**
   * Maps a NameID format URI to an integer code. Null and the SAML 1.1 unspecified format both
   * give 3, and transient gives 2. Persistent gives 0 for IdP-initiated SSO and 1 otherwise. Any
   * other URI also gives 1, so a custom format is treated like SP-initiated persistent.
   */
  @Override
  public int getTranslatedNameIDPolicy(
    final String policy,
    final boolean fIdPInitiateSSO) {
    int res;
    if (policy == null) {
      res = 3;
    } else if (policy.equals("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent")) {
      res = fIdPInitiateSSO ? 0 : 1;
    } else if (policy.equals("urn:oasis:names:tc:SAML:2.0:nameid-format:transient")) {
      res = 2;
    } else if (policy.equals("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified")) {
      res = 3;
    } else {
      res = 1;
    }
    return res;
  }

  /**
   * Uses SP_FILTER, so the first entity in the metadata that has an SP section is chosen.
   * addDescriptor then attaches the resulting trusted provider to the local identity provider.
   */
  @Override
  public TrustedProvider loadTrustedSP(
    final CFGTrustedEntity<? extends CFGSAML2SPAccessSettings, ? extends CFGSAML2SPAttribute> tp,
    final CFGOHTTPInterface httpIf,
    final LogMessageBuilder lmb,
    final int indentLevel)
    throws CoreInitializationException {
    return loadTrustedProvider(tp, SP_FILTER, httpIf, lmb, indentLevel);
  }

  @Override
  public void unloadTrustedSP(
    final TrustedProvider tsp,
    final CFGOHTTPInterface httpIf) {
    removeDescriptor(tsp, httpIf);
  }

  /**
   * Uses IDP_FILTER. addDescriptor attaches the result to the local service provider, and also
   * attaches an attribute provider when the metadata has an attribute authority.
   */
  @Override
  public TrustedProvider loadTrustedIDP(
    final CFGTrustedEntity<? extends CFGSAML2IDPAccessSettings, ? extends CFGAttribute> tp,
    final CFGOHTTPInterface httpIf,
    final LogMessageBuilder lmb,
    final int indentLevel)
    throws CoreInitializationException {
    return loadTrustedProvider(tp, IDP_FILTER, httpIf, lmb, indentLevel);
  }

  @Override
  public void unloadTrustedIDP(
    final TrustedProvider tsp,
    final CFGOHTTPInterface httpIf) {
    removeDescriptor(tsp, httpIf);
  }

  /**
   * Any exception from getMetadata is wrapped in CoreInitializationException. A null result is
   * also turned into an exception, which the catch below wraps again with the general "Failed to
   * load metadata" message.
   */
  private byte[] obtainMetadata(
    final CFGTrustedEntity<?, ?> configuredTrustedProvider,
    final LogMessageBuilder lmb,
    final int indentLevel)
    throws CoreInitializationException {
    byte[] metadata;
    try {
      metadata = getMetadata(configuredTrustedProvider, lmb, indentLevel);
      if (metadata == null) {
        throw new CoreInitializationException("Failed to load metadata; load returned null");
      }
    } catch (final Exception e) {
      throw new CoreInitializationException("Failed to load metadata", e);
    }
    return metadata;
  }

  /**
   * Loads one trusted partner. It fetches and parses the metadata with the configured schema
   * check, validates the chosen entity, and may swap in keys from saved updated metadata. It then
   * sets an implicit provider ID if none was configured, prunes encryption algorithms, and
   * registers the result for the interface.
   */
  private TrustedProvider loadTrustedProvider(
    final CFGTrustedEntity<?, ?> configuredTrustedProvider,
    final EntityDescriptor.DescriptorFilter filter,
    final CFGOHTTPInterface httpIf,
    final LogMessageBuilder lmb,
    final int indentLevel)
    throws CoreInitializationException {
    EntityDescriptor descriptor;

    final int indent = indentLevel;
    final byte[] metadata = obtainMetadata(configuredTrustedProvider, lmb, indent);

    StringUtil.labelTerse(lmb, "Parsing metadata document", indent);
    StringUtil.toStringTerse(
      lmb,
      "Validate against schema",
      Boolean.valueOf(configuredTrustedProvider.isValidateMetadataSchema()),
      indent + 1);
    descriptor = EntityDescriptor.getDescriptorFromMetadata(
      getService(),
      metadata,
      configuredTrustedProvider.isValidateMetadataSchema(),
      getSecurityProperties(),
      filter);
    // A null descriptor, meaning no entity matched the filter, is rejected here before any further
    // use.
    validateDescriptor(descriptor, lmb, indent + 1);

    if (configuredTrustedProvider.getMetadata() != null) {
      // Only entities with configured metadata are checked for saved, updated metadata. A null
      // result means no replacement, and the configured descriptor stays unchanged.
      final byte[] newMetadata = checkForUpdatedMetadata(metadata, descriptor, lmb, indent + 1);
      if (newMetadata != null) {
        if (lmb.isLoggableTerse()) {
          StringUtil.messageTerse(
            lmb,
            "Replacing keys in configured metadata with keys from saved, automatically-updated "
              + "metadata for provider \"" + descriptor.getProviderID() + "\"",
            indent + 1);
        }
        // The saved metadata is parsed without schema validation, and only its key descriptors are
        // used. Everything else in the configured descriptor is kept.
        final EntityDescriptor newDescriptor =
          EntityDescriptor.getDescriptorFromMetadata(
            getService(),
            newMetadata,
            false,
            getSecurityProperties(),
            filter);
        validateDescriptor(newDescriptor, lmb, indent + 1);
        // Keys are replaced only for roles present in both versions. An IDP section missing from
        // either document leaves the configured IDP keys in place.
        if ((descriptor.getIDPDescriptor() != null) && (newDescriptor.getIDPDescriptor() != null)) {
          if (lmb.isLoggableTerse()) {
            int keyNum;
            StringUtil.labelTerse(lmb, "Configured IDP keys", indent + 2);
            keyNum = 1;
            for (final SAML2KeyDescriptor kd : descriptor.getIDPDescriptor().getKeyDescriptors()) {
              StringUtil.toStringTerse(lmb, "Key", Integer.valueOf(keyNum++), indent + 3);
              kd.log(lmb, 4);
            }
            StringUtil.labelTerse(lmb, "Updated IDP keys", indent + 2);
            keyNum = 1;
            for (final SAML2KeyDescriptor kd : newDescriptor.getIDPDescriptor().getKeyDescriptors()) {
              StringUtil.toStringTerse(lmb, "Key", Integer.valueOf(keyNum++), indent + 3);
              kd.log(lmb, 4);
            }
          }
          descriptor.getIDPDescriptor().setKeyDescriptors(newDescriptor.getIDPDescriptor().getKeyDescriptors());
        }
        if ((descriptor.getSPDescriptor() != null) && (newDescriptor.getSPDescriptor() != null)) {
          if (lmb.isLoggableTerse()) {
            int keyNum;
            StringUtil.labelTerse(lmb, "Configured SP keys", indent + 2);
            keyNum = 1;
            for (final SAML2KeyDescriptor kd : descriptor.getSPDescriptor().getKeyDescriptors()) {
              StringUtil.toStringTerse(lmb, "Key", Integer.valueOf(keyNum++), indent + 3);
              kd.log(lmb, 4);
            }
            StringUtil.labelTerse(lmb, "Updated SP keys", indent + 2);
            keyNum = 1;
            for (final SAML2KeyDescriptor kd : newDescriptor.getSPDescriptor().getKeyDescriptors()) {
              StringUtil.toStringTerse(lmb, "Key", Integer.valueOf(keyNum++), indent + 3);
              kd.log(lmb, 4);
            }
          }
          descriptor.getSPDescriptor().setKeyDescriptors(newDescriptor.getSPDescriptor().getKeyDescriptors());
        }
      }
    }

    // When no provider ID was configured, the entity ID from the metadata becomes the implicit
    // provider ID.
    if (configuredTrustedProvider.getProviderId() == null) {
      configuredTrustedProvider.setImplicitProviderId(descriptor.getProviderID());
    }

    adjustEncryptionMethods(configuredTrustedProvider, descriptor);

    return addDescriptor(
      configuredTrustedProvider.getId(),
      configuredTrustedProvider.getDisplayName(),
      descriptor,
      configuredTrustedProvider.isIDP(),
      configuredTrustedProvider.isValidateMetadataCert(),
      httpIf);
  }

  /**
   * Unless the configured metadata asks to ignore encryption methods, it rejects RSA-OAEP-MGF1P
   * entries that name an MGF, and drops AES content algorithms larger than the runtime allows.
   * When methods are ignored, both algorithm lists are set to null on every key descriptor of
   * every role.
   */
  private void adjustEncryptionMethods(
    final CFGTrustedEntity<?, ?> configuredTrustedProvider,
    final EntityDescriptor descriptor)
    throws CoreInitializationException {
    if ((configuredTrustedProvider.getMetadata() == null) || !configuredTrustedProvider.getMetadata().isIgnoreEncryptionMethods()) {
      final int maxAESKeySize = OSPKeys.getMaxAesKeySize(getSecurityProperties());
      for (final RoleDescriptor role : descriptor.getRoleDescriptors()) {
        for (final SAML2KeyDescriptor kd : role.getKeyDescriptors()) {
          for (final CFGKeyManagementAlgorithm kma : kd.getKeyManagementAlgorithms()) {
            // One such entry anywhere in the metadata fails the whole load instead of being
            // skipped.
            if ("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p".equals(kma.getAlgorithm()) && !kma.getMGF().isEmpty()) {
              throw new CoreInitializationException(
                "Invalid md:EncryptionMethod:http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p may not specify xenc11:MGF");
            }
          }
          // Drop AES algorithms whose key size exceeds what this runtime supports
          final Collection<String> cea = new ArrayList<String>(kd.getContentEncryptionAlgorithms());
          // The list is copied first so entries can be removed while iterating. For example, with
          // a maximum AES key size of 128, aes256-gcm (256 bits) is dropped and aes128-gcm is
          // kept. Algorithms that are not AES are always kept.
          for (final Iterator<String> iter = cea.iterator(); iter.hasNext();) {
            final String ea = iter.next();
            if (XmlEnc.isAESAlgorithm(ea) && (XmlEnc.getExactKeySize(ea) > maxAESKeySize)) {
              iter.remove();
            }
          }
          kd.setContentEncryptionAlgorithms(cea);
        }
      }
    } else {
      for (final RoleDescriptor role : descriptor.getRoleDescriptors()) {
        for (final SAML2KeyDescriptor kd : role.getKeyDescriptors()) {
          kd.setKeyManagementAlgorithms(null);
          kd.setContentEncryptionAlgorithms(null);
        }
      }
    }
  }

  /**
   * Static, so other code can apply the same check to any parsed descriptor. It rejects null and
   * any descriptor whose validate call reports errors. The errors are logged only when terse
   * logging is enabled, and the message collection is closed in all cases.
   */
  public static void validateDescriptor(
    final EntityDescriptor descriptor,
    final LogMessageBuilder lmb,
    final int indentLevel)
    throws CoreInitializationException {
    if (descriptor == null) {
      throw new CoreInitializationException("No appropriate descriptor found in metadata.");
    }
    try (
      final ValidationMessages messages = new ValidationMessages()) {
      descriptor.validate(messages);
      if (messages.anyErrors()) {
        if (lmb.isLoggableTerse()) {
          StringUtil.toStringTerse(lmb, "Load failed", "Descriptor could not be created", indentLevel);
          for (final ValidationMessage msg : messages.errors()) {
            StringUtil.messageTerse(lmb, msg.toString(), indentLevel + 1);
          }
        }
        throw new CoreInitializationException("Descriptor validation failed.");
      }
    }
  }

  /**
   * m_attrDescriptor is the attribute authority of the last interface configured in initialize; it
   * is null, and the first attribute throws, when no identity provider is configured.
   */
  public void addAttributeAuthorityDescriptor(
    final SAML2Attribute[] attributes) {
    // Each attribute is added in array order, and an empty array does nothing.
    for (final SAML2Attribute attr : attributes) {
      m_attrDescriptor.addAttribute(attr);
    }
  }

  /**
   * Registers this server's own IdP role with the local identity provider as a trusted identity
   * provider named "saml2-self-IDP". Its access point is this protocol's provider ID. It requires
   * the interface to have a local identity provider.
   */
  public void addSelfProvider(
    final CFGSAML2IDP idpproto,
    final IDPSSODescriptor idpDescriptor,
    final CFGOHTTPInterface httpIf)
    throws CoreInitializationException {
    final String providerId = getProtocolId() + "-self-IDP";
    final SAML2TrustedIdentityProvider sidp = new SAML2TrustedIdentityProvider(
      getService(),
      providerId,
      providerId, // REVIEW: should specify a nice, presentable name
      idpDescriptor);
    sidp.setHandleEmptySLORequest(idpproto.isHandleEmptySLO());
    final SAML2IDPAccessPolicy policy = new SAML2IDPAccessPolicy(getService());

    // Assertions from the self IdP are limited to the configured single-use token lifetime.
    policy.setMaxAssertionLifetime(getSingleUseTokenMaxLifetime());
    sidp.setAccessPoint(getProviderID(), policy, false);
    getMeIDP(httpIf).addTrustedEntity(sidp);
  }

  /**
   * Registers the server's own SP role with the local service provider as a trusted service
   * provider named "saml2-self-SP". It uses a default SP access policy and requires a local
   * service provider on the interface.
   */
  public void addSelfProvider(
    final CFGSAML2SP spproto,
    final SPSSODescriptor spDescriptor,
    final CFGOHTTPInterface httpIf)
    throws CoreInitializationException {
    final String providerId = getProtocolId() + "-self-SP";
    final SAML2TrustedServiceProvider ssp = new SAML2TrustedServiceProvider(
      getService(),
      providerId,
      providerId, // REVIEW: should specify a nice, presentable name
      spDescriptor);
    final SAML2SPAccessPolicy policy = new SAML2SPAccessPolicy(getService());
    ssp.setAccessPoint(getProviderID(), policy, false);
    getMeSP(httpIf).addTrustedEntity(ssp);
  }

  /**
   * Builds a trusted identity or service provider from the matching role of the descriptor,
   * depending on fIDP. If the descriptor lacks that role, loading fails. When validateCert is set,
   * the provider's signing and encryption certificates must pass the CRL and OCSP check before it
   * is attached.
   */
  private TrustedProvider addDescriptor(
    final String accountAlias,
    final String providerAlias,
    final EntityDescriptor descriptor,
    final boolean fIDP,
    final boolean validateCert,
    final CFGOHTTPInterface httpIf)
    throws CoreInitializationException {
    if (descriptor == null) {
      throw new CoreInitializationException("No appropriate descriptor found in metadata");
    }
    if (fIDP) {
      final IDPSSODescriptor idpd = descriptor.getIDPDescriptor();
      if (idpd != null) {
        final SAML2TrustedIdentityProvider tidp = new SAML2TrustedIdentityProvider(
          getService(),
          accountAlias,
          providerAlias,
          idpd);
        if (validateCert && !checkCRLandOCSP(
          OIDPEndUserResDesc.SYSEVENTS_INVALIDCERT_TYPE_SAML2_TIDP,
          tidp.getProviderID(),
          idpd.getSigningCertificates(),
          idpd.getEncryptionCertificates())) {
          throw new CoreInitializationException("Provider certificates could not be validated.");
        }
        if (descriptor.getAttributeDescriptor() != null) {
          tidp.setAttrProvider(new SAML2TrustedAttrProvider(descriptor.getAttributeDescriptor()));
        }
        // A trusted identity provider is attached to the local service provider, which consumes
        // its assertions, and the same provider object is returned to the caller.
        getMeSP(httpIf).addTrustedEntity(tidp);
        return tidp;
      }
      throw new CoreInitializationException("No IDP descriptor found in metadata");
    }
    final SPSSODescriptor spd = descriptor.getSPDescriptor();
    if (spd != null) {
      final SAML2TrustedServiceProvider tsp = new SAML2TrustedServiceProvider(
        getService(),
        accountAlias,
        providerAlias, spd);
      if (validateCert && !checkCRLandOCSP(
        OIDPEndUserResDesc.SYSEVENTS_INVALIDCERT_TYPE_SAML2_TSP,
        tsp.getProviderID(),
        spd.getSigningCertificates(),
        spd.getEncryptionCertificates())) {
        throw new CoreInitializationException("Provider certificates could not be validated.");
      }
      // A trusted service provider is attached to the local identity provider, which issues
      // assertions to it.
      getMeIDP(httpIf).addTrustedEntity(tsp);
      return tsp;
    }
    throw new CoreInitializationException("No SP descriptor found in metadata");
  }

  /**
   * Mirrors the attachment done in addDescriptor. It removes from the local SP for a trusted IdP
   * and from the local IdP for a trusted SP. Any other provider type is ignored.
   */
  private void removeDescriptor(
    final TrustedProvider tp,
    final CFGOHTTPInterface httpIf) {
    if (tp instanceof SAML2TrustedIdentityProvider) {
      getMeSP(httpIf).removeTrustedEntity(tp);
    } else if (tp instanceof SAML2TrustedServiceProvider) {
      getMeIDP(httpIf).removeTrustedEntity(tp);
    }
  }

  /**
   * Always returns AuthClassType.MOBILE_TEST, whatever the configuration.
   */
  public AuthClassType getECPContextClass() {
    //TODO: make this something cleaner
    return AuthClassType.MOBILE_TEST;
  }

  /**
   * Returns the given session unchanged, so this protocol adds no bearer-token authentication
   * step.
   */
  @Override
  public NIDPSession defaultBearerTokenAuthentication(NIDPSession session, HttpServletRequest request, AuthnContext context) {
    return session;
  }

  @Override
  public StringBuilder buildString(
    StringBuilder sb,
    int indentLevel) {
    // With more than one interface, each descriptor is listed under its interface, so a shared
    // descriptor appears once per interface that uses it. With one interface, only that descriptor
    // is printed. The attribute authority descriptor is printed in both cases.
    sb = super.buildString(sb, indentLevel);
    if (getHTTPInterfaces().size() > 1) {
      StringUtil.label(sb, "Descriptors by interface", indentLevel + 1);
      for (final CFGOHTTPInterface httpIf : getHTTPInterfaces()) {
        StringUtil.toStringAbbreviated(sb, "Interface", httpIf, indentLevel + 2);
        StringUtil.toString(sb, m_descriptors.get(httpIf), indentLevel + 3);
      }
    } else {
      StringUtil.toString(sb, m_descriptors.get(CollectionUtil.getFirst(getHTTPInterfaces())), indentLevel + 1);
    }
    StringUtil.toString(sb, m_attrDescriptor, indentLevel + 1);
    return sb;
  }

  /**
   * Returns the first entity that has an SP section, in the order the collection iterates. It
   * returns null when none has one, which validateDescriptor then rejects.
   */
  private static class SPDescriptorFilter
    implements EntityDescriptor.DescriptorFilter {

    @Override
    public EntityDescriptor select(
      final Collection<? extends EntityDescriptor> descriptors) {
      for (final EntityDescriptor md : descriptors) {
        if (md.getSPDescriptor() != null) {
          return md;
        }
      }
      return null;
    }
  }

  /**
   * Returns the first entity that has an IDP section, and null when none does. Only the first
   * match is used, even if the metadata holds several identity providers.
   */
  private static class IDPDescriptorFilter
    implements EntityDescriptor.DescriptorFilter {

    @Override
    public EntityDescriptor select(
      final Collection<? extends EntityDescriptor> descriptors) {
      for (final EntityDescriptor md : descriptors) {
        if (md.getIDPDescriptor() != null) {
          return md;
        }
      }
      return null;
    }
  }

}
