/*
 * Local WS-Federation identity-provider role, created with a new WSFedMeIDPPolicy and the given
 * metadata descriptor. Its typed getters cast the inherited policy and metadata, so the descriptor
 * passed in must be a WSFedIDPDescriptor for getSPMetadata not to throw ClassCastException.
 * Trusted entities are accepted only as WSFedTrustedServiceProvider instances, while loading by
 * entity ID and both introduction lookups return null.
 */
package internal.osp.oidp.service.wsfed.provider;

import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.Entity;
import internal.osp.oidp.service.protocol.provider.MeIdentityProvider;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.protocol.provider.metadata.Descriptor;
import internal.osp.oidp.service.wsfed.provider.policy.WSFedMeIDPPolicy;

import java.util.Properties;

public class WSFedMeIdentityProvider
  extends MeProvider
  implements MeIdentityProvider
{
  public WSFedMeIdentityProvider(NIDPAuthenticationService service, CFGOHTTPInterface cfgHttpInterface, Descriptor md)
  {
    super(service,  cfgHttpInterface, md, new WSFedMeIDPPolicy());
  }

  public WSFedMeIDPPolicy getMePolicy()
  {
    return (WSFedMeIDPPolicy)getPolicy();
  }

  public WSFedIDPDescriptor getSPMetadata()
  {
    return (WSFedIDPDescriptor)getMetadata();
  }

  /**
   * Returns null for every entity ID, so no trusted provider is created through this path.
   */
  @Override
  protected TrustedProvider loadTrustedEntity(String stIDPEntityId, Properties properties)
  {
    return null;
  }

  /**
   * Pairs this identity provider with trusted service providers only; any other entity type is
   * rejected.
   */
  @Override
  protected boolean isTrustedEntityType(Entity entity)
  {
    return (entity instanceof WSFedTrustedServiceProvider);
  }

  public Entity getTrustedProviderFromIntroToken(String introductionToken)
  {
    return null;
  }

  @Override
  public String getIDForIntroduction()
  {
    return null;
  }
}
