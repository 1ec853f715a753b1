/*
 * Trusted WS-Federation service provider, built with or without a WSFedSPDescriptor and always
 * with a new WSFedTrustedSPPolicy.
 */
package internal.osp.oidp.service.wsfed.provider;

import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.protocol.provider.TrustedServiceProvider;
import internal.osp.oidp.service.wsfed.provider.policy.WSFedTrustedSPPolicy;

public class WSFedTrustedServiceProvider
  extends TrustedProvider
  implements TrustedServiceProvider
{
  /**
   * Passes null as the metadata descriptor.
   */
  public WSFedTrustedServiceProvider(NIDPAuthenticationService service, String providerId, String displayName)
  {
    super(service, providerId, displayName, null, new WSFedTrustedSPPolicy());
  }

  public WSFedTrustedServiceProvider(NIDPAuthenticationService service, String providerId, String displayName, WSFedSPDescriptor md)
  {
    super(service, providerId, displayName, md, new WSFedTrustedSPPolicy());
  }

  /**
   * Returns the same fixed string for every instance, whatever its provider ID.
   */
  @Override
  public String getSuccinctID()
  {
    return "test";
  }

  public WSFedSPDescriptor getSPMetadata()
  {
    return (WSFedSPDescriptor)getMetadata();
  }
}
