/*
 * Trusted WS-Federation identity provider as seen from this server. It ties a WSFedIDPDescriptor
 * to a new WSFedTrustedIDPPolicy and keeps a contract ID, which is null until set.
 */
package internal.osp.oidp.service.wsfed.provider;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.TrustedIdentityProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.wsfed.provider.policy.WSFedTrustedIDPPolicy;

/**
 * Implementation of the TrustedIdentityProvider service object for WS-Federation
 * 
 */
public class WSFedTrustedIdentityProvider extends TrustedProvider implements TrustedIdentityProvider
{
  private String m_contractId;

  public WSFedTrustedIdentityProvider(NIDPAuthenticationService service, String providerId, String displayName, WSFedIDPDescriptor md)
  {
    super(service, providerId, displayName, md, new WSFedTrustedIDPPolicy());
  }

  /**
   * The cast assumes the metadata is the WSFedIDPDescriptor passed to the constructor.
   */
  public WSFedIDPDescriptor getIDPMetadata()
  {
    return (WSFedIDPDescriptor)getMetadata();
  }

  @Override
  public String getContractId()
  {
    return m_contractId;
  }

  /**
   * The argument is passed to StringUtil.notEmpty before it replaces any earlier contract ID.
   */
  @Override
  public void setContractId(String contractId)
  {
    StringUtil.notEmpty(contractId);
    m_contractId = contractId;
  }
}
