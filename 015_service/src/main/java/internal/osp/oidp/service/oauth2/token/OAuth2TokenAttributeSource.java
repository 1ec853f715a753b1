/*
 * Serves OAuth2 token values, JWT and OpenID Connect claim values, and a principal's attributes
 * from its authentication source as read-only attributes for one token. Built-in names are
 * resolved through the static ATTR_MAP, whose Attribute handlers compute values from the
 * TokenClaimsContext and the token. Names not in that map fall back to the principal attributes
 * decoded once in the constructor. Handlers that require a token are skipped while the token is
 * null, so the same source can answer context-only claims before a token exists. The static name
 * collections let callers tell JWT claims apart from the other names.
 */
package internal.osp.oidp.service.oauth2.token;

import internal.atlaslite.jcce.CoreIdentifiers;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.identity.IdentitySchema;
import internal.atlaslite.jcce.identity.NullIdentitySchema;
import internal.atlaslite.jcce.jwt.claims.JWTClaimDefinition;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.oauth2.oic.claims.OpenIdConnectClaimDefinition;
import internal.atlaslite.jcce.uri.FormQuery;
import internal.atlaslite.jcce.uri.urn.GenericURN;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.health.OSPHealthComponent;
import internal.osp.oidp.configuration.auth.AuthContextMethod;
import internal.osp.oidp.service.attributes.AttributeMap;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.IAttributeSource;
import internal.osp.oidp.service.attributes.MapEntry;
import internal.osp.oidp.service.oauth2.handler.TokenMaterials;
import internal.osp.oidp.service.oauth2.oic.AmrValue;
import internal.osp.oidp.service.oauth2.oic.JWTIssuer;
import internal.osp.oidp.service.oauth2.oic.JWTSubject;
import internal.osp.oidp.service.oauth2.oic.TokenClaimsContext;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.IAuthenticationSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class OAuth2TokenAttributeSource
    extends
        CoreIdentifiers
    implements
        IAttributeSource
{

// AttributeSource entity members

    private final TokenClaimsContext m_context;
    private final OAuth2Token m_token;
    /**
     * Principal attributes decoded from the token's principal encoding. This stays null when there
     * is no context or no token, when the authentication source is not found, or when decoding
     * throws.
     */
    private Map<String,String> m_principalAttrs;


// AttributeSource entity ops

    public OAuth2TokenAttributeSource(TokenClaimsContext context,
        OAuth2Token token)
    {
        // The base receives the token type's name, or "no-token" when constructed without a token,
        // along with a fixed description.
        super(token != null ? token.getTokenType().toString() : "no-token",
            "Transient attribute source for OAuth2 token-value attributes and other pseudo-attributes.");

        m_context = context;
        m_token = token;

        // Pulling in principal attributes of the authentication source in use.
        //
        if (m_context != null && m_token != null)
        {
            // The lookup uses the authentication source id stored in the token, so the principal
            // encoding is decoded by the source the token names.
            IAuthenticationSource source =
                m_context.getService().getConfigurationManager().
                    getAuthSource(token.getAuthenticationSourceId());
            if (null != source)
            {
                // Any failure while decoding, errors included, is caught and leaves
                // m_principalAttrs null, so the source then offers only the built-in attributes.
                try
                {
                    m_principalAttrs =
                        source.fromPrincipalEncoding(token.getPrincipalEncoding());
                }
                catch (Throwable ignore) {}
            }
        }
    }

    @Override
    public Collection<? extends AttributeSourceValue> getAttributes(
        NIDPSession session,
        NIDPPrincipal principal,
        Collection<? extends String> attrNames)
    {
        // The session and principal parameters are ignored.

        if (CollectionUtil.isEmpty(attrNames)) return Collections.emptyList();

        Collection<AttributeSourceValue> resultAttrs = new ArrayList<>(attrNames.size());

        // Each requested name is resolved on its own. Names that produce no value are left out, so
        // the result may be shorter than attrNames and never holds an entry with an empty value
        // collection.
        for (String attrName : attrNames)
        {
            // Standard attributes source output.
            Attribute attr = ATTR_MAP.get(attrName);

            Collection<? extends String> values = null;

            // Built-in names take precedence: a principal attribute with the same name as an
            // ATTR_MAP key is never returned.
            if (attr != null)
            {
                // Token-bound handlers dereference the token, so they are only called once a token
                // is present; context handlers are called with a null token.
                if (m_token == null)
                {
                    // Attribute value not available since token not yet good and cached.

                    if (!attr.requiresToken())
                    {
                        // Trying to get ID token related value before content put together
                        values = attr.getValue(m_context, null);
                    }
                }
                else
                {
                    values = attr.getValue(m_context, m_token);
                }
            }
            else if (null != m_principalAttrs)
            {
                // Values that StringUtil.isDefined rejects are dropped, so a principal attribute
                // can be reported by isObtainableAttribute and still yield nothing here.
                String attrValue = m_principalAttrs.get(attrName);
                if (StringUtil.isDefined(attrValue)) values = Collections.singleton(attrValue);
            }

            if (!CollectionUtil.isEmpty(values))
            {
                resultAttrs.add(new AttributeSourceValue(attrName,values));
            }
        }

        return resultAttrs;
    }

    @Override
    public boolean isObtainableAttribute(String attrName)
    {
        // Built-in OAuth2 token attribute
        //  These are read-only attributes.

        Attribute attr = ATTR_MAP.get(attrName);
        // A built-in name is obtainable when its handler needs no token or a token is present. For
        // example, the audience claim is not obtainable before the token exists, while the issuer
        // is.
        if (attr != null) return (!attr.requiresToken() || m_token != null);

        // Other names are obtainable only when the decoded principal attributes contain the key,
        // whatever its value.
        if (null != m_principalAttrs) return m_principalAttrs.containsKey(attrName);
        return false;
    }

    @Override
    public Collection<String> getObtainableAttributes()
    {
        Collection<String> names = new ArrayList<>();

        // Same rule as isObtainableAttribute: token-bound names are listed only when a token is
        // present.
        for (Map.Entry<? extends String,? extends Attribute> entry : ATTR_MAP.entrySet())
        {
            if (!entry.getValue().requiresToken() || m_token != null)
            {
                names.add(entry.getKey());
            }
        }

        if (null != m_principalAttrs) names.addAll(m_principalAttrs.keySet());

        return names;
    }


// Static API

    public static Collection<? extends String> getNonJWTNames()
    {
        return(NON_JWT_NAMES);
    }

    public static Collection<? extends String> getJWTClaimNames()
    {
        return(JWT_CLAIM_NAMES);
    }

    /**
     * Computes the amr values from the context alone through the shared handler instance, with no
     * token needed.
     */
    public static Collection<? extends String> getAmrValues(TokenClaimsContext context)
    {
        return(AMR_CLAIM_VALUE.getValue(context, null));
    }


// OAuth2TokenAttributeSource entity members

    private abstract static class TokenAttribute
        extends
            Attribute
    {
        // No non-default constructor
        private TokenAttribute() {}

        /**
         * Marks handlers that read the token; getAttributes and the obtainability checks withhold
         * them while no token is set.
         */
        @Override
        public boolean requiresToken()
        {
            return(true);
        }
    }

    private abstract static class ContextAttribute
        extends
            Attribute
    {
        // No non-default constructor
        private ContextAttribute() {}

        /**
         * Marks handlers computed from the context only; they are invoked with a null token and
         * must not read it.
         */
        @Override
        public boolean requiresToken()
        {
            return(false);
        }
    }

    private static class AttributeApplicationId
        extends
            TokenAttribute
    {
        private AttributeApplicationId() {}

        @Override
        public Collection<? extends String> getValue(TokenClaimsContext context,
            OAuth2Token token)
        {
            return(Collections.singleton(token.getApplication().getClientId()));
        }
    }


    private static class AttributeNotBeforeTime
        extends
            TokenAttribute
    {
        private AttributeNotBeforeTime() {}

        @Override
        public Collection<? extends String> getValue(TokenClaimsContext context,
            OAuth2Token token)
        {
            // The token's not-before time is rendered in decimal without scaling; ExpValue and
            // IatValue divide the same times by 1000.
            return(Collections.singleton(Long.toString(token.getNotBeforeTime())));
        }
    }


    private static class AttributeNotAfterTime
        extends
            TokenAttribute
    {
        private AttributeNotAfterTime() {}

        @Override
        public Collection<? extends String> getValue(TokenClaimsContext context,
            OAuth2Token token)
        {
            return(Collections.singleton(Long.toString(token.getNotAfterTime())));
        }
    }


    private static class AttributeTimeToLive
        extends
            TokenAttribute
    {
        private AttributeTimeToLive() {}

        @Override
        public Collection<? extends String> getValue(TokenClaimsContext context,
            OAuth2Token token)
        {
            // Remaining lifetime in milliseconds, clamped to zero once expired: a notAfter 90000
            // ms ahead of now gives "90000", and a notAfter already passed gives "0".
            long ttl = token.getNotAfterTime() - System.currentTimeMillis();
            if (ttl < 0) ttl = 0;
            return(Collections.singleton(Long.toString(ttl)));
        }
    }


    private static class AttributeAuthenticationSourceId
        extends
            TokenAttribute
    {
        private AttributeAuthenticationSourceId() {}

        @Override
        public Collection<? extends String> getValue(TokenClaimsContext context,
            OAuth2Token token)
        {
            return(Collections.singleton(token.getAuthenticationSourceId()));
        }
    }


    private static class AttributeTrackingId
        extends
            TokenAttribute
    {
        private AttributeTrackingId() {}

        @Override
        public Collection<? extends String> getValue(TokenClaimsContext context,
            OAuth2Token token)
        {
            String trackingId = token.getTrackingId();

            // An undefined tracking id yields an empty collection, so getAttributes omits the
            // name.
            return((StringUtil.isDefined(trackingId))
                ? Collections.singleton(trackingId) : Collections.emptyList());
        }
    }


    private static class IssValue
        extends
            ContextAttribute
    {
        private IssValue() {}

        @Override
        public Collection<? extends String> getValue(TokenClaimsContext context,
            OAuth2Token token)
        {
            // The issuer comes from a fresh JWTIssuer and depends on neither argument.
            return(Collections.singleton(new JWTIssuer().getValue()));
        }
    }

    private static class SubValue
        extends
            ContextAttribute
    {
        private SubValue() {}

        @Override
        public Collection<? extends String> getValue(TokenClaimsContext context,
            OAuth2Token token)
        {
            // With no context or no principal the subject is omitted rather than dereferenced,
            // since this handler also runs before a token exists.
            return((context == null
                    ||
                    context.getPrincipal() == null)
                ?
                    Collections.emptyList()
                :
                    Collections.singleton(new JWTSubject(context.getPrincipal()).getValue()));
        }
    }

    private static class AudValue
        extends
            TokenAttribute
    {
        private AudValue() {}

        @Override
        public Collection<? extends String> getValue(TokenClaimsContext context,
            OAuth2Token token)
        {
            // The audience is derived from the context and the token's application; without a
            // context nothing is returned.
            return((context != null)
                ? TokenMaterials.getAudienceValue(context, token.getApplication())
                    : Collections.emptyList());
        }
    }

    private static class ExpValue
        extends
            TokenAttribute
    {
        private ExpValue() {}

        @Override
        public Collection<? extends String> getValue(TokenClaimsContext context,
            OAuth2Token token)
        {
            // Converts the millisecond expiry to whole seconds by integer division, so 12345678
            // becomes "12345".
            return(Collections.singleton(Long.toString(token.getNotAfterTime() / 1000)));
        }
    }
    private static class IatValue
        extends
            TokenAttribute
    {
        private IatValue() {}

        @Override
        public Collection<? extends String> getValue(TokenClaimsContext context,
            OAuth2Token token)
        {
            // Issued-at is taken from the token's not-before time and truncated to seconds the
            // same way.
            return(Collections.singleton(Long.toString(token.getNotBeforeTime() / 1000)));
        }
    }

    private static class AuthTimeValue
        extends
            ContextAttribute
    {
        private AuthTimeValue() {}

        @Override
        public Collection<? extends String> getValue(TokenClaimsContext context,
            OAuth2Token token)
        {
            // The session's authenticated time is passed through as stored, with no division
            // applied.
            return(Collections.singleton(Long.toString(context.getSession().getAuthenticatedTime())));
        }
    }


    private static class AmrClaimValue
        extends
            ContextAttribute
    {
        private AmrClaimValue() {}

        @Override
        public Collection<? extends String> getValue(TokenClaimsContext context,
            OAuth2Token token)
        {
            // When there are no consumed authentications, no amr claim is produced, even if
            // authenticated methods exist.
            if (context.getSession().getConsumedAuthentications() == null)
                return(Collections.emptyList());

            Collection<? extends AuthContextMethod> methods =
                context.getSession().getAuthenticatedMethods();

            if (CollectionUtil.isEmpty(methods)) return(Collections.emptyList());

            Collection<String> amrValues = new ArrayList<>(methods.size());

            // Each method type is mapped to an amr value, and types that map to UNKNOWN are
            // dropped.
            for (AuthContextMethod method : methods)
            {
                AmrValue amrValue = AmrValue.UNKNOWN.fromAuthClassType(method.getType());
                if (amrValue != AmrValue.UNKNOWN)
                    amrValues.add(amrValue.toXml());
            }

            // The multi-factor marker depends on the number of methods, not on the number of
            // mapped values: two methods, one of them unknown, give one mapped value plus the
            // multi-factor value.
            if (methods.size() > 1)
                amrValues.add(AmrValue.MULTI_FACTOR.toXml());

            return(amrValues);
        }
    }


    private static class AcrClaimValue
        extends
            ContextAttribute
    {
        private AcrClaimValue() {}

        @Override
        public Collection<? extends String> getValue(TokenClaimsContext context,
            OAuth2Token token)
        {
            // The acr comes from the session markup "oidc.acr"; when the markup is absent, no
            // claim is produced.
            String acr = context.getSession().getMarkup("oidc.acr");

            // Support URN representation of ACR
            //
            if (StringUtil.isDefined(acr) && acr.startsWith("{$cp}"))
            {
                // A value prefixed with "{$cp}" is rewritten as a URN. The text after the prefix
                // is parsed as a form query, each item (key with its value collection) is added to
                // the form-query component of a URN built from a fixed base, and that URN's string
                // replaces acr.
                GenericURN acrUrn = new GenericURN("urn:uuid:519a6c73-f092-43d3-ab11-8d789ebc2f79");
                FormQuery query = new FormQuery(acr.substring("{$cp}".length()));
                // The double cast reinterprets the entry set so that keys can be cast to String
                // and values passed as raw collections.
                for (Map.Entry<?,?> entry : (Set<Map.Entry<?,?>>) (Set<?>) query.getItems().entrySet())
                    acrUrn.getFormQComponent().addItem((String) entry.getKey(), (Collection) entry.getValue());
                acr = acrUrn.toString();
            }

            return(acr != null
                ? Collections.singleton(acr) : Collections.emptyList());
        }
    }


// Static members

    public static final String APP_ID = "{$oauth-app-id}";

    /**
     * These names and APP_ID are pseudo-attributes, not JWT claim names, and all of them appear in
     * NON_JWT_NAMES.
     */
    private static final String VALID_FROM = "{$oauth-valid-from}";
    private static final String VALID_TO = "{$oauth-valid-to}";
    private static final String TTL = "{$oauth-time-to-live}";
    private static final String SRC_ID = "{$oauth-auth-src-id}";
    private static final String TRACKING_ID = "{$oauth-auth-tracking-id}";

    /**
     * Names that are not standard JWT claims: the six pseudo-attributes plus the OpenID Connect
     * auth time, amr and acr claims.
     */
    private static final Collection<? extends String> NON_JWT_NAMES =
        CollectionUtil.finalHashSet(
                APP_ID,
                VALID_FROM,
                VALID_TO,
                TTL,
                SRC_ID,
                TRACKING_ID,
                OpenIdConnectClaimDefinition.AUTH_TIME.getClaimName(),
                OpenIdConnectClaimDefinition.AMR.getClaimName(),
                OpenIdConnectClaimDefinition.ACR.getClaimName());

    /**
     * Declared before ATTR_MAP because static fields initialize in textual order; if it were moved
     * after the map, the amr entry would hold null. getAmrValues uses this same instance.
     */
    private static final Attribute AMR_CLAIM_VALUE = new AmrClaimValue();

    /**
     * Maps each built-in name to its handler; whether a name needs a token is decided by the
     * handler's base class, not here.
     */
    protected static final Map<? extends String,? extends Attribute> ATTR_MAP =
        CollectionUtil.finalHashMap(
                CollectionUtil.newEntry(APP_ID, new AttributeApplicationId()),
                CollectionUtil.newEntry(VALID_FROM, new AttributeNotBeforeTime()),
                CollectionUtil.newEntry(VALID_TO, new AttributeNotAfterTime()),
                CollectionUtil.newEntry(TTL, new AttributeTimeToLive()),
                CollectionUtil.newEntry(SRC_ID, new AttributeAuthenticationSourceId()),
                CollectionUtil.newEntry(TRACKING_ID, new AttributeTrackingId()),
                CollectionUtil.newEntry(JWTClaimDefinition.ISSUER.getClaimName(),
                    new IssValue()),
                CollectionUtil.newEntry(JWTClaimDefinition.SUBJECT.getClaimName(),
                    new SubValue()),
                CollectionUtil.newEntry(JWTClaimDefinition.AUDIENCE.getClaimName(),
                    new AudValue()),
                CollectionUtil.newEntry(JWTClaimDefinition.EXPIRATION_TIME.getClaimName(),
                    new ExpValue()),
                CollectionUtil.newEntry(JWTClaimDefinition.ISSUED_AT.getClaimName(),
                    new IatValue()),
                CollectionUtil.newEntry(OpenIdConnectClaimDefinition.AUTH_TIME.getClaimName(),
                    new AuthTimeValue()),
                CollectionUtil.newEntry(OpenIdConnectClaimDefinition.AMR.getClaimName(),
                    AMR_CLAIM_VALUE),
                CollectionUtil.newEntry(OpenIdConnectClaimDefinition.ACR.getClaimName(),
                    new AcrClaimValue()));

    /**
     * The five registered JWT claims; together with NON_JWT_NAMES they cover all fourteen ATTR_MAP
     * keys.
     */
    private static final Collection<? extends String> JWT_CLAIM_NAMES =
        CollectionUtil.finalCollection(
                JWTClaimDefinition.ISSUER.getClaimName(),
                JWTClaimDefinition.SUBJECT.getClaimName(),
                JWTClaimDefinition.AUDIENCE.getClaimName(),
                JWTClaimDefinition.EXPIRATION_TIME.getClaimName(),
                JWTClaimDefinition.ISSUED_AT.getClaimName());

    /**
     * Handler contract: getValue returns the values for one name, or an empty collection when none
     * apply, and requiresToken says whether getValue needs a non-null token.
     */
    private static abstract class Attribute
    {
        public abstract Collection<? extends String> getValue(TokenClaimsContext context,
            OAuth2Token token);

        public abstract boolean requiresToken();

    }


// Interface methods

    private AttributeMap<MapEntry> m_attrMap = null;

    @Override
    public String getStoreIdentifier() throws CoreExceptionWithOutcome
    {
        return getId();
    }

    @Override
    public AttributeMap<? extends MapEntry> getAttributeMap()
    {
        // Built lazily on the first call from the built-in names followed by any decoded principal
        // attribute names, then reused on later calls.
        if (m_attrMap == null)
        {
            synchronized (this)
            {
                m_attrMap = new AttributeMap<>("Map for OAuth2 Token Attribute Source",getId());

                for (String attrName : ATTR_MAP.keySet())
                {
                    m_attrMap.putEntry(attrName,new MapEntry(attrName,false));
                }

                if (m_principalAttrs != null)
                {
                    for (String attrName : m_principalAttrs.keySet())
                    {
                        m_attrMap.putEntry(attrName,new MapEntry(attrName,false));
                    }
                }
            }
        }

        return(m_attrMap);
    }

    @Override
    public IdentitySchema getSchema() throws CoreExceptionWithOutcome
    {
        return(NullIdentitySchema.INSTANCE);
    }

    @Override
    public OSPHealthComponent healthCheckEx(Locale locale,
        boolean recursive,
        LogMessageBuilder msgLog,
        int level)
    {
        return(null);
    }
}
