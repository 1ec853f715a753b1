/*
 * Represents an authentication accepted from a trusted SAML identity provider, as a
 * TrustedProviderAuthentication. One constructor builds it from an assertion's identity, the
 * issuer entity ID and the local provider's HTTP interface. The other two rebuild it from a stored
 * XML authentication-state element, optionally in concise form. Its descriptor resolves to the
 * SAML protocol, it offers no context builder, and it reports that neither SOAP nor HTTP logout is
 * possible.
 */
package internal.osp.oidp.service.saml.core.authentication;

import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.principal.NIDPIdentity;
import internal.osp.oidp.service.protocol.ProtocolDescriptor;
import internal.osp.oidp.service.saml.SAMLProtocol;
import internal.osp.oidp.service.session.authentication.NIDPAuthnContext;
import internal.osp.oidp.service.session.authentication.TrustedProviderAuthentication;

import org.w3c.dom.Element;

public class SAMLAuthentication
  extends TrustedProviderAuthentication {

  public SAMLAuthentication(NIDPAuthenticationService service, boolean consumed,
    NIDPIdentity meIdentity, String entityID, CFGOHTTPInterface providerInterface) {
    // Built from a fresh assertion with no card, and the session index is fixed at "0".
    super(service, null, consumed, meIdentity, entityID, providerInterface, "0");
  }

  /**
   * Restores an authentication from a serialized state element, writing to the given log builder
   * at logOffset.
   */
  public SAMLAuthentication(NIDPAuthenticationService service, Element authNState, boolean consumed,
                            LogMessageBuilder log, int logOffset) {
    super(service, authNState, consumed, log, logOffset);
  }

  /**
   * Same restore path, with the concise flag selecting the shorter serialized form.
   */
  public SAMLAuthentication(NIDPAuthenticationService service, Element authNState, boolean consumed,
                            boolean concise, LogMessageBuilder log, int logOffset) {
    super(service, authNState, consumed, concise, log, logOffset);
  }

  @Override
  protected ProtocolDescriptor<?> getMeDescriptor() {
    return getService().getDescriptor(SAMLProtocol.getProtocolId());
  }

  /**
   * No builder is supplied; SAMLAuthenticationHandler adds the SAML authn context directly after
   * construction instead.
   */
  @Override
  protected NIDPAuthnContext.AuthnContextBuilder getAuthnContextBuilder() {
    return null;
  }

  /**
   * Both logout checks return false, so these authentications offer neither SOAP nor HTTP logout.
   */
  @Override
  public boolean canDoSoapLogout() {
    return false;
  }

  @Override
  public boolean canDoHttpLogout() {
    return false;
  }
}
