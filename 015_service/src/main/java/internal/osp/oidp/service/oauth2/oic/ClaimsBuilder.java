/*
 * Builds the JWT claims and the effective scope for a token request from requested scope names and
 * claim names. Each constructor stores the context, grant ids, requested scopes and an optional
 * token, and takes the ClaimsCache from the OAuth2 protocol descriptor of the context's service.
 * Callers set or add claim names, then call getClaims. getClaims resolves every scope except
 * "openid" and every claim name through the cache, keeps only attributes the grants allow, reads
 * them in one AttributeManager call, transforms them with TokenMaterials and maps them to claims
 * sorted by name.
 */
package internal.osp.oidp.service.oauth2.oic;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.jwt.claims.JWTClaim;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.attributes.AttributeManager;
import internal.osp.oidp.service.attributes.IAttributeSource;
import internal.osp.oidp.service.oauth2.OAuth2Protocol;
import internal.osp.oidp.service.oauth2.handler.AttrAccessCache;
import internal.osp.oidp.service.oauth2.handler.TokenMaterials;
import internal.osp.oidp.service.oauth2.token.OAuth2Token;
import internal.osp.oidp.service.oauth2.token.OAuth2TokenAttributeSource;
import internal.osp.oidp.service.principal.NIDPPrincipal;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

public class ClaimsBuilder
implements HasBuildString {
    /**
     * Shared empty array, so getAuthGrantIds never returns null when no grants are supplied.
     */
    private static final byte[] NO_GRANTS = new byte[0];

    private final TokenClaimsContext m_context;
    private final ClaimsCache m_claimsCache;
    private final byte[] m_authGrantIds;
    private final OAuth2Token m_token;
    private final Collection<String> m_scopeNames;
    /**
     * Requested claim names, filled only through setClaimNames and addClaimNames; the HashSet
     * drops duplicate names.
     */
    private final Collection<String> m_claimNames = new HashSet<>();

    public ClaimsBuilder(TokenClaimsContext context) {
        // With no scopes, and unless claim names are added later, getClaims returns no claims and
        // an empty effective scope.
        this(context, NO_GRANTS, Collections.emptyList());
        return;
    }

    public ClaimsBuilder(TokenClaimsContext context, byte[] authGrants, Collection<? extends String> requestedScopes) {
        // A null token is passed on to the OAuth2TokenAttributeSource that getClaims builds.
        this(context, authGrants, requestedScopes, null);
        return;
    }

    public ClaimsBuilder(
        TokenClaimsContext context,
        byte[] authGrants,
        Collection<? extends String> requestedScopes,
        OAuth2Token token
    ) {
        m_context = context;
        // m_context must be assigned first, because getContext reads it here to reach the service
        // descriptor.
        m_claimsCache = ((OAuth2Protocol) getContext().getService().getDescriptor(OAuth2Protocol.getProtocolId())).getClaimsCache();
        m_authGrantIds = (authGrants != null) ? authGrants : NO_GRANTS;
        // The requested scopes are copied into a HashSet, so duplicates collapse and later changes
        // to the caller's collection have no effect.
        m_scopeNames = CollectionUtil.isEmpty(requestedScopes) ? Collections.emptyList() : new HashSet<>(requestedScopes);
        m_token = token;
        return;
    }

    public Collection<String> getScopeNames() {
        // Returns the stored set itself, so changes made through it alter what getClaims resolves.
        return m_scopeNames;
    }

    public Collection<? extends String> getClaimNames() {
        // Read-only view that still reflects claim names added afterwards.
        return Collections.unmodifiableCollection(m_claimNames);
    }

    public ClaimsBuilder setClaimNames(Collection<? extends String> names) {
        // Filled by CollectionUtil.copy from names; returns this so calls can be chained before
        // getClaims.
        CollectionUtil.copy(m_claimNames, names);
        return this;
    }

    public ClaimsBuilder addClaimNames(Collection<? extends String> names) {
        // An empty collection leaves the current claim names unchanged.
        if (!CollectionUtil.isEmpty(names)) {
            m_claimNames.addAll(names);
        }

        return this;
    }

    protected TokenClaimsContext getContext() {
        return m_context;
    }

    protected ClaimsCache getClaimsCache() {
        return m_claimsCache;
    }

    protected byte[] getAuthGrantIds() {
        return m_authGrantIds;
    }

    protected OAuth2Token getToken() {
        return m_token;
    }

    /**
     * Creates the set only on the first add, so getClaims can tell from a null result that no
     * attribute passed the access checks.
     */
    private Collection<String> addAttrToRead(Collection<String> attrNames, String attrToAdd) {
        if (attrNames == null) {
            attrNames = new HashSet<>();
        }
        attrNames.add(attrToAdd);
        return attrNames;
    }

    /**
     * Same lazy creation for the directClaims definitions in getClaims.
     */
    private Collection<EffectiveClaims> addClaimDef(Collection<EffectiveClaims> claims, EffectiveClaims toAdd) {
        if (claims == null) {
            claims = new HashSet<>();
        }
        claims.add(toAdd);
        return claims;
    }

    public ClaimsResult getClaims()
    throws CoreException {
        NIDPPrincipal principal = getContext().getPrincipal();
        Collection<JWTClaim<?>> claims = Collections.emptyList();
        Collection<String> effectiveScope;
        // One source serves two purposes: it tells whether the token can supply an attribute, and
        // it is added to the attribute manager when any needed attribute is obtainable from it.
        final IAttributeSource source = new OAuth2TokenAttributeSource(getContext(), getToken());
        // Obtain all the attributes we may need
        boolean hasObtainable = false;
        // With nothing requested, the result is returned without touching the cache, the session
        // or any attribute source.
        if ((getScopeNames().isEmpty()) && (CollectionUtil.isEmpty(getClaimNames()))) {
            effectiveScope = Collections.emptyList();
        } else {
            effectiveScope = new HashSet<>(CollectionUtil.getHashInitialCapacity(getScopeNames().size()));
            Collection<String> attrNamesToRead = null;
            Collection<EffectiveClaims> definedClaims = null; // for scopes
            Collection<EffectiveClaims> directClaims = null; // for direct claims
            // getAttributeScopes already skips "openid", so it never reaches the cache.
            for (String scopeName : getAttributeScopes()) {
                EffectiveClaims scope = getClaimsCache().getScope(getContext(), scopeName);
                if (scope != null) {
                    boolean hasAttr = false;
                    for (String attrName : scope.getLocalAttrNames()) {
                        // An attribute is read when the scope grants unconditional access or
                        // AttrAccessCache grants it for these grant ids. For example, a scope
                        // whose only attribute is denied is left out of both definedClaims and
                        // effectiveScope.
                        if ((scope.isAccessUnconditional()) ||
                            (AttrAccessCache.getInstance().isAccessGranted(
                                getContext(), attrName, getAuthGrantIds()))) {
                            attrNamesToRead = addAttrToRead(attrNamesToRead, attrName);
                            hasAttr = true;
                            if (source.isObtainableAttribute(attrName)) {
                                hasObtainable = true;
                            }
                        }
                    }
                    if (hasAttr) {
                        if (definedClaims == null) {
                            definedClaims = new HashSet<>();
                        }
                        definedClaims.add(scope);
                        effectiveScope.add(scopeName);
                    }
                }
            }
            for (String claimName : getClaimNames()) {
                EffectiveClaims claim = getClaimsCache().getClaim(getContext(), claimName);
                // Only the first local attribute of a claim definition is access-checked and read,
                // even if the definition lists several.
                if ((claim != null) && (!claim.getLocalAttrNames().isEmpty())) {
                    // Work out if access is allowed
                    String source2nd = CollectionUtil.getFirst(claim.getLocalAttrNames());
                    if ((claim.isAccessUnconditional()) ||
                        (AttrAccessCache.getInstance().isAccessGranted(getContext(), source2nd, getAuthGrantIds()))) {
                        // Read it
                        attrNamesToRead = addAttrToRead(attrNamesToRead, source2nd);
                        // Make note it's defined
                        directClaims = addClaimDef(directClaims, claim);
                    }
                    // Account for the attribute sources we have
                    if (source.isObtainableAttribute(source2nd)) {
                        hasObtainable = true;
                    }
                } else if (source.isObtainableAttribute(claimName)) {
                    hasObtainable = true;
                    attrNamesToRead = addAttrToRead(attrNamesToRead, claimName);
                    // Claim is ad-hoc, set flag to account for future
                    directClaims = addClaimDef(directClaims, new EffectiveClaims(claimName, claimName, true));
                }
            }
            // This test fails only when no scope or claim passed. In that case effectiveScope is
            // also empty, since a scope is added only after one of its attributes is queued.
            if (!CollectionUtil.isEmpty(attrNamesToRead)) {
                // Obtain the public attributes for the principal
                principal.addSession(getContext().getSession());
                AttributeManager attrManager = getContext().
                    getService().
                    getConfigurationManager().
                    getAttributeManager();
                if (hasObtainable) {
                    // Wraps the configured manager with the token source only when some requested
                    // attribute can come from it.
                    attrManager = new AttributeManager(attrManager, Collections.singleton(source));
                }
                Map publicAttributes = attrManager.
                    getPublicAttributes(
                        getContext().getSession(),
                        getContext().getSession().getPrincipal(),
                        attrNamesToRead);
                // Transform where necessary
                TokenMaterials.transform(getContext(), publicAttributes);
                // Always defined
                Iterable<EffectiveClaims> allDefs = Collections.emptyList();
                // Scope definitions come before direct claim definitions when they are combined.
                if (definedClaims != null) {
                    if (directClaims != null) {
                        allDefs = CollectionUtil.aggregate(definedClaims, directClaims);
                    } else {
                        allDefs = definedClaims;
                    }
                } else if (directClaims != null) {
                    allDefs = directClaims;
                }
                if (!publicAttributes.isEmpty()) {
                    // Put the claims in order
                    claims = new TreeSet<>(JWTClaim.CLAIM_NAME_COMPARATOR);
                    // For the scopes
                    for (EffectiveClaims def : allDefs) {
                        claims.addAll(def.mapToClaims(publicAttributes.values()));
                    }
                } else {
                    // Empty list
                    claims = Collections.emptyList();
                }
            }
        }

        // effectiveScope lists the scopes that had an accessible attribute, even if the attribute
        // read came back empty.
        return new ClaimsResult(claims, effectiveScope);
    }

    /**
     * Holds the two collections built by getClaims without copying them; only ClaimsBuilder can
     * create one.
     */
    public static class ClaimsResult {
        private final Collection<? extends JWTClaim<?>> m_claims;
        private final Collection<? extends String> m_effectiveScope;

        private ClaimsResult(Collection<? extends JWTClaim<?>> claims, Collection<? extends String> effectiveScope) {
            m_claims = claims;
            m_effectiveScope = effectiveScope;
            return;
        }

        public Collection<? extends JWTClaim<?>> getClaims() {
            return m_claims;
        }

        public Collection<? extends String> getEffectiveScope() {
            return m_effectiveScope;
        }
    }

    /**
     * Lazy view over the scope names that skips "openid". next returns only the name staged by the
     * last hasNext call, so hasNext must come first, as a for-each loop does.
     */
    private Iterable<? extends String> getAttributeScopes() {
        return new Iterable<String>() {
            @Override
            public Iterator<String> iterator() {
                return new Iterator<String>() {
                    private final Iterator<? extends String> m_scopeIt = getScopeNames().iterator();
                    private String m_next = null;

                    @Override
                    public boolean hasNext() {
                        // Pulls names until one other than "openid" is staged, then stops, so
                        // repeated hasNext calls do not skip names.
                        while (m_scopeIt.hasNext()) {
                            if (m_next == null) {
                                m_next = m_scopeIt.next();
                                if ("openid".equals(m_next)) {
                                    m_next = null;
                                }
                            } else {
                                break;
                            }
                        }
                        return m_next != null;
                    }

                    @Override
                    public String next() {
                        String retVal = m_next;
                        m_next = null;
                        return retVal;
                    }
                };
            }
        };
    }

    @Override
    public StringBuilder buildString(StringBuilder sb, int indent) {
        StringUtil.toStringSimpleClass(sb, this, indent);
        // Grant ids are written as signed decimals separated by commas; for example the bytes 1
        // and -2 appear as "1,-2".
        if (!ArrayUtil.isEmpty(getAuthGrantIds())) {
            sb.append(StringUtil.getSpaces(indent + 1));
            sb.append("Auth grant identifiers: ");
            boolean first = true;
            for (byte idByte : getAuthGrantIds()) {
                if (!first) {
                    sb.append(',');
                }
                sb.append(Byte.toString(idByte));
                first = false;
            }
            sb.append('\n');
        }
        // The claim names line is written only when names are set.
        if (!CollectionUtil.isEmpty(getClaimNames())) {
            StringUtil.toString(sb, "Claim names", StringUtil.toSingleString(getClaimNames()), indent + 1);
        }

        return sb;
    }

    @Override
    public final String toString() {
        // Renders the description from indent 0.
        return buildString(new StringBuilder(), 0).toString();
    }
}
