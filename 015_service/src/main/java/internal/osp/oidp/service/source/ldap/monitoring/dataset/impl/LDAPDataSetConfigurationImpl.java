/*
 * Publishes the configuration and live connection-pool state of one LDAP user store as a read-only
 * monitoring data set named ldapConfig. getDataSet describes the set to the monitoring framework:
 * it pairs each data point name with its help text and attaches a fresh instance of this class to
 * supply the values. get then serves reads. It resolves the store from the request path and walks
 * the store's XML description from the store element down through Replica, ConnectionPool and
 * Connection elements, appending one key, separator and value line per attribute it finds. set and
 * reset only report failure, so these values can be read but never changed through this data set.
 * The class has no instance fields; every call works solely from its arguments and the store's
 * XML.
 */
package internal.osp.oidp.service.source.ldap.monitoring.dataset.impl;

import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.monitoring.api.IMonitoringDataSetImpl;
import internal.osp.framework.monitoring.api.MonitoringParsedPath;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataPoint;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.framework.monitoring.api.OSPMonitoringUtil;
import internal.osp.oidp.service.source.ldap.LDAPSource;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The schema half (names plus help texts) and the reader half live together. get writes the same
 * name constants as keys that getDataSet registers, so renaming a constant changes both the schema
 * entry and the key in every output line.
 */
public class LDAPDataSetConfigurationImpl implements IMonitoringDataSetImpl
{
	/*
	 * -------------------------------------------------------------------
	 * - Constants
	 * -------------------------------------------------------------------
	 */
	public static final String DATASET_LDAP_CONFIG                        = "ldapConfig";
	
	/**
	 * Store-level point names. The ones get writes appear as bare keys with no index suffix,
	 * because one request resolves to a single store.
	 */
	public static final String DATAPOINT_LDAP_CONFIG_STORE_COUNT          = "ldapConfigStoreCount";
	public static final String DATAPOINT_LDAP_CONFIG_STORE_ID             = "ldapConfigStoreId";
	public static final String DATAPOINT_LDAP_CONFIG_STORE_NAME           = "ldapConfigStoreName";
	public static final String DATAPOINT_LDAP_CONFIG_STORE_ADMINNAME      = "ldapConfigAdminName";
	public static final String DATAPOINT_LDAP_CONFIG_STORE_DIRTYPE        = "ldapConfigDirType";
	public static final String DATAPOINT_LDAP_CONFIG_STORE_DIRTYPEPLUGIN  = "ldapConfigDirTypePlugin";
	public static final String DATAPOINT_LDAP_CONFIG_STORE_ALLOWREBIND    = "ldapConfigAllowRebind";
	public static final String DATAPOINT_LDAP_CONFIG_STORE_SHUTTINGDOWN   = "ldapConfigShuttingDown";
	
	/**
	 * Replica-level point names. Apart from the replica count, which is written bare, get suffixes
	 * each with a dot and the zero-based position of the Replica element. For example,
	 * ldapConfigReplicaHost.1 is the host of the second replica.
	 */
	public static final String DATAPOINT_LDAP_CONFIG_STORE_REPLICACOUNT   = "ldapConfigReplicaCount";
	public static final String DATAPOINT_LDAP_CONFIG_REPLICA_ID            = "ldapConfigReplicaId";
	public static final String DATAPOINT_LDAP_CONFIG_REPLICA_NAME          = "ldapConfigReplicaName";
	public static final String DATAPOINT_LDAP_CONFIG_REPLICA_PORT          = "ldapConfigReplicaPort";
	public static final String DATAPOINT_LDAP_CONFIG_REPLICA_HOST          = "ldapConfigReplicaHost";
	public static final String DATAPOINT_LDAP_CONFIG_REPLICA_MAXCONNECTIONS     = "ldapConfigReplicaMaxConnections";
	public static final String DATAPOINT_LDAP_CONFIG_REPLICA_DOSSL              = "ldapConfigReplicaDoSSL";
	public static final String DATAPOINT_LDAP_CONFIG_REPLICA_INRESTART          = "ldapConfigInRestart";

	/**
	 * Connection-pool point names, each suffixed with the replica position. Per-connection ids and
	 * ages also carry the connection's position within its list, so ldapConfigUserConnAge.0.3 is
	 * the fourth Connection under UserConnections of the first replica. Pool settings, connection
	 * counts and reservation counts carry only the replica position.
	 */
	public static final String DATAPOINT_LDAP_CONFIG_CONNPOOL_OPEN                   = "ldapConfigPoolOpen";
	public static final String DATAPOINT_LDAP_CONFIG_CONNPOOL_LOAD                   = "ldapConfigPoolLoad";
	public static final String DATAPOINT_LDAP_CONFIG_CONNPOOL_WAIT_SKIPCOUNT         = "ldapConfigWaitSkipCount";
	public static final String DATAPOINT_LDAP_CONFIG_CONNPOOL_WAIT_TIMEOUT           = "ldapConfigWaitTimeout";
	public static final String DATAPOINT_LDAP_CONFIG_CONNPOOL_WAIT_SLEEP             = "ldapConfigWaitSleep";
	public static final String DATAPOINT_LDAP_CONFIG_CONNPOOL_WAIT_CHECK_COUNT       = "ldapConfigWaitCheckCount";
	public static final String DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_COUNT        = "ldapConfigAdminConnCount";
	public static final String DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_ID           = "ldapConfigAdminConnId";
	public static final String DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_CHECKEDOUT   = "ldapConfigAdminConnCheckedOut";
	public static final String DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_CHECKEDOUT_AGE   = "ldapConfigAdminConnCheckedOutAge";
	public static final String DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_IDLE_AGE         = "ldapConfigAdminConnIdleAge";
	public static final String DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_INVALIDATED_AGE  = "ldapConfigAdminConnInvalidatedAge";
	public static final String DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_AGE              = "ldapConfigAdminConnAge";
	public static final String DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_COUNT             = "ldapConfigUserConnCount";
	public static final String DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_ID                = "ldapConfigUserConnId";
	public static final String DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_CHECKEDOUT        = "ldapConfigUserConnCheckedOut";
	public static final String DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_CHECKEDOUT_AGE    = "ldapConfigUserConnCheckedOutAge";
	public static final String DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_IDLE_AGE          = "ldapConfigUserConnIdleAge";
	public static final String DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_INVALIDATED_AGE   = "ldapConfigUserConnInvalidatedAge";
	public static final String DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_AGE        	     = "ldapConfigUserConnAge";
	public static final String DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_RESERVATIONS     = "ldapConfigAdminConnReservations";
	public static final String DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_RESERVATIONS      = "ldapConfigUserConnReservations";

	
	


	/**
	 * Help texts, one per point name, paired with their names in getDataSet. They describe the
	 * schema only; get never writes them into its output.
	 */
	public static final String HELP_DATASET_LDAP_CONFIG                               = "The currently configured LDAP user stores and associated replicas.";
	public static final String HELP_DATAPOINT_LDAP_CONFIG_STORE_COUNT                 = "The count of user stores that are currently configured.";
	public static final String HELP_DATAPOINT_LDAP_CONFIG_STORE_ID                    = "The internal identifier of the user store.";
	public static final String HELP_DATAPOINT_LDAP_CONFIG_STORE_NAME                  = "The display name of the user store.";
	public static final String HELP_DATAPOINT_LDAP_CONFIG_STORE_ADMINNAME             = "The FDN of the administrator user account.";
	public static final String HELP_DATAPOINT_LDAP_CONFIG_STORE_DIRTYPE               = "The directory Type: eDirectory, Active Directory, SunOne, or Other";
	public static final String HELP_DATAPOINT_LDAP_CONFIG_STORE_DIRTYPEPLUGIN         = "The directory type";	
	public static final String HELP_DATAPOINT_LDAP_CONFIG_STORE_ALLOWREBIND           = "Are connection rebinds allowed on this user store?";
	public static final String HELP_DATAPOINT_LDAP_CONFIG_STORE_SHUTTINGDOWN          = "Is this user store currently shutting down?";
	public static final String HELP_DATAPOINT_LDAP_CONFIG_STORE_REPLICACOUNT          = "The count of replicas for this user store.";
	public static final String HELP_DATAPOINT_LDAP_CONFIG_REPLICA_ID                  = "The internal identifier of the user store replica.";
	public static final String HELP_DATAPOINT_LDAP_CONFIG_REPLICA_NAME                = "The display name of the user store replica.";
	public static final String HELP_DATAPOINT_LDAP_CONFIG_REPLICA_PORT                = "The port of the user store replica.";
	public static final String HELP_DATAPOINT_LDAP_CONFIG_REPLICA_HOST                = "The domain name or ip address of the user store replica.";
	public static final String HELP_DATAPOINT_LDAP_CONFIG_REPLICA_MAXCONNECTIONS      = "The maximum number of connections allowed per user store replica.";
	public static final String HELP_DATAPOINT_LDAP_CONFIG_REPLICA_DOSSL               = "Is SSL enabled on this user store replica?";
	public static final String HELP_DATAPOINT_LDAP_CONFIG_REPLICA_INRESTART           = "Is this user store replica in restart? Restart will be entered when a replica " +
	                                                                                      "fails to respond to a request. While in restart mode, periodic attempts to " +
	                                                                                      "reconnect to the replica will be made.";
	public static final String HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_OPEN               = "Is this connection pool open?";
	public static final String HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_LOAD               = "The current load on the user store replica.";
	/**
	 * This text and the wait timeout, sleep and check-count texts below describe values that get
	 * copies verbatim from the ConnectionPool attributes skipCount, waitResTimeout, waitResSleep
	 * and waitResSleepIterCount. Nothing in this class computes or checks them.
	 */
	public static final String HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_WAIT_SKIPCOUNT     = "The number of times a wait reservation can be \"skipped\" during a " +
	                                                                                      "putConnection() in preference for a connection of the other type " +
	                                                                                      "(admin vs. user). The higher the skip count, the fewer times we will " +
	                                                                                      "close, for example, an admin connection and replace it with a user " +
	                                                                                      "connection.  On systems with few available client ports, this number " +
	                                                                                      "should be on the larger side to avoid running out of ports.";
	public static final String HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_WAIT_TIMEOUT       = "The number of milliseconds that a waiting thread will wait for a wait " +
	                                                                                      "reservation to be fulfilled.";
	public static final String HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_WAIT_SLEEP         = "The number of milliseconds that a waiting thread will sleep between " +
	                                                                                      "checks to see if a wait reservation has been fulfilled. Must be a smaller " +
	                                                                                      "number than (and preferrably a factor of) the wait reservation timeout.";
	public static final String HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_WAIT_CHECK_COUNT   = "The internally calculated number of times a wait reservation will be checked " +
	                                                                                      "to see if it has been fulfilled. This value, multiplied by the milliseconds " +
	                                                                                      "between checks, should roughly equal the wait reservation timeout.";
	public static final String HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_COUNT    = "The count of active administrator connections on this user store replica.";
	public static final String HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_ID       = "The id of the commection.";
	public static final String HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_CHECKEDOUT    = "Is the connection currently checked out of the connection pool.";
	public static final String HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_CHECKEDOUT_AGE = "The amount of time the connection has been checked out of the connection pool.";
	public static final String HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_IDLE_AGE       = "The amount of time that this connection has not been used.";
	public static final String HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_INVALIDATED_AGE = "The amount of time that this connection has been marked an invalid. An invalidated " +
	                                                                                            "connection is no longer useable by the system and is waiting to be closed and " +
	                                                                                            "removed.";
	public static final String HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_AGE            = "The amount of time since this connection was originally created.";
	public static final String HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_COUNT           = "The count of active user connections on this user store replica.";
	public static final String HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_ID              = "The id of the commection.";
	public static final String HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_CHECKEDOUT      = "Is the connection currently checked out of the connection pool.";
	public static final String HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_CHECKEDOUT_AGE  = "The amount of time the connection has been checked out of the connection pool.";
	public static final String HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_IDLE_AGE        = "The amount of time that this connection has not been used.";
	public static final String HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_INVALIDATED_AGE = "The amount of time that this connection has been marked an invalid. An " +
	                                                                                            "invalidated connection is no longer useable by the system and is " +
	                                                                                            "waiting to be closed and removed.";
	public static final String HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_AGE             = "The amount of time since this connection was originally created.";
	public static final String HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_RESERVATIONS   = "The count of active administrator connection reservations on this user store replica.";
	public static final String HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_RESERVATIONS    = "The count of active user connection reservations on this user store replica.";

	/*
	 * -------------------------------------------------------------------
	 * - Implementation of the IMonitoringDataSetImpl
	 * -------------------------------------------------------------------
	 */
	public MonitoringSchemaDataSet getDataSet(Map<String, Object> parameters) 
	{
		// The schema is built afresh on every call, and the parameters map is not read. The data
		// set name is the same constant get passes to LDAPDataSetUtil.getIdsFromPath, so schema
		// and reader stay tied to one name.
		MonitoringSchemaDataSet dataSet = new MonitoringSchemaDataSet(DATASET_LDAP_CONFIG, HELP_DATASET_LDAP_CONFIG);
		// Points are registered in the same order as their constants are declared. This differs
		// from the order in which get writes values; for example, get writes host before port and
		// the pool open flag after the wait settings. A new point needs a name constant, a help
		// constant and a line here before it has a description in the schema.
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CONFIG_STORE_COUNT, HELP_DATAPOINT_LDAP_CONFIG_STORE_COUNT));	
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CONFIG_STORE_ID, HELP_DATAPOINT_LDAP_CONFIG_STORE_ID));	
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CONFIG_STORE_NAME, HELP_DATAPOINT_LDAP_CONFIG_STORE_NAME));	
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CONFIG_STORE_ADMINNAME, HELP_DATAPOINT_LDAP_CONFIG_STORE_ADMINNAME));	
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CONFIG_STORE_DIRTYPE, HELP_DATAPOINT_LDAP_CONFIG_STORE_DIRTYPE));	
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CONFIG_STORE_DIRTYPEPLUGIN, HELP_DATAPOINT_LDAP_CONFIG_STORE_DIRTYPEPLUGIN));	
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CONFIG_STORE_ALLOWREBIND, HELP_DATAPOINT_LDAP_CONFIG_STORE_ALLOWREBIND));	
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CONFIG_STORE_SHUTTINGDOWN, HELP_DATAPOINT_LDAP_CONFIG_STORE_SHUTTINGDOWN));	
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CONFIG_STORE_REPLICACOUNT, HELP_DATAPOINT_LDAP_CONFIG_STORE_REPLICACOUNT));	
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CONFIG_REPLICA_ID, HELP_DATAPOINT_LDAP_CONFIG_REPLICA_ID));	
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CONFIG_REPLICA_NAME, HELP_DATAPOINT_LDAP_CONFIG_REPLICA_NAME));	
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CONFIG_REPLICA_PORT, HELP_DATAPOINT_LDAP_CONFIG_REPLICA_PORT));	
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CONFIG_REPLICA_HOST, HELP_DATAPOINT_LDAP_CONFIG_REPLICA_HOST));	
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CONFIG_REPLICA_MAXCONNECTIONS, HELP_DATAPOINT_LDAP_CONFIG_REPLICA_MAXCONNECTIONS));	
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CONFIG_REPLICA_DOSSL, HELP_DATAPOINT_LDAP_CONFIG_REPLICA_DOSSL));	
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CONFIG_REPLICA_INRESTART, HELP_DATAPOINT_LDAP_CONFIG_REPLICA_INRESTART));	
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CONFIG_CONNPOOL_OPEN, HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_OPEN));	
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CONFIG_CONNPOOL_LOAD, HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_LOAD));	
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CONFIG_CONNPOOL_WAIT_SKIPCOUNT, HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_WAIT_SKIPCOUNT));	
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CONFIG_CONNPOOL_WAIT_TIMEOUT, HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_WAIT_TIMEOUT));	
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CONFIG_CONNPOOL_WAIT_SLEEP, HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_WAIT_SLEEP));	
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CONFIG_CONNPOOL_WAIT_CHECK_COUNT, HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_WAIT_CHECK_COUNT));	
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_COUNT, HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_COUNT));	
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_ID, HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_ID));	
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_CHECKEDOUT, HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_CHECKEDOUT));	
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_CHECKEDOUT_AGE, HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_CHECKEDOUT_AGE));	
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_IDLE_AGE, HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_IDLE_AGE));	
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_INVALIDATED_AGE, HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_INVALIDATED_AGE));	
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_AGE, HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_AGE));	
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_COUNT, HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_COUNT));	
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_ID, HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_ID));	
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_CHECKEDOUT, HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_CHECKEDOUT));	
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_CHECKEDOUT_AGE, HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_CHECKEDOUT_AGE));	
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_IDLE_AGE, HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_IDLE_AGE));	
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_INVALIDATED_AGE, HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_INVALIDATED_AGE));	
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_AGE, HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_AGE));	
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_RESERVATIONS, HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_RESERVATIONS));	
		// Reservation counts are registered last here, although get writes them right after the
		// pool settings and before the connection lists.
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_RESERVATIONS, HELP_DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_RESERVATIONS));	

		
		// Add the implementation that supplies the data...
		dataSet.setMonitoringDataSetImpl(new LDAPDataSetConfigurationImpl());
		
		// Return the fully specified dataset...
		return(dataSet);
	}
	
	/**
	 * Serves one read request by appending to the caller's StringBuilder, one line per value. Each
	 * line uses the separator and line end that OSPMonitoringUtil gives for the requested media
	 * type, so the layout depends only on outputType. An attribute that is absent from the XML is
	 * left out entirely rather than written with an empty value.
	 */
	@Override
	public void get(StringBuilder output, Map<String, Object> parameters, Map<String, Object> classParameters, 
						MonitoringParsedPath parsedPath) 
	{
		// The requested output format...
		MediaType outputType = parsedPath.getOutputType();
		
		// Get the schema path ids...
		String[] ids = LDAPDataSetUtil.getIdsFromPath(output, classParameters, parsedPath, DATASET_LDAP_CONFIG);
		// When no ids come back, this method returns without writing anything itself. That
		// includes the status line, which only a full walk appends.
		if (null == ids)
			return;

		// The first index is the store index...
		LDAPSource ldapSource = LDAPDataSetUtil.getLDAPSource(output, classParameters, parsedPath, ids[0]);
		// The same early exit applies when no source is returned for ids[0]: no values and no
		// status line are written from here.
		if (null == ldapSource)
			return;
		
		// Get the configuration for the store and its replicas...
		Element e, top = ldapSource.getStoreXml().getDocumentElement();
		// ee holds the current replica's ConnectionPool element. connections is reused first for
		// AdminConnections and then for UserConnections of that pool.
		Element ee;
		Element connections;
		
		// Check the 'top' store element for any data...
		if (null == top)
			return;
		
		// Store DataPoints...
		String s = XMLUtil.getAttributeNS(top, Namespace.NULL, "id");
		// Attributes are read with Namespace.NULL, while child elements are matched with
		// Namespace.ANY throughout this walk. A new value should follow the same pairing so that
		// it is looked up the way its neighbours are.
		if (null != s)
			output.append(DATAPOINT_LDAP_CONFIG_STORE_ID).append(OSPMonitoringUtil.getSeparator(outputType)).append(s).
			       append(OSPMonitoringUtil.getLineEnd(outputType));
		
		s = XMLUtil.getAttributeNS(top, Namespace.NULL, "displayName");
		if (null != s)
			output.append(DATAPOINT_LDAP_CONFIG_STORE_NAME).append(OSPMonitoringUtil.getSeparator(outputType)).append(s).
			       append(OSPMonitoringUtil.getLineEnd(outputType));
		
		// The directoryName attribute feeds the DIRTYPE key, so the XML attribute name and the
		// output key differ here.
		s = XMLUtil.getAttributeNS(top, Namespace.NULL, "directoryName");
		if (null != s)
			output.append(DATAPOINT_LDAP_CONFIG_STORE_DIRTYPE).append(OSPMonitoringUtil.getSeparator(outputType)).append(s).
			       append(OSPMonitoringUtil.getLineEnd(outputType));
		
		s = XMLUtil.getAttributeNS(top, Namespace.NULL, "adminUserName");
		if (null != s)
			output.append(DATAPOINT_LDAP_CONFIG_STORE_ADMINNAME).append(OSPMonitoringUtil.getSeparator(outputType)).append(s).
			       append(OSPMonitoringUtil.getLineEnd(outputType));
		
		// As with every value, allowRebind is written exactly as the XML text holds it, with no
		// check that it is a boolean.
		s = XMLUtil.getAttributeNS(top, Namespace.NULL, "allowRebind");
		if (null != s)
			output.append(DATAPOINT_LDAP_CONFIG_STORE_ALLOWREBIND).append(OSPMonitoringUtil.getSeparator(outputType)).append(s).
			       append(OSPMonitoringUtil.getLineEnd(outputType));

		// ReplicaList DataPoints...
		Collection replicas = XMLUtil.getChildElementsNS(top, Namespace.ANY, "Replica");
		// When the store has no Replica children, neither the replica count nor any replica line
		// is written. Otherwise the count line comes first, before any indexed replica line.
		if (0 != replicas.size())
		{
			// Adding an empty string turns the int into its decimal text; two Replica elements
			// produce the value 2.
			output.append(DATAPOINT_LDAP_CONFIG_STORE_REPLICACOUNT).append(OSPMonitoringUtil.getSeparator(outputType)).append(replicas.size() + "").
			       append(OSPMonitoringUtil.getLineEnd(outputType));	
			
			// *********************************************************************************************************
			// Do the replica count dance...
			// *********************************************************************************************************
			int replicaIndex = 0;
			// replicaIndex advances once per Replica element at the end of the loop. Indexes
			// therefore follow document order and stay dense even when a replica lacks attributes
			// or a pool: with replicas A and B, all of B's keys end in .1 whatever A contained.
			Iterator iterator = replicas.iterator();
			while (iterator.hasNext())
			{
				// e starts as the replica element but is reused for each Connection element
				// further down. Nothing after the ConnectionPool lookup reads e as the replica, so
				// any new replica value must be read before that lookup or kept in its own
				// variable.
				e = (Element) iterator.next();
				
				// Each replica line is the point name, a dot, the index, the separator and the
				// value. For example, the first Replica's id is written under
				// ldapConfigReplicaId.0.
				s = XMLUtil.getAttributeNS(e, Namespace.NULL, "id");
				if (null != s)
					output.append(DATAPOINT_LDAP_CONFIG_REPLICA_ID).append(".").append(replicaIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(s).
						   append(OSPMonitoringUtil.getLineEnd(outputType));
				
				s = XMLUtil.getAttributeNS(e, Namespace.NULL, "displayName");
				if (null != s)
					output.append(DATAPOINT_LDAP_CONFIG_REPLICA_NAME).append(".").append(replicaIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(s).
						   append(OSPMonitoringUtil.getLineEnd(outputType));
					
				s = XMLUtil.getAttributeNS(e, Namespace.NULL, "host");
				if (null != s)
					output.append(DATAPOINT_LDAP_CONFIG_REPLICA_HOST).append(".").append(replicaIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(s).
						   append(OSPMonitoringUtil.getLineEnd(outputType));
				
				s = XMLUtil.getAttributeNS(e, Namespace.NULL, "port");
				if (null != s)
					output.append(DATAPOINT_LDAP_CONFIG_REPLICA_PORT).append(".").append(replicaIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(s).
						   append(OSPMonitoringUtil.getLineEnd(outputType));
				
				s = XMLUtil.getAttributeNS(e, Namespace.NULL, "maxConnections");
				if (null != s)
					output.append(DATAPOINT_LDAP_CONFIG_REPLICA_MAXCONNECTIONS).append(".").append(replicaIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(s).
						   append(OSPMonitoringUtil.getLineEnd(outputType));
				
				s = XMLUtil.getAttributeNS(e, Namespace.NULL, "doSSL");
				if (null != s)
					output.append(DATAPOINT_LDAP_CONFIG_REPLICA_DOSSL).append(".").append(replicaIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(s).
						   append(OSPMonitoringUtil.getLineEnd(outputType));
				
				// inRestart is reported exactly as the XML holds it; this class does no health
				// check of its own on the replica.
				s = XMLUtil.getAttributeNS(e, Namespace.NULL, "inRestart");
				if (null != s)
					output.append(DATAPOINT_LDAP_CONFIG_REPLICA_INRESTART).append(".").append(replicaIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(s).
						   append(OSPMonitoringUtil.getLineEnd(outputType));

				// *********************************************************************************************************
				// Connection Pool Data Points...
				// *********************************************************************************************************
				ee = XMLUtil.getChildElementNS(e, Namespace.ANY, "ConnectionPool");
				// A replica without a ConnectionPool child still gets its replica lines and still
				// uses up an index; only the pool and connection lines are skipped.
				if (null != ee)
				{
					// Pool values carry only the replica index, so the first replica's pool load
					// is written as ldapConfigPoolLoad.0.
					s = XMLUtil.getAttributeNS(ee, Namespace.NULL, "load");
					if (null != s)
						output.append(DATAPOINT_LDAP_CONFIG_CONNPOOL_LOAD).append(".").append(replicaIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(s).
							   append(OSPMonitoringUtil.getLineEnd(outputType));
					
					s = XMLUtil.getAttributeNS(ee, Namespace.NULL, "skipCount");
					if (null != s)
						output.append(DATAPOINT_LDAP_CONFIG_CONNPOOL_WAIT_SKIPCOUNT).append(".").append(replicaIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(s).
							   append(OSPMonitoringUtil.getLineEnd(outputType));

					s = XMLUtil.getAttributeNS(ee, Namespace.NULL, "waitResTimeout");
					if (null != s)
						output.append(DATAPOINT_LDAP_CONFIG_CONNPOOL_WAIT_TIMEOUT).append(".").append(replicaIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(s).
							   append(OSPMonitoringUtil.getLineEnd(outputType));

					s = XMLUtil.getAttributeNS(ee, Namespace.NULL, "waitResSleep");
					if (null != s)
						output.append(DATAPOINT_LDAP_CONFIG_CONNPOOL_WAIT_SLEEP).append(".").append(replicaIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(s).
							   append(OSPMonitoringUtil.getLineEnd(outputType));
					
					s = XMLUtil.getAttributeNS(ee, Namespace.NULL, "waitResSleepIterCount");
					if (null != s)
						output.append(DATAPOINT_LDAP_CONFIG_CONNPOOL_WAIT_CHECK_COUNT).append(".").append(replicaIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(s).
							   append(OSPMonitoringUtil.getLineEnd(outputType));

					// open is read after the wait settings, so in the output the pool's open flag
					// follows them even though the schema lists it first.
					s = XMLUtil.getAttributeNS(ee, Namespace.NULL, "open");
					if (null != s)
						output.append(DATAPOINT_LDAP_CONFIG_CONNPOOL_OPEN).append(".").append(replicaIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(s).
							   append(OSPMonitoringUtil.getLineEnd(outputType));
					
					// This reservation count is the number of AdminReservations child elements,
					// not an attribute value. It is written only when at least one exists, so a
					// count of zero produces no line at all.
					Collection listOfReservations = XMLUtil.getChildElementsNS(ee, Namespace.ANY, "AdminReservations");
					if (0 != listOfReservations.size())
					{
						output.append(DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_RESERVATIONS).append(".").append(replicaIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(listOfReservations.size() + "").
							   append(OSPMonitoringUtil.getLineEnd(outputType));
					}
					
					// The same rule applies to UserReservations: the variable is reused, and a
					// count of zero writes nothing.
					listOfReservations = XMLUtil.getChildElementsNS(ee, Namespace.ANY, "UserReservations");
					if (0 != listOfReservations.size())
					{
						output.append(DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_RESERVATIONS).append(".").append(replicaIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(listOfReservations.size() + "").
							   append(OSPMonitoringUtil.getLineEnd(outputType));
					}

					// *********************************************************************************************************
					// Admin Connection List Data Points...
					// *********************************************************************************************************
					connections = XMLUtil.getChildElementNS(ee, Namespace.ANY, "AdminConnections");
					// Admin connection lines, including their count, appear only when the pool has
					// an AdminConnections element.
					if (null != connections)
					{
						// Only direct Connection children of AdminConnections are counted and
						// listed. The count and the loop use the same collection, so the count
						// always equals the number of indexed connections, even when some of them
						// lack attributes.
						Collection connectionList = XMLUtil.getChildElementsNS(connections, Namespace.ANY, "Connection");
						// Unlike the replica and reservation counts, this count is written even
						// when it is zero. An empty AdminConnections element under the first
						// replica therefore yields ldapConfigAdminConnCount.0 with value 0 and
						// nothing else.
						output.append(DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_COUNT).append(".").append(replicaIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(connectionList.size() + "").
							   append(OSPMonitoringUtil.getLineEnd(outputType));
						
						if (0 != connectionList.size())
						{
							// connectionIndex starts at zero for each list, so admin and user
							// connections are numbered independently. The first admin and the
							// first user connection of replica 1 are ldapConfigAdminConnId.1.0 and
							// ldapConfigUserConnId.1.0.
							int connectionIndex = 0;
							Iterator connectionIterator = connectionList.iterator();
							while (connectionIterator.hasNext())
							{
								e = (Element) connectionIterator.next();
								// Per-connection keys have two indexes, replica first and
								// connection second. The third connection of the second replica
								// writes its id under ldapConfigAdminConnId.1.2.
								s = XMLUtil.getAttributeNS(e, Namespace.NULL, "id");
								if (null != s)
									output.append(DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_ID).append(".").append(replicaIndex).append(".").append(connectionIndex).
										   append(OSPMonitoringUtil.getSeparator(outputType)).append(s).append(OSPMonitoringUtil.getLineEnd(outputType));
								
								s = XMLUtil.getAttributeNS(e, Namespace.NULL, "checkedOut");
								if (null != s)
									output.append(DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_CHECKEDOUT).append(".").append(replicaIndex).append(".").append(connectionIndex).
										   append(OSPMonitoringUtil.getSeparator(outputType)).append(s).append(OSPMonitoringUtil.getLineEnd(outputType));
								
								s = XMLUtil.getAttributeNS(e, Namespace.NULL, "checkedOutAge");
								if (null != s)
									output.append(DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_CHECKEDOUT_AGE).append(".").append(replicaIndex).append(".").append(connectionIndex).
										   append(OSPMonitoringUtil.getSeparator(outputType)).append(s).append(OSPMonitoringUtil.getLineEnd(outputType));

								// XML attribute names are case-sensitive and are matched exactly
								// as written. IdleAge, InvalidatedAge and Age start with a capital
								// letter, while checkedOut and checkedOutAge do not; the
								// user-connection loop uses the same spellings.
								s = XMLUtil.getAttributeNS(e, Namespace.NULL, "IdleAge");
								if (null != s)
									output.append(DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_IDLE_AGE).append(".").append(replicaIndex).append(".").append(connectionIndex).
										   append(OSPMonitoringUtil.getSeparator(outputType)).append(s).append(OSPMonitoringUtil.getLineEnd(outputType));

								s = XMLUtil.getAttributeNS(e, Namespace.NULL, "InvalidatedAge");
								if (null != s)
									output.append(DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_INVALIDATED_AGE).append(".").append(replicaIndex).append(".").append(connectionIndex).
										   append(OSPMonitoringUtil.getSeparator(outputType)).append(s).append(OSPMonitoringUtil.getLineEnd(outputType));

								s = XMLUtil.getAttributeNS(e, Namespace.NULL, "Age");
								if (null != s)
									output.append(DATAPOINT_LDAP_CONFIG_CONNPOOL_ADMINCONN_AGE).append(".").append(replicaIndex).append(".").append(connectionIndex).
										   append(OSPMonitoringUtil.getSeparator(outputType)).append(s).append(OSPMonitoringUtil.getLineEnd(outputType));
								
								// connectionIndex advances for every Connection element, whether
								// or not it had an id, so positions match document order.
								++connectionIndex;
							}							
						}
					}

					// *********************************************************************************************************
					// User Connection List Data Points...
					// *********************************************************************************************************
					connections = XMLUtil.getChildElementNS(ee, Namespace.ANY, "UserConnections");
					// User connections follow the same scheme as admin connections, with the
					// USERCONN keys instead. Both loops write under the same replica index.
					if (null != connections)
					{
						// This is a separate collection for user connections; nothing from the
						// admin list carries over.
						Collection connectionList = XMLUtil.getChildElementsNS(connections, Namespace.ANY, "Connection");
						// As for admin connections, this count is written even when it is zero.
						output.append(DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_COUNT).append(".").append(replicaIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(connectionList.size() + "").
							   append(OSPMonitoringUtil.getLineEnd(outputType));
						
						if (0 != connectionList.size())
						{
							int connectionIndex = 0;
							Iterator connectionIterator = connectionList.iterator();
							while (connectionIterator.hasNext())
							{
								// e is overwritten again, now with each user Connection element.
								e = (Element) connectionIterator.next();
								s = XMLUtil.getAttributeNS(e, Namespace.NULL, "id");
								if (null != s)
									output.append(DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_ID).append(".").append(replicaIndex).append(".").append(connectionIndex).
										   append(OSPMonitoringUtil.getSeparator(outputType)).append(s).append(OSPMonitoringUtil.getLineEnd(outputType));
								
								s = XMLUtil.getAttributeNS(e, Namespace.NULL, "checkedOut");
								if (null != s)
									output.append(DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_CHECKEDOUT).append(".").append(replicaIndex).append(".").append(connectionIndex).
										   append(OSPMonitoringUtil.getSeparator(outputType)).append(s).append(OSPMonitoringUtil.getLineEnd(outputType));
								
								s = XMLUtil.getAttributeNS(e, Namespace.NULL, "checkedOutAge");
								if (null != s)
									output.append(DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_CHECKEDOUT_AGE).append(".").append(replicaIndex).append(".").append(connectionIndex).
										   append(OSPMonitoringUtil.getSeparator(outputType)).append(s).append(OSPMonitoringUtil.getLineEnd(outputType));

								s = XMLUtil.getAttributeNS(e, Namespace.NULL, "IdleAge");
								if (null != s)
									output.append(DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_IDLE_AGE).append(".").append(replicaIndex).append(".").append(connectionIndex).
										   append(OSPMonitoringUtil.getSeparator(outputType)).append(s).append(OSPMonitoringUtil.getLineEnd(outputType));

								s = XMLUtil.getAttributeNS(e, Namespace.NULL, "InvalidatedAge");
								if (null != s)
									output.append(DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_INVALIDATED_AGE).append(".").append(replicaIndex).append(".").append(connectionIndex).
										   append(OSPMonitoringUtil.getSeparator(outputType)).append(s).append(OSPMonitoringUtil.getLineEnd(outputType));

								s = XMLUtil.getAttributeNS(e, Namespace.NULL, "Age");
								if (null != s)
									output.append(DATAPOINT_LDAP_CONFIG_CONNPOOL_USERCONN_AGE).append(".").append(replicaIndex).append(".").append(connectionIndex).
										   append(OSPMonitoringUtil.getSeparator(outputType)).append(s).append(OSPMonitoringUtil.getLineEnd(outputType));
								
								// This keeps user positions dense in document order and
								// independent of the admin numbering.
								++connectionIndex;
							}							
						}
					}
				}	// if (null != ee) (ConnectionPool Element)
				
				// replicaIndex is incremented only after all pool and connection lines, so every
				// line for one replica shares its index. After the last replica the walk appends a
				// [status] line with the value success. That line is written even when the store
				// has no replicas, but never after the early returns above.
				++replicaIndex;
			}	// while (iterator.hasNext())
		}
		
		// DataSet status...
		output.append("[status]").append(OSPMonitoringUtil.getSeparator(outputType)).append("success").
			   append(OSPMonitoringUtil.getLineEnd(outputType));		
	}
	
	/**
	 * set writes the dataSetDoesNotSupportSet failure through OSPMonitoringUtil in the request's
	 * output type and changes nothing. Its maps are not read.
	 */
	@Override
	public void set(StringBuilder output, Map<String, Object> parameters, Map<String, Object> classParameters, 
						MonitoringParsedPath parsedPath) 
	{
		OSPMonitoringUtil.showFailure(output, "dataSetDoesNotSupportSet", parsedPath.getOutputType());
	}
	
	/**
	 * reset is refused the same way, with dataSetDoesNotSupportReset; this class holds no counters
	 * or other state that could be cleared.
	 */
	@Override
	public void reset(StringBuilder output, Map<String, Object> parameters, Map<String, Object> classParameters, 
						  MonitoringParsedPath parsedPath) 
	{
		OSPMonitoringUtil.showFailure(output, "dataSetDoesNotSupportReset", parsedPath.getOutputType());
	}

}
