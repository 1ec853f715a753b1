/*
 * Builds the credentials returned for one OAuth 2.0 or OpenID Connect grant: an access token, an
 * optional refresh token, an authorization code and a signed, optionally encrypted ID token, each
 * with its string form. The constructor picks a decider based on whether the context is OpenID
 * Connect and asks it which materials the response type calls for. It then fills one shared
 * TokenAttributeParameters with scope, claim names and a transformed attribute cache, and creates
 * the tokens in a fixed order so the ID token can hash the access token and code made before it.
 * Static helpers resolve the effective scope, attribute transformations, audience values, and
 * signing and encryption keys for ID tokens, user info and access tokens. toJson writes the token
 * endpoint response from the final fields.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.crypto.OneTimePad;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.jose.JOSEKeySelector;
import internal.atlaslite.jcce.jose.JwksUriKeySelector;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.jwa.JWAInvalidKeyException;
import internal.atlaslite.jcce.jwe.JWE;
import internal.atlaslite.jcce.jwe.JWEHeader;
import internal.atlaslite.jcce.jwk.JWKey;
import internal.atlaslite.jcce.jwk.JWKeySet;
import internal.atlaslite.jcce.jwt.JWT;
import internal.atlaslite.jcce.jwt.JWTEncryptedEnvelope;
import internal.atlaslite.jcce.jwt.SignedJWTHeader;
import internal.atlaslite.jcce.jwt.claims.JWTClaim;
import internal.atlaslite.jcce.jwt.claims.JWTClaimDefinition;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.oauth2.oic.OpenIdConnect;
import internal.atlaslite.jcce.stream.BinaryOutputStream;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.DateTimeUtil;
import internal.atlaslite.jcce.util.RandomUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.framework.configuration.schema.CFGOKeyStore;
import internal.osp.oidp.configuration.protocol.oauth2.CFGKeySet;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2AttributeMapEntry;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2TokenSharing;
import internal.osp.oidp.configuration.protocol.oauth2.CFGResourceIndicators;
import internal.osp.oidp.configuration.protocol.oauth2.HasScopeDefinition;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.ContentEncryptionAlgorithm;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.KeyManagementAlgorithm;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.SignatureAlgorithm;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.transform.AttrTransformation;
import internal.osp.oidp.service.oauth2.OAuth2Protocol;
import internal.osp.oidp.service.oauth2.oic.ClaimsBuilder;
import internal.osp.oidp.service.oauth2.oic.JWTIssuer;
import internal.osp.oidp.service.oauth2.oic.JWTSubject;
import internal.osp.oidp.service.oauth2.oic.ScopeDefinition;
import internal.osp.oidp.service.oauth2.oic.TokenClaimsContext;
import internal.osp.oidp.service.oauth2.oic.idtoken.OSPIdToken;
import internal.osp.oidp.service.oauth2.token.MayAct;
import internal.osp.oidp.service.oauth2.token.OAuth2AccessToken;
import internal.osp.oidp.service.oauth2.token.OAuth2AuthorizationCode;
import internal.osp.oidp.service.oauth2.token.OAuth2RefreshToken;
import internal.osp.oidp.service.oauth2.token.OAuth2TokenAttributeSource;
import internal.osp.oidp.service.oauth2.token.TokenAttributeParameters;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.source.IAuthenticationSource;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.crypto.SecretKey;

/**
 * Immutable result of one issuance; every field is final and set once in the private constructor,
 * which the three package-private constructors all delegate to.
 */
public class TokenMaterials implements HasToJson {
    /**
     * Plain OAuth 2.0 response types that yield an access token; an absent response type also
     * yields one, see OAuth2Decider.
     */
    private static final Collection<? extends String> TOKEN_RESPONSE_TYPES = Collections.singleton("token");
    /**
     * OpenID Connect response types that carry an access token; "code token" and "code id_token
     * token" also sit in the code set, so those hybrid flows get both a token and a code.
     */
    private static final Collection<? extends String> OIC_TOKEN_RESPONSE_TYPES = CollectionUtil.finalCollection("id_token token", "code token", "code id_token token");

    private static final Collection<? extends String> CODE_RESPONSE_TYPES = Collections.singleton("code");
        /**
         * Every OpenID Connect response type containing code, so hybrid flows also produce an
         * authorization code.
         */
        private static final Collection<? extends String> OIC_CODE_RESPONSE_TYPES = CollectionUtil.finalCollection("code", "code id_token", "code token", "code id_token token");

    /**
     * OpenID Connect response types for which an ID token is built, provided a principal is
     * present.
     */
    private static final Collection<? extends String> ID_TOKEN_RESPONSE_TYPES = CollectionUtil.finalCollection("id_token", "id_token token", "code id_token", "code id_token token");

    /**
     * Deciders hold no state, so one shared instance of each serves all requests.
     */
    private static final MaterialDecider OAUTH2_DECIDER = new OAuth2Decider();

    private static final MaterialDecider OIC_DECIDER = new OpenIdConnectDecider();

    private final OAuth2AccessToken m_accessToken;
    private final OAuth2RefreshToken m_refreshToken;
    private final OAuth2AuthorizationCode m_authCode;
    /**
     * Application access token lifetime in seconds, reported as expires_in whether or not an
     * access token was actually built.
     */
    private final long m_accessTokenTTL;
    /**
     * Compact serialization of the ID token, signed or encrypted, or null when the decider did not
     * ask for one.
     */
    private final String m_idToken;
    private final String m_accessTokenExternalForm;
    private final String m_refreshTokenExternalForm;
    private final String m_authCodeExternalForm;
    /**
     * Scope echoed to the client; an empty list when the effective scope matched the request,
     * which makes toJson omit the scope member.
     */
    private final Collection<? extends String> m_resultScope;
    /**
     * True only when no authorization code was produced; it does not depend on the scope
     * comparison behind m_resultScope.
     */
    private final boolean m_reportScope;
    private final String m_responseTokenType;

    /**
     * Passes null revocation ids, so this form never creates a refresh token, since both refresh
     * token branches require non-null ids.
     */
    TokenMaterials(OAuth2HandlerContext context, byte[] scopeNids, final String aTrackingId) throws Exception {
        this(context, scopeNids, null, aTrackingId);
    }

    /**
     * Derives the effective scope and the report flag from the granted scope nids before
     * delegating.
     */
    TokenMaterials(OAuth2HandlerContext context, byte[] scopeNids, Collection<? extends String> revocationIds, final String aTrackingId) throws Exception {
        this(context, getEffectiveScope(context, scopeNids), scopeNids, revocationIds, aTrackingId);
    }

    /**
     * Lets the caller supply the effective scope and report flag directly; the nids still go into
     * the token attribute parameters and the token constructors.
     */
    TokenMaterials(final OAuth2HandlerContext context, Collection<? extends String> effectiveScope, boolean reportScope, final byte[] scopeNids, Collection<? extends String> revocationIds, final String aTrackingId) throws Exception {
        this(context, new ScopeData(effectiveScope, reportScope), scopeNids, revocationIds, aTrackingId);
    }

    /**
     * Order matters: access and refresh tokens come first, then the code, and only after their
     * string forms are stored in the fields is the ID token built, because buildIdToken reads them
     * through the getters to compute at_hash and c_hash.
     */
    private TokenMaterials(final OAuth2HandlerContext context, final ScopeData scope, final byte[] scopeNids, final Collection<? extends String> aRevocationIds, final String aTrackingId) throws Exception {
        m_responseTokenType = context.getResponseTokenType();

        // The decider alone decides which of the access token, code and ID token are created for
        // this response type.
        final MaterialDecider decider = context.isOpenIdConnect() ? OIC_DECIDER : OAUTH2_DECIDER;

        OAuth2AccessToken accessToken = null;
        String accessTokenExternalForm = null;
        OAuth2RefreshToken refreshToken = null;
        String refreshTokenExternalForm = null;
        OAuth2AuthorizationCode authCode = null;
        String authCodeExternalForm = null;
        String idToken = null;

        // When the scope is not to be reported, an empty list is stored so toJson writes no scope
        // member.
        final Collection<? extends String> resultScope = scope.isReportScope() ? scope.getEffectiveScope() : Collections.<String>emptyList();
        // This one parameters object is shared by every token built below, so any change made to
        // it before a token is constructed is seen by that token.
        final TokenAttributeParameters tokenAttrParams = new TokenAttributeParameters();
        tokenAttrParams.setAuthGrantRefIds(scopeNids);
        // Scope and claim lists are set up front only for OpenID Connect; for plain OAuth the
        // scope is set later, and only if a code is wanted.
        if (context.isOpenIdConnect()) {
            tokenAttrParams.setEffectiveScope(scope.getEffectiveScope());
            tokenAttrParams.setReportScope(scope.isReportScope());
            tokenAttrParams.setUserInfoClaims(context.getOpenIdConnectData().getUserInfoClaims());
            tokenAttrParams.setIdTokenClaims(context.getOpenIdConnectData().getIdTokenClaims());

            // when the client requested acr values and no claim set asks for acr yet, put it in the ID token
            if (context.getOpenIdConnectData().getAcrValues() != null && !tokenAttrParams.getIdTokenClaims().contains("acr")
                    && !tokenAttrParams.getUserInfoClaims().contains("acr")) {
                tokenAttrParams.addIdTokenClaim("acr");
            }
        }
        // Applies the configured attribute transformations and drops attributes that no granted
        // scope maps; the unchanged cache is reused when nothing needed changing.
        tokenAttrParams.setAttrCache(transform(context, scopeNids, context.getPrincipalData().getAttrCache()));
        // Carries the may_act data taken from the context, which buildIdToken later copies into
        // the ID token.
        tokenAttrParams.setMayAct(MayAct.fromConfig(context));

        if (decider.wantAccessToken(context)) {
            NIDPPrincipal principal = context.getPrincipalData().getPrincipal();
            byte[] principalEncoding = context.getPrincipalData().getEncoding();
            // Null when no user principal is present; in that case the client credentials branch
            // below may set it from the client auth source.
            String authSourceId = context.getPrincipalData().getPrincipal() != null ? context.getPrincipalData().getPrincipal().getAuthId() : null;
            // if no authn principal we might be doing client credentials instead so check for that case
            if (ArrayUtil.isEmpty(principalEncoding)) {
                // Only reached when the principal encoding is null or empty; without a client auth
                // source the encoding stays empty and a principal-less access token is built
                // below.
                IAuthenticationSource clientAuthSource = context.getProtocol().getClientAuthSource();
                if (clientAuthSource != null) {
                    // use the client application's own record as the principal
                    principal = clientAuthSource.getPrincipal(context.getSession(), clientAuthSource.getObjectIdentifier(context.getApplication().getClientId()));
                    // The principal, its encoding and the source id all switch to the client
                    // record, so the access token is issued for the client itself.
                    principalEncoding = clientAuthSource.toPrincipalEncoding(context.getSession(), principal);
                    authSourceId = clientAuthSource.getId();
                    // need to build the access/id token attr cache for this as well with permitted
                    // attributes from principal attributes for client application access
                    Collection<? extends String> permittedTokenAttrs = getClientCredentialsTokenAttrs(context, principal);
                    // don't set an empty attr cache unless we have to
                    if (!CollectionUtil.isEmpty(permittedTokenAttrs)) {
                        // Replaces the user attribute cache with only those client principal
                        // attributes that the client mapping allows; when none qualify, the cache
                        // set earlier stays in place.
                        Collection<? extends AttributeSourceValue> permittedTokenAttrSource = principal.getAttributeSource().getAttributes(context.getSession(), principal, permittedTokenAttrs);
                        tokenAttrParams.setAttrCache(permittedTokenAttrSource);
                    }
                }
            }

            // Still empty here means neither a user nor a client principal could be found, so
            // these tokens are built from the context, the scope nids and the tracking id alone,
            // without the attribute parameters.
            if (ArrayUtil.isEmpty(principalEncoding)) {
                accessToken = new OAuth2AccessToken(context, scopeNids, aTrackingId);
                // A refresh token needs both revocation ids from the caller and an application
                // that supports refresh tokens; if either is missing, only the access token is
                // issued.
                if (aRevocationIds != null && context.getApplication().getSupportsRefreshTokens()) {
                    refreshToken = new OAuth2RefreshToken(context, scopeNids, aTrackingId, aRevocationIds);
                }
            } else {

                // The principal-bearing token gets the shared attribute parameters, the auth
                // source id, the principal guid and its encoding.
                accessToken = new OAuth2AccessToken(context, tokenAttrParams, authSourceId, principal.getGuid(), principalEncoding, aTrackingId);
                if (aRevocationIds != null && context.getApplication().getSupportsRefreshTokens()) {
                    refreshToken = new OAuth2RefreshToken(context, tokenAttrParams, aTrackingId, aRevocationIds);
                }
            }
            // String forms are computed right away, because toJson and the ID token hashes depend
            // on them.
            accessTokenExternalForm = accessToken.toExternalForm(context);
            if (refreshToken != null) {
                refreshTokenExternalForm = refreshToken.toExternalForm(context);
            }
        }

        if (decider.wantAuthCode(context)) {
            if (!context.isOpenIdConnect()) {
                // we need to set these for the auth code if we are working outside of the OIDC context
                tokenAttrParams.setEffectiveScope(scope.getEffectiveScope());
                tokenAttrParams.setReportScope(scope.isReportScope());
            }

            // Revocation ids are passed through even when null; the code is built after any client
            // credentials change to the attribute cache.
            authCode = new OAuth2AuthorizationCode(context, tokenAttrParams, aTrackingId, aRevocationIds);
            authCodeExternalForm = authCode.toExternalForm(context);
        }

        m_accessToken = accessToken;
        m_accessTokenExternalForm = accessTokenExternalForm;
        m_refreshToken = refreshToken;
        m_refreshTokenExternalForm = refreshTokenExternalForm;
        // Read from the application even when no access token was built, so expires_in always has
        // a value.
        m_accessTokenTTL = context.getApplication().getAccessTokenTimeToLive();
        m_authCode = authCode;
        m_authCodeExternalForm = authCodeExternalForm;
        if (decider.wantIdToken(context)) {
            // onlyMaterial is true when neither an access token nor a code was requested, for
            // example response type "id_token", which makes the ID token carry the full granted
            // claims.
            idToken = buildIdToken(context, tokenAttrParams, aTrackingId, !decider.wantAccessToken(context) && !decider.wantAuthCode(context));
        }
        m_idToken = idToken;

        m_resultScope = resultScope;
        // A response that carries an authorization code reports isReportScope as false, whatever
        // the scope comparison found.
        m_reportScope = authCodeExternalForm == null;
    }

    /**
     * Returns null rather than an empty set when no attribute qualifies; because the result is a
     * HashSet, a local name reached more than once appears only once.
     */
    private static Collection<? extends String> getClientCredentialsTokenAttrs(OAuth2HandlerContext context, NIDPPrincipal principal) {

        // collect the principal's obtainable attributes that the client attribute mapping allows in the access token
        Collection<String> permittedTokenAttrs = null;
        // Walks every attribute the principal's source can supply and keeps those whose local name
        // the client attribute mapping lists.
        Collection<? extends String> attrNames = principal.getAttributeSource().getObtainableAttributes();
        for (String attrName : attrNames) {
            CFGOAuth2AttributeMapEntry attrEntry = context.getApplication().getClientAttributeMapping().getByLocalName(attrName);
            // Attributes with no mapping entry, or with access token inclusion set to FALSE, are
            // skipped; any other inclusion value admits the attribute.
            if (attrEntry == null || attrEntry.getAccessTokenInclusion() == CFGOAuth2AttributeMapEntry.AccessTokenInclusion.FALSE) {
                continue;
            }
            if (permittedTokenAttrs == null) {
                permittedTokenAttrs = new HashSet<>();
            }
            permittedTokenAttrs.add(attrEntry.getLocalAttrName());
        }
        return permittedTokenAttrs;
    }

    /**
     * Example: a plain OAuth request for "read write" with granted nids mapping only to "read"
     * gives {read} with reporting on, because the sets differ.
     */
    private static ScopeData getEffectiveScope(final OAuth2HandlerContext context, final byte[] scopeNids) {
        // An empty requested scope short-circuits to an empty, unreported scope without looking at
        // the nids.
        if (context.getScope().isEmpty()) {
            return new ScopeData(Collections.<String>emptyList(), false);
        }
        final Collection<String> scope = new HashSet<String>();
        // Each granted nid that names an enabled scope definition adds that scope's name; nids
        // without an enabled definition are ignored.
        for (final byte nid : scopeNids) {
            final HasScopeDefinition scopeDef = context.getApplication().getEnabledScopeDefinitionByNId(nid);
            if (scopeDef != null) {
                scope.add(scopeDef.getName());
            }
        }

        if (context.isOpenIdConnect()) {
            // Always added under OpenID Connect, so "openid" never causes a mismatch with a
            // request that included it.
            scope.add("openid"); // always must be added
            for (final String scopeName : context.getScope()) {
                if (!"openid".equals(scopeName)) {
                    // Only requested scopes the application does not define are considered here;
                    // defined ones were already decided by the granted nids, so a defined but
                    // ungranted scope stays out.
                    if (context.getApplication().getEnabledScopeDefinition(scopeName, true) == null) {
                        // Standard OpenID Connect scope names are accepted as requested even when
                        // the application has no definition for them.
                        if (ScopeDefinition.isStandardScope(scopeName)) {
                            scope.add(scopeName);
                            continue;
                        }
                        // Otherwise a scope is kept only when the claims cache recognizes it as ad
                        // hoc for this context.
                        if (context.getProtocol().getClaimsCache().isAdHocScope(context, scopeName)) {
                            scope.add(scopeName);
                        }
                    }
                }
            }
        }
        // Reporting is on when the effective set differs from the request ignoring order; for
        // example, a request for "openid email" with undefined standard scope email gives {openid,
        // email} and no report.
        return new ScopeData(scope, !CollectionUtil.equalsIgnoreOrder(scope, context.getScope()));
    }

    /**
     * Copy-on-write filter: the source collection is returned as is unless some value is
     * transformed or dropped. Example: for [a, b, c] where b gets transformed, a new list [a, b']
     * is started at b and c is appended afterwards.
     */
    public static Collection<? extends AttributeSourceValue> transform(final OAuth2HandlerContext context, final byte[] scopeNids, final Collection<? extends AttributeSourceValue> source) throws CoreRequestException {
        Collection<AttributeSourceValue> modified = null;
        // Position of the current value, used so that newTransformed can copy the untouched values
        // that came before the first change.
        int srcIndex = 0;
        for (AttributeSourceValue val : source) {
            // Values already marked transformed skip transformation but still pass through the
            // scope filter below.
            if (!val.isTransformed()) {
                AttrTransformation transformation = context.getProtocol().getAttrTransformation(context.getApplication(), val.getName(), context.isOpenIdConnect());
                if (transformation != null) {
                    // The copy is started before the transformation runs, so the earlier values
                    // land ahead of the replacement.
                    modified = newTransformed(modified, source, srcIndex);
                    Collection<? extends String> newVals = transformation.transform(val.getDataItemValues());
                    if (!CollectionUtil.isEmpty(newVals)) {
                        // A copy is changed rather than the source value, leaving the caller's
                        // collection untouched.
                        val = new AttributeSourceValue(val);
                        val.setDataItemValue(newVals);
                        val.setTransformed(true);
                    } else {
                        // the transformation left no values, so drop the attribute
                        val = null;
                    }
                }
            }
            if (val != null) {
                // we also need to ensure that this attribute is still a desirable attribute for the selected application
                if (!ArrayUtil.isEmpty(scopeNids)) {
                    boolean found = false;
                    // Names of the application's enabled scopes among the granted nids; each is
                    // checked for a client attribute with this local name.
                    Collection<? extends String> appScopeNames = context.getApplication().getEnabledScopeNamesByNIds(scopeNids);
                    OUTER:
                    for (String scopeName : appScopeNames) {
                        HasScopeDefinition scopeDef = context.getApplication().getEnabledScopeDefinition(scopeName, context.isOpenIdConnect());
                        if (scopeDef == null) {
                            continue;
                        }
                        // The value is kept as soon as any granted scope maps this attribute name;
                        // the first match ends the search.
                        if (scopeDef.getClientAttributes().getByLocalName(val.getName()) != null) {
                            found = true;
                            break OUTER;
                        }
                    }
                    if (!found) {
                        // we were not already modified but need to be now (otherwise the source passed in will be returned)
                        val = null;
                        // Dropping a value also forces the copy, because returning the source
                        // would otherwise bring the value back.
                        modified = newTransformed(modified, source, srcIndex);
                    }
                }

                // if modified is not null then we were transformed or filtered out of transformability
                if (val != null && modified != null) {
                    // When no copy exists, nothing is appended and the original source is returned
                    // at the end.
                    modified.add(val);
                }
            }
            srcIndex++;
        }
        return modified != null ? modified : source;
    }

    /**
     * Creates the copy at most once, filled with the first srcIndex source values; later calls
     * return the same list unchanged.
     */
    private static Collection<AttributeSourceValue> newTransformed(Collection<AttributeSourceValue> modified, Collection<? extends AttributeSourceValue> source, int srcIndex) {
        if (modified == null) {
            modified = new ArrayList<AttributeSourceValue>(source.size());
            // The loop body is empty; the post-decrement test copies exactly srcIndex items, so
            // with srcIndex 2 the checks run 2>0, 1>0, 0>0 and two values are copied.
            for (Iterator i = source.iterator(); srcIndex-->0 && i.hasNext(); modified.add((AttributeSourceValue)i.next()));
        }
        return modified;
    }

    /**
     * Applies the transformations in place to a claim map: empty results remove the entry and
     * other results replace its value with a transformed copy.
     */
    public static void transform(TokenClaimsContext context, Map<String, AttributeSourceValue> values) throws CoreRequestException {
        java.util.Iterator<Map.Entry<String, AttributeSourceValue>> entries = values.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, AttributeSourceValue> entry = entries.next();
            if (!entry.getValue().isTransformed()) {
                AttrTransformation attrTrans = context.getAttrTransformation(entry.getKey());
                if (attrTrans != null) {
                    Collection<? extends String> newVals = attrTrans.transform(entry.getValue().getDataItemValues());
                    if (CollectionUtil.isEmpty(newVals)) {
                        // Removal goes through the iterator so the map can be changed during
                        // iteration without a ConcurrentModificationException.
                        entries.remove();
                    } else {
                        // A copy replaces the entry, so the original AttributeSourceValue object
                        // is not changed.
                        AttributeSourceValue newVal = new AttributeSourceValue(entry.getValue());
                        newVal.setDataItemValue(newVals);
                        newVal.setTransformed(true);
                        entry.setValue(newVal);
                    }
                }
            }
        }
    }

    public OAuth2AccessToken getAccessToken() {
        return m_accessToken;                                                                                                        
    }

    public String getAccessTokenExternalForm() {
        return m_accessTokenExternalForm;
    }

    public OAuth2RefreshToken getRefreshToken() {
        return m_refreshToken;
    }

    public String getRefreshTokenExternalForm() {
        return m_refreshTokenExternalForm;
    }

    public OAuth2AuthorizationCode getAuthCode() {
        return m_authCode;
    }

    public String getAuthCodeExternalForm() {
        return m_authCodeExternalForm;
    }

    public long getAccessTokenTTL() {
        return m_accessTokenTTL;
    }

    public String getIdToken() {
        return m_idToken;
    }

    /**
     * @return the scope reported back to the client
     */
    public Collection<? extends String> getReportingScope() {
        return m_resultScope;
    }

    public boolean isReportScope() {
        return m_reportScope;
    }

    protected String getResponseTokenType() {
        return m_responseTokenType;
    }

    @Override
    public void toJson(JSONHandler json) throws IOException {
        json.startObject(); // holds the token response
        json.name("access_token").stringValue(getAccessTokenExternalForm());
        json.name("token_type").stringValue(getResponseTokenType());
        // The lifetime is written as a JSON number taken from its decimal string, for example
        // 3600.
        json.name("expires_in").numberValue(Long.toString(getAccessTokenTTL()));
        if (getRefreshToken() != null) {
            json.name("refresh_token").stringValue(getRefreshTokenExternalForm());
        }
        if (StringUtil.isDefined(getIdToken())) {
            json.name("id_token").stringValue(getIdToken());
        }

        if (!getReportingScope().isEmpty()) {
            // The member name is written first and its value after the loop, as one
            // space-separated string, so [openid, email] becomes "openid email".
            json.name("scope");
            StringBuilder scopeBuilder = new StringBuilder();
            boolean first = true;
            for (final String scopeName : getReportingScope()) {
                if (!first) {
                    scopeBuilder.append(' ');
                }
                scopeBuilder.append(scopeName);
                first = false;
            }
            json.stringValue(scopeBuilder.toString());
        }

        json.endObject();
    }

    /**
     * Multimap insert: creates the set for a new key on first use, and repeated global names under
     * one key collapse because a HashSet is used.
     */
    protected static void addAttrMapping(Map<String, Collection<String>> map, String iDPAttr, String globalAttr) {
        Collection<String> mapped = map.get(iDPAttr);
        if (mapped == null) {
            mapped = new HashSet<String>();
            map.put(iDPAttr, mapped);
        }
        mapped.add(globalAttr);
    }

    /**
     * Bytes are masked to 0 to 255 before comparison, so a stored byte of -1 matches nid 255; an
     * empty array always gives false.
     */
    protected boolean isAccessGranted(final int nid, final byte[] scopeNids) {
        for (byte scopeNid : scopeNids) {
            if ((scopeNid & 0xFF) == nid) {
                return true;
            }
        }
        return false;
    }

    /**
     * Audience for the context's own application.
     */
    protected static Collection<? extends String> getAudienceValue(OAuth2HandlerContext context) {
        return getAudienceValue(context, context.getApplication());
    }

    /**
     * Scope NONE, or TEMPLATE for an application not created from a template, gives just the
     * client id. TEMPLATE adds the template's client ids. LIST with no blacklist adds the
     * whitelist, and every other case adds all client ids minus any LIST blacklist.
     */
    public static Collection<? extends String> getAudienceValue(TokenClaimsContext context, CFGOAuth2Application application) {
        CFGOAuth2TokenSharing tokenSharing = application.getTokenSharing();
        if (tokenSharing.getScope() != CFGOAuth2TokenSharing.Scope.NONE && (tokenSharing.getScope() != CFGOAuth2TokenSharing.Scope.TEMPLATE || application.isFromTemplate())) {
            // LinkedHashSet keeps the application's own client id first and drops duplicates from
            // the added lists.
            Collection<String> values = new LinkedHashSet<String>();
            values.add(application.getClientId());
            if (tokenSharing.getScope() == CFGOAuth2TokenSharing.Scope.TEMPLATE) {
                // If no OAuth2 protocol descriptor is found, the template audience is only the
                // application's own client id.
                OAuth2Protocol service = (OAuth2Protocol) context.getService().getDescriptor(OAuth2Protocol.getProtocolId());
                if (service != null) {
                    values.addAll(service.getClientIdsFromTemplate(application.getTemplateRefId()));
                }
                return values;
            }
            // A whitelist is used only when the blacklist is empty; once a blacklist exists, it is
            // applied to the full client list instead.
            if (tokenSharing.getScope() == CFGOAuth2TokenSharing.Scope.LIST && tokenSharing.getBlackList().isEmpty()) {
                values.addAll(tokenSharing.getWhiteList().getValues());
            } else {
                OAuth2Protocol service = (OAuth2Protocol) context.getService().getDescriptor(OAuth2Protocol.getProtocolId());
                if (service != null) {
                    values.addAll(service.getAllClientIds());
                }
                if (tokenSharing.getScope() == CFGOAuth2TokenSharing.Scope.LIST) {
                    // Removal applies to the whole set built so far, including the client id added
                    // first.
                    values.removeAll(tokenSharing.getBlackList().getValues());
                }
            }
            return values;
        }
        return Collections.<String>singleton(application.getClientId());
    }

    /**
     * Wraps the computed audience values in a standard aud claim.
     */
    public static JWTClaim<?> getAudienceClaim(OAuth2HandlerContext context, CFGOAuth2Application application) {
        return new JWTClaim<>(JWTClaimDefinition.AUDIENCE, getAudienceValue(context, application));
    }

    protected String buildIdToken(OAuth2HandlerContext context, TokenAttributeParameters params, String aTrackingId, boolean onlyMaterial) throws CoreException {
        // Passes this instance's access token and code string forms, which the constructor has
        // already stored, so their hashes can go into the ID token.
        return buildIdToken(context, params, aTrackingId, getAudienceValue(context), onlyMaterial, getAccessTokenExternalForm(), getAuthCodeExternalForm());
    }

    /**
     * Builds claims, resolves the signing key, fills the standard and product-specific claims, and
     * signs. When key management is configured, the signed token is then encrypted as a nested
     * JWT. The library's validation, I/O and algorithm errors become a CoreExceptionWithOutcome
     * with a service error outcome.
     */
    public static String buildIdToken(OAuth2HandlerContext context, TokenAttributeParameters params, String aTrackingId, Collection<? extends String> audience, boolean onlyMaterial, String accessToken, String authCode) throws CoreException {
        // the full set of granted claims goes into the ID token when it is the only material issued
        // or when the application asks for all claims in the ID token
        ClaimsBuilder builder;

        if (!onlyMaterial && !context.getApplication().getOpenIdConnect().isAllClaimsInIdToken()) {
            builder = new ClaimsBuilder(context);
        } else {
            builder = new ClaimsBuilder(context, params.getAuthGrantRefIds(), context.getScope());
        }

        // Only the claim names listed for the ID token are requested from the builder, whichever
        // constructor was used.
        builder.setClaimNames(params.getIdTokenClaims());
        ClaimsBuilder.ClaimsResult result = builder.getClaims();
        try {
            CFGOAuth2Application app = context.getApplication();
            // lookup the key id on the application record to be able to build the JWT for signing
            TokenSigningKeyInfo tokenSigningKeyInf = getTokenSigningKey(context, app, TokenType.ID_TOKEN);
            final NIDPPrincipal principal = context.getPrincipalData().getPrincipal();
            // The principal's own auth source produces its encoding, which is passed to
            // OneTimePad.encrypt keyed with the client secret hash or, when there is none, the
            // UTF-8 client id before it goes into the token.
            IAuthenticationSource principalSource = context.getService().getConfigurationManager().getAuthSource(principal.getAuthId());
            byte[] encodedPrincipal = principalSource.toPrincipalEncoding(context.getSession(), principal);
            if (app.hasClientSecretHash()) {
                OneTimePad.encrypt(encodedPrincipal, app.getClientSecretHash());
            } else {
                OneTimePad.encrypt(encodedPrincipal, StringUtil.toUTF8Bytes(app.getClientId()));
            }

            final long issuedAt = System.currentTimeMillis();
            // Absolute expiry in milliseconds, based on the access token lifetime: with a lifetime
            // of 3600 seconds, expiration is issuedAt plus 3,600,000.
            final long ttl = issuedAt + DateTimeUtil.secondsToMillis(app.getAccessTokenTimeToLive());

            // build the ID Token
            OSPIdToken idToken = context.getProtocol().getIdTokenFactory().newInstance(new JWTSubject(principal).getValue());
            idToken.getClaims().setIssuer(new JWTIssuer().getValue());
            idToken.getClaims().setIssuedAt(issuedAt);
            // A null or empty audience from the caller falls back to the application's computed
            // audience.
            if (CollectionUtil.isEmpty(audience)) {
                audience = getAudienceValue(context);
            }
            idToken.getClaims().setAudience(audience);
            // Product-specific claims record version 1, the auth source id, principal guid,
            // encoded principal and client id.
            idToken.getClaims().setNetIQVersion(1);
            idToken.getClaims().setNetIQAuthSourceId(principal.getAuthId());
            idToken.getClaims().setNetIQPrincipalUniqueId(principal.getGuid());
            idToken.getClaims().setNetIQPrincipalEncoding(encodedPrincipal);
            idToken.getClaims().setNetIQClientId(app.getClientId());
            idToken.getClaims().setTrackingId(aTrackingId);
            idToken.getClaims().setExpiration(ttl);
            idToken.getClaims().setAuthTime(context.getSession().getAuthenticatedTime());
            idToken.getClaims().setNonce(context.getOpenIdConnectData().getNonce());
            // The authorized party comes from the parameters when it is defined, otherwise it is
            // this application's client id.
            if (StringUtil.isDefined(params.getAuthorizedParty())) {
                idToken.getClaims().setAuthorizedParty(params.getAuthorizedParty());
            } else {
                // default the authorized party to this client
                idToken.getClaims().setAuthorizedParty(context.getApplication().getClientId());
            }
            idToken.getClaims().setAuthenticationMethodsReferences(OAuth2TokenAttributeSource.getAmrValues(context));

            // The resolved signature algorithm name, with DEFAULT already replaced by a concrete
            // one, is used both for signing and for the token hashes.
            String jwsAlg = tokenSigningKeyInf.getAlg().toXml();

            // at_hash and c_hash are computed with the signing algorithm of the ID token
            if (StringUtil.isDefined(accessToken)) {
                idToken.getClaims().setAccessTokenHash(OpenIdConnect.calcTokenHash(jwsAlg, accessToken));
            }
            if (StringUtil.isDefined(authCode)) {
                idToken.getClaims().setCodeHash(OpenIdConnect.calcTokenHash(jwsAlg, authCode));
            }

            // Claims from the builder are set after the fixed claims above.
            for (JWTClaim<?> claim : result.getClaims()) {
                idToken.getClaims().setClaim(claim);
            }

            // Actor and may_act claims are added only when the parameters hold them.
            if (params.getActor() != null) {
                idToken.getClaims().setActor(params.getActor().createJwtClaims());
            }
            if (params.getMayAct() != null) {
                idToken.getClaims().setMayAct(params.getMayAct().createJwtClaims());
            }

            // The signature uses the resolved key, and the header key id is the id chosen by
            // getTokenSigningKey, either the client id or the server signing key id.
            idToken.getSignature().setSigningParameters(jwsAlg, tokenSigningKeyInf.getKey());

            // build the rest of the header
            ((SignedJWTHeader) (Object) idToken.getSignature().getHeader()).setKeyId(tokenSigningKeyInf.getKeyId());
            // With no key management configured, the signed compact JWS is returned; otherwise the
            // signed token is wrapped in an encrypted envelope.
            if (app.getOpenIdConnect().getKeyManagementAlgorithm() == KeyManagementAlgorithm.NONE) {
                return idToken.getCompactSerialization();
            } else {
                JWTEncryptedEnvelope cipherEnv = context.getProtocol().getIdTokenFactory().encryptIdToken(idToken);
                TokenEncryptionKeyInfo tokenEncryptionKeyInf = getTokenEncryptionKey(context, app, TokenType.ID_TOKEN);
                // For direct encryption no wrapping key is passed; the resolved secret key is set
                // as the content key on the next lines instead.
                cipherEnv.setKeyManagement(tokenEncryptionKeyInf.getAlg().toXml(), tokenEncryptionKeyInf.getAlg() == KeyManagementAlgorithm.DIR ? null : tokenEncryptionKeyInf.getKey());
                cipherEnv.setEncryptionAlgorithm(tokenEncryptionKeyInf.getEnc().toXml());
                if (tokenEncryptionKeyInf.getAlg() == KeyManagementAlgorithm.DIR) {
                    cipherEnv.setCEK((SecretKey) tokenEncryptionKeyInf.getKey());
                }
                // The header key id is the identifier chosen during key resolution, such as the
                // client id, a key pair alias or a JWKS key id.
                cipherEnv.getHeader().setKeyId(tokenEncryptionKeyInf.getKeyId());
                // need recipient info if ECDH
                if (JWA.isECAlgorithm(tokenEncryptionKeyInf.getAlg().toXml())) {
                    setAgreementPartyInfo((JWE<?, ?>) cipherEnv, app, idToken);
                }
                return cipherEnv.getCompactSerialization();
            }

        } catch (JWValidationException | IOException | NoSuchAlgorithmException jweX) {
            throw new CoreExceptionWithOutcome("Unexpected error producing ID Token",
                    XdasOutcome.XDAS_OUT_SERVICE_ERROR, jweX);
        }
    }

    /**
     * Sets the agreement party info headers used for ECDH key agreement.
     */
    public static void setAgreementPartyInfo(JWE<?, ?> jwe, CFGOAuth2Application client, JWT<?, ?> jwsOrJwt) {
        try {
            // Four random bytes are requested and exactly four single-byte reads follow, one pair
            // per party info block.
            InputStream diversifier = RandomUtil.getRandomInputStream(4);
            MemoryOutputStream memStream = new MemoryOutputStream(64);
            // create party info
            try (BinaryOutputStream binStream = new BinaryOutputStream(memStream)) {
                binStream.writeString(jwsOrJwt.getClaims().getIssuer());
                binStream.write(diversifier.read());    // 0 - 255
                // A timestamp is written only when iat or nbf is non-negative; if both are
                // negative, apu holds just the issuer and two random bytes.
                if (jwsOrJwt.getClaims().getIssuedAt() >= 0) {
                    binStream.writeLong(jwsOrJwt.getClaims().getIssuedAt());
                } else if (jwsOrJwt.getClaims().getNotBefore() >= 0) {
                    binStream.writeLong(jwsOrJwt.getClaims().getNotBefore());
                }
                binStream.write(diversifier.read());
            }
            ((JWEHeader) jwe.getHeader()).setAgreementPartyUInfo(memStream.toByteArray());
            // The buffer is reused for apv after apu has taken its bytes.
            memStream.reset();
            try (BinaryOutputStream binStream = new BinaryOutputStream(memStream)) {
                binStream.writeString(client.getClientId());
                binStream.write(diversifier.read());    // 0 - 255
                binStream.writeLong(jwsOrJwt.getClaims().getExpiration());
                binStream.write(diversifier.read());
            }
            ((JWEHeader) jwe.getHeader()).setAgreementPartyVInfo(memStream.toByteArray());
        } catch (IOException ioX) {
            throw new IllegalStateException("Unexpected error writing agreement party info", ioX);
        }

    }

    /**
     * Token kinds for key lookup; getTokenSigningKey and getTokenEncryptionKey handle only
     * ID_TOKEN, USERINFO and ACCESS_TOKEN and throw IllegalArgumentException for the rest.
     */
    public static enum TokenType {
        ID_TOKEN,
        USERINFO,
        ACCESS_TOKEN,
        REGISTRATION_ACCESS_TOKEN,
        REFRESH_TOKEN,
        AUTH_CODE,
    };

    /**
     * Picks the configured signature algorithm for the token type and loads its key from the key
     * library. A missing key throws JWAInvalidKeyException, and DEFAULT is replaced by the
     * algorithm the key implies.
     */
    public static TokenSigningKeyInfo getTokenSigningKey(final OAuth2HandlerContext context, final CFGOAuth2Application app, final TokenType type) throws JWAInvalidKeyException {
        final SignatureAlgorithm jwsAlg;
        switch (type) {
            case ID_TOKEN:
                jwsAlg = app.getOpenIdConnect().getSignatureAlgorithm();
                break;
            case USERINFO:
                jwsAlg = app.getOpenIdConnect().getUserInfoSignatureAlgorithm();
                break;
            case ACCESS_TOKEN:
                jwsAlg = app.getAccessTokenFormat().getSignatureAlgorithm();
                // Symmetric access token signing fails with IllegalStateException before any key
                // lookup.
                if (jwsAlg.isSymmetric()) {
                    // symmetric signatures are not allowed for access tokens
                    throw new IllegalStateException("HMAC algorithms not permitted for access token.");
                }
                break;
            default:
                throw new IllegalArgumentException("Unimplemented token type");
        }

        final String keyId;
        final String jwsKeyId;
        // Symmetric algorithms use a key aliased from the client secret, with the client id as key
        // id; all others use the server signing key, with an id resolved from the signing
        // certificate alias.
        if (jwsAlg.isSymmetric()) {
            keyId = app.getClientId();
            jwsKeyId = context.getProtocol().getClientSecretKeyAlias(app, jwsAlg);
        } else {
            keyId = context.getProtocol().getSigningKeyIdFromAlias("internal.osp.framework.signing-cert");
            jwsKeyId = "internal.osp.framework.signing-pk";
        }

        Key jwsKey = context.getKeyLibrary().getKey(jwsKeyId);
        if (null == jwsKey) {
            throw new JWAInvalidKeyException("No signing key was found for the key id \"" + jwsKeyId + "\" and signature algorithm \"" + jwsAlg.toXml() + "\"");
        }
        final SignatureAlgorithm useJwsAlg;
        // DEFAULT is resolved from the key; an unmapped result of NONE or an unsupported algorithm
        // throws IllegalStateException.
        if (jwsAlg == SignatureAlgorithm.DEFAULT) {
            useJwsAlg = SignatureAlgorithm.NONE.fromXml(JWT.getDefaultSignatureAlgorithm(jwsKey));
            if (useJwsAlg == SignatureAlgorithm.NONE || !useJwsAlg.isSupported()) {
                throw new IllegalStateException("Unsupported signing algorithm returned as default");
            }
        } else {
            useJwsAlg = jwsAlg;
        }
        return new TokenSigningKeyInfo(jwsKey, useJwsAlg, keyId);
    }

    /**
     * Resolves the key management and content algorithms for the token type, then finds the key.
     * The order is: client secret for direct or symmetric wrapping, then a resource or application
     * key set (key store first, then inline or fetched JWKS), then a client-secret fallback for
     * DEFAULT. Anything unresolved throws JWAInvalidKeyException.
     */
    public static TokenEncryptionKeyInfo getTokenEncryptionKey(final OAuth2HandlerContext context, final CFGOAuth2Application app, TokenType type) throws JWAInvalidKeyException {
        CFGResourceIndicators.CFGResource res = null;
        KeyManagementAlgorithm keyWrapAlg;
        final ContentEncryptionAlgorithm enc;
        switch (type) {
            case ID_TOKEN:
                keyWrapAlg = app.getOpenIdConnect().getKeyManagementAlgorithm();
                enc = app.getOpenIdConnect().getContentEncryptionAlgorithm();
                break;
            case USERINFO:
                keyWrapAlg = app.getOpenIdConnect().getUserInfoKeyManagementAlgorithm();
                enc = app.getOpenIdConnect().getUserInfoContentEncryptionAlgorithm();
                break;
            case ACCESS_TOKEN:
                // use the first requested resource, if any
                String reqUri = CollectionUtil.getFirst(context.getAccessTokenResourceIndicatorUris());
                if (reqUri != null) {
                    res = context.getApplication().getResourceIndicators().getResourceByRequestUri(reqUri);
                    if (res != null) {
                        keyWrapAlg = res.getKeyManagementAlgorithm();
                        enc = res.getContentEncryptionAlgorithm();
                    } else {
                        // unknown resource: no encryption
                        keyWrapAlg = KeyManagementAlgorithm.NONE;
                        enc = ContentEncryptionAlgorithm.DEFAULT;
                    }

                } else {
                    keyWrapAlg = app.getAccessTokenFormat().getKeyManagementAlgorithm();
                    enc = app.getAccessTokenFormat().getContentEncryptionAlgorithm();
                }
                break;
            default:
                throw new IllegalArgumentException("Unimplemented token type");
        }

        Key jweKey = null;
        String jweKeyId = null;
        String jweIdentifier = null;

        // DEFAULT content encryption is replaced by the protocol default before it is used for
        // aliases or returned.
        final ContentEncryptionAlgorithm useEnc = enc == ContentEncryptionAlgorithm.DEFAULT ? context.getProtocol().getDefaultContentEncryptionAlgorithm() : enc;
        if (keyWrapAlg == KeyManagementAlgorithm.DIR) {
            // For direct encryption the client secret alias depends on the content algorithm,
            // because that key is the content key itself.
            jweKeyId = context.getProtocol().getClientSecretKeyAlias(app, useEnc);
            jweIdentifier = app.getClientId();
        } else if (keyWrapAlg.isSymmetric()) {
            jweKeyId = context.getProtocol().getClientSecretKeyAlias(app, keyWrapAlg);
            jweIdentifier = app.getClientId();
        } else {
            CFGKeySet keySet = null;
            // An enabled key set on the matched resource takes priority; otherwise the application
            // key set is used.
            if (res != null && res.getKeySet().isEnabled()) {
                keySet = res.getKeySet();
            }
            if (keySet == null) {
                keySet = app.getKeySet();
            }
            if (keySet.isEnabled()) {
                // An encrypting key store entry wins over any JWKS, and its key pair alias serves
                // as both lookup id and header identifier.
                CFGOKeyStore encKeyStore = keySet.getKeyStore(CFGOKeyStore.KeyStoreUse.ENCRYPTING);
                if (encKeyStore != null) {
                    jweKeyId = encKeyStore.getKeyPairAlias();
                    jweIdentifier = encKeyStore.getKeyPairAlias();
                } else {
                    JWKeySet jwks = keySet.getJWKS();
                    boolean isUri = false;
                    // The JWKS URI is fetched only when no inline JWKS exists and the algorithm is
                    // not DEFAULT; fetch errors become JWAInvalidKeyException.
                    if (jwks == null && keyWrapAlg != KeyManagementAlgorithm.DEFAULT) {
                        JOSEKeySelector jwksSelector = context.getProtocol().getJwksUriKeySelector(keySet.getJWKSUri());
                        if (jwksSelector instanceof JwksUriKeySelector) {
                            isUri = true;
                            try {
                                jwks = ((JwksUriKeySelector)jwksSelector).getKeySet();
                            } catch (JWValidationException | IOException | HttpException jwksX) {
                                throw new JWAInvalidKeyException("Error getting encryption key from client JWKS URI", jwksX);
                            }
                        }
                    }
                    if (jwks != null) {
                        for (JWKey key : jwks.getKeys()) {
                            if (key.getKey() instanceof PublicKey) {
                                // The first public key marked for "enc" use or carrying a wrapKey
                                // key operation is chosen; later matches are ignored.
                                if ("enc".equals(key.getUse()) || key.getKeyOps().contains("wrapKey")) {
                                    // for simplicities sake use the keyId even if we have to fall back on our own
                                    jweKeyId = key.getKeyId();
                                    if (!StringUtil.isDefined(jweKeyId)) {
                                        // A key without a kid is looked up under "wrapKey", while
                                        // the header identifier stays the missing kid.
                                        jweKeyId = "wrapKey";
                                    }
                                    jweIdentifier = key.getKeyId();
                                    // Keys from the URI are used directly, and clearing the id
                                    // skips both the alias mapping and the key library lookup.
                                    if (isUri) {
                                        jweKey = key.getKey();
                                        jweKeyId = null;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            if (jweKeyId != null) {
                // Maps the key id to the stored client public key alias, scoped by the resource
                // URI when a resource was matched.
                jweKeyId = context.getProtocol().getClientPublicKeyAlias(app, jweKeyId, res != null ? res.getUri() : null);
            }
        }

        if (jweKey == null && jweKeyId != null) {
            jweKey = context.getKeyLibrary().getKey(jweKeyId);
        }
        if (jweKey == null) {
            // last fallback: a key derived from the client secret
            if (keyWrapAlg == KeyManagementAlgorithm.DEFAULT) {
                keyWrapAlg = context.getProtocol().getDefaultSymmetricKeyManagementAlgorithm();
                jweKeyId = context.getProtocol().getClientSecretKeyAlias(app, keyWrapAlg);
                jweIdentifier = app.getClientId();
                jweKey = context.getKeyLibrary().getKey(jweKeyId);
                // if the key is still null then we fall through...
            }
        }
        if (jweKey == null) {
            if (keyWrapAlg == KeyManagementAlgorithm.DIR) {
                throw new JWAInvalidKeyException("No direct content encryption key was found for the key id \"" + jweKeyId + "\" and key wrapping algorithm \"" + keyWrapAlg.toXml() + "\"");
            } else {
                throw new JWAInvalidKeyException("No key wrapping key was found for the key id \"" + jweKeyId + "\" and key wrapping algorithm \"" + keyWrapAlg.toXml() + "\"");
            }
        } else if (keyWrapAlg == KeyManagementAlgorithm.DEFAULT) {
            // derive the key management algorithm from the key itself
            KeyManagementAlgorithm useKeyWrapAlg = KeyManagementAlgorithm.DEFAULT.fromXml(JWT.getDefaultKeyManagementAlgorithm(jweKey));
            if (useKeyWrapAlg == KeyManagementAlgorithm.DEFAULT || !useKeyWrapAlg.isSupported()) {
                throw new JWAInvalidKeyException("Unable to get supported key management algorithm for key named by " + jweKeyId);
            }
            keyWrapAlg = useKeyWrapAlg;
        }
        return new TokenEncryptionKeyInfo(jweKey, keyWrapAlg, useEnc, jweIdentifier);
    }

    /**
     * Key plus header key id shared by the signing and encryption results; both factory methods
     * throw before construction when the key is null, so buildString can read the key's algorithm.
     */
    public static abstract class TokenKeyInfo implements HasBuildString {
        private final Key m_key;
        private final String m_keyId;

        protected TokenKeyInfo(Key key, String keyId) {
            m_key = key;
            m_keyId = StringUtil.notEmpty(keyId);
        }

        public Key getKey() {
            return m_key;
        }

        public String getKeyId() {
            return m_keyId;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indentLevel) {
            StringUtil.toStringSimpleClass(builder, this, indentLevel);
            StringUtil.toString(builder, "Key algorithm", getKey().getAlgorithm(), indentLevel + 1);
            StringUtil.toString(builder, "Key identifer", getKeyId(), indentLevel + 1);
            return builder;
        }

        @Override
        public final String toString() {
            return buildString(new StringBuilder(512), 0).toString();
        }
    }

    /**
     * Result of getTokenSigningKey: key, concrete signature algorithm and key id.
     */
    public static class TokenSigningKeyInfo extends TokenKeyInfo {
        private final SignatureAlgorithm m_alg;

        TokenSigningKeyInfo(Key key, SignatureAlgorithm alg, String keyId) {
            super(key, keyId);
            m_alg = alg;
        }

        public SignatureAlgorithm getAlg() {
            return m_alg;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indentLevel) {
            StringBuilder sb = super.buildString(builder, indentLevel);
            StringUtil.toString(sb, "Signature algorithm", getAlg(), indentLevel + 1);
            return sb;
        }
    }

    /**
     * Result of getTokenEncryptionKey: key, concrete key management algorithm, content algorithm
     * and header identifier.
     */
    public static class TokenEncryptionKeyInfo extends TokenKeyInfo {
        private final KeyManagementAlgorithm m_alg;
        private final ContentEncryptionAlgorithm m_enc;

        TokenEncryptionKeyInfo(Key key, KeyManagementAlgorithm alg, ContentEncryptionAlgorithm enc, String keyId) {
            super(key, keyId);
            m_alg = alg;
            m_enc = enc;
        }

        public KeyManagementAlgorithm getAlg() {
            return m_alg;
        }

        public ContentEncryptionAlgorithm getEnc() {
            return m_enc;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indentLevel) {
            StringBuilder sb = super.buildString(builder, indentLevel);
            StringUtil.toString(sb, "Key wrapping algorithm", getAlg(), indentLevel + 1);
            StringUtil.toString(sb, "Content encryption algorithm", getEnc(), indentLevel + 1);
            return sb;
        }
    }

    /**
     * Plain OAuth 2.0 rules: the response type decides the access token and code, and the
     * requested scope decides the ID token.
     */
    private static class OAuth2Decider implements MaterialDecider {

        @Override
        public boolean wantAccessToken(OAuth2HandlerContext context) {
            // A missing or empty response type also yields an access token, as does exactly
            // "token".
            return !StringUtil.isDefined(context.getResponseType()) || TOKEN_RESPONSE_TYPES.contains(context.getResponseType());
        }

        @Override
        public boolean wantAuthCode(OAuth2HandlerContext context) {
            // A code needs a principal and the response type "code".
            return context.getPrincipalData().getPrincipal() != null && CODE_RESPONSE_TYPES.contains(context.getResponseType());
        }

        @Override
        public boolean wantIdToken(OAuth2HandlerContext context) {
            // Only checks whether "openid" is among the requested scopes; no principal or response
            // type check is made here.
            return StringUtil.isStringIn("openid", context.getScope());
        }

    }

    /**
     * OpenID Connect rules, driven by the response type lists at the top of the class.
     */
    private static class OpenIdConnectDecider implements MaterialDecider {

        @Override
        public boolean wantAccessToken(final OAuth2HandlerContext context) {
            // A missing response type yields an access token, as do the listed token-bearing
            // response types.
            return !StringUtil.isDefined(context.getResponseType()) || OIC_TOKEN_RESPONSE_TYPES.contains(context.getResponseType());
        }

        @Override
        public boolean wantAuthCode(final OAuth2HandlerContext context) {
            // Both the code and the ID token require a principal, so client-only requests never
            // get them.
            return context.getPrincipalData().getPrincipal() != null && OIC_CODE_RESPONSE_TYPES.contains(context.getResponseType());
        }

        @Override
        public boolean wantIdToken(final OAuth2HandlerContext context) {
            return context.getPrincipalData().getPrincipal() != null && ID_TOKEN_RESPONSE_TYPES.contains(context.getResponseType());
        }

    }

    /**
     * Decides per request which materials the constructor builds; the constructor asks
     * wantAccessToken and wantAuthCode once more when computing onlyMaterial.
     */
    private interface MaterialDecider {

        boolean wantAccessToken(final OAuth2HandlerContext context);

        boolean wantAuthCode(final OAuth2HandlerContext context);

        boolean wantIdToken(final OAuth2HandlerContext context);

    }

    /**
     * Effective scope paired with whether it must be reported back to the client.
     */
    private static class ScopeData implements HasBuildString {

        private final Collection<? extends String> m_effectiveScope;
        private final boolean m_reportScope;

        private ScopeData(Collection<? extends String> effectiveScope, boolean reportScope) {
            m_effectiveScope = effectiveScope;
            m_reportScope = reportScope;
        }

        public Collection<? extends String> getEffectiveScope() {
            return m_effectiveScope;
        }

        public boolean isReportScope() {
            return m_reportScope;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indentLevel) {
            StringUtil.toStringSimpleClass(builder, this, indentLevel);
            StringUtil.toString(builder, "Effective scope", StringUtil.toSingleString(getEffectiveScope()), indentLevel + 1);
            StringUtil.toString(builder, "Report scope", isReportScope(), indentLevel + 1);
            return builder;
        }

        @Override
        public final String toString() {
            return buildString(new StringBuilder(256), 0).toString();
        }

    }

}
