/*
 * Reports how often the LDAP source picked, considered or skipped each LDAP user store replica
 * when creating connections, and lets a client reset those counters. get fetches four keyed
 * counter lists from the source and merges them into a map from replica name to a four-slot array.
 * It then writes one indexed record per replica, with only that replica's non-zero counters. set
 * always answers with a failure, and reset hands the reset to the source. get and reset first
 * resolve the source from the path through LDAPDataSetUtil and stop early if that fails.
 */
package internal.osp.oidp.service.source.ldap.monitoring.dataset.impl;

import internal.atlaslite.jcce.convenience.BindStringTo;
import internal.atlaslite.jcce.net.MediaType;
import internal.osp.framework.monitoring.api.IMonitoringDataSetImpl;
import internal.osp.framework.monitoring.api.MonitoringParsedPath;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataPoint;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.framework.monitoring.api.OSPMonitoringUtil;
import internal.osp.oidp.service.source.ldap.LDAPSource;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class LDAPDataSetLoadBalancingImpl implements IMonitoringDataSetImpl {

	public final static String DATASET_LDAP_LOAD_BALANCING = "ldapLoadBalancing";
	
	public final static String DATAPOINT_LDAP_LOADBALANCE_USERSTOREREPLICA_COUNT = "ldapLoadBalancingReplicaCount";
	
	/**
	 * This is a multi datapoint, as in all user replicas that could be involved.
	 */
	public final static String DATAPOINT_LDAP_LOADBALANCE_USERSTOREREPLICA_NAME = "ldapLoadBalancingReplicaName";
	/**
	 * get writes these counter names with a ".i" suffix that matches the name line of the replica
	 * they belong to.
	 */
	public final static String DATAPOINT_LDAP_LOADBALANCE_ADMIN_USERSTOREREPLICA_CONNECTION_COUNT = "ldapLoadBalancingAdminReplicaConnectionCount";
	public final static String DATAPOINT_LDAP_LOADBALANCE_USER_USERSTOREREPLICA_CONNECTION_COUNT = "ldapLoadBalancingUserReplicaConnectionCount";
	public final static String DATAPOINT_LDAP_LOADBALANCE_CONSIDERED_USERSTOREREPLICA_CONSIDERATION_COUNT = "ldapLoadBalancingReplicaConsiderationCount";
	public final static String DATAPOINT_LDAP_LOADBALANCE_IGNORED_USERSTOREREPLICA_CONNECTION_COUNT = "ldapLoadBalancingIgnoredReplicaCount";
	
	private static final String HELP_DATASET_LDAP_LOAD_BALANCING = "Shows the distribution of LDAP connections created on the configured LDAP User Store Replicas.";
	private static final String HELP_DATAPOINT_LDAP_LOADBALANCE_USERSTOREREPLICA_COUNT = "The number of reporting user store replicas that have been involved in creating connections.";
	private static final String HELP_DATAPOINT_LDAP_LOADBALANCE_USERSTOREREPLICA_NAME = "The name of a user store replica that has created, considered, or ignored connections.";
	private static final String HELP_DATAPOINT_LDAP_LOADBALANCE_USER_USERSTOREREPLICA_CONNECTION_COUNT = "The number of times this user store replica was selected to host a user connection.";
	private static final String HELP_DATAPOINT_LDAP_LOADBALANCE_CONSIDERED_USERSTOREREPLICA_CONSIDERATION_COUNT = "The number of times this user store replica attempted to create a connection.";
	private static final String HELP_DATAPOINT_LDAP_LOADBALANCE_IGNORED_USERSTOREREPLICA_CONNECTION_COUNT = "The number of times this user store replica was ignored during the selection process because the replica was restarting.";

	
	/**
	 * Builds the schema for the data set and binds a new instance of this class as its handler,
	 * which later serves get, set and reset.
	 */
	public MonitoringSchemaDataSet getDataSet(Map<String, Object> context) {
		
		MonitoringSchemaDataSet retDS = new MonitoringSchemaDataSet(DATASET_LDAP_LOAD_BALANCING, HELP_DATASET_LDAP_LOAD_BALANCING, true);
		
		retDS.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_LOADBALANCE_USERSTOREREPLICA_COUNT, HELP_DATAPOINT_LDAP_LOADBALANCE_USERSTOREREPLICA_COUNT));
		retDS.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_LOADBALANCE_USERSTOREREPLICA_NAME, HELP_DATAPOINT_LDAP_LOADBALANCE_USERSTOREREPLICA_NAME));
		
		retDS.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_LOADBALANCE_USER_USERSTOREREPLICA_CONNECTION_COUNT, HELP_DATAPOINT_LDAP_LOADBALANCE_USER_USERSTOREREPLICA_CONNECTION_COUNT));
		retDS.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_LOADBALANCE_CONSIDERED_USERSTOREREPLICA_CONSIDERATION_COUNT, HELP_DATAPOINT_LDAP_LOADBALANCE_CONSIDERED_USERSTOREREPLICA_CONSIDERATION_COUNT));
		retDS.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_LOADBALANCE_IGNORED_USERSTOREREPLICA_CONNECTION_COUNT, HELP_DATAPOINT_LDAP_LOADBALANCE_IGNORED_USERSTOREREPLICA_CONNECTION_COUNT)); 
	
		retDS.setMonitoringDataSetImpl(new LDAPDataSetLoadBalancingImpl());
		
		return retDS;
	}
	
	@Override
	public void get(StringBuilder appendTo, Map<String, Object> monMBeans, Map<String, Object> context, MonitoringParsedPath parsed) {
		
		MediaType mt = parsed.getOutputType();
		
		String[] ids = LDAPDataSetUtil.getIdsFromPath(appendTo, context, parsed, DATASET_LDAP_LOAD_BALANCING);  
		if (null == ids) return;
		
		LDAPSource ldapSource = LDAPDataSetUtil.getLDAPSource(appendTo, context, parsed, ids[0]);
		if (null == ldapSource) return;
		
		// All the load balance data would be mapped by their replica identifier.  Then, this identifier, when 
		// the data is ported out, is going to be incremented as an index inside the ldapLoadBalancingReplicaName[index].

		// For each name, there are currently four counters: admin, user, consideration, and ignored.  They are
		// reported only if the values are non-zero.
		
		int adminPosition = 0, userPosition = 1, consideredPosition = 2, ignoredPosition = 3;
		// Each array holds one slot per counter kind, indexed by the positions above; a slot stays
		// null when the replica never appears in that kind's list.
		int arrayCapacity = 4;  // the four positions
		
		// Keyed by the replica string of each BindStringTo, so a replica that appears in several
		// lists shares one array. A HashMap keeps no fixed order, so the index a replica gets in
		// the output can change between calls.
		Map<String, Long[]> serverLoadBalancers = new HashMap<String, Long[]>();  
		
		// The four loops differ only in the slot they fill, and if a list holds the same replica
		// twice, the later value overwrites the earlier one. Each value is cast to Long, so a
		// value of any other type throws ClassCastException.
		for (BindStringTo bind : ldapSource.getAdminConnectionsLoadBalance()) {
			
			Long[] tmpLongs = serverLoadBalancers.get(bind.getString());
			if (null == tmpLongs) {
				
				tmpLongs = new Long[arrayCapacity];
				serverLoadBalancers.put(bind.getString(), tmpLongs);
			}
			
			tmpLongs[adminPosition] = (Long) bind.getValue();
		}
		
		for (BindStringTo bind : ldapSource.getUserConnectionsLoadBalance()) {

			Long[] tmpLongs = serverLoadBalancers.get(bind.getString());
			if (null == tmpLongs) {
				
				tmpLongs = new Long[arrayCapacity];
				serverLoadBalancers.put(bind.getString(), tmpLongs);
			}
			
			tmpLongs[userPosition] = (Long) bind.getValue();
		}
		
		for (BindStringTo bind : ldapSource.getConsideredLoadBalance()) {

			Long[] tmpLongs = serverLoadBalancers.get(bind.getString());
			if (null == tmpLongs) {
				
				tmpLongs = new Long[arrayCapacity];
				serverLoadBalancers.put(bind.getString(), tmpLongs);
			}
			
			tmpLongs[consideredPosition] = (Long) bind.getValue();
		}
		
		for (BindStringTo bind : ldapSource.getIgnoredLoadBalance()) {

			Long[] tmpLongs = serverLoadBalancers.get(bind.getString());
			if (null == tmpLongs) {
				
				tmpLongs = new Long[arrayCapacity];
				serverLoadBalancers.put(bind.getString(), tmpLongs);
			}
			
			tmpLongs[ignoredPosition] = (Long) bind.getValue();
		}
		
		// Now that they have been mapped properly by ID, report their values
		appendTo.append(DATAPOINT_LDAP_LOADBALANCE_USERSTOREREPLICA_COUNT).append(OSPMonitoringUtil.getSeparator(mt)).append(serverLoadBalancers.size()).append(OSPMonitoringUtil.getLineEnd(mt));
		Set<String> serverLoadBalancersIdentSet = serverLoadBalancers.keySet();
		// i numbers replicas from zero in key-set order. For example, an admin list {A=3} and a
		// user list {A=0, B=5} give A=[3,0,null,null] and B=[null,5,null,null]. The count line
		// says 2; A's record holds its name and admin count only, because its user count of 0 is
		// skipped, and B's record holds its name and user count.
		int i = 0;
		for (String ident : serverLoadBalancersIdentSet) {
			
			appendTo.append(DATAPOINT_LDAP_LOADBALANCE_USERSTOREREPLICA_NAME).append(".").append(i).append(OSPMonitoringUtil.getSeparator(mt)).append(ident).append(OSPMonitoringUtil.getLineEnd(mt));
			
			Long[] tmpLongsSet = serverLoadBalancers.get(ident);
			if (null != tmpLongsSet) {

				// Null is tested first because comparing with 0L unboxes the Long, which would
				// throw NullPointerException for an empty slot; a null or zero counter leaves its
				// line out.
				if ((null != tmpLongsSet[adminPosition]) && (0L != tmpLongsSet[adminPosition]))
					appendTo.append(DATAPOINT_LDAP_LOADBALANCE_ADMIN_USERSTOREREPLICA_CONNECTION_COUNT).append(".").append(i).append(OSPMonitoringUtil.getSeparator(mt)).append(tmpLongsSet[adminPosition]).append(OSPMonitoringUtil.getLineEnd(mt));
				
				if ((null != tmpLongsSet[userPosition]) && (0L != tmpLongsSet[userPosition]))
					appendTo.append(DATAPOINT_LDAP_LOADBALANCE_USER_USERSTOREREPLICA_CONNECTION_COUNT).append(".").append(i).append(OSPMonitoringUtil.getSeparator(mt)).append(tmpLongsSet[userPosition]).append(OSPMonitoringUtil.getLineEnd(mt));
				
				if ((null != tmpLongsSet[consideredPosition]) && (0L != tmpLongsSet[consideredPosition]))
					appendTo.append(DATAPOINT_LDAP_LOADBALANCE_CONSIDERED_USERSTOREREPLICA_CONSIDERATION_COUNT).append(".").append(i).append(OSPMonitoringUtil.getSeparator(mt)).append(tmpLongsSet[consideredPosition]).append(OSPMonitoringUtil.getLineEnd(mt));
				
				if ((null != tmpLongsSet[ignoredPosition]) && (0L != tmpLongsSet[ignoredPosition]))
					appendTo.append(DATAPOINT_LDAP_LOADBALANCE_IGNORED_USERSTOREREPLICA_CONNECTION_COUNT).append(".").append(i).append(OSPMonitoringUtil.getSeparator(mt)).append(tmpLongsSet[ignoredPosition]).append(OSPMonitoringUtil.getLineEnd(mt));
			}
			
			i++;
		}
		
		// Written once after all records; when no list has any replica, the whole output is a zero
		// count line and this line.
		appendTo.append("[status]").append(OSPMonitoringUtil.getSeparator(mt)).append("success").append(OSPMonitoringUtil.getLineEnd(mt));
	}

	@Override
	public void set(StringBuilder appendTo, Map<String, Object> monMBeans, Map<String, Object> context, MonitoringParsedPath parsed) {
		
		// Set is not supported here: the failure is reported without resolving ids or the LDAP
		// source, whatever path or value was sent.
		OSPMonitoringUtil.showFailure(appendTo, "dataSetDoesNotSupportSet", parsed.getOutputType());
	}

	@Override
	public void reset(StringBuilder appendTo, Map<String, Object> monMBeans, Map<String, Object> context, MonitoringParsedPath parsed) {

		MediaType mt = parsed.getOutputType();
		
		// Only the first id is used, as the key of the LDAP source; a null result ends the call,
		// and this method appends nothing.
		String[] ids = LDAPDataSetUtil.getIdsFromPath(appendTo, context, parsed, DATASET_LDAP_LOAD_BALANCING);  
		if (null == ids) return;
		
		LDAPSource ldapSource = LDAPDataSetUtil.getLDAPSource(appendTo, context, parsed, ids[0]);
		if (null == ldapSource) return;
		
		// Hands the reset to the LDAP source; this handler keeps no counters of its own, since get
		// rebuilds its map on every call.
		ldapSource.resetLoadBalancing();
		
		appendTo.append("[status]").append(OSPMonitoringUtil.getSeparator(mt)).append("success").append(OSPMonitoringUtil.getLineEnd(mt));
	}	
}
