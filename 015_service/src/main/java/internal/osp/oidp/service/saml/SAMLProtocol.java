/*
 * Implements the SAML 1.x protocol for the authentication service. The constructor registers an
 * XML entity resolver, a display filter that hides assertion attribute values, and the handler URL
 * commands. initialize() must then run: it builds one EntityDescriptor per HTTP interface and
 * keeps it in m_descriptors, which getMetadataDocument() reads. Trusted partners are loaded by
 * fetching their metadata bytes, parsing them with a SAML 2 descriptor filter, and wrapping the
 * result in a SAML 2 provider object marked as SAML 1. After an optional certificate check, that
 * provider joins the matching local MeProvider's trusted list.
 */
package internal.osp.oidp.service.saml;

import internal.atlaslite.jcce.crypto.HashAlgorithm;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.AtomizedStrings;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.XmlKeyIdentification;
import internal.atlaslite.jcce.xml.w3c.displayfilters.XMLDisplayFilterInstances;
import internal.atlaslite.jcce.xml.w3c.displayfilters.XMLDisplayFilterText;
import internal.atlaslite.jcce.xml.w3c.displayfilters.XMLDisplayPath;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.oidp.configuration.protocol.saml1.CFGSAML1IDP;
import internal.osp.oidp.configuration.protocol.saml1.CFGSAML1IDPAccessSettings;
import internal.osp.oidp.configuration.protocol.saml1.CFGSAML1Protocol;
import internal.osp.oidp.configuration.protocol.saml1.CFGSAML1SP;
import internal.osp.oidp.configuration.protocol.saml1.CFGSAML1SPAccessSettings;
import internal.osp.oidp.configuration.protocol.saml1.SAMLConstants;
import internal.osp.oidp.configuration.xml.schema.CFGAttribute;
import internal.osp.oidp.configuration.xml.schema.CFGTrustedEntity;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthnContext;
import internal.osp.oidp.service.configuration.ConfigurationManager;
import internal.osp.oidp.service.protocol.TrustedProviderProtocol;
import internal.osp.oidp.service.protocol.protocol.AuthnRequest;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.protocol.provider.metadata.Descriptor;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.saml.authority.xml.ConfiguratorSaml1;
import internal.osp.oidp.service.saml2.SAML2Protocol;
import internal.osp.oidp.service.saml2.assertion.SAML2Attribute;
import internal.osp.oidp.service.saml2.assertion.SAML2AuthnContext;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedAttrProvider;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedIdentityProvider;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedServiceProvider;
import internal.osp.oidp.service.saml2.provider.metadata.AttributeAuthorityDescriptor;
import internal.osp.oidp.service.saml2.provider.metadata.EntityDescriptor;
import internal.osp.oidp.service.saml2.provider.metadata.IDPSSODescriptor;
import internal.osp.oidp.service.saml2.provider.metadata.SPSSODescriptor;
import internal.osp.oidp.service.servlets.handler.BaseHandler;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The SAMLProtocol class represents SAML 1.x aspects of the NIDP.
 */
public class SAMLProtocol extends TrustedProviderProtocol<
                                                          CFGSAML1Protocol,
                                                          CFGSAML1SPAccessSettings,
                                                          CFGSAML1IDPAccessSettings,
                                                          CFGAttribute,
                                                          CFGAttribute>
{
  /**
   * Shared by getId() and used as the prefix of the self provider ids, which come out as
   * "saml-self-IDP" and "saml-self-SP".
   */
  public static String getProtocolId()
  {
    return "saml";
  }

  @Override
  public String getId()
  {
    // Delegates to the static form so the instance id and the class-level id cannot differ.
    return getProtocolId();
  }

  /**
   * This filter suppresses SAML assertions
   */
  private static final XMLDisplayFilterText FILTER_SAML_ASSERTION
      = new XMLDisplayFilterText(new XMLDisplayPath(CollectionUtil.finalCollection(new QName[] {
          new QName("Assertion", SAMLConstants.SAML_NS),
          new QName("AttributeStatement", SAMLConstants.SAML_NS),
          new QName("Attribute", SAMLConstants.SAML_NS),
          new QName("AttributeValue", SAMLConstants.SAML_NS)
      })));


  // -- Instance Data -----------------------------------------------------------------------------------------------------------

  private final Map<CFGOHTTPInterface, EntityDescriptor> m_descriptors;
  /**
   * Stays null until setAttributeDescriptor() is called, and addAttributeAuthorityDescriptor()
   * depends on it.
   */
  private AttributeAuthorityDescriptor m_attrDescriptor;


  /**
   * Construct a SAMLProtocol instance for a service
   * 
   * @param service the service
   * @param config the protocol configuration
   * @param securityProperties the service's security properties
   * @throws CoreInitializationException 
   */
  public SAMLProtocol(NIDPAuthenticationService service, CFGSAML1Protocol config, Properties securityProperties) throws CoreInitializationException
  {
    super(service, config, securityProperties);

    // The capacity comes from CollectionUtil for about three interfaces; the HashMap still grows
    // if more interfaces and subsidiaries are mapped.
    m_descriptors =  new HashMap<CFGOHTTPInterface, EntityDescriptor>(CollectionUtil.getHashInitialCapacity(3));

    // These registrations run on every construction, and a CoreException from any of them aborts
    // construction as a CoreInitializationException.
    try
    {
      SAMLEntityResolver.register();
      XMLDisplayFilterInstances.getInstance().register(FILTER_SAML_ASSERTION);
      SAMLHandler.registerURLCommandMap();
    }
    catch (CoreException exception)
    {
      throw new CoreInitializationException("Error constructing SAML 1.0 protocol.", exception);
    }
  }

  /**
   * SAML 1.x reuses the SAML 2 authentication context type, and each call returns a new instance
   * bound to the service.
   */
  public AuthnContext getContext()
  {
    return new SAML2AuthnContext(getService());
  }

  /**
   * Signature defaults for this protocol are a SHA-256 digest, exclusive XML canonicalization and
   * an X.509 certificate as key identification.
   */
  @Override
  protected HashAlgorithm getDefaultSignatureDigestAlgorithm()
  {
    return HashAlgorithm.SHA_256;
  }

  @Override
  protected String getDefaultSignatureC14nAlgorithm()
  {
    return "http://www.w3.org/2001/10/xml-exc-c14n#";
  }

  @Override
  protected XmlKeyIdentification getDefaultSignatureKeyIdentification()
  {
    return XmlKeyIdentification.X509_CERTIFICATE;
  }

  /**
   * Returns -1 for every policy string, whatever returnNull says.
   */
  @Override
  public int getTranslatedNameIDPolicy(String nameIDPolicy, boolean returnNull)
  {
      return -1; // no name ID policy support in SAML 1.0
  }

  @Override
  public void initialize(ConfigurationManager manager) throws CoreInitializationException
  {
    // The interfaces must be resolved and ordered by HTTP_INTERFACE_COMPARATOR first, because the
    // next line takes the primary interface from this list.
    setHTTPInterfaces(manager.getHttpInterfaces(getConfig().getInterfaceRefIds(), HTTP_INTERFACE_COMPARATOR));

    // The provider id is the primary interface's protocol path with a "metadata" component
    // appended, and every per-interface descriptor below is configured with this one id.
    setProviderId(getPath(getPrimaryHTTPInterface()).appendPathComponent("metadata").toString());

    // A single configurator is built and reused for each interface.
    ConfiguratorSaml1 configurator = new ConfiguratorSaml1(getService(),
                                                           getConfig(),
                                                           this, manager,
                                                           getSecurityProperties());

    // Try-with-resources closes the builder so the collected FINER/FINEST log output is released
    // even if configuration throws.
    try (
        LogMessageBuilder builder = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging())
        )
    {
      StringUtil.labelTerse(builder, "Creating SAML 1.x runtime configuration", 0);

      // For every interface, create a separate provider
      for (CFGOHTTPInterface httpInterface : getHTTPInterfaces())
      {
        StringUtil.toStringAbbreviatedTerse(builder, "Interface", httpInterface, 1);
        // The indent argument 1 nests each interface's configuration log under the heading written
        // at level 0.
        EntityDescriptor entityDescriptor = configurator.configure(getProviderID(),
                                                                   httpInterface, builder, 1);

        // Subsidiary interfaces share the descriptor of their primary interface
        m_descriptors.put(httpInterface, entityDescriptor);
        for (CFGOHTTPInterface subInterface : getSubsidiaryInterfaces(httpInterface))
        {
          // Subsidiaries get the same descriptor object, not a copy, so their metadata is
          // identical to their primary interface's.
          m_descriptors.put(subInterface, entityDescriptor);
        }
      }
    }

    // Runs only after every interface has its descriptor configured.
    initializeEntityIdAtoms();
  }

  @Override
  public void registerSessionStrings(AtomizedStrings atomized)
  {
    // Nothing for base SAML
  }

  @Override
  public void shutdown()
  {
    // Nothing to clean up
  }

  @Override
  public Collection<? extends String> getWhitelistEndpoints()
  {
    // SAML 1.x adds no endpoints to the whitelist.
    return Collections.emptyList();
  }

  /**
   * Interfaces that initialize() never mapped, and every interface before initialize() runs, end
   * up in the 400 branch.
   */
  public Document getMetadataDocument(CFGOHTTPInterface httpInterface) throws CoreRequestException
  {
    EntityDescriptor descriptor = m_descriptors.get(httpInterface);
    if (descriptor != null)
    {
      // The signature is cleared on the shared descriptor before it is serialized, so the returned
      // document carries no signature left over from an earlier call.
      descriptor.clearSignature();
      return descriptor.toDocument();
    }
    else
    {
      // An unknown interface is reported as a client error, HTTP 400 with a policy-violation
      // outcome.
      throw new CoreRequestException("Unrecognized HTTP interface", XdasOutcome.XDAS_OUT_POLICY_VIOLATION,
                                     400);
    }
  }

  @Override
  public TrustedProvider loadTrustedSP(CFGTrustedEntity<? extends CFGSAML1SPAccessSettings,? extends CFGAttribute> trustedEntity,
                                       CFGOHTTPInterface httpInterface, LogMessageBuilder log, int space)
                                           throws CoreInitializationException
  {
    // The SAML 2 SP filter is reused to pick the SP role out of the partner's metadata.
    return loadTrustedProvider(trustedEntity, SAML2Protocol.SP_FILTER, httpInterface, log, space);
  }

  @Override
  public void unloadTrustedSP(TrustedProvider trustedEntity, CFGOHTTPInterface httpInterface)
  {
    // Unloading an SP or an IDP both go through removeDescriptor, which chooses the list by the
    // provider's runtime type.
    removeDescriptor(trustedEntity, httpInterface);
  }

  @Override
  public void unloadTrustedIDP(TrustedProvider trustedEntity, CFGOHTTPInterface httpInterface)
  {
    removeDescriptor(trustedEntity, httpInterface);
  }

  @Override
  public TrustedProvider loadTrustedIDP(CFGTrustedEntity<? extends CFGSAML1IDPAccessSettings,? extends CFGAttribute> trustedEntity,
                                        CFGOHTTPInterface httpInterface, LogMessageBuilder log, int space)
                                            throws CoreInitializationException
  {
    // Mirrors loadTrustedSP but uses the SAML 2 IDP filter.
    return loadTrustedProvider(trustedEntity, SAML2Protocol.IDP_FILTER, httpInterface, log, space);
  }

  private byte[] obtainMetadata(CFGTrustedEntity<?,?> trustedEntity, LogMessageBuilder log, int space) throws CoreInitializationException
  {

    // Attempt to get the metadata
    try
    {
      // A null result throws inside this try, so the catch below rewraps it as "Failed to load
      // metadata" with the null-result exception as its cause.
      byte [] meta = getMetadata(trustedEntity, log, space);
      if (meta == null)
      {
        throw new CoreInitializationException("Failed to load metadata; load returned null");
      }
      else
      {
        return meta;
      }
    }
    catch (Exception e)
    {
      // Any failure from getMetadata, checked or unchecked, becomes a CoreInitializationException.
      throw new CoreInitializationException("Failed to load metadata", e);
    }
  }

  private TrustedProvider loadTrustedProvider(CFGTrustedEntity<?,?> trustedEntity, EntityDescriptor.DescriptorFilter filter,
                                              CFGOHTTPInterface httpInterface, LogMessageBuilder log, int space)
                                                  throws CoreInitializationException
  {

    // Metadata is fetched fresh for each load, and failures propagate before any parsing happens.
    byte[] metadata = obtainMetadata(trustedEntity, log, space);

    // Now parse the metadata as a descriptor
    EntityDescriptor descriptor = EntityDescriptor.getDescriptorFromMetadata(getService(),
                                                                             metadata,
                                                                             trustedEntity.isValidateMetadataSchema(),
                                                                             getSecurityProperties(),
                                                                             filter);

    // The trusted entity's isIDP flag, not the filter, decides which role addDescriptor extracts
    // and which local list it joins.
    return addDescriptor(trustedEntity.getId(),
                         trustedEntity.getDisplayName(),
                         descriptor,
                         trustedEntity.isIDP(),
                         trustedEntity.isValidateMetadataCert(), httpInterface);
  }

  public void setAttributeDescriptor(AttributeAuthorityDescriptor descriptor)
  {
    m_attrDescriptor = descriptor;
  }

  /**
   * Attributes are added one at a time in array order to the single shared attribute authority
   * descriptor.
   */
  public void addAttributeAuthorityDescriptor(SAML2Attribute[] attributes)
  {
    for (SAML2Attribute attribute : attributes)
    {
      // m_attrDescriptor is the one the configurator set for the identity provider, so this throws
      // NullPointerException when none is configured; a null or empty attributes array is not
      // allowed for or ignored, respectively.
      m_attrDescriptor.addAttribute(attribute);
    }
  }

  public void addSelfProvider(CFGSAML1IDP idp, IDPSSODescriptor idpDescriptor, CFGOHTTPInterface httpInterface) throws CoreInitializationException
  {
    // The id doubles as the display name, giving "saml-self-IDP" for every interface.
    String selfIdId = getId() + "-self-IDP";

    SAML2TrustedIdentityProvider idpProvider = new SAML2TrustedIdentityProvider(getService(),
                                                                                selfIdId,
                                                                                selfIdId,
                                                                                idpDescriptor);

    // The self IDP is registered with the local IDP MeProvider of the given interface.
    MeProvider me = getMeIDP(httpInterface);
    me.addTrustedEntity(idpProvider);
  }

  public void addSelfProvider(CFGSAML1SP sp, SPSSODescriptor spDescriptor, CFGOHTTPInterface httpInterface) throws CoreInitializationException
  {
    // The id and display name are "saml-self-SP", registered with the local SP MeProvider.
    String selfSpId = getId() + "-self-SP";

    SAML2TrustedServiceProvider spProvider = new SAML2TrustedServiceProvider(getService(),
                                                                             selfSpId,
                                                                             selfSpId,
                                                                             spDescriptor);

    MeProvider me = getMeSP(httpInterface);
    me.addTrustedEntity(spProvider);
  }

  private TrustedProvider addDescriptor(String identifier,
                                  String displayName,
                                  Descriptor descriptor,
                                  boolean isIdP,
                                  boolean validateMetaCert, CFGOHTTPInterface httpInterface) throws CoreInitializationException
  {
    // The instanceof test also rejects a null descriptor, so a parse that yields nothing fails
    // here.
    if (!(descriptor instanceof EntityDescriptor))
    {
      throw new CoreInitializationException("No appropriate descriptor found in metadata");
    }

    EntityDescriptor entityDescriptor = (EntityDescriptor)descriptor;

    if (isIdP)
    {
      IDPSSODescriptor idpDescriptor = entityDescriptor.getIDPDescriptor();
      if (idpDescriptor != null)
      {
        SAML2TrustedIdentityProvider idpProvider = new SAML2TrustedIdentityProvider(getService(),
                                                                                    identifier,
                                                                                    displayName,
                                                                                    idpDescriptor);
        // Flags the SAML 2 provider object as a SAML 1 partner.
        idpProvider.setSAML1Provider();
        // With validateMetaCert false the short-circuit skips the CRL/OCSP check entirely;
        // otherwise both signing and encryption certificates must pass, or the load fails.
        if (!validateMetaCert ||
            checkCRLandOCSP(OIDPEndUserResDesc.SYSEVENTS_INVALIDCERT_TYPE_SAML2_TIDP, idpProvider.getProviderID(),
                            idpDescriptor.getSigningCertificates(),
                            idpDescriptor.getEncryptionCertificates()))
        {
          // Check for an attribute descriptor
          if (entityDescriptor.getAttributeDescriptor() != null)
          {
            // An attribute provider is attached only when the partner's metadata includes an
            // attribute authority descriptor.
            idpProvider.setAttrProvider(new SAML2TrustedAttrProvider(entityDescriptor.getAttributeDescriptor()));
          }

          // A remote IDP is trusted by the local SP, so it joins the SP MeProvider's list for this
          // interface.
          MeProvider me = getMeSP(httpInterface);
          me.addTrustedEntity(idpProvider);
          return idpProvider;
        }
        else
        {
          // The provider has already been built but is never registered when validation fails.
          throw new CoreInitializationException("Provider certificates could not be validated.");
        }
      }
      else
      {
        throw new CoreInitializationException("No IDP descriptor found in metadata");
      }
    }
    else
    {
      SPSSODescriptor spDescriptor = entityDescriptor.getSPDescriptor();
      if (spDescriptor != null)
      {
        SAML2TrustedServiceProvider spProvider = new SAML2TrustedServiceProvider(getService(),
                                                                                 identifier,
                                                                                 displayName,
                                                                                 spDescriptor);
        // The SP branch mirrors the IDP branch but never attaches an attribute provider.
        spProvider.setSAML1Provider();
        if (!validateMetaCert ||
            checkCRLandOCSP(OIDPEndUserResDesc.SYSEVENTS_INVALIDCERT_TYPE_SAML2_TSP,
                            spProvider.getProviderID(),
                            spDescriptor.getSigningCertificates(),
                            spDescriptor.getEncryptionCertificates()))
        {
          // A remote SP is trusted by the local IDP, so it joins the IDP MeProvider's list.
          MeProvider me = getMeIDP(httpInterface);
          me.addTrustedEntity(spProvider);
          return spProvider;
        }
        else
        {
          throw new CoreInitializationException("Provider certificates could not be validated.");
        }
      }
      else
      {
        throw new CoreInitializationException("No SP descriptor found in metadata");
      }
    }
  }

  /**
   * Providers that are neither SAML 2 identity nor service providers are ignored without error.
   */
  private void removeDescriptor(TrustedProvider provider, CFGOHTTPInterface httpInterface)
  {
    if (provider instanceof SAML2TrustedIdentityProvider)
    {
      // Remove the provider from the SP's "trustedProviders" list
      MeProvider me = getMeSP(httpInterface);
      me.removeTrustedEntity(provider);
    }
    else if (provider instanceof SAML2TrustedServiceProvider)
    {
      // Remove the provider from the IDP's "trustedProviders" list
      MeProvider me = getMeIDP(httpInterface);
      me.removeTrustedEntity(provider);
    }
  }

  @Override
  public BaseHandler getHandler(CFGOHTTPInterface httpInterface, boolean isIdp) throws CoreRequestException
  {
    // isIdp selects the local IDP or SP for the interface; null means that role is not configured
    // there.
    MeProvider me = getMe(httpInterface, isIdp);
    if (me == null)
    {
      // Reported as 404 with an invalid-input outcome, and the message names the missing role.
      throw new CoreRequestException("No local SAML 1.x " + (isIdp ? "Identity" : "Service") + " Provider for interface",
                                      XdasOutcome.XDAS_OUT_INVALID_INPUT, 404);
    }
    // The handler is obtained for the service and the selected local provider.
    return SAMLHandler.getInstance(getService(), me);
  }

  @Override
  public NIDPSession defaultBearerTokenAuthentication(NIDPSession session, HttpServletRequest request, AuthnContext context)
  {
    // No bearer-token authentication: the session is returned unchanged and the request and
    // context are ignored.
    return session;
  }

  @Override
  public AuthnRequest getAuthnRequest(Element element, MeProvider me, boolean logging, Properties config) throws CoreException
  {
    // Always throws, so authentication requests stored in session data cannot be rebuilt through
    // this protocol.
    throw new CoreException(new LoggableMessage("SAML 1.x protocol does not implement serializing authentication requests for session data.",
                                                Level.SEVERE));
  }

  @Override
  public AuthnRequest getAuthnRequestConcise(Element element, MeProvider me, boolean logging, Properties config) throws CoreException
  {
    // The concise form throws the same error as getAuthnRequest.
    throw new CoreException(new LoggableMessage("SAML 1.x protocol does not implement serializing authentication requests for session data.",
                                                Level.SEVERE));
  }
}
