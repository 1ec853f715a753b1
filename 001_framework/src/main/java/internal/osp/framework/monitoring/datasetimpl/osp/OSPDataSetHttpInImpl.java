/*
 * Exposes incoming HTTP request statistics as a monitoring data set that can be read, partly set
 * and reset. getDataSet builds the schema from the name and help constants and attaches a new
 * instance as its handler. get, set and reset each fetch the shared MonitorIncomingHTTP from the
 * pass-through context under its class name. They write key, separator, value, line-end rows into
 * the caller's StringBuilder, ending with a success status row or a failure. All statistics and
 * settings live in that monitor, so this class holds no state of its own.
 */
package internal.osp.framework.monitoring.datasetimpl.osp;

import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.monitoring.MonitorIncomingHTTP;
import internal.osp.framework.monitoring.api.IMonitoringDataSetImpl;
import internal.osp.framework.monitoring.api.MonitoringParsedPath;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataPoint;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.framework.monitoring.api.OSPMonitoringUtil;

import java.util.Map;

/**
 * Stateless, so the instance created in getDataSet and any other instance behave the same; every
 * call works on the monitor passed in the context.
 */
public class OSPDataSetHttpInImpl implements IMonitoringDataSetImpl 
    {
    /**
     * These names are both the data point names published in the schema and the keys written by
     * get. set also compares incoming data point names against them, so renaming one changes the
     * published name and the matching together.
     */
    public static final String DATASET_HTTPIN                            = "httpIn";
    public static final String DATAPOINT_HTTPIN_TOTAL                    = "httpInTotal";
    public static final String DATAPOINT_HTTPIN_ACTIVE                   = "httpInActive";
    public static final String DATAPOINT_HTTPIN_ACTIVE_MAX               = "httpInActiveMax";
    public static final String DATAPOINT_HTTPIN_ACTIVE_MAXSEEN_COUNT     = "httpInActiveMaxSeen";
    public static final String DATAPOINT_HTTPIN_MIN_INTERVAL             = "httpInMinInterval";
    public static final String DATAPOINT_HTTPIN_MIN_HISTORICAL           = "httpInMinHistorical";
    public static final String DATAPOINT_HTTPIN_MAX_INTERVAL             = "httpInMaxInterval";
    public static final String DATAPOINT_HTTPIN_MAX_HISTORICAL           = "httpInMaxHistorical";
    public static final String DATAPOINT_HTTPIN_MEAN                     = "httpInMean";
    public static final String DATAPOINT_HTTPIN_MEAN_INTERVAL            = "httpInMeanInterval";
    public static final String DATAPOINT_HTTPIN_MEAN_HISTORICAL          = "httpInMeanHistorical";
    public static final String DATAPOINT_HTTPIN_TRACK_FREEMEMORY         = "httpInTrackFreeMemory";
    public static final String DATAPOINT_HTTPIN_MAX_FREEMEMORY           = "httpInMaxFreeMemory";
    public static final String DATAPOINT_HTTPIN_MIN_FREEMEMORY           = "httpInMinFreeMemory";
    public static final String DATAPOINT_HTTPIN_PER_SECOND               = "httpInPerSec";
    public static final String DATAPOINT_HTTPIN_PER_SECOND_SAMPLE_INTERVAL = "httpInPerSecInterval";
    public static final String DATAPOINT_HTTPIN_INTERVAL                 = "httpInInterval";
    public static final String DATAPOINT_HTTPIN_INTERVAL_AGE             = "httpInIntervalAge";
    public static final String DATAPOINT_HTTPIN_INTERVAL_UNITSPACE       = "httpInIntervalUnitSpace";
    public static final String DATAPOINT_HTTPIN_HISTORICAL_UNITSPACE     = "httpInHistoricalUnitSpace";

    public static final String HELP_DATASET_HTTPIN                          = "Contains data about all incoming HTTP requests since the last reset of this dataSet or since the last set system configuration. All request types are included.";
    public static final String HELP_DATAPOINT_HTTPIN_TOTAL                  = "The total number of incoming requests that have been received by the system. Units: Number of requests.";
    public static final String HELP_DATAPOINT_HTTPIN_ACTIVE                 = "The total number of HTTP requests that are currently being processed. Each active request currently holds an execution thread in the system. Units: Number of requests.";
    public static final String HELP_DATAPOINT_HTTPIN_ACTIVE_MAX             = "The maximum number of total number of HTTP requests that were being processed at any given time. Units: Number of requests.";
    public static final String HELP_DATAPOINT_HTTPIN_ACTIVE_MAXSEEN_COUNT   = "The total number of times that the maximum number of total number of HTTP requests has been seen.";
    public static final String HELP_DATAPOINT_HTTPIN_MIN_INTERVAL           = "The quickest execution time of any of the interval incoming HTTP requests. Units: Milliseconds.";
    public static final String HELP_DATAPOINT_HTTPIN_MIN_HISTORICAL         = "The quickest execution time of any of the historical incoming HTTP requests. Units: Milliseconds.";
    public static final String HELP_DATAPOINT_HTTPIN_MAX_INTERVAL           = "The slowest execution time of any of the interval incoming HTTP requests. Units: Milliseconds.";
    public static final String HELP_DATAPOINT_HTTPIN_MAX_HISTORICAL         = "The slowest execution time of any of the historical incoming HTTP requests. Units: Milliseconds.";
    public static final String HELP_DATAPOINT_HTTPIN_MEAN_INTERVAL          = "The average execution time of all of the interval incoming HTTP requests. Units: Milliseconds.";
    public static final String HELP_DATAPOINT_HTTPIN_MEAN_HISTORICAL        = "The average execution time of all of the historical incoming HTTP requests. Units: Milliseconds.";
    public static final String HELP_DATAPOINT_HTTPIN_TRACK_FREEMEMORY       = "Set to true iff tracking of free memory should be done for every in coming request. Default: false.";
    public static final String HELP_DATAPOINT_HTTPIN_MAX_FREEMEMORY         = "The maximun (largest percentage of free Java Heap Space memory) seen while tracking free memory per incoming request.";
    public static final String HELP_DATAPOINT_HTTPIN_MIN_FREEMEMORY         = "The minimum (smallest percentage of free Java Heap Space memory) seen while tracking free memory per incoming request.";
    public static final String HELP_DATAPOINT_HTTPIN_PER_SECOND             = "The count of HTTP incoming requests handled per second during the last sampling interval. Units: Number of requests.";
    public static final String HELP_DATAPOINT_HTTPIN_PER_SECOND_SAMPLE_INTERVAL = "The HTTP incoming requests per second sampling interval, Units: Milliseconds.";
    public static final String HELP_DATAPOINT_HTTPIN_INTERVAL               = "The time interval (period) over which incoming HTTP request execution durations will be gathered before moving the results to the historical data set. Units: Milliseconds.";
    public static final String HELP_DATAPOINT_HTTPIN_INTERVAL_AGE           = "The age of the currently operating time interval. Incoming HTTP request execution durations will be added to the interval statistics data set until this time reaches the interval period value. Units: Milliseconds.";
    public static final String HELP_DATAPOINT_HTTPIN_INTERVAL_UNITSPACE     = "The currently operating time interval statistics data set broken up into sets of contiguous time units. Multivalued. Each value represents a named segment of the milliseconds unit space. Three data items per value: entry sort order, entry name, count of requests whose execution duration fell within this unit segment."; 
    public static final String HELP_DATAPOINT_HTTPIN_HISTORICAL_UNITSPACE   = "The historical statistics data set broken up into sets of contiguous time units. Multivalued. Each value represents a named segment of the milliseconds unit space. Three data items per value: entry sort order, entry name, count of requests whose execution duration fell within this unit segment."; 

    /**
     * The schema lists each data point with its help text in a fixed order. The rows for these
     * points come partly from formatForMonitoring and partly from the rows appended in get.
     */
    @Override
    public MonitoringSchemaDataSet getDataSet(Map<String, Object> cfg)
        {
        MonitoringSchemaDataSet ds;
        
        ds = new MonitoringSchemaDataSet(DATASET_HTTPIN, HELP_DATASET_HTTPIN, true);
        ds.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_HTTPIN_TOTAL, HELP_DATAPOINT_HTTPIN_TOTAL));
        ds.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_HTTPIN_ACTIVE, HELP_DATAPOINT_HTTPIN_ACTIVE));
        ds.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_HTTPIN_ACTIVE_MAX, HELP_DATAPOINT_HTTPIN_ACTIVE_MAX));
        ds.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_HTTPIN_ACTIVE_MAXSEEN_COUNT, HELP_DATAPOINT_HTTPIN_ACTIVE_MAXSEEN_COUNT));
        ds.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_HTTPIN_MIN_INTERVAL, HELP_DATAPOINT_HTTPIN_MIN_INTERVAL));
        ds.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_HTTPIN_MIN_HISTORICAL, HELP_DATAPOINT_HTTPIN_MIN_HISTORICAL));
        ds.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_HTTPIN_MAX_INTERVAL, HELP_DATAPOINT_HTTPIN_MAX_INTERVAL));
        ds.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_HTTPIN_MAX_HISTORICAL, HELP_DATAPOINT_HTTPIN_MAX_HISTORICAL));
        ds.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_HTTPIN_MEAN_INTERVAL, HELP_DATAPOINT_HTTPIN_MEAN_INTERVAL));
        ds.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_HTTPIN_MEAN_HISTORICAL, HELP_DATAPOINT_HTTPIN_MEAN_HISTORICAL));
        // Only this data point and the per-second sampling interval are built with a third
        // argument of true. They are also the only two names that set acts on.
        ds.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_HTTPIN_TRACK_FREEMEMORY, HELP_DATAPOINT_HTTPIN_TRACK_FREEMEMORY, true));
        ds.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_HTTPIN_MAX_FREEMEMORY, HELP_DATAPOINT_HTTPIN_MAX_FREEMEMORY));
        ds.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_HTTPIN_MIN_FREEMEMORY, HELP_DATAPOINT_HTTPIN_MIN_FREEMEMORY));
        ds.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_HTTPIN_PER_SECOND, HELP_DATAPOINT_HTTPIN_PER_SECOND));
        ds.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_HTTPIN_PER_SECOND_SAMPLE_INTERVAL, HELP_DATAPOINT_HTTPIN_PER_SECOND_SAMPLE_INTERVAL, true));
        ds.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_HTTPIN_INTERVAL, HELP_DATAPOINT_HTTPIN_INTERVAL));
        ds.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_HTTPIN_INTERVAL_AGE, HELP_DATAPOINT_HTTPIN_INTERVAL_AGE));
        ds.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_HTTPIN_INTERVAL_UNITSPACE, HELP_DATAPOINT_HTTPIN_INTERVAL_UNITSPACE));
        ds.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_HTTPIN_HISTORICAL_UNITSPACE, HELP_DATAPOINT_HTTPIN_HISTORICAL_UNITSPACE));
        ds.setMonitoringDataSetImpl(new OSPDataSetHttpInImpl());
        return ds;
        }

    @Override
    public void get(StringBuilder sb, Map<String, Object> cfg, Map<String, Object> contextPassThrough, MonitoringParsedPath path)
        {
        MediaType mediaType = path.getOutputType();
        MonitorIncomingHTTP monIn = getMonitorIncomingHTTP(contextPassThrough);
        
        // With no monitor in the context, only the internalError failure is written; no statistics
        // and no status row follow.
        if (null == monIn)
            {
            OSPMonitoringUtil.showFailure(sb, "internalError", mediaType);
            return;
            }
        // Format the known data for monitoring.
        sb.append(monIn.formatForMonitoring(DATASET_HTTPIN, mediaType));
        
        // The free memory rows appear only when tracking is switched on and the monitor reports
        // well-defined values. Otherwise both rows are left out entirely rather than written as
        // zero.
        if (monIn.getTrackFreeMemory() && monIn.isFreeMemoryWellDefined())
            {
            sb.append(DATAPOINT_HTTPIN_MAX_FREEMEMORY);
            sb.append(OSPMonitoringUtil.getSeparator(mediaType));
            sb.append(monIn.getMaxFreeMemory());
            sb.append(OSPMonitoringUtil.getLineEnd(mediaType));

            sb.append(DATAPOINT_HTTPIN_MIN_FREEMEMORY);
            sb.append(OSPMonitoringUtil.getSeparator(mediaType));
            sb.append(monIn.getMinFreeMemory());
            sb.append(OSPMonitoringUtil.getLineEnd(mediaType));
            }
        
        // Add the per second data points
        sb.append(DATAPOINT_HTTPIN_PER_SECOND);
        sb.append(OSPMonitoringUtil.getSeparator(mediaType));
        // The rate is printed with two decimals using the default locale, for example 12.3456
        // becomes 12.35. The sampling interval row below is printed as the raw number the monitor
        // returns.
        sb.append(String.format("%.2f", monIn.getPerSecond()));
        sb.append(OSPMonitoringUtil.getLineEnd(mediaType));
        
        sb.append(DATAPOINT_HTTPIN_PER_SECOND_SAMPLE_INTERVAL);
        sb.append(OSPMonitoringUtil.getSeparator(mediaType));
        sb.append(monIn.getPerSecondSamplingInterval());
        sb.append(OSPMonitoringUtil.getLineEnd(mediaType));

        // The success row always comes last, so a reader can treat its presence as the end of a
        // complete get response.
        sb.append("[status]");
        sb.append(OSPMonitoringUtil.getSeparator(mediaType));
        sb.append("success");
        sb.append(OSPMonitoringUtil.getLineEnd(mediaType));
        }

    /**
     * Changes one setting on the monitor, chosen by the parsed path's data point name. Each branch
     * writes either a success status row or a single failure reason.
     */
    @Override
    public void set(StringBuilder sb, Map<String, Object> cfg, Map<String, Object> contextPassThrough, MonitoringParsedPath path)
        {
        MediaType mediaType = path.getOutputType();
        MonitorIncomingHTTP monIn = getMonitorIncomingHTTP(contextPassThrough);
        
        if (null == monIn)
            {
            OSPMonitoringUtil.showFailure(sb, "internalError", mediaType);
            return;
            }
        // Get the data point to be set. Report a failure if missing.
        MonitoringSchemaDataPoint dataPoint = path.getDataPoint();
         
        if (null == dataPoint)
            {
            OSPMonitoringUtil.showFailure(sb, "noDataPoint", mediaType);
            }
        
        // Get the to-be-set value. Report a failure if missing.
        String value = path.getValueToBeSet(); 
        
        if (null == value)
            {
            OSPMonitoringUtil.showFailure(sb, "valueNotFound", mediaType);
            }
        
        // Here's where we should see which of the settable data points and handle
        // each.  Handle each individually and set a consistent way of handling 
        // status.
        if (null != dataPoint)
            {
            // perSecondSamplingInterval
            if (dataPoint.getName().equals(DATAPOINT_HTTPIN_PER_SECOND_SAMPLE_INTERVAL))
                {
                try
                    {
                    // Long.parseLong takes an optional sign followed by decimal digits. For
                    // example, "5000" gives 5000, while "5s" or a value outside the long range
                    // throws NumberFormatException and is reported as badNumberFormat. A negative
                    // number parses and is passed to the monitor as it is.
                    long interval = Long.parseLong(value);
                    // The status row is written only after the setter returns, so an exception
                    // from the setter other than NumberFormatException leaves no status row here.
                    monIn.setPerSecondSamplingInterval(interval);
                    sb.append("[status]");
                    sb.append(OSPMonitoringUtil.getSeparator(mediaType));
                    sb.append("success");
                    sb.append(OSPMonitoringUtil.getLineEnd(mediaType));
                    }
                catch (NumberFormatException ex)
                    {
                    OSPMonitoringUtil.showFailure(sb, "badNumberFormat", mediaType);
                    }
                }
            // trackFreeMemory
            else if (dataPoint.getName().equals(DATAPOINT_HTTPIN_TRACK_FREEMEMORY))
                {
                // With UNDEFINED as the fallback, an unrecognised string comes back as UNDEFINED
                // and is reported as badBooleanFormat. Any other result is taken as a valid
                // boolean.
                TernaryValue tv = StringUtil.validBoolean(value, TernaryValue.UNDEFINED);
                if (tv != TernaryValue.UNDEFINED)
                    {
                    // Only TRUE switches tracking on; any other defined value switches it off.
                    monIn.setTrackFreeMemory(tv == TernaryValue.TRUE);
                    sb.append("[status]");
                    sb.append(OSPMonitoringUtil.getSeparator(mediaType));
                    sb.append("success");
                    sb.append(OSPMonitoringUtil.getLineEnd(mediaType));
                    }
                else
                    {
                    OSPMonitoringUtil.showFailure(sb, "badBooleanFormat", mediaType);
                    }
                }
            // all other potential set points
            else
                {
                // A data point that exists in the path but is neither settable name ends here,
                // including read-only points from the schema such as the totals.
                OSPMonitoringUtil.showFailure(sb, "unknownDataPoint", mediaType);
                }
            }
        }

    /**
     * Clears the monitor's gathered statistics, which the data set help text refers to as the last
     * reset.
     */
    @Override
    public void reset(StringBuilder sb, Map<String, Object> cfg, Map<String, Object> contextPassThrough, MonitoringParsedPath path)
        {
        MediaType mediaType = path.getOutputType();
        MonitorIncomingHTTP monIn = getMonitorIncomingHTTP(contextPassThrough);
        
        if (null == monIn)
            {
            OSPMonitoringUtil.showFailure(sb, "internalError", mediaType);
            return;
            }
        // The success row is written after the reset call returns; if that call throws, no status
        // row is added here.
        monIn.reset();    
        sb.append("[status]");
        sb.append(OSPMonitoringUtil.getSeparator(mediaType));
        sb.append("success");
        sb.append(OSPMonitoringUtil.getLineEnd(mediaType));
        }

    /**
     * The caller must put the monitor in the context under the fully qualified class name. A
     * missing key gives null, which each caller reports as internalError. An entry of another type
     * makes the cast throw ClassCastException.
     */
    private static MonitorIncomingHTTP getMonitorIncomingHTTP(Map<String, Object> contextPassThrough)
        {
        Object o = contextPassThrough.get(MonitorIncomingHTTP.class.getName());
        return (MonitorIncomingHTTP)o;
        }
    }
