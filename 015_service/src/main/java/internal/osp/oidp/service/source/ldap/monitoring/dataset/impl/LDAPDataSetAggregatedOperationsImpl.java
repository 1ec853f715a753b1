/*
 * Reports aggregated LDAP operation statistics for one LDAP source through the monitoring
 * framework's data set interface. getDataSet builds the schema: one data set whose named,
 * help-annotated data points are listed in a fixed order, with a new instance of this class
 * attached as its implementation. get, set and reset each handle one request, and all three read
 * the output media type from the parsed path first. get and set then look up the LDAPSource from
 * the first id in the path and stop early if either lookup returns null. get merges per-key timing
 * statistics and reads counters from the source, then writes name/value lines; set changes only
 * the per-second sampling interval, and reset always reports failure.
 */
package internal.osp.oidp.service.source.ldap.monitoring.dataset.impl;

import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.statistics.spectrometer.Spectrometer;
import internal.osp.framework.monitoring.api.IMonitoringDataSetImpl;
import internal.osp.framework.monitoring.api.MonitoringParsedPath;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataPoint;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.framework.monitoring.api.OSPMonitoringUtil;
import internal.osp.oidp.service.source.ldap.LDAPSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Contains aggregated data about the execution times of all operations across all LDAP replicas
 * for a user store.
 *
 */
@SuppressWarnings("deprecation")
public class LDAPDataSetAggregatedOperationsImpl implements IMonitoringDataSetImpl
{
   /**
    * These names are used three ways: as schema keys registered in getDataSet, as the labels
    * written before each value in get, and, for the sampling interval, as the exact string that
    * set compares against. Renaming a constant therefore changes the schema and the output labels
    * together.
    */
   public static final String DATASET_LDAP_AGGOP                                         = "ldapAggOp";
   /**
    * get sets this to the number of keys in the source's all-operations statistics map. It adds
    * one per key and does not look at the counts held under that key.
    */
   public static final String DATAPOINT_LDAP_AGGOP_REPLICAS                              = "ldapAggOpReplicas";
   public static final String DATAPOINT_LDAP_AGGOP_TOTAL                                 = "ldapAggOpTotal";
   /**
    * If the statistics map is empty, get writes this as Long.MAX_VALUE, the starting value of its
    * minimum. In the same case the maximum and the mean are written as 0.
    */
   public static final String DATAPOINT_LDAP_AGGOP_MIN                                   = "ldapAggOpMin";
   public static final String DATAPOINT_LDAP_AGGOP_MAX                                   = "ldapAggOpMax";
   /**
    * get computes this as an unweighted average of the per-key means, not as an average over all
    * individual events. See the aggregation loop in get.
    */
   public static final String DATAPOINT_LDAP_AGGOP_MEAN                                  = "ldapAggOpMean";
   /**
    * Each of the ten TOTALCOUNT points is read directly from its own totalCount method on
    * LDAPSource. None of them is derived from the statistics map that feeds the timing aggregates.
    */
   public static final String DATAPOINT_LDAP_AGGOP_TOTALCOUNT_CREATECONN                 = "ldapAggOpTotalCreateConn";
   public static final String DATAPOINT_LDAP_AGGOP_TOTALCOUNT_CLOSECONN                  = "ldapAggOpTotalCloseConn";
   public static final String DATAPOINT_LDAP_AGGOP_TOTALCOUNT_SEARCH                     = "ldapAggOpTotalSearch";
   public static final String DATAPOINT_LDAP_AGGOP_TOTALCOUNT_GETOBJECT                  = "ldapAggOpTotalGetObject";
   public static final String DATAPOINT_LDAP_AGGOP_TOTALCOUNT_MODIFYOBJECT               = "ldapAggOpTotalModifyObject";
   public static final String DATAPOINT_LDAP_AGGOP_TOTALCOUNT_CREATEOBJECT               = "ldapAggOpTotalCreateObject";
   public static final String DATAPOINT_LDAP_AGGOP_TOTALCOUNT_DELETEOBJECT               = "ldapAggOpTotalDeleteObject";
   public static final String DATAPOINT_LDAP_AGGOP_TOTALCOUNT_EXTOP                      = "ldapAggOpTotalExtOp";
   public static final String DATAPOINT_LDAP_AGGOP_TOTALCOUNT_REBINDCONN                 = "ldapAggOpTotalRebindConn";
   public static final String DATAPOINT_LDAP_AGGOP_TOTALCOUNT_PWDRETRIEVAL               = "ldapAggOpTotalPwdRetrieval";
   /**
    * Each PER_SECOND value is fetched from the matching getPerSecond method on the source at the
    * moment get appends that line. No earlier snapshot is taken.
    */
   public static final String DATAPOINT_LDAP_AGGOP_PER_SECOND_ALL                        = "ldapAggOpPerSecAll";
   public static final String DATAPOINT_LDAP_AGGOP_PER_SECOND_CREATECONN                 = "ldapAggOpPerSecCreateConn";
   public static final String DATAPOINT_LDAP_AGGOP_PER_SECOND_CLOSECONN                  = "ldapAggOpPerSecCloseConn";
   public static final String DATAPOINT_LDAP_AGGOP_PER_SECOND_SEARCH                     = "ldapAggOpPerSecSearch";
   public static final String DATAPOINT_LDAP_AGGOP_PER_SECOND_GETOBJECT                  = "ldapAggOpPerSecGetObject";
   public static final String DATAPOINT_LDAP_AGGOP_PER_SECOND_MODIFYOBJECT               = "ldapAggOpPerSecModifyObject";
   public static final String DATAPOINT_LDAP_AGGOP_PER_SECOND_CREATEOBJECT               = "ldapAggOpPerSecCreateObject";
   public static final String DATAPOINT_LDAP_AGGOP_PER_SECOND_DELETEOBJECT               = "ldapAggOpPerSecDeleteObject";
   public static final String DATAPOINT_LDAP_AGGOP_PER_SECOND_EXTOP                      = "ldapAggOpPerSecExtOp";
   public static final String DATAPOINT_LDAP_AGGOP_PER_SECOND_REBINDCONN                 = "ldapAggOpPerSecRebindConn";
   public static final String DATAPOINT_LDAP_AGGOP_PER_SECOND_PWDRETRIEVAL               = "ldapAggOpPerSecPwdRetrieval";
   /**
    * This is the only data point that set accepts. It is also the only one getDataSet builds with
    * a third constructor argument of true. set parses its new value as a long and passes it to
    * setPerSecondSamplingInterval.
    */
   public static final String DATAPOINT_LDAP_AGGOP_PER_SECOND_SAMPLE_INTERVAL            = "ldapAggOpPerSecInterval";

   /**
    * The help texts are only handed to the schema objects in getDataSet. get never writes them.
    */
   private static final String HELP_DATASET_LDAP_AGGOP                                   = "Contains aggregated data about the execution times of all LDAP operations executed on all LDAP replicas.";
   private static final String HELP_DATAPOINT_LDAP_AGGOP_REPLICAS                        = "The total number of LDAP replicas that contributed non-zero statistics to the aggregation. Units: Replica Count.";
   private static final String HELP_DATAPOINT_LDAP_AGGOP_TOTAL                           = "The total number of LDAP operations that have been executed. Units: LDAP Operation Count.";
   private static final String HELP_DATAPOINT_LDAP_AGGOP_MIN                             = "The quickest time that a single LDAP operation has executed. Units: Milliseconds.";
   private static final String HELP_DATAPOINT_LDAP_AGGOP_MAX                             = "The slowest time that a single LDAP operation has executed. Units: Milliseconds.";
   private static final String HELP_DATAPOINT_LDAP_AGGOP_TOTALCOUNT_CREATECONN           = "The total number of create connection LDAP operations. Units: Number of operations.";
   private static final String HELP_DATAPOINT_LDAP_AGGOP_TOTALCOUNT_CLOSECONN            = "The total number of close connection LDAP operations. Units: Number of operations.";
   private static final String HELP_DATAPOINT_LDAP_AGGOP_TOTALCOUNT_SEARCH               = "The total number of search LDAP operations. Units: Number of operations.";
   private static final String HELP_DATAPOINT_LDAP_AGGOP_TOTALCOUNT_GETOBJECT            = "The total number of get object LDAP operations. Units: Number of operations.";
   private static final String HELP_DATAPOINT_LDAP_AGGOP_TOTALCOUNT_MODIFYOBJECT         = "The total number of modify object LDAP operations. Units: Number of operations.";
   private static final String HELP_DATAPOINT_LDAP_AGGOP_TOTALCOUNT_CREATEOBJECT         = "The total number of create object LDAP operations. Units: Number of operations.";
   private static final String HELP_DATAPOINT_LDAP_AGGOP_TOTALCOUNT_DELETEOBJECT         = "The total number of delete object LDAP operations. Units: Number of operations.";
   private static final String HELP_DATAPOINT_LDAP_AGGOP_TOTALCOUNT_EXTOP                = "The total number of extended operation LDAP operations. Units: Number of operations.";
   private static final String HELP_DATAPOINT_LDAP_AGGOP_TOTALCOUNT_REBINDCONN           = "The total number of rebind connection LDAP operations. Units: Number of operations.";
   private static final String HELP_DATAPOINT_LDAP_AGGOP_TOTALCOUNT_PWDRETRIEVAL         = "The total number of password retrieval LDAP operations. Units: Number of operations.";
   private static final String HELP_DATAPOINT_LDAP_AGGOP_MEAN                            = "The average operation execution time over the set of all LDAP operations exectured on all replicas. Units: Milliseconds.";
   private static final String HELP_DATAPOINT_LDAP_AGGOP_PER_SECOND_ALL                  = "The number of LDAP operations executed per second during the last sampling interval. Aggregated from all user stores and all user store replicas. Units: Number of operations executed per second.";
   private static final String HELP_DATAPOINT_LDAP_AGGOP_PER_SECOND_CREATECONN           = "The number of Create Connection LDAP operations executed per second during the last sampling interval. Aggregated from all user stores and all user store replicas. Units: Number of operations executed per second.";
   private static final String HELP_DATAPOINT_LDAP_AGGOP_PER_SECOND_CLOSECONN            = "The number of Close Connection LDAP operations executed per second during the last sampling interval. Aggregated from all user stores and all user store replicas. Units: Number of operations executed per second.";
   private static final String HELP_DATAPOINT_LDAP_AGGOP_PER_SECOND_SEARCH               = "The number of Search LDAP operations executed per second during the last sampling interval. Aggregated from all user stores and all user store replicas. Units: Number of operations executed per second.";
   private static final String HELP_DATAPOINT_LDAP_AGGOP_PER_SECOND_GETOBJECT            = "The number of Get Object LDAP operations executed per second during the last sampling interval. Aggregated from all user stores and all user store replicas. Units: Number of operations executed per second.";
   private static final String HELP_DATAPOINT_LDAP_AGGOP_PER_SECOND_MODIFYOBJECT         = "The number of Modify Object LDAP operations executed per second during the last sampling interval. Aggregated from all user stores and all user store replicas. Units: Number of operations executed per second.";
   private static final String HELP_DATAPOINT_LDAP_AGGOP_PER_SECOND_CREATEOBJECT         = "The number of Create Object LDAP operations executed per second during the last sampling interval. Aggregated from all user stores and all user store replicas. Units: Number of operations executed per second.";
   private static final String HELP_DATAPOINT_LDAP_AGGOP_PER_SECOND_DELETEOBJECT         = "The number of Delete Object LDAP operations executed per second during the last sampling interval. Aggregated from all user stores and all user store replicas. Units: Number of operations executed per second.";
   private static final String HELP_DATAPOINT_LDAP_AGGOP_PER_SECOND_EXTOP                = "The number of Extended Operations LDAP operations executed per second during the last sampling interval. Aggregated from all user stores and all user store replicas. Units: Number of operations executed per second.";
   private static final String HELP_DATAPOINT_LDAP_AGGOP_PER_SECOND_REBINDCONN           = "The number of Rebind Connection LDAP operations executed per second during the last sampling interval. Aggregated from all user stores and all user store replicas. Units: Number of operations executed per second.";
   private static final String HELP_DATAPOINT_LDAP_AGGOP_PER_SECOND_PWDRETRIEVAL         = "The number of Password Retrieval LDAP operations executed per second during the last sampling interval. Aggregated from all user stores and all user store replicas. Units: Number of operations executed per second.";
   private static final String HELP_DATAPOINT_LDAP_AGGOP_PER_SECOND_SAMPLE_INTERVAL      = "The LDAP Operations per second sampling interval, Units: Milliseconds.";


   /**
    * Builds the schema. Each data point pairs a name constant with its help text and is added in
    * the order shown: timing aggregates first, then per-operation totals, then per-second rates,
    * with the sampling interval last. The returned data set gets a new instance of this class
    * through setMonitoringDataSetImpl. The properties map is not read.
    */
   public MonitoringSchemaDataSet getDataSet(Map<String,Object> properties)
   {
      // The data set is registered under DATASET_LDAP_AGGOP. get and set pass this same name to
      // LDAPDataSetUtil.getIdsFromPath when they resolve a request.
      MonitoringSchemaDataSet mds = new MonitoringSchemaDataSet(
         LDAPDataSetAggregatedOperationsImpl.DATASET_LDAP_AGGOP,
         LDAPDataSetAggregatedOperationsImpl.HELP_DATASET_LDAP_AGGOP,
         true
      );
      // One local variable is reused for every data point. Each point is added before the variable
      // is reassigned, so reassigning it does not affect points already added.
      MonitoringSchemaDataPoint mdp;

      // Aggregated operation execution times
      mdp = new MonitoringSchemaDataPoint(
         LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_REPLICAS,
         LDAPDataSetAggregatedOperationsImpl.HELP_DATAPOINT_LDAP_AGGOP_REPLICAS
      );
      mds.addDataPoint(mdp);

      mdp = new MonitoringSchemaDataPoint(
         LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_TOTAL,
         LDAPDataSetAggregatedOperationsImpl.HELP_DATAPOINT_LDAP_AGGOP_TOTAL
      );
      mds.addDataPoint(mdp);

      mdp = new MonitoringSchemaDataPoint(
         LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_MIN,
         LDAPDataSetAggregatedOperationsImpl.HELP_DATAPOINT_LDAP_AGGOP_MIN
      );
      mds.addDataPoint(mdp);

      mdp = new MonitoringSchemaDataPoint(
         LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_MAX,
         LDAPDataSetAggregatedOperationsImpl.HELP_DATAPOINT_LDAP_AGGOP_MAX
      );
      mds.addDataPoint(mdp);

      mdp = new MonitoringSchemaDataPoint(
         LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_MEAN,
         LDAPDataSetAggregatedOperationsImpl.HELP_DATAPOINT_LDAP_AGGOP_MEAN
      );
      mds.addDataPoint(mdp);

	  // Totals of operation counts
	  mdp = new MonitoringSchemaDataPoint(
         LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_TOTALCOUNT_CREATECONN,
         LDAPDataSetAggregatedOperationsImpl.HELP_DATAPOINT_LDAP_AGGOP_TOTALCOUNT_CREATECONN
      );
      mds.addDataPoint(mdp);

      mdp = new MonitoringSchemaDataPoint(
         LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_TOTALCOUNT_CLOSECONN,
         LDAPDataSetAggregatedOperationsImpl.HELP_DATAPOINT_LDAP_AGGOP_TOTALCOUNT_CLOSECONN
      );
      mds.addDataPoint(mdp);

      mdp = new MonitoringSchemaDataPoint(
         LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_TOTALCOUNT_SEARCH,
         LDAPDataSetAggregatedOperationsImpl.HELP_DATAPOINT_LDAP_AGGOP_TOTALCOUNT_SEARCH
      );
      mds.addDataPoint(mdp);

      mdp = new MonitoringSchemaDataPoint(
         LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_TOTALCOUNT_GETOBJECT,
         LDAPDataSetAggregatedOperationsImpl.HELP_DATAPOINT_LDAP_AGGOP_TOTALCOUNT_GETOBJECT
      );
      mds.addDataPoint(mdp);

      mdp = new MonitoringSchemaDataPoint(
         LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_TOTALCOUNT_MODIFYOBJECT,
         LDAPDataSetAggregatedOperationsImpl.HELP_DATAPOINT_LDAP_AGGOP_TOTALCOUNT_MODIFYOBJECT
      );
      mds.addDataPoint(mdp);

      mdp = new MonitoringSchemaDataPoint(
         LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_TOTALCOUNT_CREATEOBJECT,
         LDAPDataSetAggregatedOperationsImpl.HELP_DATAPOINT_LDAP_AGGOP_TOTALCOUNT_CREATEOBJECT
      );
      mds.addDataPoint(mdp);

      mdp = new MonitoringSchemaDataPoint(
         LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_TOTALCOUNT_DELETEOBJECT,
         LDAPDataSetAggregatedOperationsImpl.HELP_DATAPOINT_LDAP_AGGOP_TOTALCOUNT_DELETEOBJECT
      );
      mds.addDataPoint(mdp);

      mdp = new MonitoringSchemaDataPoint(
         LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_TOTALCOUNT_EXTOP,
         LDAPDataSetAggregatedOperationsImpl.HELP_DATAPOINT_LDAP_AGGOP_TOTALCOUNT_EXTOP
      );
      mds.addDataPoint(mdp);

      mdp = new MonitoringSchemaDataPoint(
         LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_TOTALCOUNT_REBINDCONN,
         LDAPDataSetAggregatedOperationsImpl.HELP_DATAPOINT_LDAP_AGGOP_TOTALCOUNT_REBINDCONN
      );
      mds.addDataPoint(mdp);

      mdp = new MonitoringSchemaDataPoint(
         LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_TOTALCOUNT_PWDRETRIEVAL,
         LDAPDataSetAggregatedOperationsImpl.HELP_DATAPOINT_LDAP_AGGOP_TOTALCOUNT_PWDRETRIEVAL
      );
      mds.addDataPoint(mdp);

      mdp = new MonitoringSchemaDataPoint(
         LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_PER_SECOND_ALL,
         LDAPDataSetAggregatedOperationsImpl.HELP_DATAPOINT_LDAP_AGGOP_PER_SECOND_ALL
      );
      mds.addDataPoint(mdp);

      mdp = new MonitoringSchemaDataPoint(
         LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_PER_SECOND_CREATECONN,
         LDAPDataSetAggregatedOperationsImpl.HELP_DATAPOINT_LDAP_AGGOP_PER_SECOND_CREATECONN
      );
      mds.addDataPoint(mdp);

      mdp = new MonitoringSchemaDataPoint(
         LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_PER_SECOND_CLOSECONN,
         LDAPDataSetAggregatedOperationsImpl.HELP_DATAPOINT_LDAP_AGGOP_PER_SECOND_CLOSECONN
      );
      mds.addDataPoint(mdp);

      mdp = new MonitoringSchemaDataPoint(
         LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_PER_SECOND_SEARCH,
         LDAPDataSetAggregatedOperationsImpl.HELP_DATAPOINT_LDAP_AGGOP_PER_SECOND_SEARCH
      );
      mds.addDataPoint(mdp);

      mdp = new MonitoringSchemaDataPoint(
         LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_PER_SECOND_GETOBJECT,
         LDAPDataSetAggregatedOperationsImpl.HELP_DATAPOINT_LDAP_AGGOP_PER_SECOND_GETOBJECT
      );
      mds.addDataPoint(mdp);

      mdp = new MonitoringSchemaDataPoint(
         LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_PER_SECOND_MODIFYOBJECT,
         LDAPDataSetAggregatedOperationsImpl.HELP_DATAPOINT_LDAP_AGGOP_PER_SECOND_MODIFYOBJECT
      );
      mds.addDataPoint(mdp);

      mdp = new MonitoringSchemaDataPoint(
         LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_PER_SECOND_CREATEOBJECT,
         LDAPDataSetAggregatedOperationsImpl.HELP_DATAPOINT_LDAP_AGGOP_PER_SECOND_CREATEOBJECT
      );
      mds.addDataPoint(mdp);

      mdp = new MonitoringSchemaDataPoint(
         LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_PER_SECOND_DELETEOBJECT,
         LDAPDataSetAggregatedOperationsImpl.HELP_DATAPOINT_LDAP_AGGOP_PER_SECOND_DELETEOBJECT
      );
      mds.addDataPoint(mdp);

      mdp = new MonitoringSchemaDataPoint(
         LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_PER_SECOND_EXTOP,
         LDAPDataSetAggregatedOperationsImpl.HELP_DATAPOINT_LDAP_AGGOP_PER_SECOND_EXTOP
      );
      mds.addDataPoint(mdp);

      mdp = new MonitoringSchemaDataPoint(
         LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_PER_SECOND_REBINDCONN,
         LDAPDataSetAggregatedOperationsImpl.HELP_DATAPOINT_LDAP_AGGOP_PER_SECOND_REBINDCONN
      );
      mds.addDataPoint(mdp);

      mdp = new MonitoringSchemaDataPoint(
         LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_PER_SECOND_PWDRETRIEVAL,
         LDAPDataSetAggregatedOperationsImpl.HELP_DATAPOINT_LDAP_AGGOP_PER_SECOND_PWDRETRIEVAL
      );
      mds.addDataPoint(mdp);

      // This is the only constructor call here with a third argument of true, and it builds the
      // one point that set accepts.
      mdp = new MonitoringSchemaDataPoint(
         LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_PER_SECOND_SAMPLE_INTERVAL,
         LDAPDataSetAggregatedOperationsImpl.HELP_DATAPOINT_LDAP_AGGOP_PER_SECOND_SAMPLE_INTERVAL,
         true
      );
      mds.addDataPoint(mdp);

      // A fresh instance serves as well as this one, because the class has no instance fields and
      // every handler works only from its arguments.
      mds.setMonitoringDataSetImpl( new LDAPDataSetAggregatedOperationsImpl() );
      return mds;
   }


   /**
    * Handles a read request by appending one line per data point to sb and then a final [status]
    * success line. Each line uses the separator and line end that OSPMonitoringUtil returns for
    * the client's media type. The properties map is not read, and caches is only passed on to
    * LDAPDataSetUtil.
    */
   @Override
   public void get(StringBuilder sb, Map<String,Object> properties, Map<String,Object> caches, MonitoringParsedPath mpp)
   {
      // clientType decides the separator and line-end strings for every line this method writes.
      MediaType clientType;
      LDAPSource fs;
      String [] sids;

      // Grab the client type
      clientType = mpp.getOutputType();

      // Get the source id in our path
      sids = LDAPDataSetUtil.getIdsFromPath(sb,caches,mpp,LDAPDataSetAggregatedOperationsImpl.DATASET_LDAP_AGGOP);
      // When no ids or no source can be resolved, the method returns without writing any data
      // lines or the status line. Any response text for that case is left to LDAPDataSetUtil,
      // which is given sb.
      if (null == sids)
         return;
      // Only the first id taken from the path is used to look up the source; any further ids are
      // ignored here.
      fs = LDAPDataSetUtil.getLDAPSource(sb,caches,mpp,sids[0]);
      if (null == fs)
         return;

      // Calculated aggregations
      long aggReplicas = 0;
      // aggMin starts at Long.MAX_VALUE so that the first Math.min takes the first key's minimum.
      // With an empty map it stays at that value and is written as 9223372036854775807. aggMax
      // starts at 0, so if every maximum were negative the output would still be 0.
      long aggTotal = 0;
      long aggMin   = Long.MAX_VALUE;
      long aggMax   = 0;
      long aggMean  = 0;
      List<Long> aggMeans = new ArrayList<Long>();
      // The map holds a list of statistics under each key. Each key adds exactly one to the
      // replica count, however long its list is.
      Map<String,List<Spectrometer.BasicStatistics>> statsMap = fs.statisticsAllOperations();
      for (String qt : statsMap.keySet())
      {
         List<Spectrometer.BasicStatistics> stats = statsMap.get(qt);
         // Only the first entry of each list is read, so later entries in a list have no effect on
         // any aggregate.
         Spectrometer.BasicStatistics stat = stats.get(0);
         aggReplicas++;
         // The event counts are summed across keys; for example, keys with 1000, 250 and 0 events
         // give a total of 1250.
         aggTotal += stat.getNumericEventCount();
         aggMin = Math.min(aggMin,stat.getMinimum());
         aggMax = Math.max(aggMax,stat.getMaximum());
         // Each key's mean is stored separately so that the averaging below gives every key equal
         // weight.
         aggMeans.add(new Long(stat.getMean()));
      }
      // The per-key means are summed and then divided by the number of keys. A key with 1 event at
      // mean 100 and a key with 999 events at mean 10 give (100 + 10) / 2 = 55, not the
      // event-weighted 10.09. The long division truncates: means 10, 20 and 35 give 65 / 3 = 21.
      if (0 != aggMeans.size())
         for (int i = 0;  i < aggMeans.size();  i++)
            aggMean += aggMeans.get(i);
      // This second size check prevents division by zero when the map is empty, leaving aggMean at
      // 0.
      if (0 != aggMeans.size())
         aggMean = aggMean / aggMeans.size();

      // The per-operation totals come from separate counters on the source, not from statsMap.
      // Nothing here ties their sum to aggTotal.
      long totalCreateConn = fs.totalCountCreateConnections();
      long totalCloseConn = fs.totalCountCloseConnections();
      long totalSearch = fs.totalCountSearchOperations();
      long totalGetObject = fs.totalCountGetObjectOperations();
      long totalModifyObject = fs.totalCountModifyObjectOperations();
      long totalCreateObject = fs.totalCountCreateObjectOperations();
      long totalDeleteObject = fs.totalCountDeleteObjectOperations();
      long totalExtOp = fs.totalCountExtOperations();
      long totalRebindConn = fs.totalCountRebindConnectionOperations();
      long totalPwdRetrieval = fs.totalCountPasswordRetrievalOperations();

      // Write out the values
      sb.append(LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_REPLICAS).append(OSPMonitoringUtil.getSeparator(clientType)).append(aggReplicas).append(OSPMonitoringUtil.getLineEnd(clientType));
      sb.append(LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_TOTAL).append(OSPMonitoringUtil.getSeparator(clientType)).append(aggTotal).append(OSPMonitoringUtil.getLineEnd(clientType));
      sb.append(LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_MIN).append(OSPMonitoringUtil.getSeparator(clientType)).append(aggMin).append(OSPMonitoringUtil.getLineEnd(clientType));
      sb.append(LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_MAX).append(OSPMonitoringUtil.getSeparator(clientType)).append(aggMax).append(OSPMonitoringUtil.getLineEnd(clientType));
      sb.append(LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_MEAN).append(OSPMonitoringUtil.getSeparator(clientType)).append(aggMean).append(OSPMonitoringUtil.getLineEnd(clientType));
      sb.append(LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_TOTALCOUNT_CREATECONN).append(OSPMonitoringUtil.getSeparator(clientType)).append(totalCreateConn).append(OSPMonitoringUtil.getLineEnd(clientType));
      sb.append(LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_TOTALCOUNT_CLOSECONN).append(OSPMonitoringUtil.getSeparator(clientType)).append(totalCloseConn).append(OSPMonitoringUtil.getLineEnd(clientType));
      sb.append(LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_TOTALCOUNT_SEARCH).append(OSPMonitoringUtil.getSeparator(clientType)).append(totalSearch).append(OSPMonitoringUtil.getLineEnd(clientType));
      sb.append(LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_TOTALCOUNT_GETOBJECT).append(OSPMonitoringUtil.getSeparator(clientType)).append(totalGetObject).append(OSPMonitoringUtil.getLineEnd(clientType));
      sb.append(LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_TOTALCOUNT_MODIFYOBJECT).append(OSPMonitoringUtil.getSeparator(clientType)).append(totalModifyObject).append(OSPMonitoringUtil.getLineEnd(clientType));
      sb.append(LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_TOTALCOUNT_CREATEOBJECT).append(OSPMonitoringUtil.getSeparator(clientType)).append(totalCreateObject).append(OSPMonitoringUtil.getLineEnd(clientType));
      sb.append(LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_TOTALCOUNT_DELETEOBJECT).append(OSPMonitoringUtil.getSeparator(clientType)).append(totalDeleteObject).append(OSPMonitoringUtil.getLineEnd(clientType));
      sb.append(LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_TOTALCOUNT_EXTOP).append(OSPMonitoringUtil.getSeparator(clientType)).append(totalExtOp).append(OSPMonitoringUtil.getLineEnd(clientType));
      // Here password retrieval is written before rebind, while getDataSet registers rebind first.
      sb.append(LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_TOTALCOUNT_PWDRETRIEVAL).append(OSPMonitoringUtil.getSeparator(clientType)).append(totalPwdRetrieval).append(OSPMonitoringUtil.getLineEnd(clientType));
      sb.append(LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_TOTALCOUNT_REBINDCONN).append(OSPMonitoringUtil.getSeparator(clientType)).append(totalRebindConn).append(OSPMonitoringUtil.getLineEnd(clientType));
      // None of the per-second values were read earlier, so each one is whatever the source
      // returns at the moment of this append.
      sb.append(LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_PER_SECOND_ALL).append(OSPMonitoringUtil.getSeparator(clientType)).append(fs.getPerSecondAllOperations()).append(OSPMonitoringUtil.getLineEnd(clientType));
      sb.append(LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_PER_SECOND_CREATECONN).append(OSPMonitoringUtil.getSeparator(clientType)).append(fs.getPerSecondCreateConnOperations()).append(OSPMonitoringUtil.getLineEnd(clientType));
      sb.append(LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_PER_SECOND_CLOSECONN).append(OSPMonitoringUtil.getSeparator(clientType)).append(fs.getPerSecondCloseConnOperations()).append(OSPMonitoringUtil.getLineEnd(clientType));
      sb.append(LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_PER_SECOND_SEARCH).append(OSPMonitoringUtil.getSeparator(clientType)).append(fs.getPerSecondSearchOperations()).append(OSPMonitoringUtil.getLineEnd(clientType));
      sb.append(LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_PER_SECOND_GETOBJECT).append(OSPMonitoringUtil.getSeparator(clientType)).append(fs.getPerSecondGetObjectOperations()).append(OSPMonitoringUtil.getLineEnd(clientType));
      sb.append(LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_PER_SECOND_MODIFYOBJECT).append(OSPMonitoringUtil.getSeparator(clientType)).append(fs.getPerSecondModifyObjectOperations()).append(OSPMonitoringUtil.getLineEnd(clientType));
      sb.append(LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_PER_SECOND_CREATEOBJECT).append(OSPMonitoringUtil.getSeparator(clientType)).append(fs.getPerSecondCreateObjectOperations()).append(OSPMonitoringUtil.getLineEnd(clientType));
      sb.append(LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_PER_SECOND_DELETEOBJECT).append(OSPMonitoringUtil.getSeparator(clientType)).append(fs.getPerSecondDeleteObjectOperations()).append(OSPMonitoringUtil.getLineEnd(clientType));
      sb.append(LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_PER_SECOND_EXTOP).append(OSPMonitoringUtil.getSeparator(clientType)).append(fs.getPerSecondExtOperationOperations()).append(OSPMonitoringUtil.getLineEnd(clientType));
      sb.append(LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_PER_SECOND_REBINDCONN).append(OSPMonitoringUtil.getSeparator(clientType)).append(fs.getPerSecondRebindConnOperations()).append(OSPMonitoringUtil.getLineEnd(clientType));
      sb.append(LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_PER_SECOND_PWDRETRIEVAL).append(OSPMonitoringUtil.getSeparator(clientType)).append(fs.getPerSecondPasswordRetrievalOperations()).append(OSPMonitoringUtil.getLineEnd(clientType));
      // The current sampling interval is written alongside the rates. It is the only value in this
      // data set that set can change.
      sb.append(LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_PER_SECOND_SAMPLE_INTERVAL).append(OSPMonitoringUtil.getSeparator(clientType)).append(fs.getPerSecondSamplingInterval()).append(OSPMonitoringUtil.getLineEnd(clientType));
      // The status line is appended only after every data line, so it appears only when this
      // method has written the full set of values.
      sb.append("[status]").append(OSPMonitoringUtil.getSeparator(clientType)).append("success").append(OSPMonitoringUtil.getLineEnd(clientType));
      return;
   }


   /**
    * Handles a write request. The per-second sampling interval is the only writable data point;
    * its new value is parsed as a long and handed to the source. The source is looked up the same
    * way get does it, with the same early returns on null.
    */
   @Override
   public void set(StringBuilder sb, Map<String,Object> properties, Map<String,Object> caches, MonitoringParsedPath mpp)
   {
      MediaType clientType;
      LDAPSource fs;
      String [] sids;

      // Grab the client type
      clientType = mpp.getOutputType();

      // Get the source id in our path
      sids = LDAPDataSetUtil.getIdsFromPath(sb,caches,mpp,LDAPDataSetAggregatedOperationsImpl.DATASET_LDAP_AGGOP);
      if (null == sids)
         return;
      fs = LDAPDataSetUtil.getLDAPSource(sb,caches,mpp,sids[0]);
      if (null == fs)
         return;

      // Extract all the expected parameters from parsedPath
      MonitoringSchemaDataPoint dp = mpp.getDataPoint();
      // A missing data point or a missing value appends a failure but does not return. Whether
      // anything more is written depends on the checks that follow.
      if (null == dp)
         OSPMonitoringUtil.showFailure(sb,"noDataPoint",clientType);
      String valueTo = mpp.getValueToBeSet();
      // If a data point is present but the value is missing, the interval branch still runs.
      // Long.parseLong(null) then throws NumberFormatException, so the client receives
      // valueNotFound followed by badNumberFormat.
      if (null == valueTo)
         OSPMonitoringUtil.showFailure(sb,"valueNotFound",clientType);

      // Implement the individual set()
      if (dp != null) {
         String sdp_Name = dp.getName();
         // The name must match exactly, including case. Any other data point, including every
         // read-only one in this data set, results in unknownDataPoint.
         if (sdp_Name.equals(LDAPDataSetAggregatedOperationsImpl.DATAPOINT_LDAP_AGGOP_PER_SECOND_SAMPLE_INTERVAL)) {
            try {
               // Long.parseLong accepts only an optional sign followed by decimal digits. Input
               // such as 1.5, 5000ms, or a number beyond Long.MAX_VALUE goes to the catch below.
               // No range check is made here, so zero or negative intervals are passed to the
               // source as they are.
               fs.setPerSecondSamplingInterval(Long.parseLong(valueTo));
               // Success is written only after setPerSecondSamplingInterval returns without
               // throwing.
               sb.append("[status]").append(OSPMonitoringUtil.getSeparator(clientType)).append("success").append(OSPMonitoringUtil.getLineEnd(clientType));
            } catch(NumberFormatException nfe) {
               OSPMonitoringUtil.showFailure(sb,"badNumberFormat",clientType);
            }
         } else {
            OSPMonitoringUtil.showFailure(sb,"unknownDataPoint",clientType);
         }
      }
   }


   /**
    * Every reset request is refused. Only the output type is read from the path, and a
    * dataSetDoesNotSupportReset failure is appended without looking up the source.
    */
   @Override
   public void reset(StringBuilder sb, Map<String,Object> properties, Map<String,Object> caches, MonitoringParsedPath mpp)
   {
      MediaType clientType;

      // Grab the client type
      clientType = mpp.getOutputType();

      // This data set does not support reset
      OSPMonitoringUtil.showFailure(sb,"dataSetDoesNotSupportReset",clientType);
      return;
   }
}
