/*
 * Local WS-Federation service-provider role, created with a new WSFedMeSPPolicy and the given
 * metadata descriptor. Its typed getters cast the inherited policy and metadata, so the descriptor
 * must be a WSFedSPDescriptor. Only WSFedTrustedIdentityProvider instances count as trusted
 * entities, while loading by entity ID and both introduction lookups return null.
 */
package internal.osp.oidp.service.wsfed.provider;

import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.Entity;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.MeServiceProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.protocol.provider.metadata.Descriptor;
import internal.osp.oidp.service.wsfed.provider.policy.WSFedMeSPPolicy;

import java.util.Properties;

public class WSFedMeServiceProvider
  extends MeProvider
  implements MeServiceProvider
{

  public WSFedMeServiceProvider(NIDPAuthenticationService service, CFGOHTTPInterface cfgHttpInterface, Descriptor md)
  {
    super(service, cfgHttpInterface, md, new WSFedMeSPPolicy());
  }

  public WSFedMeSPPolicy getMePolicy()
  {
    return (WSFedMeSPPolicy)getPolicy();
  }

  public WSFedSPDescriptor getSPMetadata()
  {
    return (WSFedSPDescriptor)getMetadata();
  }

  /**
   * Returns null for any entity ID, so trusted identity providers are not loaded through this
   * hook.
   */
  @Override
  protected TrustedProvider loadTrustedEntity(String stSPEntityId, Properties properties)
  {
    return null;
  }

  /**
   * Mirror of the identity-provider side: this service provider treats only trusted identity
   * providers as its trusted entities.
   */
  @Override
  protected boolean isTrustedEntityType(Entity entity)
  {
    return (entity instanceof WSFedTrustedIdentityProvider);
  }

  @Override
  public Entity getTrustedProviderFromIntroToken(String introductionToken)
  {
    return null;
  }

  public String getIDForIntroduction()
  {
    return null;
  }
}
