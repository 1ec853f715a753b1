/*
 * Keeps the settings a card needs to send authentication requests to a remote identity provider,
 * and decides whether such a card is satisfied or can take over an incoming request. One
 * constructor sets defaults (federate from login on, force authentication and automatic
 * introduction off, context type NONE); the other copies every setting from another card.
 * isAuthenticated looks for this card among the session's consumed remote authentications.
 * isProxyableReference matches the references an AuthnRequest asks for against the card's
 * statement references, by exact string, by contract comparison through the service's
 * authentication manager, or by protocol native classes; subclasses supply isProxyable and the
 * sending methods.
 */
package internal.osp.oidp.service.authentication.card;

import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.configuration.protocol.saml2.CFGSAML2IDPAccessSettings;
import internal.osp.oidp.configuration.xml.schema.CFGAuthCard;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.protocol.TrustedProviderProtocol;
import internal.osp.oidp.service.protocol.protocol.AuthnRequest;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;
import internal.osp.oidp.service.session.authentication.NIDPConsumedAuthentications;
import internal.osp.oidp.service.session.authentication.TrustedProviderAuthentication;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

public abstract class IDPAuthenticationCard extends ProviderAuthenticationCard
{
    private String m_ResponseProfile;
    private String m_Proxy;
    private String m_NameIDFormat;
    private boolean m_FederateFromLogin;
    private boolean m_ForceAuthn;
    private boolean m_AutoIntro;
    /**
     * Never null once constructed: setContextType maps null to NONE and the three named setters
     * store constants, so the is...ContextType tests always compare against a real value.
     */
    private CFGSAML2IDPAccessSettings.RequestContextType m_ContextType;
    /**
     * Starts at -1 until setProxyCount is called; buildString passes -1 along with this value when
     * writing it.
     */
    private int m_ProxyCount = -1;

    /**
     * Insertion ordered and free of duplicates, so references are matched in the order they were
     * added, each once; the set itself is final and is only refilled by setContextStatementRefs or
     * emptied by setNoRefs.
     */
    private final Collection<String> m_CtxStatementRefs = new LinkedHashSet<>();


    protected IDPAuthenticationCard(NIDPAuthenticationService  Svc,
                                    MeProvider                 MeProvider,
                                    TrustedProvider            TrustedProvider,
                                    CFGAuthCard                CardCfg  )
    {
        super(Svc,MeProvider,TrustedProvider,CardCfg);

        m_FederateFromLogin = true;
        m_AutoIntro = false;
        m_ForceAuthn = false;
        // Passing null stores NONE, so a new card starts with no request context type.
        setContextType( null );
    }


    protected IDPAuthenticationCard( IDPAuthenticationCard  source )
    {
        super(source);

        setResponseProfile( source.getResponseProfile()  );
        setProxyIDP( source.getProxyIDP()  );
        // setNameIDFormat skips values StringUtil.isDefined rejects, so a source without a format
        // leaves this card's format null.
        setNameIDFormat( source.getNameIDFormat() );
        setFederateFromLogin( source.getFederateFromLogin() );
        setForceAuthn( source.getForceAuthn() );
        setAutoIntro( source.getAutoIntro() );

        setContextType( source.getContextType() );
        setProxyCount( source.getProxyCount() );
        // Goes through the setter into this card's own final set, so the two cards do not share
        // one collection of references.
        setContextStatementRefs( source.getContextStatementRefs() );
    }


    public @Override
    boolean isIntroducable( NIDPSession  Session )
    {
        // A session that is already authenticated is never offered for introduction; otherwise the
        // session decides using this card's id.
        if ( Session.checkAuthenticated())
            return false;
        else
            return Session.isIntroducable(getId());
    }


    public void setNoRefs()
    {
        // With an empty set getContextReferences yields nothing, so isProxyableReference then
        // succeeds only for a request with no references or one naming /uri/anyauthentication.
        m_CtxStatementRefs.clear();
    }


    public @Override boolean isIDPCard(){ return true; }


    public boolean isIntroducable()
    {
        // This no-argument form always answers false, independent of the session-based check
        // above.
        return  false;
    }


    public void setForceAuthn( boolean  Bool )
    {
        m_ForceAuthn = Bool;
    }


    public void setFederateFromLogin( boolean  Bool )
    {
        m_FederateFromLogin = Bool;
    }


    public void setAutoIntro( boolean  Bool )
    {
        m_AutoIntro = Bool;
    }


    public void setResponseProfile( String  Profile )
    {
        m_ResponseProfile = Profile;
    }


    public void setNoContextType()
    {
        m_ContextType = CFGSAML2IDPAccessSettings.RequestContextType.NONE;
    }


    public void setClassContextType()
    {
        m_ContextType = CFGSAML2IDPAccessSettings.RequestContextType.CLASS_REF;
    }


    public void setStatementContextType()
    {
        m_ContextType = CFGSAML2IDPAccessSettings.RequestContextType.DECL_REF;
    }


    public void setProxyCount( int  Cnt )
    {
        m_ProxyCount = Cnt;
    }


    public void setProxyIDP( String  ProxyId )
    {
        m_Proxy = ProxyId;
    }


    public Collection<? extends String> getContextStatementRefs()
    {
        // A read-only view over the live set: callers cannot change it, but later calls to
        // setContextStatementRefs or setNoRefs show through it.
        return Collections.unmodifiableCollection( m_CtxStatementRefs );
    }


    public void setContextStatementRefs( Collection<? extends String>  Refs  )
    {
        CollectionUtil.copy(m_CtxStatementRefs,Refs);
    }


    public boolean getForceAuthn()
    {
        return  m_ForceAuthn;
    }


    public boolean getFederateFromLogin()
    {
        return  m_FederateFromLogin;
    }


    public boolean getAutoIntro()
    {
        return m_AutoIntro;
    }


    public boolean isNoContextType()
    {
        return m_ContextType == CFGSAML2IDPAccessSettings.RequestContextType.NONE;
    }


    public boolean isClassContextType()
    {
        return m_ContextType == CFGSAML2IDPAccessSettings.RequestContextType.CLASS_REF;
    }


    public boolean isStatementContextType()
    {
        return m_ContextType == CFGSAML2IDPAccessSettings.RequestContextType.DECL_REF;
    }


    protected CFGSAML2IDPAccessSettings.RequestContextType getContextType()
    {
        return m_ContextType;
    }


    protected void setContextType( CFGSAML2IDPAccessSettings.RequestContextType  Type )
    {
        m_ContextType = (Type != null) ? Type : CFGSAML2IDPAccessSettings.RequestContextType.NONE;
    }


    public int getProxyCount()
    {
        return  m_ProxyCount;
    }


    public String getProxyIDP()
    {
        return  m_Proxy;
    }


    public String getResponseProfile()
    {
        return  m_ResponseProfile;
    }


    public @Override
    String getLoginUrl( NIDPSessionData Data )
    {
        // The base URL comes from the request context held for the current thread; the result has
        // the form <base>/app/authreq?tpAuthCardId=<card id>, with the session data's id appended
        // when Data is given.
        UriConstructor  iface = OSPRequestContext.getThreadLocal().getRequestInterfaceBaseUrl(1595);
        iface.appendPathComponent( "app" ).
              appendPathComponent( "authreq" );
        // The card id goes as the query item tpAuthCardId, which authreq reads.
        iface.setQueryItem("tpAuthCardId",new String[]{getIdWithGenerate()});
        if (Data!=null ) Data.appendIDToUrl(iface);
        String url = iface.toString();
        getService().getLogging().logTrace("Login Url: "+url);
        return url;
    }


    public void setNameIDFormat( String  Fmt )
    {
        if ( StringUtil.isDefined(Fmt))
            m_NameIDFormat = Fmt;
    }


    public String getNameIDFormat()
    {
        return  m_NameIDFormat;
    }


    public @Override
    boolean isAuthenticated(NIDPSession Session )
    {
        // A null session or missing consumed authentications mean not authenticated; otherwise any
        // remote provider authentication made with this same card is enough, whatever its position
        // in the ordered list.
        if ( Session==null) return  false;
        NIDPConsumedAuthentications auths = Session.getConsumedAuthentications();
        if ( auths==null) return false;
        Collection<? extends TrustedProviderAuthentication> authlist = auths.getOrderedRemoteProviders(true);
        for( TrustedProviderAuthentication auth:authlist )
        {
            if( isSameCard(auth.getCard()))
                return  true; // we have at least one success
        }
        return  false;
    }


    public abstract boolean sendRequestToIDP(final NIDPSession Session,
                                             final NIDPSessionData Data,
                                             final AuthenticationContract Contract
    )throws Exception;


    public boolean isStatementRef(String Uri )
    {
        // Tests whether Uri is one of the configured statement references, through
        // StringUtil.isStringIn.
        return  StringUtil.isStringIn( Uri, m_CtxStatementRefs ) ;
    }


    /**
     * get context references for the request
     *
     * @param Request the request to check authentication contexts against
     * @return the configured statement references, or an empty list if the request refers to classes
     */
    protected Collection<? extends String> getContextReferences(AuthnRequest Request)
    {
        return  (!Request.refersToClass()) ? getContextStatementRefs() : Collections.emptyList();
    }



    protected boolean isProxyableReference(final AuthnRequest Request)
    {
        // True when every reference the request asks for is met by this card; a request with no
        // references always qualifies. Thanks to the breaks each requested reference adds at most
        // one to found, so found equals the number of requested references only when all were
        // matched.
        Collection<? extends String> reqrefs = Request.getReferences();
        if ( CollectionUtil.isEmpty(reqrefs)) return true;

        TrustedProviderProtocol protocol = getMeDescriptor();
        TrustedProviderProtocol clientp = Request.getMeDescriptor();
        // Class references are compared as strings when both sides use the same protocol, and
        // through native classes when the protocols differ.
        boolean sameprofile = protocol.getProtocolID().equals(clientp.getProtocolID());
        // The base getContextReferences returns an empty list for class-reference requests, so for
        // them the inner loop runs only when a subclass overrides it to supply references.
        Collection<? extends String> framerefs = getContextReferences(Request);
        int found = 0;
        // every requested reference must be matched by at least one local reference
        for(String req:reqrefs )
        {
            // For statement requests this reference ends the check with true at once, even if
            // earlier references were unmatched.
            if ((!Request.refersToClass() )&& req.equals("/uri/anyauthentication"))
                return true;
            for(String local:framerefs )
            {
                if (Request.refersToClass()&&!sameprofile )
                {
                    // Matched when any native class mapped from the local reference also appears
                    // among those mapped from the requested one.
                    if(CollectionUtil.isAnyObjectIn(protocol.getNativeClasses(local),clientp.getNativeClasses(req)))
                    {
                        ++found;
                        break;
                    }
                }
                else
                {
                    if ( req.equals(local))
                    {
                        ++found;
                        break;
                    }
                    else if (!Request.refersToClass())
                    {
                        // Without an exact match, a statement reference still counts when both ids
                        // resolve to contracts and the requested contract isSatisfiable by the
                        // local one; an unknown id on either side skips the pair.
                        AuthenticationContract reqContract =
                                getService().getAuthenticationManager().getContract(req);
                        AuthenticationContract localContract =
                                getService().getAuthenticationManager().getContract(local);

                        if ((reqContract!=null) && (localContract!=null) &&
                            reqContract.isSatisfiable(localContract))
                        {
                            ++found;
                            break;
                        }
                    }
                }
            }
        }

        // Example: a statement request for {A, B} against local references {A, C}, where contract
        // C satisfies B: A matches by string, B through the contracts, found is 2 and the result
        // true; if nothing satisfied B, found would be 1 and the result false.
        return (reqrefs.size() == found);
    }


    public abstract boolean isProxyable(final AuthnRequest Request);


    public abstract IDPAuthenticationCard copy();


    public boolean sendIntroRequest( NIDPSession  Session,
                                     AuthenticationContract Contract,
                                     String Target
    )throws Exception
    {
        // The base version sends nothing and returns false.
        return false;
    }


    public abstract boolean isTemporary();


    public abstract void sendAuthnRequest(NIDPSession Session)throws Exception;


    @Override
    public StringBuilder buildString( StringBuilder  Builder, int  Level  )
    {
        // Appends this card's settings after the parent's text, each one level deeper than the
        // card itself.
        Builder = super.buildString( Builder, Level );

        StringUtil.toString( Builder, "Response profile", getResponseProfile(), Level + 1);
        StringUtil.toString( Builder, "Proxy IDP", getProxyIDP(), Level + 1);
        StringUtil.toString( Builder, "NameID format", getNameIDFormat(), Level + 1);
        StringUtil.toString( Builder, "Force authentication at IDP", getForceAuthn(), Level + 1);
        StringUtil.toString( Builder, "Federate from login", getFederateFromLogin(), Level + 1);
        StringUtil.toString( Builder, "Automatic introduction", getAutoIntro(), Level + 1);
        StringUtil.toString( Builder, "Request context type", getContextType(), Level + 1);
        StringUtil.toString( Builder, "Proxy count", getProxyCount(), -1, Level + 1);
        StringUtil.toStringLabeled( Builder, "Context statement references", getContextStatementRefs(), Level + 1);

        return  Builder;
    }
}
