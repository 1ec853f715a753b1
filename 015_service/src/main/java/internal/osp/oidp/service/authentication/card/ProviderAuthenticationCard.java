/*
 * Serves as the base for cards tied to a remote trusted provider and to this server's own provider
 * entry. Subclasses give the protocol descriptor and say whether they face an identity provider;
 * from those two answers the class builds command URLs for federation, defederation and name
 * registration, and tests federation by asking the session's principal for an identity under the
 * affiliation id or, without one, the provider id.
 */
package internal.osp.oidp.service.authentication.card;

import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.oidp.configuration.xml.schema.CFGAuthCard;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.protocol.TrustedProviderProtocol;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;

public abstract class ProviderAuthenticationCard extends AuthenticationCard
{
    private final MeProvider            m_meProvider;
    private final TrustedProvider       m_trustedProvider;
    /**
     * Stored through StringUtil.notEmpty; when defined it replaces the provider id in isFederated
     * and makes isAffiliation true.
     */
    private String                      m_affiliationId;


    protected ProviderAuthenticationCard(NIDPAuthenticationService  Svc,
                                         MeProvider                 MeProv,
                                         TrustedProvider            Provider,
                                         CFGAuthCard                Card
    )
    {
        // The trusted provider goes to the parent constructor as well as into m_trustedProvider.
        super( Svc, Card, Provider );

        m_meProvider = MeProv;
        m_trustedProvider = Provider;
    }


    protected ProviderAuthenticationCard( final ProviderAuthenticationCard source )
    {
        super( source );
        m_meProvider = source.getMeProvider();
        m_trustedProvider = source.getTrustedProvider();
        setAffiliation( source.getAffiliationID() );
    }


    protected abstract TrustedProviderProtocol<?, ?, ?, ?, ?> getMeDescriptor();


    public abstract boolean isIDPCard();


    public @Override CFGOHTTPInterface getProviderInterface()
    {
        return getMeProvider().getProviderInterface();
    }


    public MeProvider getMeProvider()
    {
        return  m_meProvider;
    }


    public TrustedProvider getTrustedProvider()
    {
        return  m_trustedProvider;
    }


    public UriConstructor getProtocolPath()
    {
        TrustedProviderProtocol desc = getMeDescriptor();
        return  desc.getPath();
    }


    public String getProviderID()
    {
        // A card without a trusted provider reports a null id.
        if ( m_trustedProvider==null) return  null;
        return  m_trustedProvider.getProviderID();
    }


    public void setAffiliation( String  Affil )
    {
        m_affiliationId = StringUtil.notEmpty(Affil);
    }


    public String getAffiliationID()
    {
        return m_affiliationId;
    }


    public boolean isAffiliation()
    {
        return  StringUtil.isDefined(getAffiliationID() );
    }


    public boolean isFederatable()
    {
        return  false;
    }


    public boolean isFederated(NIDPSession Session)
    {
        // federation uses providerId & affiliationId
        String  provId = getProviderID();
        if ( StringUtil.isDefined(getAffiliationID()))
            provId = getAffiliationID();

        // Session must not be null; a session without a principal is never federated, otherwise
        // the principal is asked for an identity under the chosen id.
        NIDPPrincipal princ = Session.getPrincipal();
        return ((princ!=null)&&(princ.getIdentity(
                Session.getImmutableId(), provId,true,!isIDPCard()) != null) );
    }


    public String getDefederationURL(NIDPSessionData Data )
    {
        return  getCommandUrl(
                Data,
                "term",
                false
        ).toString();
    }


    public String getFederationURL(NIDPSessionData Data )
    {
        return  getCommandUrl(
                Data,
                "fed",
                true
        ).toString();
    }


    public String getRegisterNameURL(NIDPSessionData Data )
    {
        return  getCommandUrl(
                Data,
                "rni",
                false
        ).toString();
    }


    protected UriConstructor getCommandUrl(NIDPSessionData Data,String Command,boolean FederateCommand )
    {
        // Prefix rule: IDP cards always use sp, other cards use idp only for federate commands and
        // nothing otherwise; an IDP card's federation URL thus ends in spfed/<card parameter>,
        // while a non-IDP card's defederation URL ends in term/<card parameter>.
        String url = isIDPCard() ? "sp" :
                (FederateCommand ? "idp" :
                        "");
        // Starts from the descriptor's protocol path and adds the prefixed command and the card
        // parameter as path components.
        UriConstructor req = getProtocolPath();
        req.appendPathComponent( url + Command ).
                appendPathComponent( getCardParameter());

        if ( Data!=null )
            Data.appendIDToUrl( req );

        return  req;
    }


    public @Override  StringBuilder buildString(StringBuilder Builder, int Level )
    {
        Builder = super.buildString(Builder,Level);

        StringUtil.toString( Builder, "Affliation identifier", getAffiliationID(), Level+1);
        StringUtil.toString( Builder, "Trusted provider identifier", getProviderID(), Level+1);

        return  Builder;
    }
}
