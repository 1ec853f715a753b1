/*
 * Resolves scope and claim names into EffectiveClaims definitions and stores them in memory, keyed
 * by name, application, principal authority id and the OpenID Connect flag. Scopes and claims live
 * in separate maps guarded by one ReadWriteLock. A miss is built outside the lock and then stored
 * under the write lock, and the first stored entry is kept. Resolution tries the application's
 * configured definitions first, then built-in OpenID Connect definitions, then an ad hoc search of
 * the principal's authority and the configured attribute sources. Built-in definitions are matched
 * to attributes through identity-schema classifiers.
 */
package internal.osp.oidp.service.oauth2.oic;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.identity.HasIdentitySchema;
import internal.atlaslite.jcce.identity.IdentityDataClassifier;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StackUtil;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2AttributeMapEntry;
import internal.osp.oidp.configuration.protocol.oauth2.HasScopeDefinition;
import internal.osp.oidp.configuration.protocol.oauth2.oic.CFGScope;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeManager;
import internal.osp.oidp.service.attributes.IAttributeSource;
import internal.osp.oidp.service.attributes.MapEntry;
import internal.osp.oidp.service.configuration.ConfigurationManager;
import internal.osp.oidp.service.principal.NIDPPrincipal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;

public class ClaimsCache {
    /**
     * One lock guards all three collections below.
     */
    private final ReadWriteLock m_lock = new ReadWriteLock();
    private final Map<ScopeKey, EffectiveClaims> m_scopes = new HashMap<>();
    private final Map<ScopeKey, EffectiveClaims> m_claims = new HashMap<>();
    /**
     * Keys whose definition came from the ad hoc path with at least one attribute. Both getClaim
     * and getScope add to it, and isAdHocScope reads it.
     */
    private final Collection<ScopeKey> m_adHocScopes = new HashSet<>();

    protected ReadWriteLock getLock() {
        return m_lock;
    }

    protected Map<ScopeKey, EffectiveClaims> getScopes() {
        return m_scopes;
    }

    protected Map<ScopeKey, EffectiveClaims> getClaims() {
        return m_claims;
    }

    protected Collection<ScopeKey> getAdHocScopes() {
        return m_adHocScopes;
    }

    /**
     * Looks up a claim definition for this context, building and caching it on a miss. With the
     * construct methods shown here, the result is never null.
     */
    public EffectiveClaims getClaim(TokenClaimsContext context, String name) {
        NIDPPrincipal principal = context.getPrincipal();
        EffectiveClaims claims;
        // The key includes the principal's authority id, with a fixed fallback when there is no
        // principal, so each authority gets its own cached entry.
        ScopeKey key = new ScopeKey(name,
                                    context.getApplication(),
                                    (principal != null) ? principal.getAuthId() : "",
                                    context.isOpenIdConnect());
        // Check the cache
        try (ReadWriteLock.LockState state = getLock().lockForRead()) {
            claims = getClaims().get(key);
        }

        // Construction runs without a lock, so two threads may build the same entry; the
        // write-locked block keeps whichever was stored first.
        if (claims == null) {
            boolean cache = false;
            // Not cached, evaluate
            claims = constructDefinedClaim(context, name);
            if (claims == null) {
                if (context.isOpenIdConnect()) {
                    // Check for a predefined claim
                    ClaimDefinition def = ClaimDefinition.getByName(name);
                    if (def != null) {
                        claims = constructPredefinedClaim(context, def);
                    }
                }

                if (claims == null) {
                    // Do the most expensive iteration
                    claims = constructAdHocClaim(context, name);
                    // The result is cached even when empty; the flag only decides whether the key
                    // is also marked as ad hoc.
                    cache = !CollectionUtil.isEmpty(claims.getLocalAttrNames());
                }
            }

            // Acquire write lock
            try (ReadWriteLock.LockState state = getLock().lockForWrite()) {
                // Double check it is still not there
                if (!getClaims().containsKey(key)) {
                    // Cache it
                    getClaims().put(key, claims);
                    // This flag comes from this thread's build, so it is recorded only when this
                    // thread stores the entry.
                    if (cache) {
                        getAdHocScopes().add(key);
                    }
                } else {
                    // Obtain the cached copy
                    claims = getClaims().get(key);
                }
            }
        }

        return claims;
    }

    public EffectiveClaims getScope(TokenClaimsContext context, String name) {
        NIDPPrincipal principal = context.getPrincipal();
        return getScope(context,
                        new ScopeKey(name,
                                     context.getApplication(),
                                     (principal != null) ? principal.getAuthId() : "",
                                     context.isOpenIdConnect()));
    }

    /**
     * Same check, build and store sequence as getClaim, but over the scope map. Here the
     * application's enabled scope definition comes first.
     */
    protected EffectiveClaims getScope(TokenClaimsContext context, ScopeKey key) {
        EffectiveClaims claims;
        // Check the cache
        try (ReadWriteLock.LockState state = getLock().lockForRead()) {
            claims = getScopes().get(key);
        }

        if (claims == null) {
            boolean cache = false;
            // Not cached, evaluate
            HasScopeDefinition def = context.getApplication().
                getEnabledScopeDefinition(key.getName(), context.isOpenIdConnect());
            if (def != null) {
                claims = constructDefinedScope(def, context.getService());
            } else {
                if (context.isOpenIdConnect()) {
                    // Built-in scope definitions are consulted only for OpenID Connect requests.
                    ScopeDefinition predef = ScopeDefinition.getDefinition(context.getService(), key.getName());
                    if (predef != null) {
                        claims = constructPredefinedScope(context, predef);
                    }
                }

                if (claims == null) {
                    // Do the most expensive iteration
                    claims = constructAdHocScope(context, key.getName());
                    cache = !CollectionUtil.isEmpty(claims.getLocalAttrNames());
                }
            }

            // Acquire write lock
            try (ReadWriteLock.LockState state = getLock().lockForWrite()) {
                // Double check it is still not there
                if (!getScopes().containsKey(key)) {
                    // Cache it
                    getScopes().put(key, claims);
                    if (cache) {
                        getAdHocScopes().add(key);
                    }
                } else {
                    // Obtain the cached copy
                    claims = getScopes().get(key);
                }
            }
        }

        return claims;
    }

    /**
     * Calls getScope first so that the key has been evaluated before the ad hoc set is checked.
     * The answer is true only when the stored entry came from the ad hoc path with at least one
     * attribute.
     */
    public boolean isAdHocScope(TokenClaimsContext context, String name) {
        NIDPPrincipal principal = context.getPrincipal();
        ScopeKey key = new ScopeKey(name,
                                    context.getApplication(),
                                    (principal != null) ? principal.getAuthId() : "",
                                    context.isOpenIdConnect());
        // Force evaluation or cache hit
        getScope(context, key);
        try (ReadWriteLock.LockState state = getLock().lockForRead()) {
            return getAdHocScopes().contains(key);
        }
    }

    /**
     * Maps each enabled client attribute name to its single local attribute name; for example,
     * client "email" with local "mail" gives {"email": ["mail"]}. A later entry with the same
     * client name overwrites an earlier one, and access is unconditional unless the definition
     * requires owner permission.
     */
    protected EffectiveClaims constructDefinedScope(HasScopeDefinition def, NIDPAuthenticationService service) {
        Map<String, Collection<String>> localToClient = new HashMap<>();
        for (CFGOAuth2AttributeMapEntry entry : def.getClientAttributes().getEnabledValues()) {
            localToClient.put(entry.getClientAttrName(), Collections.singleton(entry.getLocalAttrName()));
        }
        return new EffectiveClaims(def.getName(), localToClient, !def.isRequireOwnerPermission());
    }

    /**
     * Entries from a configured scope of the same name override the built-in claims they name.
     * Every other built-in claim is resolved through the identity schemas and is left out when
     * nothing matches. The result always passes true as its third argument.
     */
    protected EffectiveClaims constructPredefinedScope(TokenClaimsContext context, ScopeDefinition def) {
        Map<String, Collection<? extends String>> localToClient = new HashMap<>();
        CFGScope scope = context.getApplication().getOpenIdConnect().getScope(def.getName());
        Collection<String> attrsDefined;
        if (scope != null) {
            // There's a customized scope, incorporate it into the defined attributes
            attrsDefined = new HashSet<>();
            for (CFGOAuth2AttributeMapEntry entry : scope.getClientAttributes().getEnabledValues()) {
                localToClient.put(entry.getClientAttrName(), Collections.singleton(entry.getLocalAttrName()));
                attrsDefined.add(entry.getClientAttrName());
            }
        } else {
            attrsDefined = Collections.emptySet();
        }
        // Now find the extras based on the defined claims
        Collection<? extends HasIdentitySchema> authority = getIdentitySchemas(context);
        for (ClaimDefinition<?> claim : def.getClaims()) {
            if (!attrsDefined.contains(claim.getName())) {
                // This isn't defined in the customized scope
                Collection<? extends String> attrNames = findAttributesForClaim(context, claim, authority);
                if (!attrNames.isEmpty()) {
                    // We have some matching attributes, add them
                    localToClient.put(claim.getName(), attrNames);
                }
            }
        }

        return new EffectiveClaims(def.getName(), localToClient, true);
    }

    /**
     * The first configured OpenID Connect scope that maps this claim name wins. Otherwise schema
     * evaluation is used, and it may yield no attributes. That non-null result still stops
     * getClaim from trying the ad hoc search.
     */
    protected EffectiveClaims constructPredefinedClaim(TokenClaimsContext context, ClaimDefinition<?> def) {
        // First see if there's an associated scope
        for (CFGScope scope : context.getApplication().getOpenIdConnect().getScopes()) {
            CFGOAuth2AttributeMapEntry entry = scope.getClientAttributes().getByClientName(def.getName());
            if (entry != null) {
                // Prefer to use the scope implementation
                return new EffectiveClaims(def.getName(), entry.getLocalAttrName(), !scope.isRequireOwnerPermission());
            }
        }
        // No defined scope, try evaluating
        Collection<String> attrNames = new HashSet<>();
        Collection<? extends String> evaluated = findAttributesForClaim(context, def, getIdentitySchemas(context));
        if (!evaluated.isEmpty()) {
            // Add the evaluated attribute names
            attrNames.addAll(evaluated);
        }

        return new EffectiveClaims(def.getName(), attrNames, true);
    }

    /**
     * Returns the first enabled scope entry whose client name matches, in the order
     * getEnabledScopes yields them. Returns null when none matches, which sends getClaim on to the
     * built-in and ad hoc paths.
     */
    protected EffectiveClaims constructDefinedClaim(TokenClaimsContext context, String name) {
        // Check for a direct claim entry in a scope
        for (HasScopeDefinition def : context.getApplication().getEnabledScopes(context.isOpenIdConnect())) {
            CFGOAuth2AttributeMapEntry entry = def.getClientAttributes().getByClientName(name);
            if (entry != null) {
                return new EffectiveClaims(name, entry.getLocalAttrName(), !def.isRequireOwnerPermission());
            }
        }

        // Didn't find anything
        return null;
    }

    protected EffectiveClaims constructAdHocScope(TokenClaimsContext context, String scopeName) {
        // First check for an OIDC attribute set
        if (context.isOpenIdConnect()) {
            CFGScope scope = context.getApplication().getOpenIdConnect().getScope(scopeName);
            if (scope != null) {
                Map<String, Collection<String>> localToClient;
                Collection<CFGOAuth2AttributeMapEntry> entries = scope.getClientAttributes().getEnabledValues();
                // With one enabled entry a singleton map is built. With none, the loop below
                // leaves an empty map, so getScope does not mark the key as ad hoc.
                if (entries.size() == 1) {
                    // Very cheap
                    CFGOAuth2AttributeMapEntry entry = CollectionUtil.getFirst(entries);
                    localToClient = Collections.singletonMap(entry.getClientAttrName(),
                                                             Collections.singleton(entry.getLocalAttrName()));
                } else {
                    localToClient = new HashMap<>();
                    // Incorporate everything
                    for (CFGOAuth2AttributeMapEntry entry : entries) {
                        localToClient.put(entry.getClientAttrName(), Collections.singleton(entry.getLocalAttrName()));
                    }
                }

                return new EffectiveClaims(scopeName, localToClient, !scope.isRequireOwnerPermission());
            }
        }
        // Use the ad hoc claim evaluation
        return constructAdHocClaim(context, scopeName);
    }

    /**
     * Translates the client name to a local name through the application's attribute map, keeping
     * the name as is when there is no entry. It then checks the principal's authority before each
     * configured source. The first non-private map entry gives a one-attribute definition;
     * otherwise the definition is empty and passes false.
     */
    protected EffectiveClaims constructAdHocClaim(TokenClaimsContext context, String clientName) {
        // See if there's an attribute map entry
        String localName = clientName;
        CFGOAuth2AttributeMapEntry entry = context.getApplication().getClientAttrDefByClientName(clientName, context.isOpenIdConnect());
        if (entry != null) {
            localName = entry.getLocalAttrName();
        }

        NIDPPrincipal principal = context.getPrincipal();
        // See if there's an attribute with the mapped name
        if ((principal != null) && (principal.getAuthority() != null)) {
            MapEntry mapEntry = principal.getAuthority().getAttributeMap().getEntry(localName);
            if ((mapEntry != null) && (!mapEntry.isPrivate())) {
                // We have a match
                return new EffectiveClaims(clientName, localName, true);
            }
        }
        for (IAttributeSource source : context.getService().getConfigurationManager().getAttributeManager().getSources()) {
            MapEntry mapEntry = source.getAttributeMap().getEntry(localName);
            if ((mapEntry != null) && (!mapEntry.isPrivate())) {
                // We have a match
                return new EffectiveClaims(clientName, localName, true);
            }
        }

        // No attribute source can exist for this (which is a private attribute)
        return new EffectiveClaims(clientName, Collections.emptyMap(), false);
    }

    /**
     * Collects the principal's authority first, then each configured source that has an identity
     * schema. This order decides which attribute findAttributesForClaim lists first, and
     * ClaimsBuilder reads only the first attribute of a direct claim.
     */
    protected Collection<? extends HasIdentitySchema> getIdentitySchemas(TokenClaimsContext context) {
        ConfigurationManager cfgManager = context.getService().getConfigurationManager();
        Collection<HasIdentitySchema> authority = new ArrayList<>();

        NIDPPrincipal principal = context.getPrincipal();
        if ((principal != null) && (principal.getAuthority() instanceof HasIdentitySchema)) {
            authority.add((HasIdentitySchema) principal.getAuthority());
        }
        for (IAttributeSource source : cfgManager.getAttributeManager().getSources()) {
            if (source instanceof HasIdentitySchema) {
                authority.add((HasIdentitySchema) source);
            }
        }

        return authority;
    }

    /**
     * For each schema holder, a claim with sub-definitions first resolves them recursively over
     * the whole authority list. A sub-definition's attributes are used when at least one is a real
     * attribute name rather than a classifier placeholder.
     */
    protected Collection<? extends String> findAttributesForClaim(
        TokenClaimsContext context,
        ClaimDefinition<?> claim,
        Collection<? extends HasIdentitySchema> authority
    ) {
        Collection<String> attrDefinitions = new LinkedHashSet<>();
        for (HasIdentitySchema source : authority) {
            boolean foundAllSubs = false;
            // Work out if the sub definitions of a derived claim resolve to attributes
            if (!CollectionUtil.isEmpty(claim.getSubDefinitions())) {
                for (ClaimDefinition<?> subDef : claim.getSubDefinitions()) {
                    Collection<? extends String> subAttrDefs = findAttributesForClaim(context, subDef, authority);
                    if (!CollectionUtil.isEmpty(subAttrDefs)) {
                        // Look for a sub attribute that is not a classifier placeholder
                        boolean foundUnnamed = false;
                        for (String attrName : subAttrDefs) {
                            // A null classifier means the name is a real attribute and not a
                            // placeholder made by classifierToAttrName.
                            if (AttributeManager.attrNameToClassifier(attrName) == null) {
                                foundUnnamed = true;
                                break;
                            }
                        }
                        if (foundUnnamed) {
                            // We can use this derived claim
                            attrDefinitions.addAll(subAttrDefs);
                            // Set as soon as any one sub-definition qualifies, which skips the
                            // classifier lookup for this schema holder.
                            foundAllSubs = true;
                        }
                    }
                }
            }
            if (!foundAllSubs) {
                // Obtain the schema
                try {
                    Collection<? extends String> attrNames = null;
                    // The schema is consulted only when the claim has a classifier. If nothing
                    // matches and the classifier is not NOT_IDENTITY_DATA, a placeholder name for
                    // the classifier is added instead.
                    if (claim.getClassifier() != null) {
                        attrNames = source.getSchema().getAttributes(claim.getClassifier());
                    }
                    if (!CollectionUtil.isEmpty(attrNames)) {
                        // Found something
                        attrDefinitions.addAll(attrNames);
                    } else if ((claim.getClassifier() != null) &&
                               (!claim.getClassifier().equals(IdentityDataClassifier.NOT_IDENTITY_DATA))) {
                        // Did not find it but we have the element required
                        attrDefinitions.add(AttributeManager.classifierToAttrName(claim.getClassifier()));
                    }
                } catch (CoreException e) {
                    // A schema error is logged and only that schema holder is skipped; the
                    // remaining holders are still searched.
                    StackUtil.logThrowable(
                        "Unexpected error obtaining attribute schema",
                        e,
                        context.getService().getLogging());
                }
            }
        }

        // The LinkedHashSet keeps names in discovery order, following the authority order, with
        // duplicates removed.
        if (attrDefinitions.isEmpty()) {
            // Nothing found
            return Collections.emptyList();
        } else {
            // Defined it, this is in order
            return attrDefinitions;
        }
    }
}
