/*
 * Represents a card for a protected resource whose use names logins started at this identity
 * provider toward a service provider. It has no provider interface, its login URL is the endpoint
 * URL from its configuration, and it counts as authenticated whenever the session itself is.
 */
package internal.osp.oidp.service.authentication.card;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.oidp.configuration.xml.schema.CFGAuthCard;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;

public class ProtectedResourceAuthenticationCard extends AuthenticationCard
{
    public ProtectedResourceAuthenticationCard(NIDPAuthenticationService Svc, CFGAuthCard CardCfg )
    {
        super( Svc, CardCfg, (String)null);

        // Falls back to the default app mark image set when the configuration names none.
        if (CollectionUtil.isEmpty(CardCfg.getImageSetRefIds()) )
        {
            setImageSetRefId( Svc.getConfigurationManager().getDefaultAppMarkImageSetId() );
        }
    }


    public @Override CFGOHTTPInterface getProviderInterface()
    {
        return null;
    }


    public @Override String getProtocolId()
    {
        return  "ProtResource";
    }


    public @Override
    String getUse()
    {
        return  "IDPInitiatedLoginToSP";
    }


    public @Override
    String getLoginUrl( NIDPSessionData SessionData )
    {
        return  this.getConfigurationAuthCard().getEndpointUrl();
    }


    public @Override
    boolean isAuthenticated(NIDPSession Session )
    {
        if ( Session==null) return  false;
        return Session.checkAuthenticated();
    }
}
