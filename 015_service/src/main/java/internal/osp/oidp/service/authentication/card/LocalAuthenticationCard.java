/*
 * Represents a login card for one local authentication contract, used when users sign in with
 * credentials at this server. It has no provider interface and a fixed protocol id and use, builds
 * its login URL from the card's base URL, and counts as authenticated when the session's local
 * authentication holds a context that is a contract belonging to this card. When no configuration
 * is passed it builds one from the contract.
 */
package internal.osp.oidp.service.authentication.card;

import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.oidp.configuration.xml.schema.CFGAuthCard;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.authentication.AuthnContext;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;
import internal.osp.oidp.service.session.authentication.NIDPAuthentication;
import internal.osp.oidp.service.session.authentication.NIDPAuthnContext;
import internal.osp.oidp.service.session.authentication.NIDPConsumedAuthentications;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public class LocalAuthenticationCard extends AuthenticationCard
{
    /**
     * Appended to the contract's id and display name in a generated configuration, so a contract
     * with id x gets a card id of x-$default-card$.
     */
    private static final String SUFFIX_DEFAULT = "-$default-card$";
    private final AuthenticationContract m_Contract;


    public LocalAuthenticationCard(NIDPAuthenticationService Svc,AuthenticationContract Contract, CFGAuthCard CardCfg )
    {
        // The cast selects the parent constructor whose third parameter is a String; the card is
        // then marked as a login card.
        super( Svc, CardCfg, (String)null );
        setLoginCard(true);
        m_Contract = Contract;
        // Configurations from getDefaultConfig already carry an image set, so this fallback to the
        // default app mark set serves passed-in configurations that list none.
        if (CollectionUtil.isEmpty(CardCfg.getImageSetRefIds()) )
        {
            setImageSetRefId( Svc.getConfigurationManager().getDefaultAppMarkImageSetId() );
        }
    }


    public LocalAuthenticationCard(NIDPAuthenticationService  Svc,AuthenticationContract Contract)
    {
        // getDefaultConfig is static because it runs before this object exists; it reads the
        // contract's id and display name, so Contract must not be null here.
        this(Svc,Contract,getDefaultConfig(Contract) );
    }


    private static CFGAuthCard getDefaultConfig(AuthenticationContract Contract)
    {
        CFGAuthCard card =
                new CFGAuthCard( Contract.getId()+SUFFIX_DEFAULT,
                                        Contract.getDisplayName()+SUFFIX_DEFAULT
                );
        card.setImageSetRefIds(Collections.singleton("{$default-card-image-set}"));

        return  card;
    }


    public @Override   CFGOHTTPInterface getProviderInterface()
    {
        return  null;
    }


    public AuthenticationContract getContract()
    {
        return  m_Contract;
    }


    public @Override   String getProtocolId()
    {
        return  "IDPLocalLogin";
    }


    public @Override   String getUse()
    {
        return  "LocalLogin";
    }


    public @Override
    String getLoginUrl( NIDPSessionData SessionData )
    {
        UriConstructor url = getBaseUrl();
        url.appendPathComponent( "app" ).
            appendPathComponent(getCardParameter());
        // Yields <base>/app/<card parameter>?jsp=content&option=credential, plus the session
        // data's id when given.
        url.setQueryItem(  "jsp",
                           new String[]{"content"}
        ).setQueryItem( "option",
                        new String[]{"credential"}
        );

        if (SessionData!=null ) SessionData.appendIDToUrl(url);

        return  url.toString();
    }


    public @Override
    boolean isAuthenticated(NIDPSession Session )
    {
        if ( Session==null) return  false;
        NIDPConsumedAuthentications auths = Session.getConsumedAuthentications();
        if ( auths==null) return false;
        NIDPAuthentication auth = auths.getLocalAuthentication();
        if ( auth==null) return false;
        Collection<? extends NIDPAuthnContext> contexts = auth.getAuthnContexts();
        // Contexts that are not contracts, or contracts of another card, are skipped; the first
        // contract of this card ends the search with true.
        Iterator<? extends NIDPAuthnContext> iter = contexts.iterator();
        while ( iter.hasNext() )
        {
            AuthnContext context = iter.next().getContext();
            if ( !(context instanceof AuthenticationContract) )continue;
            AuthenticationContract contract = (AuthenticationContract)context;
            if (!isSameCard(contract.getCard())) continue;
            return  true; // we have at least one success
        }
        return  false;
    }


    public @Override StringBuilder buildString(StringBuilder Builder, int Level )
    {
        Builder = super.buildString(Builder,Level);
        // Requires a contract: getContract().getId() is called without a null check.
        StringUtil.toString( Builder, "Contract Id", getContract().getId(), Level+1 );

        return  Builder;
    }
}
