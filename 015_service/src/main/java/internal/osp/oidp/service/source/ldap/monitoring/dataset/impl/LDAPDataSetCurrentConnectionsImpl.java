/*
 * Publishes a read-only monitoring data set of the LDAP connections currently held, counted
 * separately for user and admin connections across valid, invalid, idle, not idle and
 * not-established states, plus a total and a timestamp. getDataSet builds the schema template,
 * pairing each data point name with its help text, and attaches a fresh instance of this class as
 * the handler. get resolves ids from the parsed path through LDAPDataSetUtil and looks up the
 * LDAPSource for the first id. It then writes one name, separator, value line per data point,
 * followed by a status line, in the output type the path asks for. set and reset only write a
 * failure message, so the data set can only be read.
 */
package internal.osp.oidp.service.source.ldap.monitoring.dataset.impl;

import internal.atlaslite.jcce.net.MediaType;
import internal.osp.framework.monitoring.api.IMonitoringDataSetImpl;
import internal.osp.framework.monitoring.api.MonitoringParsedPath;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataPoint;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.framework.monitoring.api.OSPMonitoringUtil;
import internal.osp.oidp.service.source.ldap.LDAPSource;

import java.util.Map;

/**
 * Holds no instance fields; every value written comes from the LDAPSource looked up on each call,
 * so any instance behaves the same as any other.
 */
public class LDAPDataSetCurrentConnectionsImpl implements
      IMonitoringDataSetImpl
{
   
   // specific data set names and paths
   public static final String DATASET_LDAP_CURCONN                      =   "ldapCC";
   /**
    * Each data point name is used twice: once in getDataSet to register it in the schema, and once
    * in get as the key of its output line. Renaming a constant therefore changes both the schema
    * and the emitted output together.
    */
   public static final String DATAPOINT_LDAP_CURCONN_TOTAL              =   "ldapCCTotal";
   public static final String DATAPOINT_LDAP_CURCONN_USER_INVNOTIDLE    =   "ldapCCUInvNotIdle";
   public static final String DATAPOINT_LDAP_CURCONN_USER_INVIDLE       =   "ldapCCUInvIdle";
   public static final String DATAPOINT_LDAP_CURCONN_USER_VALNOTIDLE    =   "ldapCCUValNotIdle";
   public static final String DATAPOINT_LDAP_CURCONN_USER_VALIDLE       =   "ldapCCUValIdle";
   public static final String DATAPOINT_LDAP_CURCONN_USER_NOTEST        =   "ldapCCUNotEst";
   public static final String DATAPOINT_LDAP_CURCONN_ADMIN_INVNOTIDLE   =   "ldapCCAInvNotIdle";
   public static final String DATAPOINT_LDAP_CURCONN_ADMIN_INVIDLE      =   "ldapCCAInvIdle";
   public static final String DATAPOINT_LDAP_CURCONN_ADMIN_VALNOTIDLE   =   "ldapCCAValNotIdle";
   public static final String DATAPOINT_LDAP_CURCONN_ADMIN_VALIDLE      =   "ldapCCAValIdle";
   public static final String DATAPOINT_LDAP_CURCONN_ADMIN_NOTEST       =   "ldapCCANotEst";
   /**
    * Registered last in getDataSet but written first by get, so the output order does not follow
    * the schema order.
    */
   public static final String DATAPOINT_LDAP_CURCONN_TIME               =   "ldapCCTime";
   
   // specific data set descriptions
   private static final String HELP_DATASET_LDAP_CURCONN                      = "Contains data about the LDAP connections that curently exist. The data is an aggregation of connection information from all user stores and all user store replicas. A connection is marked as INVALID when the system detects that the connection will no longer be used. Invalid connections are closed and removed from the system connection tables on a periodic basis. Invalid connections will not be used again. A connection is marked as IDLE when is passes the connection idle timeout. The next time the system evaluates the idle connection for use, it will mark it as INVALID. A NOT ESTABLISHED connection means that there exists a system object representing the connection, but the actual connection to the LDAP server has not yet been established.  Most NOT ESTABLISHED connections will quickly move to one of the other buckets. Generally, a connection that is being used regularly will fall in the VALID NOT IDLE bucket. A User connection is used to authenticate users. User connections are pooled so that rebinds may be used for a subsequent authentication. Admin connections perform all of the LDAP reads and writes on behalf of the system. Admin connections are pooled to speed up LDAP queries.";
   /**
    * The help strings are passed only to the schema constructors in getDataSet; get never writes
    * them.
    */
   private static final String HELP_DATAPOINT_LDAP_CURCONN_TOTAL              = "The total number of LDAP connections currently being held by the system. Some of these may have been closed by the LDAP server based on the LDAP server's idle timeout, but they have not been closed by the system yet. Units: Connection Count";
   private static final String HELP_DATAPOINT_LDAP_CURCONN_USER_INVNOTIDLE    = "The total number of user LDAP connections that have been marked as INVALID but have not yet hit the system idle timeout. These connections will not be used by the system again and will be closed soon. Units: Connection Count";
   private static final String HELP_DATAPOINT_LDAP_CURCONN_USER_INVIDLE       = "The total number of user LDAP connections that have been marked as INVALID and IDLE. These connections will not be used by the system again and will be closed soon. Units: Connection Count";
   private static final String HELP_DATAPOINT_LDAP_CURCONN_USER_VALNOTIDLE    = "The total number of user LDAP connections that are currently doing the majority of the LDAP work. These connections are not INVALID and have been used recently enough that they are not IDLE. Units: Connection Count";
   private static final String HELP_DATAPOINT_LDAP_CURCONN_USER_VALIDLE       = "The total number of user LDAP connections that have been marked as IDLE due to not being used for the system idle timeout. These connections will not be used by the system again and will be marked INVALID and closed soon. Units: Connection Count";
   private static final String HELP_DATAPOINT_LDAP_CURCONN_USER_NOTEST        = "The total number of user LDAP connections that are in the process of being established. Units: Connection Count";
   private static final String HELP_DATAPOINT_LDAP_CURCONN_ADMIN_INVNOTIDLE   = "The total number of admin LDAP connections that have been marked as INVALID but have not yet hit the system idle timeout. These connections will not be used by the system again and will be closed soon. Units: Connection Count";
   private static final String HELP_DATAPOINT_LDAP_CURCONN_ADMIN_INVIDLE      = "The total number of admin LDAP connections that have been marked as INVALID and IDLE. These connections will not be used by the system again and will be closed soon. Units: Connection Count";
   private static final String HELP_DATAPOINT_LDAP_CURCONN_ADMIN_VALNOTIDLE   = "The total number of admin LDAP connections that are currently doing the majority of the LDAP work. These connections are not INVALID and have been used recently enough that they are not IDLE. Units: Connection Count";
   private static final String HELP_DATAPOINT_LDAP_CURCONN_ADMIN_VALIDLE      = "The total number of admin LDAP connections that have been marked as IDLE due to not being used for the system idle timeout. These connections will not be used by the system again and will be marked INVALID and closed soon. Units: Connection Count";
   private static final String HELP_DATAPOINT_LDAP_CURCONN_ADMIN_NOTEST       = "The total number of admin LDAP connections that are in the process of being established. Units: Connection Count";
   /**
    * The value get writes for this point comes from getLastConnectionCountsUpdateTime on the
    * source, not from the current clock at request time.
    */
   private static final String HELP_DATAPOINT_LDAP_CURCONN_TIME               = "The system time when the LDAP connection data was aggregates. Units: Milliseconds. (since Jan 1, 1970)";

   
   /**
    * Builds a new schema object on every call with twelve data points: the total, five user
    * states, five admin states and the time. The prefs map is not read.
    */
   public MonitoringSchemaDataSet getDataSet(Map<String, Object> prefs) 
   {
      // builds only the template of the data set; the instance name is not parsed here
      MonitoringSchemaDataSet retObj = new MonitoringSchemaDataSet(DATASET_LDAP_CURCONN, HELP_DATASET_LDAP_CURCONN);
      
      // data points of this data set; their values come from the source at runtime
      retObj.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CURCONN_TOTAL,HELP_DATAPOINT_LDAP_CURCONN_TOTAL));
      // The user group and the admin group below each cover the same five states in the same
      // order, mirroring the order in which get writes them.
      retObj.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CURCONN_USER_INVNOTIDLE,HELP_DATAPOINT_LDAP_CURCONN_USER_INVNOTIDLE));
      retObj.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CURCONN_USER_INVIDLE,HELP_DATAPOINT_LDAP_CURCONN_USER_INVIDLE));
      retObj.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CURCONN_USER_VALNOTIDLE,HELP_DATAPOINT_LDAP_CURCONN_USER_VALNOTIDLE));
      retObj.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CURCONN_USER_VALIDLE,HELP_DATAPOINT_LDAP_CURCONN_USER_VALIDLE));
      retObj.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CURCONN_USER_NOTEST,HELP_DATAPOINT_LDAP_CURCONN_USER_NOTEST));
      retObj.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CURCONN_ADMIN_INVNOTIDLE,HELP_DATAPOINT_LDAP_CURCONN_ADMIN_INVNOTIDLE));      
      retObj.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CURCONN_ADMIN_INVIDLE,HELP_DATAPOINT_LDAP_CURCONN_ADMIN_INVIDLE));
      retObj.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CURCONN_ADMIN_VALNOTIDLE,HELP_DATAPOINT_LDAP_CURCONN_ADMIN_VALNOTIDLE));
      retObj.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CURCONN_ADMIN_VALIDLE,HELP_DATAPOINT_LDAP_CURCONN_ADMIN_VALIDLE));
      retObj.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CURCONN_ADMIN_NOTEST,HELP_DATAPOINT_LDAP_CURCONN_ADMIN_NOTEST));
      retObj.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LDAP_CURCONN_TIME,HELP_DATAPOINT_LDAP_CURCONN_TIME));
      
      // Attaching a new instance rather than this one makes no difference, because the class keeps
      // no state; the framework reaches get, set and reset through this handler.
      retObj.setMonitoringDataSetImpl(new LDAPDataSetCurrentConnectionsImpl());
      
      return retObj;
   }


   /**
    * The path is resolved in two steps, first to ids and then to an LDAPSource, and either step
    * can stop the call. The helpers receive bldr and stateData, but this method itself adds
    * nothing, not even a status line, when a step fails.
    */
   @Override
   public void get(StringBuilder bldr, 
                   Map<String, Object> prefs, 
                   Map<String, Object> stateData, 
                   MonitoringParsedPath path)
   {
      // Read once and reused for every separator and line end below, so all thirteen lines share
      // one format.
      MediaType inType = path.getOutputType();
      
      // read the ids from the instance path
      String[] ids = LDAPDataSetUtil.getIdsFromPath(bldr, stateData, path, DATASET_LDAP_CURCONN);
      // A null result ends the call before any data line is written, so this method never emits a
      // partial set of counts.
      if(null==ids)
         return;
      
      // look up the LDAP source for the first id
      LDAPSource src = LDAPDataSetUtil.getLDAPSource(bldr, stateData, path, ids[0]);
      // Only ids[0] selects the source, and any further ids are not read here. A null source
      // likewise stops the call before any line is written.
      if(null==src)
         return;
      
      // Every line has the shape name, separator, value, line end. For example, with a separator
      // of ':' and a newline as the line end, a source reporting 12 connections would yield the
      // line ldapCCTotal:12 one row below.
      bldr.append(DATAPOINT_LDAP_CURCONN_TIME)                             .append(OSPMonitoringUtil.getSeparator(inType)).append(src.getLastConnectionCountsUpdateTime()).append(OSPMonitoringUtil.getLineEnd(inType));
      // The total comes from its own getter and is not summed here from the ten bucket lines, so
      // nothing in this method makes it equal their sum.
      bldr.append(DATAPOINT_LDAP_CURCONN_TOTAL)                            .append(OSPMonitoringUtil.getSeparator(inType)).append(src.getTotalConnections()              ).append(OSPMonitoringUtil.getLineEnd(inType));
      bldr.append(DATAPOINT_LDAP_CURCONN_USER_INVNOTIDLE)                  .append(OSPMonitoringUtil.getSeparator(inType)).append(src.getUserConnectionsInvalidNotIdle() ).append(OSPMonitoringUtil.getLineEnd(inType));
      bldr.append(DATAPOINT_LDAP_CURCONN_USER_INVIDLE)                     .append(OSPMonitoringUtil.getSeparator(inType)).append(src.getUserConnectionsInvalidIdle()    ).append(OSPMonitoringUtil.getLineEnd(inType));
      bldr.append(DATAPOINT_LDAP_CURCONN_USER_VALNOTIDLE)                  .append(OSPMonitoringUtil.getSeparator(inType)).append(src.getUserConnectionsValidNotIdle()    ).append(OSPMonitoringUtil.getLineEnd(inType));
      bldr.append(DATAPOINT_LDAP_CURCONN_USER_VALIDLE)                     .append(OSPMonitoringUtil.getSeparator(inType)).append(src.getUserConnectionsValidIdle()      ).append(OSPMonitoringUtil.getLineEnd(inType));
      // Each count is a separate call on src, and this method takes no lock around the sequence of
      // calls.
      bldr.append(DATAPOINT_LDAP_CURCONN_USER_NOTEST)                      .append(OSPMonitoringUtil.getSeparator(inType)).append(src.getUserConnectionsNotEstablished() ).append(OSPMonitoringUtil.getLineEnd(inType));
      bldr.append(DATAPOINT_LDAP_CURCONN_ADMIN_INVNOTIDLE)                 .append(OSPMonitoringUtil.getSeparator(inType)).append(src.getAdminConnectionsInvalidNotIdle() ).append(OSPMonitoringUtil.getLineEnd(inType));
      bldr.append(DATAPOINT_LDAP_CURCONN_ADMIN_INVIDLE)                    .append(OSPMonitoringUtil.getSeparator(inType)).append(src.getAdminConnectionsInvalidIdle()    ).append(OSPMonitoringUtil.getLineEnd(inType));
      bldr.append(DATAPOINT_LDAP_CURCONN_ADMIN_VALNOTIDLE)                 .append(OSPMonitoringUtil.getSeparator(inType)).append(src.getAdminConnectionsValidNotIdle()   ).append(OSPMonitoringUtil.getLineEnd(inType));        
      bldr.append(DATAPOINT_LDAP_CURCONN_ADMIN_VALIDLE)                    .append(OSPMonitoringUtil.getSeparator(inType)).append(src.getAdminConnectionsValidIdle()     ).append(OSPMonitoringUtil.getLineEnd(inType));
      bldr.append(DATAPOINT_LDAP_CURCONN_ADMIN_NOTEST)                     .append(OSPMonitoringUtil.getSeparator(inType)).append(src.getAdminConnectionsNotEstablished()).append(OSPMonitoringUtil.getLineEnd(inType));
      // Written last, and only after every count line, with a fixed value of success. Its presence
      // marks a completed get, since both early returns above leave it out.
      bldr.append("[status]")                                              .append(OSPMonitoringUtil.getSeparator(inType)).append("success").append(OSPMonitoringUtil.getLineEnd(inType));
   }


   /**
    * Always reports failure and changes nothing. The prefs, stateData and the rest of the path are
    * ignored; only the output type is used to format the message.
    */
   @Override
   public void set(StringBuilder bldr, 
                   Map<String, Object> prefs, 
                   Map<String, Object> stateData, 
                   MonitoringParsedPath path)
   {
      MediaType inType = path.getOutputType();
      // The message key is passed unchanged to showFailure, which formats it for inType.
      OSPMonitoringUtil.showFailure(bldr, "dataSetDoesNotSupportSet", inType);
   }


   /**
    * The counts cannot be zeroed through this data set, because get reads them from the source and
    * this class holds nothing it could reset. Only a failure message in the requested format is
    * written.
    */
   @Override
   public void reset(StringBuilder bldr, 
                     Map<String, Object> prefs, 
                     Map<String, Object> stateData, 
                     MonitoringParsedPath path)
   {
      MediaType inType = path.getOutputType();
      // A distinct key from the one used by set, so the two rejected operations can be told apart
      // in the output.
      OSPMonitoringUtil.showFailure(bldr, "dataSetDoesNotSupportReset", inType);
   }
}
