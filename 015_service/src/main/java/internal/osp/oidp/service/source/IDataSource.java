package internal.osp.oidp.service.source;

import internal.atlaslite.jcce.encoding.EncodingType;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.identity.HasIdentitySchema;
import internal.atlaslite.jcce.identity.IdentitySchema;
import internal.atlaslite.jcce.interfaces.base.HasDisplayName;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.osp.framework.health.HasHealthCheck;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.oidp.service.principal.store.InstanceDataStore;
import internal.osp.oidp.service.source.data.DataObject;
import internal.osp.oidp.service.source.data.DataSourceContext;
import internal.osp.oidp.service.source.data.ObjectIdentifier;

import java.util.Collection;
import java.util.Map;

/**
 * The base interface defining an identity data source.
 */
public interface IDataSource extends HasId, HasDisplayName, HasLoggableName, HasIdentitySchema, HasHealthCheck, HasNormalizeAttributeName {
    /**
     * Values for shutDown: SHUTDOWN_INITIATE only stops new sessions, while
     * SHUTDOWN_FORCE_IMMEDIATE also closes the active ones.
     */
    public static final boolean SHUTDOWN_INITIATE = false;
    public static final boolean SHUTDOWN_FORCE_IMMEDIATE = true;
    /**
     * Limits of getLoad, which is a percentage: 0 means no data can be provided and 100 means full
     * capacity.
     */
    public static final int LOAD_FULL_CAPACITY = 100;
    public static final int LOAD_NONE = 0;

    /**
     * Close this data source to new sessions.  If the source does not
     * support any active sessions (or session pooling) then implementers
     * can simply ignore the value of forceCloseSessions.
     * @param forceCloseSessions true if this should attempt to immediately
     * close all active sessions, or take no action.
     */
    public void shutDown(boolean forceCloseSessions);

    /**
     * @return false if it is not possible to create new connections; true otherwise
     */
    public boolean isShutDown();

    /**
     * True if the given string names this source's id.
     */
    public boolean isId(String id);

    /**
     * Return the 'load' of this data source.  If this is LOAD_NONE then it is not possible
     * for this data source to provide data.  If this is LOAD_FULL_CAPACITY
     * then it is possible for this data source to provide a value.  Otherwise,
     * it represents the percentage of its capacity it is using.  Data source
     * clients can use this information to decide if they want to do work on
     * a degraded server.
     * @return the load as a percentage of capacity
     */
    public int getLoad();


    /**
     * Return a collection of monitoring data sets for this service
     * @param parameters needed for monitoring might be something like "StatisticsName"
     * @return an empty collection if none are appropriate
     */
    public Collection<? extends MonitoringSchemaDataSet> getMonitorDataSetSchema(Map<String, Object> parameters);

    /**
     * Should return a human readable name for this user store which
     * ideally is suitable to use to reference the store with administrators
     * (e.g. host.example/FriendlyName).  This should uniquely identify
     * this user store within the given realm.
     * @return a non-null name referencing this user store
     * @throws CoreExceptionWithOutcome if the name is not already known
     * and it could not  be determined
     */
    public String getStoreIdentifier() throws CoreExceptionWithOutcome;

    /** this default implementation returns the name unchanged **/
    @Override
    default public String normalizeAttributeName(String attrName) { return attrName; }

    /** default implementation returns EncodingType.NONE. Should match argument expected by AttributeSourceValue.getValueIn. */
    default public EncodingType getAttrOutEncoding(String attrName) { return EncodingType.NONE; }

    /**
     * Get the default instance data store for the source.  This is needed for accessing
     * the credentials, configuration options and other instance specific instance
     * data for the standard data source types.
     * @return the default instance data store
     */
    public InstanceDataStore getDefaultInstanceDataStore();

    /**
     * Get the attributes for an object identifier.
     * @param context the source context associated with this query. Must not be null.
     * @param identifier the object to get the scalar attribute values for.
     * @param scalarNames the scalar attribute names or empty if none are needed.
     * @return a non-null data object with attributes associated with it.
     * @throws CoreException if the attributes could not be read
     */
    public DataObject getAttributes(DataSourceContext context, ObjectIdentifier identifier, Collection<? extends String> scalarNames) throws CoreException;

    /**
     * Get the attribute schema for this source.  This should included scalar,
     * relation and naming attributes managed by this source.  This should generally
     * not return protocol specific identity attributes.
     * @throws CoreExceptionWithOutcome if the schema cannot be read
     */
    @Override
    public IdentitySchema getSchema() throws CoreExceptionWithOutcome;

    /**
     * By default attribute names are matched without regard to case; a source can override this to
     * make them case sensitive.
     */
    public default boolean areAttributeNamesCaseSensitive() {
        return false;
    }

    /**
     * Native name of the attribute that holds the principal GUID.
     */
    public String getPrincipalGuidAttrName();

    /**
     * Return the sorted collection of principal naming attributes
     * for this source.  Note: this method MUST return a sorted
     * collection.
     * @return a non-null collection of names.  Empty if none
     */
    public Collection<? extends String> getPrincipalNamingAttrNames();
}
