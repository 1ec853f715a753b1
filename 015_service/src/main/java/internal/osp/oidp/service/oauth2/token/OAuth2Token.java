package internal.osp.oidp.service.oauth2.token;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.jose.JOSEType;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwt.SignedJWTFactory;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.ByteUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.NumberUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.crypto.CryptoProvider;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2AccessTokenFormat;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.protocol.oauth2.HasScopeDefinition;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.OAuth2Claims;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.oauth2.ResourceIndicators;
import internal.osp.oidp.service.oauth2.handler.OAuth2HandlerContext;
import internal.osp.oidp.service.oauth2.handler.TokenConfirmationMethod;
import internal.osp.oidp.service.oauth2.handler.TokenMaterials;
import internal.osp.oidp.service.oauth2.oic.JWTIssuer;
import internal.osp.oidp.service.oauth2.token.jwt.OAuth2SignedJWT;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Identifies an OSP-minted oauth2 token.
 */
public abstract class OAuth2Token
{
    //
    // Supplies the application used during token parsing/validation.
    //
    public interface ApplicationSupplier
    {
        /**
         * Get the application to use to validate the token.
         * @param name the name of the expected application, as stored in the token.
         * @return the application
         */
        public CFGOAuth2Application getApplication(String name);
    }
    
    //
    // Values used to distinguish the different types of tokens
    //
    public static enum Type
    {
        /**
         * The byte identifiers are written into the serialized token, so changing a value breaks
         * parsing of tokens already issued.
         */
        CODE(AUTHORIZATION_CODE_TYPE, TokenMaterials.TokenType.AUTH_CODE),
        REFRESH(REFRESH_TOKEN_TYPE, TokenMaterials.TokenType.REFRESH_TOKEN),
        ACCESS(ACCESS_TOKEN_TYPE, TokenMaterials.TokenType.ACCESS_TOKEN),
        REGISTRATION_ACCESS(REGISTRATION_ACCESS_TOKEN_TYPE, TokenMaterials.TokenType.REGISTRATION_ACCESS_TOKEN);
        
        /**
         * Linear scan over the four constants; any byte outside the type identifier values raises
         * IllegalArgumentException, not InvalidTokenException, so callers must expect both.
         */
        public static Type fromValue(byte value)
        {
            for (Type t : Type.values())
            {
                if (value == t.getValue())
                {
                    return t;
                }
            }
            
            throw new IllegalArgumentException("Byte value " + value + " does not map to any token type");
        }

        public byte getValue()
        {
            return m_value;
        }

        public TokenMaterials.TokenType getTokenType()
        {
            return m_tokenType;
        }

        private Type(byte value, TokenMaterials.TokenType tokenType)
        {
            m_value = value;
            m_tokenType = tokenType;
        }
        
        private final byte m_value;
        private final TokenMaterials.TokenType m_tokenType;
    }

    private static final byte[] EMPTY_DATA = new byte[0];

    private static final Collection<? extends String> ALWAYS_FOR_OPENID;
    private static final Collection<? extends String> ALWAYS_FOR_RFC9068;

    static
    {
        ALWAYS_FOR_OPENID = CollectionUtil.finalCollection(new String[] {
                    "amr",
                    "auth_time"});

        // RFC 9068 JWT access tokens get the same always-included ephemeral attributes as OpenID
        // Connect; both names refer to one shared unmodifiable collection.
        ALWAYS_FOR_RFC9068 = ALWAYS_FOR_OPENID;
    }

    /**
     * These short keys are stored in the token's named value map and so are serialized with it;
     * renaming one makes the value unreadable in tokens already issued.
     */
    protected static final String KEY_ID_TOKEN_NONCE = "_nc";
    protected static final String KEY_AMR = "_am";
    protected static final String KEY_AUTH_TIME = "_at";
    protected static final String KEY_ACR = "_ac";
    /**
     * Confirmation methods are stored one entry per method as this prefix plus the method name,
     * e.g. name "jkt" becomes key "_cfjkt"; getCnf strips the prefix to rebuild them.
     */
    protected static final String KEY_CNF_PREFIX = "_cf";
    protected static final String KEY_RESOURCE_INDICATORS = "_ri";

    /**
     * The value of a non-JWT token, used internally to be able to do an initial parse and, depending on type, then figure out what to do with it.
     */
    static final byte UNKNOWN_OAUTHTOKEN_VERSION = 0x7F;

    /**
     * Token format version used by OSP4 tokens.
     */
    static final byte OSP4_OAUTHTOKEN_VERSION = 3;

    /**
     * Version used for baseline token formatting.
     */
    static final byte BASE_OAUTHTOKEN_VERSION = 5;

    /**
     * Static auth source suffix used by OSP4 tokens.
     */
    public static final String WELL_KNOWN_OSP4_AUTHSOURCE_SUFFIX = "us";
    
    //
    // Token type identifiers
    //
    private final static byte AUTHORIZATION_CODE_TYPE = 1;
    private final static byte ACCESS_TOKEN_TYPE = 2;
    private final static byte REFRESH_TOKEN_TYPE = 3;
    private final static byte REGISTRATION_ACCESS_TOKEN_TYPE = 4;
    
    //
    // Member vars
    //
    private final CFGOAuth2Application m_application;
    private final long m_notBeforeTime;
    private final long m_notAfterTime;
    private final byte[] m_accessGrantNIds;
    private final Collection<? extends String> m_effectiveScope;
    private final Collection<? extends String> m_userInfoClaims;
    private final String m_authSourceId;
    private final String m_principalId;
    private final byte[] m_principalEncoding;
    private final Collection<? extends AttributeSourceValue> m_attrCache;
    private final CryptoProvider m_cryptoHandler;
    private Map<String,String> m_namedValues;
    private Map<? extends String, ? extends String> m_principalValues;
    private final Collection<String> m_tokenRevocationIds;
    private final String m_trackingId;
    private final MayAct m_mayAct;
    

    /**
     * Create an unknown OAuthToken type, as identified by the string
     * 
     * @param token serialized form to decompose into a formal OAuthToken
     * @param cryptoHandler crypto handler to use in decrypting/validating the token
     * @param appSupplier application supplier to use during token parsing
     * @param logMsg pre-seeded log message builder to use during the parsing
     * @param indentLevel indent level of the parse log messages
     * @return the base token, as identified by the {@link Type}  value stored in the token.
     * @throws InvalidTokenException if the token cannot be parsed or is otherwise invalid
     */
    public static OAuth2Token constructUnknownType(String token,
                                                   CryptoProvider cryptoHandler,
                                                   ApplicationSupplier appSupplier,
                                                   LogMessageBuilder logMsg,
                                                   int indentLevel)
        throws InvalidTokenException
    {
        // Defaults to ACCESS because a compact JOSE serialization is only ever treated as an
        // access token here; only non-JWT input is parsed to read its type byte.
        Type type = Type.ACCESS;

        try
        {
            // This parse exists only to tell JWT from non-JWT; a JWValidationException means the
            // input is not compact JOSE, and control falls to the generic external-form parse.
            @SuppressWarnings("unused")
            JOSEType jwtType = JOSEType.fromCompactSerialization(token);
            // It's jwt; leave type as default
        }
        catch (JWValidationException ex)
        {
            //
            // Not jwt, so just construct the token to get the type
            //
            type = new ExternalFormGeneric(token, cryptoHandler, appSupplier, logMsg, indentLevel).getType();
        }
        
        // Each branch parses the token a second time with its own type-specific parser; a token
        // whose type byte does not match the parser it is routed to is rejected there.
        switch (type)
        {
            case ACCESS:
                return OAuth2AccessToken.construct(token, cryptoHandler, appSupplier, logMsg, indentLevel);
            case REFRESH:
                return OAuth2RefreshToken.construct(token, cryptoHandler, appSupplier, logMsg, indentLevel);
            case CODE:
                return OAuth2AuthorizationCode.construct(token, cryptoHandler, appSupplier, logMsg, indentLevel);
            case REGISTRATION_ACCESS:
                return OAuth2RegistrationAccessToken.construct(token, cryptoHandler, appSupplier, logMsg, indentLevel);
            // Unreachable while every Type constant has a case above; adding a new Type without a
            // case makes such tokens fail here as invalid.
            default:
                throw new InvalidTokenException("Invalid token type");
        }
    }

    /**
     * Create a base token for a client with specifc attributes
     * @param context oauth2 context
     * @param lifetime lifetime, relative to 'now,' before the token expires
     * @param tokenParams attribute-based token building parameters, if any
     * @param authSourceId name of the authentication source
     * @param revocationIds known tokens revocation ID's
     * @param principalName principal ID, if any
     * @param principalEncoding name-specific principal encoding
     * @param trackingId tracking ID with which the token is to be logged, if any
     */
    protected OAuth2Token(OAuth2HandlerContext context,
                          long lifetime,
                          TokenAttributeParameters tokenParams,
                          String authSourceId,
                          Collection<? extends String> revocationIds,
                          String principalName,
                          byte[] principalEncoding,
                          String trackingId)
    {
        if (context == null)
        {
            throw new NullPointerException("OAuth2 context may not be null");
        }
        
        m_application = context.getApplication();
        // Not-before is the creation instant in epoch millis and not-after is that plus the
        // lifetime, e.g. created at 1000 with lifetime 3600000 gives not-after 3601000; a negative
        // lifetime yields an already-expired token and overflow is not guarded.
        m_notBeforeTime = System.currentTimeMillis();
        m_notAfterTime = m_notBeforeTime + lifetime;

        // Copy supplied authorization grant ID's (if any)
        if ((tokenParams == null) || ArrayUtil.isEmpty(tokenParams.getAuthGrantRefIds()))
        {
            m_accessGrantNIds = EMPTY_DATA;
        }
        else
        {
            // Entries equal to -1 are dropped during the copy, so the stored grant array can be
            // shorter than the supplied one.
            m_accessGrantNIds = copyAuthGrantRefIds(tokenParams.getAuthGrantRefIds());
        }
        
        // Copy supplied effective scope (if any)
        m_effectiveScope = copyStrings((tokenParams != null) ? tokenParams.getEffectiveScope() : null);

        //Copy supplied userinfo claims (if any)
        m_userInfoClaims = copyStrings((tokenParams != null) ? tokenParams.getUserInfoClaims() : null);
        
        // Setup the authentication source from which token attributes may be retrieved
        m_authSourceId = authSourceId;

        // Null or empty revocation IDs map to an immutable empty list, so setTokenRevocationIds on
        // such a token cannot add entries through CollectionUtil.copy.
        if (CollectionUtil.isEmpty(revocationIds))
        {
            m_tokenRevocationIds = Collections.emptyList();
        }
        else
        {
            m_tokenRevocationIds = CollectionUtil.assignArrayListNoNull(revocationIds);
        }

        // Copy the supplied principal name (if any)
        m_principalId = StringUtil.notEmpty(principalName);
        // The encoding array is kept by reference, not copied, so the caller must not change it
        // afterwards.
        m_principalEncoding = principalEncoding;

        // The crypto provider comes from the tenant of the context's service, not from the
        // application.
        m_cryptoHandler = context.getService().getTenant().getCryptoProvider();
        
        // Setup the named value pairs carried in the token.
        m_namedValues = new HashMap<String,String>();
        
        // Setup attribute cache, if any, from the token parameters
        m_attrCache = (tokenParams != null) ? tokenParams.getAttrCache() : Collections.emptyList();

        // Setup the client tracking ID, if any.
        m_trackingId = trackingId;
        
        // Setup the "may act" data
        if (tokenParams != null)
        {
            m_mayAct = tokenParams.getMayAct();
        }
        else
        {
            m_mayAct = null;
        }

        // The named values must be created before the needEphemeralAttr blocks below, because
        // setNamedValue writes into that map.
        if (needEphemeralAttr(context, "auth_time", tokenParams))
        {
            setNamedValue(KEY_AUTH_TIME, Long.toString(context.getSession().getAuthenticatedTime()));
        }

        if (needEphemeralAttr(context, "amr", tokenParams))
        {
            Collection<? extends String> amrValues = OAuth2TokenAttributeSource.getAmrValues(context);
            if (!CollectionUtil.isEmpty(amrValues))
            {
                // AMR values are joined with commas and split again by getAmrValues, so a value
                // that itself contains a comma would come back as two entries.
                setNamedValue(KEY_AMR, StringUtil.toSingleString(amrValues, ","));
            }
        }
        
        if (needEphemeralAttr(context, "acr", tokenParams))
        {
            String acr = context.getSession().getMarkup( "oidc.acr" );
            // An undefined acr markup is silently skipped, because setNamedValue ignores empty
            // values.
            setNamedValue( KEY_ACR, acr );
        }
        
        Collection<? extends TokenConfirmationMethod> tcms = context.getTokenConfirmationMethods();
        if (!CollectionUtil.isEmpty(tcms))
        {
            for (TokenConfirmationMethod cnf : tcms)
            {
                setNamedValue( KEY_CNF_PREFIX + cnf.getName(), cnf.getValue() );
            }
        }

        // getTokenType is abstract and is called here during superclass construction, so
        // subclasses must answer it without relying on their own fields, which are not yet
        // assigned.
        Collection<? extends String> requestResourceIndicatorUris =
            (getTokenType() == Type.ACCESS) ? context.getAccessTokenResourceIndicatorUris() : context.getResourceIndicatorUris();
        // Resource indicators are stored as a JSON string under KEY_RESOURCE_INDICATORS; an empty
        // or null collection leaves the key absent.
        setResourceIndicatorUris( requestResourceIndicatorUris );
    }

    /**
     * Add the supplied string collection to our private collection.
     * @param values string collection to add
     */
    protected Collection<? extends String> copyStrings(Collection<? extends String> values)
    {
        // Null and empty both become an immutable empty list, so callers never see null; non-empty
        // input is copied, so later changes to the source do not reach the token.
        if (CollectionUtil.isEmpty(values))
        {
            return Collections.emptyList();
        }
        else
        {
            return new ArrayList<String>(values);
        }
    }

    /**
     * Copy the supplied authorization grant ids into the output array, excluding any values that are -1 and removing them form the output.
     * The output array will contain a collection that is the size of the qualifying input values.
     * @param authGrantIds list of input authorization grant ids to use
     * @return an array of values where each value if not -1
     */
    private static byte[] copyAuthGrantRefIds(byte[] authGrantIds)
    {
        if (ArrayUtil.isEmpty(authGrantIds))
        {
            return ByteUtil.EMPTY_ARRAY;
        }

        // Two passes are used so that the output is sized exactly; e.g. input {4, -1, 7} gives
        // count 2 and output {4, 7}.
        int numElements = 0;
        for (byte authGrantId : authGrantIds)
        {
            if (authGrantId != -1)
            {
                numElements++;
            }
        }

        // An input made up only of -1 entries yields the shared empty array rather than a new
        // zero-length one.
        if (numElements == 0)
        {
            return ByteUtil.EMPTY_ARRAY;
        }

        byte[] output = new byte[numElements];
        int index = 0;
        for (byte authGrantId : authGrantIds)
        {
            if (authGrantId != -1)
            {
                output[index++] = authGrantId;
            }
        }

        return output;
    }

    /**
     * Create a token from its external form
     * @param exForm external form from which the member values are to be populated
     */
    protected OAuth2Token(ExternalFormToken<? extends OAuth2Token, ? extends OAuth2SignedJWT<? extends OAuth2Claims>, ? extends OAuth2Claims, ? extends ExternalFormParameters> exForm)
        throws Exception
    {
        m_application = exForm.getApplication();
        // The application and crypto handler are checked eagerly because later validation and
        // getPrincipalValues need them; the other fields are taken from the external form without
        // null checks.
        if (m_application == null)
        {
            throw new NullPointerException("OAuth2 application may not be null");
        }

        m_cryptoHandler = exForm.getCryptoHandler();
        if(m_cryptoHandler == null)
        {
            throw new NullPointerException("Crypto handler may not be null");
        }
        
        m_notBeforeTime = exForm.getNotBeforeTime();
        m_notAfterTime = exForm.getNotAfterTime();

        m_accessGrantNIds = exForm.getAccessGrants();
        m_effectiveScope = exForm.getEffectiveScope();
        m_userInfoClaims = exForm.getUserInfoClaims();
        m_authSourceId = exForm.getAuthSourceId();

        // Revocation IDs are copied into a mutable list when present, unlike the creation
        // constructor, where an empty input stays immutable.
        m_tokenRevocationIds = (exForm.getRevocationIds() != null) ? new ArrayList<String>(exForm.getRevocationIds()) : Collections.<String>emptyList();

        m_principalId = exForm.getPrincipalId();
        m_principalEncoding = exForm.getPrincipalEncoding();
        // The named values are copied so that setNamedValue on this token does not change the
        // external form's map; a null map from the external form would throw here.
        m_namedValues = new HashMap<String, String>(exForm.getNamedValuePairs());
        
        m_attrCache = exForm.getAttrCache();

        m_trackingId = exForm.getTrackingId();

        m_mayAct = exForm.getMayAct();
    }
    
    protected static boolean needEphemeralAttr(OAuth2HandlerContext ctx,
                                               String name,
                                               TokenAttributeParameters tokenParams)
    {
        // First rule: for OpenID Connect, and for RFC 9068 access tokens that use the JWT format,
        // amr and auth_time are always included regardless of the requested claims.
        if ((ctx.isOpenIdConnect() && ALWAYS_FOR_OPENID.contains(name)) ||
            (ctx.getApplication().getAccessTokenFormat().isRFC9068() &&
             ctx.getApplication().getAccessTokenFormat().getFormat() == CFGOAuth2AccessTokenFormat.Format.JWT &&
             ALWAYS_FOR_RFC9068.contains(name)))
        {
            return true;
        }
        
        // Second rule: under OpenID Connect, include the attribute if it was asked for as an ID
        // token or userinfo claim.
        if (ctx.isOpenIdConnect() && (tokenParams != null) &&
            (tokenParams.getIdTokenClaims().contains(name) ||
             tokenParams.getUserInfoClaims().contains(name)) )
        {
            return true;
        }
        // Third rule: include the attribute if any enabled scope behind a granted reference ID
        // maps it as a client attribute; unknown or disabled grant IDs are skipped.
        for(byte grantRefId : (tokenParams != null) ? tokenParams.getAuthGrantRefIds() : ByteUtil.EMPTY_ARRAY)
        {
            HasScopeDefinition hasScopeDef = ctx.getApplication().getEnabledScopeDefinitionByNId(grantRefId);
            if(hasScopeDef != null)
            {
                if(hasScopeDef.getClientAttributes().getByLocalName(name) != null)
                {
                    return true;
                }
            }
        }
        // Last rule: the application-wide client attribute mapping, which applies regardless of
        // the grants.
        if(ctx.getApplication().getClientAttributeMapping().getByLocalName(name) != null)
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * @return the token type
     */
    public abstract Type getTokenType();
    
    /**
     * Create the external form object.
     * @param context oauth2 context
     * @return extrnal form object
     * @throws IOException on error getting the object
     */
    protected abstract ExternalFormToken<? extends OAuth2Token, ? extends OAuth2SignedJWT<? extends OAuth2Claims>, ? extends OAuth2Claims, ? extends ExternalFormParameters> getExternalForm(OAuth2HandlerContext context)
    throws IOException;
    
    /**
     * Convert the token to string-based form suitable for sending to a client.
     * @param context oauth2 context
     * @return string-based external form of the token
     * @throws CoreException on error creating the form
     */
    public String toExternalForm(OAuth2HandlerContext context) throws CoreException
    {
        try
        {
            // Only IOException is wrapped; unchecked exceptions from serialization propagate
            // unchanged.
            return getExternalForm(context).getExternalForm(context);
        }
        catch (IOException ex)
        {
            throw new CoreException("Error producing token external form", ex);
        }
    }

    /**
     * @return the application to which we're tied
     */
    public CFGOAuth2Application getApplication()
    {
        return m_application;
    }
    
    /**
     * @return the time, in millis, that the token should not be processed prior to
     */
    public long getNotBeforeTime()
    {
        return m_notBeforeTime;
    }

    /**
     * @return the time, in millis, after which the token should not be processed
     */
    public long getNotAfterTime()
    {
        return m_notAfterTime;
    }
    
    /**
     * @return array of authorization grant ids, if any.
     * This identifies the IDP-side grants to which the token is tied.
     */
    public byte[] getAccessGrants()
    {
        return m_accessGrantNIds;
    }

    /**
     * @return the scope values to which the token is restricted, if any
     */
    public Collection<? extends String> getEffectiveScope()
    {
        return m_effectiveScope;
    }
    
    /**
     * @return true if openid connect scope is specified, false otherwise
     */
    public boolean isOpenIdConnect()
    {
        // OpenID Connect is detected purely by the literal "openid" scope value being present in
        // the effective scope.
        return getEffectiveScope().contains("openid");
    }
    
    /**
     * @return the userinfo claims supplied by the agent for return in the userinfo response
     */
    public Collection<? extends String> getUserInfoClaims()
    {
        return m_userInfoClaims;
    }
    
    /**
     * @return the authentication source id
     */
    public String getAuthenticationSourceId()
    {
        return m_authSourceId;
    }
    
    /**
     * @return the principal ID to which the token is tied, but only if an IDP principal was assigned at the time the token was
     * initially created; will be {@code null} if not.
     */
    protected String getPrincipalId()
    {
        return m_principalId;
    }
    
    /**
     * Get the issuer value to place within the token, if any.
     * @return the issuer value to place in the token; "unknown" if there is no request context
     */
    public String getIssuer()
    {
        // Without a request context on the current thread the issuer cannot be derived, so the
        // literal "unknown" is returned and may end up in the token.
        if (OSPRequestContext.getThreadLocal() == null)
        {
            return "unknown";
        }
        else
        {   
            return new JWTIssuer().getValue();
        }    
    }
    
    /**
     * @return the revocation ids associated with this token; may be empty, never {@code null}.
     */
    public Collection<? extends String> getTokenRevocationIds()
    {
        return m_tokenRevocationIds;
    }
    
    /**
     * Set the revocation ID's.
     * @param revocationIds the revocation ID's with which to set the member collection.
     */
    protected void setTokenRevocationIds(Collection<? extends String> revocationIds)
    {
        // Writes into the existing list; on a token created with no revocation IDs that list is
        // immutable.
        CollectionUtil.copy(m_tokenRevocationIds, revocationIds);
    }
    
    /**
     * Get the named value pair associated with the token.
     * @return named value pairs (never {@code null})
     */
    public Map<? extends String, ? extends String> getNamedValuePairs()
    {
        // The live mutable map is returned, so callers can change the token's named values
        // directly.
        return m_namedValues;
    }
    
    /**
     * Convenience function for setting a value into the named value pairs map.
     * @param key name to set
     * @param value value to put (if not empty, else no-op)
     */
    public void setNamedValue(String key, String value)
    {
        // Null or empty values are dropped rather than stored, so a key can never map to an empty
        // string and no existing entry is removed.
        if (StringUtil.isDefined(value))
        {
            m_namedValues.put(key, value);
        }
    }

    /**
     * Convenience function for retrieving a value from the named value pairs map.
     * @param key name to retrieve
     * @return the retrieved value, or {@code null} if not found
     */
    public String getNamedValue(String key)
    {
        return m_namedValues.get(key);
    }
    
    /**
     * @return encoded form of the principal object, if any
     */
    public byte[] getPrincipalEncoding()
    {
        return m_principalEncoding;
    }
    
    /**
     * @return the attribute cache values, if any, set into the token at the time the token was created
     */
    public Collection<? extends AttributeSourceValue> getAttrCache()
    {
        return m_attrCache;
    }
    
    /**
     * @return the tracking ID associated with the token; may be {@code null} (if none was supplied at the time it was issued)
     */
    public String getTrackingId()
    {
        return m_trackingId;
    }

    /**
     * Get the may-act data from the token, if any.
     * @return the may-act data
     */
    public MayAct getMayAct()
    {
        return m_mayAct;
    }
    
    /**
     * @return values for the "amr" claim; may be empty, will never be {@code null}
     */
    public final Collection<? extends String> getAmrValues()
    {
        String value = getNamedValue(KEY_AMR);
        if (StringUtil.isDefined(value))
        {
            return StringUtil.fromSingleString(value, ",");
        }
        return Collections.emptyList();
    }

    /**
     * @return acr value
     */
    public final String getAcrValue()
    {
        return getNamedValue(KEY_ACR);
    }
    
    /**
     * @return auth_time; will be 0 if not set
     */
    public final long getAuthTime()
    {
        String value = getNamedValue(KEY_AUTH_TIME);
        if (StringUtil.isDefined(value))
        {
            // An unparsable stored value yields 0, the same as an absent one, so 0 means "unknown"
            // rather than the epoch.
            return NumberUtil.parseLong(value, 0L);
        }
        return 0;
    }

    /**
     * @return {@link TokenConfirmationMethod}(s) associated with the token (never {@code null});
     * will be empty if no special confirmation values are needed.
     */
    public Collection<? extends TokenConfirmationMethod> getCnf()
    {
        // The list is only allocated once a prefixed key is found, so tokens with no confirmation
        // methods return the shared empty list.
        Collection<TokenConfirmationMethod> output = null;
        for (Map.Entry<? extends String,? extends String> next : getNamedValuePairs().entrySet())
        {
            if (next.getKey().startsWith(KEY_CNF_PREFIX))
            {
                if (output == null)
                {
                    output = new ArrayList<TokenConfirmationMethod>();
                }
                // The method name is what follows the prefix; a bare "_cf" key would give an empty
                // name.
                output.add(new TokenConfirmationMethod(next.getKey().substring(KEY_CNF_PREFIX.length()), next.getValue()));
            }
        }
        return (output != null) ? output : Collections.emptyList();
    }

    /**
     * Get the cnf for the supplied name, if any
     * @param name name to access
     * @return cnf value, or {@code null} if no mapping exists
     */
    public TokenConfirmationMethod getCnf(String name)
    {
        if (StringUtil.isDefined(name))
        {
            for (Map.Entry<? extends String,? extends String> next : getNamedValuePairs().entrySet())
            {
                // Linear scan over all named values; order is that of the HashMap, which only
                // matters if several keys could match.
                if (next.getKey().startsWith(KEY_CNF_PREFIX) &&
                    name.equals(next.getKey().substring(KEY_CNF_PREFIX.length())))
                {
                    return new TokenConfirmationMethod(next.getKey().substring(KEY_CNF_PREFIX.length()), next.getValue());
                }
            }
        }
        return null;
    }
    
    public Collection<? extends String> getResourceIndicatorUris()
    {
        String value = getNamedValue( KEY_RESOURCE_INDICATORS );
        if (!StringUtil.isDefined(value))
        {
            return Collections.emptyList();
        }
        return new ResourceIndicators(value).getUris();
    }
    
    public void setResourceIndicatorUris(Collection<? extends String> uris)
    {
        if (!CollectionUtil.isEmpty(uris))
        {
            ResourceIndicators ri = new ResourceIndicators( uris );
            setNamedValue( KEY_RESOURCE_INDICATORS, ri.toJson() );
        }
    }
    
    /**
     * @return the crypto handler assigned to the token
     */
    protected CryptoProvider getCryptoHandler()
    {
        return m_cryptoHandler;
    }
    
    /**
     * Get the set of claim values for the user, using the user's principal information.
     * @param irService service to use to access the configuration
     * @return the user's principal values (never {@code null})
     * @throws CoreExceptionWithOutcome service failure
     */
    protected Map<? extends String,? extends String> getPrincipalValues(NIDPAuthenticationService irService) throws CoreExceptionWithOutcome
    {
        // The principal values are resolved once and cached for the life of the token; a missing
        // encoding, missing source or null result is cached as an empty map so no further lookups
        // happen.
        if(m_principalValues == null)
        {
            if(getPrincipalEncoding() != null && StringUtil.isDefined(getAuthenticationSourceId()))
            {
                // Throws if the configured authentication source ID no longer resolves, since
                // getAuthSource's result is dereferenced directly.
                m_principalValues = 
                irService.getConfigurationManager().getAuthSource(getAuthenticationSourceId()).fromPrincipalEncoding(getPrincipalEncoding());
                if(m_principalValues == null)
                {
                    m_principalValues = Collections.emptyMap();
                }
            }
            else
            {
                m_principalValues = Collections.emptyMap();
            }
        }
        return m_principalValues;
    }
    
    /**
     * Get the access token user's identifier: the username if defined, otherwise the user GUID.
     * @param irService service to use to access the configuration
     * @return user identifier, or {@code null} if none is available
     * @throws CoreExceptionWithOutcome service failure
     */
    public String getUserIdentifier(NIDPAuthenticationService irService) throws CoreExceptionWithOutcome
    {
        String rc = getUsername(irService);
        
        // Falls back to the GUID when the username is null or empty, not just when it is absent.
        if (!StringUtil.isDefined(rc))
        {
            //
            // No username -- get the user GUID
            //
            rc = getUserGuid(irService);
        }
        
        return rc;
    }
    
    /**
     * Get the access token user's username.
     * @param irService service to use to access the configuration
     * @return username, or {@code null} if not available
     * @throws CoreExceptionWithOutcome service failure
     */
    public String getUsername(NIDPAuthenticationService irService) throws CoreExceptionWithOutcome
    {
        // These keys are the placeholder names under which the authentication source returns
        // principal attributes.
        return getPrincipalValues(irService).get("{$PrincipalUserId}");
    }

    /**
     * Get the access token user's GUID
     * @param irService service to use to access the configuration
     * @return user GUID, or {@code null} if not available
     * @throws CoreExceptionWithOutcome service failure
     */
    public String getUserGuid(NIDPAuthenticationService irService) throws CoreExceptionWithOutcome
    {
        return getPrincipalValues(irService).get("{$PrincipalUserGUID}");
    }
    
    /**
     * Used only to read the type byte of a non-JWT token; it has no expected type, no nonces and
     * no JWT factory, so it cannot produce a JWT form.
     */
    private static class ExternalFormGeneric extends ExternalFormToken<UnknownOAuth2Token, OAuth2SignedJWT<OAuth2Claims>, OAuth2Claims, ExternalFormParameters>
    {
        /**
         * Construct from the external form.
         * @param token serialized token
         * @param cryptoHandler crypto handler to use
         * @param appSupplier application supplier to use
         * @param logMsg log object to use
         * @param indentLevel indent level of the parse log messages
         * @throws InvalidTokenException on error constructing from the supplied data
         */
        public ExternalFormGeneric(String token,
                                   CryptoProvider cryptoHandler,
                                   ApplicationSupplier appSupplier,
                                   LogMessageBuilder logMsg,
                                   int indentLevel)
        throws InvalidTokenException
        {
            super(token, cryptoHandler, appSupplier, logMsg, indentLevel);
        }

        @Override
        protected ExternalFormParameters newParameters()
        {
            return new ExternalFormParameters();
        }

        @Override
        protected Type getExpectedType()
        {
            // Null means no expected type, so a token of any type is accepted when only the type
            // is being read.
            return null;
        }

        @Override
        protected boolean isEncryptJWTPrivateData()
        {
            return false;
        }

        @Override
        protected int getJWTNonceCount()
        {
            return 0;
        }

        @Override
        protected int getNonceCount()
        {
            return 0;
        }

        @Override
        protected void writeTypeSpecificData(TokenOutputStream tos, InputStream nonceSource) throws IOException
        {
        }

        @Override
        protected SignedJWTFactory<OAuth2SignedJWT<OAuth2Claims>, OAuth2Claims> getJWTFactory()
        {
            return null;
        }
    }
    
    /**
     * Type used strictly in the external-spec-supplied signature to isolate the generic types associated with the token
     */
    private static class UnknownOAuth2Token extends OAuth2Token
    {
        protected UnknownOAuth2Token(ExternalFormToken<UnknownOAuth2Token,OAuth2SignedJWT<OAuth2Claims>,OAuth2Claims, ExternalFormParameters> externalrepr)
        throws Exception
        {
            super(externalrepr);
            // The external form is kept so that getTokenType can report the type it parsed, since
            // this class has no fixed type.
            m_externalForm = externalrepr;
        }

        @Override
        public Type getTokenType()
        {
            // The superclass constructor calls getTokenType only on the creation path, not on this
            // external-form path, so m_externalForm is always assigned before this runs.
            return m_externalForm.getType();
        }

        /**
         * Create the external form object
         * @return extreal form object
         * @throws IOException on error getting object
         */
        @Override
        protected ExternalFormToken<? extends OAuth2Token, ? extends OAuth2SignedJWT<? extends OAuth2Claims>, ? extends OAuth2Claims, ? extends ExternalFormParameters> getExternalForm(OAuth2HandlerContext context)
        throws IOException
        {
            return m_externalForm;
        }
        
        private final ExternalFormToken<UnknownOAuth2Token, OAuth2SignedJWT<OAuth2Claims>, OAuth2Claims, ExternalFormParameters> m_externalForm;
    }
    
    /**
     * Error thrown when a token is invalid
     */
    public static class InvalidTokenException extends Exception
    {
        /**
         * Create the exception
         * @param message additional message
         */
        public InvalidTokenException(String message)
        {
            super(message);
        }
        
        /**
         * Create the exception
         * @param message additional message
         * @param cause originating problem, if any
         */
        public InvalidTokenException(String message, Throwable cause)
        {
            super(message, cause);
        }

        public InvalidTokenException(Throwable cause)
        {
            super(cause);
        }
    }
    
    /**
     * Error thrown when an oauth2 token has expired
     */
    public static class TokenExpiredException extends InvalidTokenException
    {
        /**
         * Create an exception 
         * @param message additional message
         */
        public TokenExpiredException(String message)
        {
            super(message);
        }

        /**
         * Create an exception 
         * @param message additional message
         * @param cause causing exception
         */
        public TokenExpiredException(String message, Throwable cause)
        {
            super(message, cause);
        }

        /**
         * Create an exception
         * @param cause causing exception
         */
        public TokenExpiredException(Throwable cause)
        {
            super(cause);
        }
    }
}
