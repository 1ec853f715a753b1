/*
 * Turns a SAML 1.x authentication response from a trusted identity provider into a local
 * authentication. getDataFromAssertion takes the first assertion, looks up its issuer among the
 * local provider's trusted entities, and installs that provider and its access policy.
 * verifyResponse validates the response, stores the validated assertion in m_Assertion, and copies
 * its attribute statement and subject name into the attribute set. The later steps all read that
 * shared field: identity and authentication building, the attribute query for still-unvalued
 * attributes, and the extract methods. Each needs one of the first two steps to have set it.
 */
package internal.osp.oidp.service.saml.core.authentication;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.assertion.AssertionAttributeMap;
import internal.osp.oidp.service.attributes.assertion.AssertionMapEntry;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.principal.NIDPIdentity;
import internal.osp.oidp.service.protocol.ProtocolDescriptor;
import internal.osp.oidp.service.protocol.profile.authentication.IDPAuthenticationHandler;
import internal.osp.oidp.service.protocol.protocol.AuthnRequest;
import internal.osp.oidp.service.saml.SAMLProtocol;
import internal.osp.oidp.service.saml.core.assertion.SAMLAssertion;
import internal.osp.oidp.service.saml.core.assertion.SAMLAttribute;
import internal.osp.oidp.service.saml.core.assertion.SAMLAttributeDesignator;
import internal.osp.oidp.service.saml.core.assertion.SAMLAttributeStatement;
import internal.osp.oidp.service.saml.core.assertion.SAMLAuthenticationStatement;
import internal.osp.oidp.service.saml.core.assertion.SAMLNameIdentifier;
import internal.osp.oidp.service.saml.core.protocol.SAMLPResponse;
import internal.osp.oidp.service.saml2.provider.SAML2MeServiceProvider;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedIdentityProvider;
import internal.osp.oidp.service.saml2.provider.policy.SAMLIDPAccessPolicy;
import internal.osp.oidp.service.session.authentication.TrustedProviderAuthentication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;
import java.util.logging.Level;

public class SAMLAuthenticationHandler
extends IDPAuthenticationHandler<SAML2MeServiceProvider, SAMLIDPAccessPolicy, AuthnRequest, SAMLPResponse> {

  /**
   * Assertion that every later step works on; getDataFromAssertion and verifyResponse both set it,
   * and it is null before either runs.
   */
  private SAMLAssertion m_Assertion;
  /**
   * Binding name fixed at construction and returned unchanged by getBinding.
   */
  private final String m_binding;

  public SAMLAuthenticationHandler(NIDPAuthenticationService service, String contractRole,
      SAML2MeServiceProvider meProvider, SAMLPResponse samlPResponse, String binding) {
    super(service, contractRole, meProvider, null, samlPResponse);
    m_binding = binding;
  }

  @Override
  protected ProtocolDescriptor<?> getProtocolDescriptor() {
    return getService().getDescriptor(SAMLProtocol.getProtocolId());
  }

  /**
   * Empty, so no persistent federation logging happens for these responses unless a subclass
   * overrides it.
   */
  protected void logPersistentFederation() {
  }

  @Override
  protected String getIdentityID() {
    return getIssuer();
  }

  @Override
  protected String getIssuer() {
    return (m_Assertion != null) ? m_Assertion.getIssuer() : null;
  }

  @Override
  protected long getExpiration() {
    return 0;
  }

  @Override
  protected boolean verifyResponse() throws CoreException {
    // The first validate checks the response before its status is read; the second, against the
    // local provider, produces the assertion that is kept.
    getAuthnResponse().validate();
    boolean success = getAuthnResponse().getStatus().getSuccess();
    m_Assertion = getAuthnResponse().validate(getMeProvider(), true);
    try {
      // Called only to force the subject name to be read; any failure becomes a SEVERE
      // CoreException, so a malformed subject stops verification.
      m_Assertion.getSubjectNameID();
    } catch (Exception e) {
      throw new CoreException(new LoggableMessage("Error verifying SAML subject name", Level.SEVERE), e);
    }
    // Attributes are copied even when the status is unsuccessful; the status only decides the
    // return value.
    addAttributes(m_Assertion, getSecurityProperties());
    return success;
  }

  @Override
  public byte[] extractAssertion() throws CoreException {
    // Serializes the stored assertion to XML bytes through an in-memory stream that
    // try-with-resources closes; m_Assertion must already be set.
    try (MemoryOutputStream out = new MemoryOutputStream()) {
      XMLUtil.documentToStream(m_Assertion.toDocument(), out);
      return out.toByteArray();
    }
  }

  @Override
  public byte[] extractIdentity() throws CoreException {
    try (MemoryOutputStream out = new MemoryOutputStream()) {
      // Same serialization, but of the identity rebuilt from the assertion rather than the
      // assertion itself.
      XMLUtil.documentToStream(getAssertionIdentity().toDocument(), out);
      return out.toByteArray();
    }
  }

  @Override
  protected void getDataFromAssertion() {
    // Only the first assertion is used; the cast assumes its issuer is registered as a
    // SAML2TrustedIdentityProvider on the local provider.
    m_Assertion = getAuthnResponse().getFirstAssertion();
    SAML2TrustedIdentityProvider trustedIDP =
      (SAML2TrustedIdentityProvider) getMeProvider().getTrustedEntity(m_Assertion.getIssuer());
    setTrustedIdp(trustedIDP);
    // The access policy set here later supplies the attribute map used by makeSamlAttributes.
    setPolicy((SAMLIDPAccessPolicy) trustedIDP.getAccessPolicy());
  }

  @Override
  protected String getBinding() {
    return m_binding;
  }

  @Override
  protected NIDPIdentity getAssertionIdentity() {
    SAMLNameIdentifier nameIdentifier = null;
    // A failure reading the subject name is swallowed and handled exactly like a missing name
    // identifier.
    try {
      nameIdentifier = m_Assertion.getSubjectNameID();
    } catch (Exception e) {
    }
  
    // without a name identifier the identity carries no name
    if (nameIdentifier == null) {
      return new NIDPIdentity(getService(), null, getIssuer(), null, null, (String) null, getIssuer(), "saml", false);
    } else {
      // The issuer fills two argument positions, and the protocol tag is fixed at "saml".
      return new NIDPIdentity(getService(), nameIdentifier.getName(), getIssuer(), nameIdentifier.getFormat(),
        nameIdentifier.getQualifier(), (String) null, getIssuer(), "saml", false);
    }
  }

  @Override
  protected TrustedProviderAuthentication getTrustedProviderAuthentication(long expires) {
    // Marked consumed, and the identity is rebuilt from the assertion on each call.
    SAMLAuthentication authn = new SAMLAuthentication(getService(), true, getAssertionIdentity(), getIssuer(),
      getMeProvider().getProviderInterface());
    SAMLAuthnContext authnContext = new SAMLAuthnContext(getService());
    SAMLAuthenticationStatement statement = m_Assertion.getAuthenticationStatement();
    // Without an authentication statement the result carries no authn context at all.
    if (statement != null) {
      authnContext.setProtocolAuthClassType(statement.getAuthenticationMethod());
      // The SAML protocol descriptor maps the statement's authentication method to native class
      // types, and validateContractReference receives the context together with those classes
      // before it is added.
      authn.addAuthnContext(validateContractReference(authnContext,
        ((SAMLProtocol) getService().getDescriptor(SAMLProtocol.getProtocolId())).getNativeClasses(statement.getAuthenticationMethod())));
    }
    return authn;
  }

  @Override
  protected AuthState obtainAttributes() {
    Collection<? extends String> uriUnvaluedAttrs = getUnvaluedAttrs();
    // When no attribute URIs are left unvalued, authentication completes without any query.
    if (uriUnvaluedAttrs.isEmpty())
      return AuthState.AUTHENTICATED;

    try {
      SAML2TrustedIdentityProvider tidp =
        (SAML2TrustedIdentityProvider) getMeProvider().getTrustedEntity(m_Assertion.getIssuer());
      // Only issuers with an attribute provider are queried; for the others the missing attributes
      // stay unvalued.
      if (tidp.getAttrProvider() != null) {
        SAMLQueryCallback queryCallback =
          new SAMLQueryCallback(getService(), getMeProvider(), tidp, m_Assertion.getSubject(), getSecurityProperties());
        // Each unvalued URI becomes a designator; a null result from the query is accepted,
        // because addAttributes returns at once on null.
        SAMLAssertion assertion = queryCallback.assertionQuery(makeSamlAttributes(uriUnvaluedAttrs));
        addAttributes(assertion);
      }
    } catch (Throwable th) {
      // Any failure is logged and swallowed, so a failed query still leaves the result
      // AUTHENTICATED.
      StackUtil.logThrowable("Error performing SAML 1.x query callback", th, getService().getLogging());
    }
    return AuthState.AUTHENTICATED;
  }

  /**
   * Looks up each URI in the policy's attribute map and copies the entry's native name and
   * namespace into a new designator, keeping the input order.
   */
  private Collection<? extends SAMLAttributeDesignator> makeSamlAttributes(Collection<? extends String> uriUnvaluedAttrs) {
    AssertionAttributeMap attrMap = getPolicy().getAttributeMap();
    Collection<SAMLAttributeDesignator> result = new ArrayList<SAMLAttributeDesignator>(uriUnvaluedAttrs.size());
    for (String uri : uriUnvaluedAttrs) {
      AssertionMapEntry entry = attrMap.getEntry(uri);
      SAMLAttributeDesignator attrDesignator = new SAMLAttributeDesignator(getService(), getSecurityProperties());
      attrDesignator.setName(entry.getNativeName());
      attrDesignator.setAttrNamespace(entry.getAttrNamespace());
      result.add(attrDesignator);
    }
    return result;
  }

  /**
   * Adds the attribute statement first, then the subject name as a pseudo-attribute; for example,
   * a subject name "user1" yields saml:NameIdentifier = user1.
   */
  protected void addAttributes(SAMLAssertion assertion, Properties properties) {
    addAttributes(assertion);
    try {
      if (assertion.getSubjectNameID() != null) {
        try (LogMessageBuilder lBuilder = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging())) {
          StringUtil.labelTerse(lBuilder, "Add attributes from SAML1 assertion subject", 0);
          SAMLAttribute attribute = new SAMLAttribute(getService(), getSecurityProperties());
          attribute.setName("saml:NameIdentifier");
          attribute.setValue(assertion.getSubjectNameID().getName());
          addAttribute(attribute, lBuilder, 1);
        }
      }
    } catch (Exception e) {
      // no name id - ignore
    }
  }

  /**
   * A null assertion or a missing attribute statement adds nothing; each attribute is logged at
   * indent 1 under a label at indent 0.
   */
  protected void addAttributes(SAMLAssertion assertion) {
    if (assertion == null) {
      return;
    }
    SAMLAttributeStatement attrStatement = assertion.getAttributeStatement();
    if (attrStatement == null) {
      return;
    }
    try (LogMessageBuilder log = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging())) {
      StringUtil.labelTerse(log, "Add attributes from SAML1 assertion attribute statement", 0);
      for (SAMLAttribute attribute : attrStatement.getAttributes()) {
        addAttribute(attribute, log, 1);
      }
    }
  }

  @Override
  public String getSerializationBundle() {
    // Always throws, so this handler provides no serialization bundle.
    throw new UnsupportedOperationException("No implementation of SAMLAuthenticationHandler.getSerializationBundle()");
  }

}
