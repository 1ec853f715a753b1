// Replaces outside code: the monitoring listener of a directory library, written from its callers.
package internal.atlaslite.jcce.ldap.jndi;

/**
 * Receives the durations and failures of the LDAP operations of a {@link JNDIStore}, keyed by the
 * replica id, and the connections it hands out.
 */
public interface IJNDIMonitoringListener
{
    void createConnectionDuration(String sKey, long lDuration);

    void closeConnectionDuration(String sKey, long lDuration);

    void searchDuration(String sKey, long lDuration);

    void getObjectDuration(String sKey, long lDuration);

    void modifyObjectDuration(String sKey, long lDuration);

    void createObjectDuration(String sKey, long lDuration);

    void deleteObjectDuration(String sKey, long lDuration);

    void extOperationDuration(String sKey, long lDuration);

    void getSchemaDuration(String sKey, long lDuration);

    void createConnectionFailure(String sOperation, String sExcType, long lDuration);

    void searchFailure(String sOperation, String sExcType, long lDuration);

    void getObjectFailure(String sOperation, String sExcType, long lDuration);

    void modifyObjectFailure(String sOperation, String sExcType, long lDuration);

    void createObjectFailure(String sOperation, String sExcType, long lDuration);

    void deleteObjectFailure(String sOperation, String sExcType, long lDuration);

    void extOperationFailure(String sOperation, String sExcType, long lDuration);

    void getSchemaFailure(String sOperation, String sExcType, long lDuration);

    void gotUserConnection(String sStoreDisplayName, String sReplicaId);

    void gotAdminConnection(String sStoreDisplayName, String sReplicaId);

    void beginReplicaRestart(String sRestartId, String sReplicaId, String sReplicaHost, int nReplicaPort, String sReason);

    void endReplicaRestart(String sRestartId, String sReplicaId, String sReplicaHost, int nReplicaPort, String sResolution);
}
