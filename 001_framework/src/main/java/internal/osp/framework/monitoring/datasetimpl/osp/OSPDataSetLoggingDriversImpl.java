package internal.osp.framework.monitoring.datasetimpl.osp;

import internal.atlaslite.jcce.logging.DriverHandle;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.monitoring.api.IMonitoringDataSetImpl;
import internal.osp.framework.monitoring.api.MonitoringParsedPath;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataPoint;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.framework.monitoring.api.OSPMonitoringUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 *****************************************************************************************
 * This data set returns a list of configured logging drivers and the associated status of
 * the logging drivers.
 *****************************************************************************************
 */
public class OSPDataSetLoggingDriversImpl
implements IMonitoringDataSetImpl {
    //=============================================================================================
    // dataSet: Logging Drivers
    //=============================================================================================
    
    public static final String DATASET_LOGS = "logs";
    /**
     * These names are emitted as output keys, and per-driver lines append ".<driverIndex>" to
     * them. Renaming one changes what monitoring clients receive.
     */
    public static final String DATAPOINT_LOGS_DRIVER_COUNT = "logsDriverCount";
    
    // General driver parameters
    public static final String  DATAPOINT_LOGS_HANDLE                           = "logsHandle";
    public static final String  DATAPOINT_LOGS_USAGECOUNT                       = "logsUsageCount";
    public static final String  DATAPOINT_LOGS_ID                               = "logsId";
    public static final String  DATAPOINT_LOGS_DISPLAYNAME                      = "logsDisplayName";
    public static final String  DATAPOINT_LOGS_ACTIVE                           = "logsActive";
    public static final String  DATAPOINT_LOGS_TYPE                             = "logsType";
    public static final String  DATAPOINT_LOGS_IMPL                             = "logsImpl";
    public static final String  DATAPOINT_LOGS_DESTINATION                      = "logsDestination";
    public static final String  DATAPOINT_LOGS_LEVEL                            = "logsLevel";
    public static final String  DATAPOINT_LOGS_INITIALIZATION_ERROR             = "logsInitializationError";
    public static final String  DATAPOINT_LOGS_INITIALIZATION_WARNING           = "logsInitializationWarning";
    public static final String  DATAPOINT_LOGS_INITIALIZATION_INFORMATION       = "logsInitializationInformation";
    
    // Statistics gathered by the driver (if any)
    public static final String  DATAPOINT_LOGS_INTERVAL                         = "logsInterval";
    public static final String  DATAPOINT_LOGS_INTERVAL_PENETRATION             = "logsIntervalPenetration";
    public static final String  DATAPOINT_LOGS_INTERVAL_LOG_COUNT               = "logsIntervalLogCount";
    public static final String  DATAPOINT_LOGS_INTERVAL_LOG_MAX                 = "logsIntervalLogMax";
    public static final String  DATAPOINT_LOGS_INTERVAL_LOG_MIN                 = "logsIntervalLogMin";
    public static final String  DATAPOINT_LOGS_INTERVAL_LOG_MEAN                = "logsIntervalLogMean";
    public static final String  DATAPOINT_LOGS_TOTAL_ISLOGGABLE                 = "logsTotalIsLoggable";
    public static final String  DATAPOINT_LOGS_TOTAL_LOGGED                     = "logsTotalLogged";
    public static final String  DATAPOINT_LOGS_TOTAL_ISAUDITABLE                = "logsTotalAudit";
    public static final String  DATAPOINT_LOGS_TOTAL_AUDITED                    = "logsTotalAudited";
    
    // General driver parameters
    private static final String HELP_DATASET_LOGS                               = "Contains data items about all registered logging drivers. This displays raw driver data with no indication as to the tenant or service that is using the driver. No data in this dataSet may be reset or set.";
    /**
     * These help texts are shown only through the schema built in getDataSet(), next to the
     * matching dataPoint names.
     */
    public static final String  HELP_DATAPOINT_LOGS_DRIVER_COUNT                = "The logging driver count.";
    public static final String  HELP_DATAPOINT_LOGS_HANDLE                      = "The unique logging driver identifier.";
    public static final String  HELP_DATAPOINT_LOGS_USAGECOUNT                  = "If a logging driver is \"shareable\", it may be \"reused\" to fulfill multiple configuration requests for logging drivers. This parameter is the number of logging driver configurations that this driver is being used to fulfill.";
    public static final String  HELP_DATAPOINT_LOGS_ID                          = "The unique identifier of the logg logging driver.";
    public static final String  HELP_DATAPOINT_LOGS_DISPLAYNAME                 = "The display name of the logg logging driver.";
    public static final String  HELP_DATAPOINT_LOGS_ACTIVE                      = "The current operating state of the logging driver: active or inactive.";
    public static final String  HELP_DATAPOINT_LOGS_TYPE                        = "The logging driver type. Possible values are: \"file\" or \"audit\".";
    public static final String  HELP_DATAPOINT_LOGS_IMPL                        = "The Java implementation class of the logging drivers";
    public static final String  HELP_DATAPOINT_LOGS_DESTINATION                 = "The final destination for logged data be it a file system location, the console, or an audit server.";
    public static final String  HELP_DATAPOINT_LOGS_LEVEL                       = "The logging level. The level will be expressed using the level type native to the logging driver";
    public static final String  HELP_DATAPOINT_LOGS_INITIALIZATION_ERROR        = "The error(s) that occurred attempting to initialize this logging driver";
    public static final String  HELP_DATAPOINT_LOGS_INITIALIZATION_WARNING      = "The warning(s) that occurred attempting to initialize this logging driver";
    public static final String  HELP_DATAPOINT_LOGS_INITIALIZATION_INFORMATION  = "The informational message(s) that occurred attempting to initialize this logging driver";
    
    // Statistics gathered by the driver (if any)
    public static final String  HELP_DATAPOINT_LOGS_INTERVAL                    = "The time interval, in milliseconds, on which the log driver resets the monitored time data.";
    public static final String  HELP_DATAPOINT_LOGS_INTERVAL_PENETRATION        = "The penetration into the current time interval, in milliseconds, on which the log driver resets the monitored time data.";
    public static final String  HELP_DATAPOINT_LOGS_INTERVAL_LOG_COUNT          = "The total number of log operations performed by this log driver during the last interval.";
    public static final String  HELP_DATAPOINT_LOGS_INTERVAL_LOG_MAX            = "The longest duration, in milliseconds, of a log operation performed during the current interval.";
    public static final String  HELP_DATAPOINT_LOGS_INTERVAL_LOG_MIN            = "The shortest duration, in milliseconds, of a log operation performed during the current interval.";
    public static final String  HELP_DATAPOINT_LOGS_INTERVAL_LOG_MEAN           = "The average duration, in milliseconds, of all log operations performed during the current interval.";
    public static final String  HELP_DATAPOINT_LOGS_TOTAL_ISLOGGABLE            = "The total number of times this logging driver has been queried to see if a given log entry is loggable at a given level. Only valid for file log drivers.";
    public static final String  HELP_DATAPOINT_LOGS_TOTAL_LOGGED                = "The total number of times a log entry has been logged. Only valid for file log drivers.";
    public static final String  HELP_DATAPOINT_LOGS_TOTAL_ISAUDITABLE           = "The total number of times this auditing driver has been queried to see if a given audit entry is auditable at a given level. Only valid for audit log drivers.";
    public static final String  HELP_DATAPOINT_LOGS_TOTAL_AUDITED               = "The total number of times an audit entry has been audited. Only valid for audit log drivers.";
    
    /**
     * The constructor keeps no state, so getDataSet() can create a new instance for every schema
     * it builds.
     */
    public OSPDataSetLoggingDriversImpl() {
    }

    //=============================================================================================
    // IMonitoringDataSetImpl APIs
    //=============================================================================================

    /***************************************************************************************
     * Builds the schema of the logging drivers dataSet.
     * 
     * @return The dataSet describing the logging driver dataPoints.
     ***************************************************************************************/
    @Override
    public MonitoringSchemaDataSet getDataSet(Map<String, Object> bindlings) {
        // Identify our schema
        MonitoringSchemaDataSet dataSet = new MonitoringSchemaDataSet(DATASET_LOGS, HELP_DATASET_LOGS);
        // These dataPoints only describe the schema with their help texts. What get() emits for
        // each driver is decided separately, by the lookups in get().
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LOGS_DRIVER_COUNT,                HELP_DATAPOINT_LOGS_DRIVER_COUNT));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LOGS_HANDLE,                      HELP_DATAPOINT_LOGS_HANDLE));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LOGS_USAGECOUNT,                  HELP_DATAPOINT_LOGS_USAGECOUNT));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LOGS_ID,                          HELP_DATAPOINT_LOGS_ID));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LOGS_DISPLAYNAME,                 HELP_DATAPOINT_LOGS_DISPLAYNAME));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LOGS_ACTIVE,                      HELP_DATAPOINT_LOGS_ACTIVE));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LOGS_TYPE,                        HELP_DATAPOINT_LOGS_TYPE));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LOGS_IMPL,                        HELP_DATAPOINT_LOGS_IMPL));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LOGS_DESTINATION,                 HELP_DATAPOINT_LOGS_DESTINATION));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LOGS_LEVEL,                       HELP_DATAPOINT_LOGS_LEVEL));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LOGS_INITIALIZATION_ERROR,        HELP_DATAPOINT_LOGS_INITIALIZATION_ERROR));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LOGS_INITIALIZATION_WARNING,      HELP_DATAPOINT_LOGS_INITIALIZATION_WARNING));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LOGS_INITIALIZATION_INFORMATION,  HELP_DATAPOINT_LOGS_INITIALIZATION_INFORMATION));
        // Statistics gathered by the driver (if any)
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LOGS_INTERVAL,                    HELP_DATAPOINT_LOGS_INTERVAL));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LOGS_INTERVAL_PENETRATION,        HELP_DATAPOINT_LOGS_INTERVAL_PENETRATION));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LOGS_INTERVAL_LOG_COUNT,          HELP_DATAPOINT_LOGS_INTERVAL_LOG_COUNT));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LOGS_INTERVAL_LOG_MAX,            HELP_DATAPOINT_LOGS_INTERVAL_LOG_MAX));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LOGS_INTERVAL_LOG_MIN,            HELP_DATAPOINT_LOGS_INTERVAL_LOG_MIN));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LOGS_INTERVAL_LOG_MEAN,           HELP_DATAPOINT_LOGS_INTERVAL_LOG_MEAN));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LOGS_TOTAL_ISLOGGABLE,            HELP_DATAPOINT_LOGS_TOTAL_ISLOGGABLE));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LOGS_TOTAL_LOGGED,                HELP_DATAPOINT_LOGS_TOTAL_LOGGED));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LOGS_TOTAL_ISAUDITABLE,           HELP_DATAPOINT_LOGS_TOTAL_ISAUDITABLE));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_LOGS_TOTAL_AUDITED,               HELP_DATAPOINT_LOGS_TOTAL_AUDITED));
        // The schema carries its own new instance as the handler for this dataSet. That works
        // because this class holds no per-instance state.
        dataSet.setMonitoringDataSetImpl(new OSPDataSetLoggingDriversImpl());
        return dataSet;
    }
    
    /***************************************************************************************
     * Appends the data of all logging drivers visible from the binding (the tenant's drivers
     * or, without a tenant, all drivers of the system) to the payload, followed by a success
     * status. Appends an internal error if no drivers could be retrieved.
     * 
     * @param dataPayload The data payload to append any data to
     * @param getParams The request parameters.
     * @param bindings A hashmap of binddata -- any data relevant to the scope of the binding.
     * @param parsedPath The path of the resource from which the operation is performed.
     ***************************************************************************************/
    @Override
    public void get(StringBuilder dataPayload, Map<String, Object> getParams, Map<String, Object> bindings, MonitoringParsedPath parsedPath) {
        // The output type decides the separator and line end for every line written below,
        // including the failure message.
        MediaType outputType = parsedPath.getOutputType();
        OSPContext context = getOSPContext(bindings);
        OSPTenant tenant = getTenant(bindings);
        Collection<? extends DriverHandle> drivers = null;
        // A tenant in the bindings takes precedence over the context. That restricts the listing
        // to the tenant's own drivers, while the context path lists every driver in the system.
        if (null != tenant) {
            drivers = tenant.getAllLoggingDriverHandles();              // <-- Only retrieves the logging drivers used by the current tenancy
            
        // Get all log drivers in use by the system
        } else if (null != context) {
            drivers = OSPLogging.getAllLoggingDriverHandles();          // <-- Retrieves ALL logging drivers registered in the system including tenants
        }
        // Drivers stay null only when the bindings hold neither a tenant nor a context. In that
        // case the payload gets an internalError failure and no success status. An empty
        // collection is not a failure: it yields a driver count of 0 followed by success.
        if (null == drivers) {
            OSPMonitoringUtil.showFailure(dataPayload, "internalError", outputType);
            return;
        }
        
        // Add the driver count
        dataPayload.append(DATAPOINT_LOGS_DRIVER_COUNT).append(OSPMonitoringUtil.getSeparator(outputType)).append(drivers.size()).append(OSPMonitoringUtil.getLineEnd(outputType));

        // Add data for each driver
        int driverIndex = 0;
        for(DriverHandle driver: drivers) {
            // Get the driver data
            Map<String, Object> data = null;
            // The data source must follow the same tenant-first choice as the driver list above.
            // Otherwise a driver's data would be populated through a different owner than the one
            // that supplied its handle.
            if (null != tenant) {
                data = tenant.populateMonitorData(driver);
            } else if (null != context) {
                data = OSPLogging.populateMonitorData(driver);
            }

            // We want to take our collection and organize the available data as numbered param list
            Map<String, Object> driverData        = new HashMap<String, Object>();
            // A TreeMap keeps driver-specific keys in sorted string order, so they are emitted in
            // a stable order. That order is lexicographic, not numeric: "logsX10" sorts before
            // "logsX2".
            Map<String, Object> driverSpecificData = new TreeMap<String, Object>();
            // A TreeMap groups the initialization messages by prefix and orders them by key: all
            // InitializationError entries, then InitializationInformation, then
            // InitializationWarning. Numbered keys sort as strings, so "InitializationError10"
            // comes before "InitializationError2".
            Map<String, Object> initializationData = new TreeMap<String, Object>();
            // Every entry returned for the driver is sorted into one of three maps:
            // driver-specific data, initialization messages, or the main driver data.
            Set<String> keys = data.keySet();
            for(String key: keys) {
                String dataKey = key;
                // A key may carry the {$LOGGERNUMBER} placeholder, which is replaced by this
                // driver's position in the iteration. For example, "Queue{$LOGGERNUMBER}" for the
                // third driver (driverIndex 2) becomes "Queue2". All later prefix tests and name
                // lookups see the replaced key, not the raw one.
                if (-1 != key.indexOf("{$LOGGERNUMBER}")) {
                    dataKey = key.replace("{$LOGGERNUMBER}", "" + driverIndex);
                }
                
                // This is a special driver specific data case. We break this out into a 
                // separate map so we can add it last
                if (dataKey.startsWith("DriverSpecific:")) {
                    // A driver-specific key loses its "DriverSpecific:" prefix and gains the
                    // dataSet name, so "DriverSpecific:QueueDepth" becomes "logsQueueDepth".
                    // Unlike the general dataPoints, no ".<driverIndex>" is appended later. A
                    // per-driver suffix exists only if the driver put {$LOGGERNUMBER} in the key.
                    dataKey = dataKey.substring("DriverSpecific:".length());
                    dataKey = DATASET_LOGS + dataKey;
                    driverSpecificData.put(dataKey, data.get(key));
                
                // These get added later because it is important to be ordered. We want to collect
                // them here for now.
                } else if (dataKey.startsWith("InitializationError") || dataKey.startsWith("InitializationWarning") || dataKey.startsWith("InitializationInformation")) {
                    initializationData.put(dataKey, data.get(key));
                
                // The main driver data
                } else {
                    driverData.put(dataKey, data.get(key));
                }
            }
            
            // Add a unique driver ID.
            String value = getStringValue("Id",  driverData);
            // Id and DisplayName are written only when StringUtil reports them as defined. The
            // fields below are written whenever the key is present, so an empty value still
            // produces a line for them.
            if (StringUtil.isDefined(value)) {
                dataPayload.append(DATAPOINT_LOGS_ID).append(".").append(driverIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(value).append(OSPMonitoringUtil.getLineEnd(outputType));
            }
            
            // Add a driver display name.
            value = getStringValue("DisplayName",  driverData);
            if (StringUtil.isDefined(value)) {
                dataPayload.append(DATAPOINT_LOGS_DISPLAYNAME).append(".").append(driverIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(value).append(OSPMonitoringUtil.getLineEnd(outputType));
            }

            // Add the unique driver handle.
            dataPayload.append(DATAPOINT_LOGS_HANDLE).append(".").append(driverIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(driver.getId()).append(OSPMonitoringUtil.getLineEnd(outputType));
            
            // Add the driver usage count.
            dataPayload.append(DATAPOINT_LOGS_USAGECOUNT).append(".").append(driverIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(driver.getUsageCount()).append(OSPMonitoringUtil.getLineEnd(outputType));

            // Add the active state.
            value = getStringValue("Active",  driverData);
            if (null != value) {
                dataPayload.append(DATAPOINT_LOGS_ACTIVE).append(".").append(driverIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(value).append(OSPMonitoringUtil.getLineEnd(outputType));
            }
            
            // Add the driver type.
            value = getStringValue("Type",  driverData);
            if (null != value) {
                dataPayload.append(DATAPOINT_LOGS_TYPE).append(".").append(driverIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(value).append(OSPMonitoringUtil.getLineEnd(outputType));
            }

            // Add the driver implementation.
            value = getStringValue("Impl",  driverData);
            if (null != value) {
                dataPayload.append(DATAPOINT_LOGS_IMPL).append(".").append(driverIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(value).append(OSPMonitoringUtil.getLineEnd(outputType));
            }
 
            // Add the destination.
            value = getStringValue("Destination",  driverData);
            if (null != value) {
                dataPayload.append(DATAPOINT_LOGS_DESTINATION).append(".").append(driverIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(value).append(OSPMonitoringUtil.getLineEnd(outputType));
            }

            // Add the logging level.
            value = getStringValue("Level",  driverData);
            if (null != value) {
                dataPayload.append(DATAPOINT_LOGS_LEVEL).append(".").append(driverIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(value).append(OSPMonitoringUtil.getLineEnd(outputType));
            }

            // Add the initialization data generated by the driver
            keys = initializationData.keySet();
            // Each initialization entry is written under the generic error, warning or information
            // dataPoint with this driver's suffix. If there are several messages of one kind, they
            // produce repeated dataPoint names in key order.
            for(String key: keys) {
                value = getStringValue(key, initializationData);
                if (key.startsWith("InitializationError")) {
                    dataPayload.append(DATAPOINT_LOGS_INITIALIZATION_ERROR).append(".").append(driverIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(value).append(OSPMonitoringUtil.getLineEnd(outputType));
                } else if (key.startsWith("InitializationWarning")) {
                    dataPayload.append(DATAPOINT_LOGS_INITIALIZATION_WARNING).append(".").append(driverIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(value).append(OSPMonitoringUtil.getLineEnd(outputType));
                } else if (key.startsWith("InitializationInformation")) {
                    dataPayload.append(DATAPOINT_LOGS_INITIALIZATION_INFORMATION).append(".").append(driverIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(value).append(OSPMonitoringUtil.getLineEnd(outputType));
                }
            }
            value = getStringValue("InitializationError", driverData);
            if (null != value) {
                dataPayload.append(DATAPOINT_LOGS_INITIALIZATION_ERROR).append(".").append(driverIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(value).append(OSPMonitoringUtil.getLineEnd(outputType));
            }
            
            // Add the monitoring interval.
            value = getStringValue("Interval",  driverData);
            if (null != value) {
                dataPayload.append(DATAPOINT_LOGS_INTERVAL).append(".").append(driverIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(value).append(OSPMonitoringUtil.getLineEnd(outputType));
            }
            
            // Add the monitoring interval penetration.
            value = getStringValue("IntervalPenetration",  driverData);
            if (null != value) {
                dataPayload.append(DATAPOINT_LOGS_INTERVAL_PENETRATION).append(".").append(driverIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(value).append(OSPMonitoringUtil.getLineEnd(outputType));
            }
            
            // Add the monitoring interval log count.
            value = getStringValue("IntervalLogCount",  driverData);
            if (null != value) {
                dataPayload.append(DATAPOINT_LOGS_INTERVAL_LOG_COUNT).append(".").append(driverIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(value).append(OSPMonitoringUtil.getLineEnd(outputType));
            }
            
            // Add the monitoring interval maximum log duration.
            value = getStringValue("IntervalLogMax",  driverData);
            if (null != value) {
                dataPayload.append(DATAPOINT_LOGS_INTERVAL_LOG_MAX).append(".").append(driverIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(value).append(OSPMonitoringUtil.getLineEnd(outputType));
            }
            
            // Add the monitoring interval minimum log duration.
            value = getStringValue("IntervalLogMin",  driverData);
            if (null != value) {
                dataPayload.append(DATAPOINT_LOGS_INTERVAL_LOG_MIN).append(".").append(driverIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(value).append(OSPMonitoringUtil.getLineEnd(outputType));
            }
            
            // Add the monitoring interval mean log duration.
            value = getStringValue("IntervalLogMean",  driverData);
            if (null != value) {
                dataPayload.append(DATAPOINT_LOGS_INTERVAL_LOG_MEAN).append(".").append(driverIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(value).append(OSPMonitoringUtil.getLineEnd(outputType));
            }
            
            // Add the number of auditable queries made to the audit driver
            value = getStringValue("TotalIsAuditable",  driverData);
            if (null != value) {
                dataPayload.append(DATAPOINT_LOGS_TOTAL_ISAUDITABLE).append(".").append(driverIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(value).append(OSPMonitoringUtil.getLineEnd(outputType));
            }
            
            // Add the number of audits performed by the audit driver
            value = getStringValue("TotalAudited",  driverData);
            if (null != value) {
                dataPayload.append(DATAPOINT_LOGS_TOTAL_AUDITED).append(".").append(driverIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(value).append(OSPMonitoringUtil.getLineEnd(outputType));
            }

            // Add the number of loggable queries made to the log driver
            value = getStringValue("TotalIsLoggable",  driverData);
            if (null != value) {
                dataPayload.append(DATAPOINT_LOGS_TOTAL_ISLOGGABLE).append(".").append(driverIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(value).append(OSPMonitoringUtil.getLineEnd(outputType));
            }
            
            // Add the number of logs performed by the log driver
            value = getStringValue("TotalLogged",  driverData);
            if (null != value) {
                dataPayload.append(DATAPOINT_LOGS_TOTAL_LOGGED).append(".").append(driverIndex).append(OSPMonitoringUtil.getSeparator(outputType)).append(value).append(OSPMonitoringUtil.getLineEnd(outputType));
            }
            
            // Add any driver specific data.
            if (0 != driverSpecificData.size()) {
                keys = driverSpecificData.keySet();
                for(String key: keys) {
                    Object dataItem = driverSpecificData.get(key);
                    // A String value becomes one line under its key. A Collection becomes one line
                    // per element, keyed "<key>.<position>". Any other object is written through
                    // toString().
                    if (dataItem instanceof String) {
                        dataPayload.append(key).append(OSPMonitoringUtil.getSeparator(outputType)).append((String)dataItem).append(OSPMonitoringUtil.getLineEnd(outputType));
                    } else if (dataItem instanceof Collection<?>) {
                        Collection<?> list = (Collection<?>) dataItem;
                        int index = 0;
                        // Only String elements are written. The position still advances for
                        // skipped elements, so positions match places in the collection. For
                        // example, ["a", 5, "b"] yields key.0=a and key.2=b.
                        for(Object ent: list) {
                            if (ent instanceof String) {
                                dataPayload.append(key).append(".").append(index).append(OSPMonitoringUtil.getSeparator(outputType)).append(ent.toString()).append(OSPMonitoringUtil.getLineEnd(outputType));
                            }
                            index++;
                        }
                    } else {
                        dataPayload.append(key).append(OSPMonitoringUtil.getSeparator(outputType)).append(dataItem.toString()).append(OSPMonitoringUtil.getLineEnd(outputType));
                    }
                }
            }

            // The increment happens only after every line for this driver has been written, so all
            // of its dataPoints share one suffix. It must stay at the end of the loop body.
            driverIndex++;
        }
        
        // Set the status.
        dataPayload.append("[status]").append(OSPMonitoringUtil.getSeparator(outputType)).append("success").append(OSPMonitoringUtil.getLineEnd(outputType));

    }
    
    /*****************************************************************************************
     * Will get a parameter from the data set.
     * 
     * @param key The key for the parameter to return.
     * @param dataSet The set of parameters sourced from the driver. This map is keyed with 
     * the raw key name -- which is a camel case character representation of the status data 
     * item, ie: InitializationState
     * @return The parameter as a string or null if not present.
     *****************************************************************************************/
    private String getStringValue(String key, Map<String, Object> dataSet) {
        Object value = dataSet.get(key);
        // Values of any type are rendered with toString(). A missing key and a key mapped to null
        // both give null, which the callers treat as absent.
        return (null != value) ? value.toString() : null;
    }

    //=============================================================================================
    // IMonitoringDataSetImpl APIs
    //=============================================================================================
    
    /***************************************************************************************
     * Treat this as a read only monitoring dataSet
     * 
     * @param builder The builder to append the results to
     * @param data The set data to apply
     * @param bindings The data to bind
     * @param path The path for which to perform the set operation
     ***************************************************************************************/
    @Override
    public void set(StringBuilder builder, Map<String, Object> data, Map<String, Object> bindings , MonitoringParsedPath path) {
        // This dataSet is read-only. Every set request is answered with a dataSetDoesNotSupportSet
        // failure, whatever data it carries.
        OSPMonitoringUtil.showFailure(builder, "dataSetDoesNotSupportSet", path.getOutputType());
    }
    
    /***************************************************************************************
     * Resets the monitoring data of the tenant's logging drivers or, without a tenant, of
     * all logging drivers in the system.
     * 
     * @param builder The builder to append the results to
     * @param data The set data to apply
     * @param bindings The data to bind
     * @param path The path for which to perform the reset operation
     ***************************************************************************************/
     @Override
     public void reset(StringBuilder builder, Map<String, Object> data, Map<String, Object> bindings , MonitoringParsedPath path) {
         // Reset uses the same tenant-first scope as get(), so a tenant can only clear its own
         // drivers' statistics. When neither a tenant nor a context is bound, nothing is reset.
         // The builder is never written to on any path.
         OSPContext context = getOSPContext(bindings);
         OSPTenant tenant = getTenant(bindings);
         if (null != tenant) {
             tenant.resetMonitorData();                             // <-- Tenant
             
         // Reset data on all log drivers in use by the system
         } else if (null != context) {
             OSPLogging.resetMonitorData();  // <-- Entire system
         }
         
     }

    //=============================================================================================
    // Helper Functions
    //=============================================================================================
    
    /***************************************************************************************
     * Will get an OSPContext from the specified binddata.
     * 
     * @param bindData The binddata to retrieve the context from
     * @return The OSPContext found or null if not found
     ***************************************************************************************/
    private static OSPContext getOSPContext(Map<String, Object> bindData) {
        // Bindings are keyed by the fully qualified class name. A value of another type stored
        // under this key causes a ClassCastException here rather than a null result.
        return (OSPContext) bindData.get(OSPContext.class.getName());
    }
    
    /***************************************************************************************
     * Will get an OSPTenant from the specified binddata.
     * 
     * @param bindData The binddata to retrieve the tenant from
     * @return The OSPTenant found or null if not found
     ***************************************************************************************/
    private static OSPTenant getTenant(Map<String, Object> bindData) {
        // The tenant is looked up the same way as the context, by fully qualified class name. Its
        // presence is what narrows both get() and reset() to a single tenancy.
        return (OSPTenant) bindData.get(OSPTenant.class.getName());
    }

}
