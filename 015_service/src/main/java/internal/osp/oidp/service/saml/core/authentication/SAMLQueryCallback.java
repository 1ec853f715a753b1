/*
 * Sends SAML attribute queries about a fixed subject to a trusted identity provider's attribute
 * authority. assertionQuery builds an attribute request for the designators, takes the first SOAP
 * attribute-service endpoint from the authority metadata, sends the request over the HTTPS SOAP
 * binding and returns the reply's first assertion. query wraps this for a single designator and
 * returns the first attribute's value, or null after logging any failure. The security properties
 * given at construction go to every designator and to the binding created here.
 */
package internal.osp.oidp.service.saml.core.authentication;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.interfaces.base.HasSecurityProperties;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.saml.SAMLProtocol;
import internal.osp.oidp.service.saml.core.assertion.SAMLAssertion;
import internal.osp.oidp.service.saml.core.assertion.SAMLAttribute;
import internal.osp.oidp.service.saml.core.assertion.SAMLAttributeDesignator;
import internal.osp.oidp.service.saml.core.assertion.SAMLAttributeStatement;
import internal.osp.oidp.service.saml.core.assertion.SAMLSubject;
import internal.osp.oidp.service.saml.core.pbind.SAMLAttributeRequestProfile;
import internal.osp.oidp.service.saml.core.pbind.SAMLHttpsSoapBinding;
import internal.osp.oidp.service.saml.core.protocol.SAMLPRequest;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedIdentityProvider;
import internal.osp.oidp.service.saml2.provider.metadata.Endpoint;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

public class SAMLQueryCallback
  implements HasSecurityProperties {

  private final Properties m_SecurityProperties;
  private final NIDPAuthenticationService m_service;
  private final MeProvider m_meProvider;
  private final SAML2TrustedIdentityProvider m_TIDP;
  private final SAMLSubject m_Subject;
  /**
   * Keyed by token-profile XPath, so mapping the same XPath again replaces the earlier designator.
   */
  private final Map<String, SAMLAttributeDesignator> m_xpath2SamlMap =
    new HashMap<String, SAMLAttributeDesignator>();

  public SAMLQueryCallback(NIDPAuthenticationService service, MeProvider meProvider, SAML2TrustedIdentityProvider tidp,
    SAMLSubject subject, Properties securityProperties) {
    m_service = service;
    m_meProvider = meProvider;
    m_TIDP = tidp;
    m_Subject = subject;
    m_SecurityProperties = securityProperties;
  }

  protected NIDPAuthenticationService getService() {
    return m_service;
  }

  protected MeProvider getMeProvider() {
    return m_meProvider;
  }

  @Override
  public Properties getSecurityProperties() {
    return m_SecurityProperties;
  }

  public void addAttributeMapping(String tokenProfileXPath, String nativeAttrId) {
    SAMLAttributeDesignator attr = new SAMLAttributeDesignator(getService(), getSecurityProperties());
    attr.setName(nativeAttrId);
    m_xpath2SamlMap.put(tokenProfileXPath, attr);
  }

  /**
   * Every failure, from a missing assertion or statement to an empty result or a transport error,
   * is caught, logged and turned into a null return.
   */
  public String query(SAMLAttributeDesignator attribute) {
    String value = null;
    try {
      SAMLAssertion queryResult = assertionQuery(Collections.singleton(attribute));
      if (queryResult == null) {
        throw new CoreException(new LoggableMessage("No assertion returned from AttributeQuery", Level.SEVERE));
      }
      SAMLAttributeStatement statement = queryResult.getAttributeStatement();
      if (statement == null) {
        throw new CoreException(new LoggableMessage("No attribute statement returned from AttributeQuery", Level.SEVERE));
      }
      Collection<? extends SAMLAttribute> attributes = statement.getAttributes();
      if (attributes.isEmpty()) {
        throw new IllegalStateException("Expected 1 attribute in result, received 0.");
      }
      // Only the first returned attribute is read, even when several come back.
      SAMLAttribute responseAttr = (SAMLAttribute) attributes.iterator().next();
      value = responseAttr.getValue().getValue();
    } catch (Throwable th) {
      StackUtil.logThrowable("Error during attribute query.", th, getService().getLogging());
    }
    return value;
  }

  public SAMLAssertion assertionQuery(Collection<? extends SAMLAttributeDesignator> attrs) throws Exception {
    SAMLAttributeRequestProfile attrReqProfile = new SAMLAttributeRequestProfile(getService());
    // The last flag is the negation of the identity provider's SSO metadata isVersion11 result.
    SAMLPRequest request =
      attrReqProfile.prepareAttributeRequest(m_Subject, attrs, true, !m_TIDP.getSSOMetadata().isVersion11());
    // Only endpoints registered under the SAML 2.0 SOAP binding URI are considered.
    Collection<? extends Endpoint> soapEndpoints =
      m_TIDP.getAttrProvider().getAuthorityMetadata().getAttributeServiceEndpoints("urn:oasis:names:tc:SAML:2.0:bindings:SOAP");
    // Both branches take the first element, so when several endpoints exist the first one listed
    // is used.
    Endpoint samlEndpoint = (soapEndpoints.size() == 1) ? (Endpoint) CollectionUtil.getFirst(soapEndpoints) : (Endpoint) CollectionUtil
      .getFirst(soapEndpoints);

    String endpointURI = null;
    // With no SOAP endpoint this returns null instead of failing; query then reports it as a
    // missing assertion.
    if (samlEndpoint != null) {
      endpointURI = samlEndpoint.getLocation();
    } else {
      return null;
    }
    SAMLHttpsSoapBinding httpBinding = SAMLHttpsSoapBinding.getInstance(getMeProvider(), getService(), getSecurityProperties());

    // Schema validation of the reply follows the SAML protocol descriptor's setting, and only the
    // first assertion of the response is returned.
    return httpBinding
      .sendRequest(
        m_TIDP,
        request,
        endpointURI,
        ((SAMLProtocol) getService().getDescriptor(SAMLProtocol.getProtocolId())).isValidateMessagesSchema())
      .getFirstAssertion();
  }

}
