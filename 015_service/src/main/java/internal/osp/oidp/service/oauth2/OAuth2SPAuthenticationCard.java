package internal.osp.oidp.service.oauth2;

import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.xml.schema.CFGAuthCard;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.card.AuthenticationCard;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;

/**
 * Authentication card to be used by OAuth2 as the target SP for the
 * authentication card.
 */
public class OAuth2SPAuthenticationCard
  extends AuthenticationCard
{
  /**
   * Constructor.
   * 
   * @param service
   *          Authentication service implementation
   * @param spConfig
   *          Service provider configuration object
   * @param authCard
   *          Authentication card configuration object
   */
  public OAuth2SPAuthenticationCard( NIDPAuthenticationService service,
                                      CFGOAuth2Application spConfig,
                                      CFGAuthCard authCard )
  {
    // The superclass takes the card before the SP config, the reverse of this constructor's order.
    super( service, authCard, spConfig );
  }

  @Override
  public CFGOHTTPInterface getProviderInterface()
  {
    // This card exposes no provider interface; callers must handle null.
    return null;
  }

  @Override
  public String getProtocolId()
  {
    return OAuth2Protocol.getProtocolId();
  }

  @Override
  public String getUse()
  {
    return null;
  }

  @Override
  public String getLoginUrl( NIDPSessionData tsData )
  {
    // Login goes through this card's own endpoint, whatever the session data holds.
    return getEndpointUrl();
  }

  @Override
  public boolean isAuthenticated( NIDPSession tSession )
  {
    // Always reports not authenticated, so a session never counts as already signed in through
    // this card.
    return false;
  }
}
