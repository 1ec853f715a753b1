/*
 * Represents a card for a remote service provider that users are sent to after authenticating
 * here. Its login URL is the configured smart link when one is set, otherwise an app/its URL
 * carrying the card id, and it counts as authenticated when the session's provided authentications
 * include one made with this card. Subclasses carry out the transfer itself in intersiteTransfer.
 */
package internal.osp.oidp.service.authentication.card;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.configuration.xml.schema.CFGAuthCard;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;
import internal.osp.oidp.service.session.authentication.NIDPProvidedAuthentications;
import internal.osp.oidp.service.session.authentication.TrustedProviderAuthentication;

import java.util.Locale;

public abstract class SPAuthenticationCard extends ProviderAuthenticationCard
{
    private boolean m_AnyTarget;
    private String m_SmartLink;

    protected SPAuthenticationCard(NIDPAuthenticationService  Svc,
                                    MeProvider                 MeProv,
                                    TrustedProvider            Provider,
                                    CFGAuthCard                CardCfg )
    {
        super(Svc,MeProv,Provider,CardCfg);
        // The smart link is read from the card configuration once, at construction.
        setSmartLink( CardCfg.getSmartLink());
    }


    public abstract void intersiteTransfer(NIDPSession Session)throws CoreException;


    public @Override boolean isIDPCard()
    {
        return  false;
    }


    public void setAnyTarget( boolean  Bool ){ m_AnyTarget=Bool;}


    public boolean getAnyTarget(){ return  m_AnyTarget;}


    public String getTarget()
    {
        return getEndpointUrl();
    }


    public String getSmartLink(){ return  m_SmartLink;}


    public void setSmartLink( String Link ){ m_SmartLink=Link;}


    public String getDisplayText(Locale locale)
    {
        // The display text is the trusted provider's display name for the locale, so this card
        // needs a trusted provider.
        return  getTrustedProvider().getDisplayName(getService(),locale);
    }


    public @Override String getLoginUrl(NIDPSessionData Data )
    {
        // Example: with a smart link set, that link is returned as is; without one the empty start
        // value is replaced by <base>/app/its?tpAuthCardId=<card id>, where the id comes from
        // getId rather than getIdWithGenerate as in IDP cards.
        String url = (StringUtil.isDefined(getSmartLink()))?getSmartLink():"";
        if ( !StringUtil.isDefined(getSmartLink()))
        {
            UriConstructor  iface = OSPRequestContext.getThreadLocal().getRequestInterfaceBaseUrl(1595);
            iface.appendPathComponent( "app" ).
                  appendPathComponent("its");

            iface.setQueryItem("tpAuthCardId",new String[]{this.getId()});
            url = iface.toString();
        }
        return url;
    }


    public @Override boolean isAuthenticated(NIDPSession Session )
    {
        if (Session==null) return  false;

        // A null session or no provided authentications mean not authenticated; otherwise any
        // provided authentication made with this same card counts.
        NIDPProvidedAuthentications provauths = Session.getProvidedAuthentications();
        if ( provauths==null) return false;

        for( TrustedProviderAuthentication auth:provauths.getProviders())
        {
            if( isSameCard(auth.getCard()))
                return  true; // we have at least one success
        }
        return  false;
    }


    public @Override StringBuilder buildString(StringBuilder Builder, int Level )
    {
        Builder = super.buildString(Builder,Level);

        StringUtil.toString( Builder, "Target", getTarget(), Level+1 );
        StringUtil.toString( Builder, "Any target", getAnyTarget(), Level+1 );

        return  Builder;
    }
}
