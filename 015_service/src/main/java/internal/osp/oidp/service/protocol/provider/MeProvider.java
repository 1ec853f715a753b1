/*
 * Keeps a registry of trusted entities indexed three ways: by provider ID, by upper-cased succinct
 * ID and by succinct ID bytes. addTrustedEntity and removeTrustedEntity keep the three maps in
 * step. The succinct ID lookups and the typed getters keep only entities that the subclass's
 * isTrustedEntityType accepts and cast them to TrustedProvider. The provider ID lookups skip that
 * filter. A miss in getTrustedProvider is logged at most once per request for a given ID, using a
 * marker stored in the thread's request context.
 */
package internal.osp.oidp.service.protocol.provider;

import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.ByteUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.card.AuthenticationCard;
import internal.osp.oidp.service.protocol.provider.metadata.Descriptor;
import internal.osp.oidp.service.protocol.provider.policy.EntityPolicy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;

public abstract class MeProvider extends Entity implements HasLoggableName {

    protected MeProvider(NIDPAuthenticationService service, CFGOHTTPInterface providerInterface, Descriptor metadata,
            EntityPolicy policy) {
        super(metadata, policy);

        m_providerInterface = providerInterface;
        m_service = service;
    }

    @Override
    public String getLoggableName() {
        // Uses the runtime subclass's simple name, so each concrete provider logs under its own
        // name.
        return getClass().getSimpleName();
    }

    private final CFGOHTTPInterface m_providerInterface;

    public CFGOHTTPInterface getProviderInterface() {
        return m_providerInterface;
    }

    private final NIDPAuthenticationService m_service;

    protected NIDPAuthenticationService getService() {
        return m_service;
    }

    /**
     * Primary index keyed by provider ID; LinkedHashMap keeps add order, which sets the order of
     * getTrustedEntities, getTrustedProviders and buildString.
     */
    private final Map<String, Entity> m_entities = new LinkedHashMap<>(CollectionUtil.getHashInitialCapacity(8));

    /**
     * Keys are upper-cased on both put and get, so a succinct ID stored as "ab12" is found by
     * "AB12" or "Ab12".
     */
    private final Map<String, Entity> m_entitiesBySuccinctID = new HashMap<>(CollectionUtil.getHashInitialCapacity(8));

    /**
     * Byte arrays use identity for equals and hashCode, so a HashMap would only find the very same
     * array; the TreeMap compares keys through ByteUtil.COMPARATOR instead.
     */
    private final Map<byte[], Entity> m_entitiesBySuccinctIdOctets = new TreeMap<>(ByteUtil.COMPARATOR);

    protected abstract TrustedProvider loadTrustedEntity(String providerID, Properties parserProperties);

    /**
     * Filter applied by getTrustedProviders, getTrustedSP, getTrustedIDP and both succinct ID
     * lookups before they cast to TrustedProvider.
     */
    protected abstract boolean isTrustedEntityType(Entity aEntity);

    public int getTrustedEntityCount() {
        return m_entities.size();
    }

    /**
     * Exact provider ID match with no type filter.
     */
    public Entity getTrustedEntity(String providerID) {
        return getEntity(providerID, m_entities, true);
    }

    public Collection<? extends Entity> getTrustedEntities() {
        return getEntities(m_entities);
    }

    /**
     * Only the provider ID is checked for duplicates, and the exception is thrown before any map
     * changes. A non-null succinct ID is needed for the upper-casing below.
     */
    public void addTrustedEntity(Entity entity) throws CoreInitializationException {
        Entity p = m_entities.get(entity.getProviderID());
        if (p != null)
            throw new CoreInitializationException(
                    "Entity to be added already exists in provider: " + entity.getProviderID());

        m_entities.put(entity.getProviderID(), entity);
        m_entitiesBySuccinctID.put(entity.getSuccinctID().toUpperCase(), entity);
        m_entitiesBySuccinctIdOctets.put(entity.getSuccinctIdOctets(), entity);
    }

    /**
     * Keys are recomputed from the entity, so it must report the same IDs it had when added; a
     * null or unknown entity leaves the maps unchanged.
     */
    public void removeTrustedEntity(Entity entity) {
        if (null != entity) {
            m_entities.remove(entity.getProviderID());
            m_entitiesBySuccinctID.remove(entity.getSuccinctID().toUpperCase());
            m_entitiesBySuccinctIdOctets.remove(entity.getSuccinctIdOctets());
        }
    }

    /**
     * Read-only view over the live map, so later adds and removes show through it.
     */
    protected final Collection<? extends Entity> getEntities(Map<String, Entity> entities) {
        return Collections.unmodifiableCollection(entities.values());
    }

    protected Entity getEntity(String id, Map<String, Entity> entities, boolean fallBack) {
        return entities.get(id);
    }

    /**
     * The log builder is opened at FINER and FINEST levels and closed by try-with-resources once
     * the lookup returns.
     */
    public TrustedProvider getTrustedProvider(String entityID) {
        try (LogMessageBuilder msg = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging())) {
            return getTrustedProvider(entityID, msg, 0);
        }
    }

    public TrustedProvider getTrustedProvider(String entityID, LogMessageBuilder msg, int nestingLevel) {
        // A match is cast to TrustedProvider directly; isTrustedEntityType is not consulted here.
        Entity entity = getTrustedEntity(entityID);
        if (null != entity)
            return (TrustedProvider) entity;

        // Nothing is built or logged unless the builder accepts terse output.
        if (msg.isLoggableTerse()) {
            boolean okToLogNotFound = true;
            String requestLoggedKey = null;
            OSPRequestContext aRequestContext = OSPRequestContext.getThreadLocal();

            // Log a missing provider only once per request
            if (aRequestContext != null) {
                // The key joins the runtime class name, ".tpnf." and the ID; for class p.Sp and ID
                // "urn:a" it is "p.Sp.tpnf.urn:a", so each subclass and ID is tracked separately.
                // Without a request context every miss is logged.
                requestLoggedKey = MeProvider.this.getClass().getName() + ".tpnf." + entityID;
                okToLogNotFound = aRequestContext.getServiceObject(requestLoggedKey, Boolean.class) == null;
            }
            if (okToLogNotFound) {
                StringUtil.messageTerse(msg, "Trusted entity not found", nestingLevel);
                StringUtil.toStringTerse(msg, "Provider identifier", entityID, nestingLevel + 1);
                StringUtil.toStringLabeledVerbose(msg, "Candidate provider identifiers", m_entities.keySet(),
                        nestingLevel + 1);

                // Stores the marker so later misses for the same key in this request find it and
                // stay silent.
                if (aRequestContext != null)
                    aRequestContext.putServiceObject(requestLoggedKey, Boolean.TRUE);
            }
        }

        return null;
    }

    /**
     * Builds a new list on each call; null entries and entities the subclass rejects are left out,
     * and order follows add order.
     */
    public Collection<? extends TrustedProvider> getTrustedProviders() {
        Collection<TrustedProvider> providers = new ArrayList<>();

        for (Entity ent : getTrustedEntities()) {
            if (ent != null && isTrustedEntityType(ent)) {
                providers.add((TrustedProvider) ent);
            }
        }

        return providers;
    }

    /**
     * Requires both the subclass filter and the TrustedServiceProvider type, so the entity must be
     * a TrustedProvider and also implement that interface; otherwise null.
     */
    public TrustedServiceProvider getTrustedSP(String providerID) {
        Entity entity = m_entities.get(providerID);
        if (null != entity && isTrustedEntityType(entity) && entity instanceof TrustedServiceProvider)
            return (TrustedServiceProvider) entity;

        return null;
    }

    public TrustedIdentityProvider getTrustedIDP(String providerID) {
        Entity entity = m_entities.get(providerID);
        if (null != entity && isTrustedEntityType(entity) && entity instanceof TrustedIdentityProvider)
            return (TrustedIdentityProvider) entity;

        return null;
    }

    /**
     * Stops at the first service provider found, but only after getTrustedProviders has built the
     * full filtered list.
     */
    public boolean existsAnyTrustedSP() {
        for (TrustedProvider prov : getTrustedProviders()) {
            if (prov instanceof TrustedServiceProvider) {
                return true;
            }
        }
        return false;
    }

    public boolean existsAnyTrustedIDP() {
        for (TrustedProvider prov : getTrustedProviders()) {
            if (prov instanceof TrustedIdentityProvider) {
                return true;
            }
        }
        return false;
    }

    /**
     * Input that StringUtil.isDefined rejects returns null without a lookup; otherwise the
     * upper-cased ID is matched against the succinct ID index.
     */
    public TrustedProvider getTrustedProviderBySuccinctID(String succinctID) {
        TrustedProvider trustedProvider = null;
        if (StringUtil.isDefined(succinctID)) {
            Entity entity = m_entitiesBySuccinctID.get(succinctID.toUpperCase());
            if (null != entity && isTrustedEntityType(entity))
                trustedProvider = (TrustedProvider) entity;
        }
        return trustedProvider;
    }

    public TrustedProvider getTrustedProviderBySuccinctID(byte[] succinctID) {
        TrustedProvider trustedProvider = null;
        // An array that ArrayUtil.isEmpty treats as empty returns null; otherwise the
        // comparator-ordered map matches by the comparator rather than by array identity.
        if (!ArrayUtil.isEmpty(succinctID)) {
            Entity entity = m_entitiesBySuccinctIdOctets.get(succinctID);
            if (null != entity && isTrustedEntityType(entity))
                trustedProvider = (TrustedProvider) entity;
        }
        return trustedProvider;
    }

    /**
     * Searches providers in add order and returns the first card whose provider returns a match
     * for the ID, or null.
     */
    public AuthenticationCard getAuthenticationCard(String id) {
        for (TrustedProvider provider : getTrustedProviders()) {
            AuthenticationCard card = provider.getAuthenticationCard(id);
            if (null != card) {
                return card;
            }
        }
        return null;
    }

    @Override
    public StringBuilder buildString(StringBuilder out, int nestingLevel) {
        out = super.buildString(out, nestingLevel);
        nestingLevel++;

        StringUtil.toString(out, "Entities count", m_entities.size(), nestingLevel);

        for (Map.Entry<String, Entity> aMapEntry : m_entities.entrySet()) {
            StringUtil.toString(out, "Entity ", aMapEntry.getKey(), nestingLevel + 1);
            StringUtil.toString(out, aMapEntry.getValue(), nestingLevel + 2);
        }

        // Only succinct ID keys are listed in this section; the entities were already printed
        // under their provider IDs above.
        StringUtil.toString(out, "Entities by succinct identifier count", m_entitiesBySuccinctID.size(), nestingLevel);
        for (String aSuccinctID : m_entitiesBySuccinctID.keySet()) {
            StringUtil.toString(out, "Entity ", aSuccinctID, nestingLevel + 1);
        }

        return out;
    }

}
