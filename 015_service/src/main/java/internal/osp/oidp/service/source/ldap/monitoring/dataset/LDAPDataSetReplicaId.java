/*
 * Monitoring dataset for an LDAP replica; its constructor passes the given datasource id and fixed
 * help text to MonitoringSchemaDataSet.
 */
package internal.osp.oidp.service.source.ldap.monitoring.dataset;

import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;

public class LDAPDataSetReplicaId extends MonitoringSchemaDataSet {

	public static final String DATASET_LDAP_REPLICA_ID = "dataSources";
	private static final String HELP_DATASET_LDAP_REPLICA_ID = "Information about the LDAP Replica with this id.";
	
	public LDAPDataSetReplicaId(final String datasourceId) {
		super(datasourceId, HELP_DATASET_LDAP_REPLICA_ID);
	}
	
}
