/*
 * Publishes the monitoring schema for per-URL-path statistics on incoming HTTP requests and serves
 * get, set and reset requests against it. getDataSet builds the schema from the name and help
 * constants and binds a new instance of this class as its handler. get, set and reset each look up
 * the shared OSPContext in the platform context map and report "internalError" if it is absent.
 * They write into the caller's StringBuilder using separator and line-end strings picked by the
 * requested media type. The enabled flag and the per-path statistics live in that context, so a
 * set or reset changes what later get calls report.
 */
package internal.osp.framework.monitoring.datasetimpl.osp;

import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.statistics.spectrometer.SpectrometerMapFormatterMonitoring;
import internal.atlaslite.jcce.statistics.spectrometer.unitspaces.UnitSpaceFormatterMilliseconds;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPContext;
import internal.osp.framework.monitoring.api.IMonitoringDataSetImpl;
import internal.osp.framework.monitoring.api.MonitoringParsedPath;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataPoint;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.framework.monitoring.api.OSPMonitoringUtil;

import java.util.Map;

/***********************************************************************************
* This implementation represents a dataSet with data, divided up per URL path, about
* all incoming HTTP requests since a reset to this dataSet or to the system configuration.
**/
public class OSPDataSetHttpInPerPathImpl implements IMonitoringDataSetImpl
{
 // constants
 public static final String DATASET_HTTPINPERPATH = "httpInPerPath";
 /**
  * Data point names, used as schema names and as output keys. set compares the parsed data point's
  * name exactly against only the ENABLED and INTERVAL names, so those two are the only writable
  * points; any other name gets "unknownDataPoint".
  */
 public static final String DATAPOINT_HTTPINPERPATH_ENABLED = "httpInPerPathEnabled";
 public static final String DATAPOINT_HTTPINPERPATH_PATHCOUNT = "httpInPerPathPathCount";
 public static final String DATAPOINT_HTTPINPERPATH_PATHNAME = "httpInPerPathPathName";
 public static final String DATAPOINT_HTTPINPERPATH_TOTAL = "httpInPerPathTotal";
 public static final String DATAPOINT_HTTPINPERPATH_MIN_INTERVAL = "httpInPerPathMinInterval";
 public static final String DATAPOINT_HTTPINPERPATH_MIN_HISTORICAL = "httpInPerPathMinHistorical";
 public static final String DATAPOINT_HTTPINPERPATH_MAX_INTERVAL = "httpInPerPathMaxInterval";
 public static final String DATAPOINT_HTTPINPERPATH_MAX_HISTORICAL = "httpInPerPathMaxHistorical";
 public static final String DATAPOINT_HTTPINPERPATH_MEAN_INTERVAL = "httpInPerPathMeanInterval";
 public static final String DATAPOINT_HTTPINPERPATH_MEAN_HISTORICAL = "httpInPerPathMeanHistorical";
 public static final String DATAPOINT_HTTPINPERPATH_INTERVAL = "httpInPerPathInterval";
 public static final String DATAPOINT_HTTPINPERPATH_INTERVAL_AGE = "httpInPerPathIntervalAge";
 public static final String DATAPOINT_HTTPINPERPATH_INTERVAL_UNITSPACE = "httpInPerPathIntervalUnitSpace";
 public static final String DATAPOINT_HTTPINPERPATH_HISTORICAL_UNITSPACE = "httpInPerPathHistoricalUnitSpace";

 // constants - help
 public static final String HELP_DATASET_HTTPINPERPATH =
  "Contains data about all incoming HTTP requests since the last reset of this dataSet or since the last set system configuration. "+
  "Data is divided up per URL path. All request types are included.";
 /**
  * Help texts are passed with their names into getDataSet's schema entries and are not used by
  * get, set or reset.
  */
 public static final String HELP_DATAPOINT_HTTPINPERPATH_ENABLED =
  "A boolean indicating if gathering of monitoring data for incoming HTTP requests per URL path should "+
  "be done. If this value is false, no data will be gathered for this data set.";
 public static final String HELP_DATAPOINT_HTTPINPERPATH_PATHCOUNT =
  "The total number of unique URL paths that have been monitored.";
 public static final String HELP_DATAPOINT_HTTPINPERPATH_PATHNAME =
  "The name of the URL path with which the statistics are associated.";
 public static final String HELP_DATAPOINT_HTTPINPERPATH_TOTAL =
  "The total number of incoming HTTP requests that have been received by the system for the associated URL path. "+
  "Units: Number of requests.";
 public static final String HELP_DATAPOINT_HTTPINPERPATH_MIN_INTERVAL =
  "The quickest execution time of any of the interval incoming HTTP requests that have been received by the system for the associated URL path. "+
  "Units: Milliseconds.";
 public static final String HELP_DATAPOINT_HTTPINPERPATH_MIN_HISTORICAL =
  "The quickest execution time of any of the historical incoming HTTP requests that have been received by the system for the associated URL path. "+
  "Units: Milliseconds.";
 public static final String HELP_DATAPOINT_HTTPINPERPATH_MAX_INTERVAL =
  "The slowest execution time of any of the interval incoming HTTP requests that have been received by the system for the associated URL path.. "+
  "Units: Milliseconds.";
 public static final String HELP_DATAPOINT_HTTPINPERPATH_MAX_HISTORICAL =
  "The slowest execution time of any of the historical incoming HTTP requests that have been received by the system for the associated URL path.. "+
  "Units: Milliseconds.";
 public static final String HELP_DATAPOINT_HTTPINPERPATH_MEAN_INTERVAL =
  "The average execution time of all of the incoming HTTP requests that have been received by the system for the associated URL path during the current interval. "+
  "Units: Milliseconds.";
 public static final String HELP_DATAPOINT_HTTPINPERPATH_MEAN_HISTORICAL =
  "The average execution time of all of the historical incoming HTTP requests that have been received by the system for the associated URL path. "+
  "Units: Milliseconds.";
 public static final String HELP_DATAPOINT_HTTPINPERPATH_INTERVAL =
  "The time interval (period) over which imcoming HTTP requests will be gathered for this URL path "+
  "before moving the results to the historical data set. "+
  "Units: Milliseconds.";
 public static final String HELP_DATAPOINT_HTTPINPERPATH_INTERVAL_AGE =
  "The age of the currently operating time interval. Handled OAuth2 request execution durations will be added to the interval statistics data set "+
  "until this time reaches the interval period value. "+
  "Units: Milliseconds.";
 public static final String HELP_DATAPOINT_HTTPINPERPATH_INTERVAL_UNITSPACE =
  "The currently operating time interval statistics data set broken up into sets of contiguous time units. Multivalued. Each value represents a named segment of the milliseconds unit space. "+
  "Three data items per value: entry sort order, entry name, count of requests whose execution duration fell within this unit segment.";
 public static final String HELP_DATAPOINT_HTTPINPERPATH_HISTORICAL_UNITSPACE =
  "The historical statistics data set broken up into sets of contiguous time units. Multivalued. Each value represents a named segment of the milliseconds unit space. "+
  "Three data items per value: entry sort order, entry name, count of requests whose execution duration fell within this unit segment.";

 /**
  * Builds a new schema on each call and ignores the parameters map; the order of addDataPoint
  * calls below is the order the points are added to the schema.
  */
 @Override // IMonitoringDataSetImpl
 public MonitoringSchemaDataSet getDataSet(Map<String,Object> parameters)
 {
  // The data set and the enabled and interval points are the only entries built with a trailing
  // true, and enabled and interval are the two points that set accepts.
  MonitoringSchemaDataSet dataSet = new MonitoringSchemaDataSet(DATASET_HTTPINPERPATH, HELP_DATASET_HTTPINPERPATH, true);
  MonitoringSchemaDataPoint dataPoint = null;

  dataPoint = new MonitoringSchemaDataPoint(DATAPOINT_HTTPINPERPATH_ENABLED, HELP_DATAPOINT_HTTPINPERPATH_ENABLED, true);
  dataSet.addDataPoint(dataPoint);

  dataPoint = new MonitoringSchemaDataPoint(DATAPOINT_HTTPINPERPATH_PATHCOUNT, HELP_DATAPOINT_HTTPINPERPATH_PATHCOUNT);
  dataSet.addDataPoint(dataPoint);

  dataPoint = new MonitoringSchemaDataPoint(DATAPOINT_HTTPINPERPATH_PATHNAME, HELP_DATAPOINT_HTTPINPERPATH_PATHNAME);
  dataSet.addDataPoint(dataPoint);

  dataPoint = new MonitoringSchemaDataPoint(DATAPOINT_HTTPINPERPATH_TOTAL, HELP_DATAPOINT_HTTPINPERPATH_TOTAL);
  dataSet.addDataPoint(dataPoint);

  dataPoint = new MonitoringSchemaDataPoint(DATAPOINT_HTTPINPERPATH_MIN_INTERVAL,HELP_DATAPOINT_HTTPINPERPATH_MIN_INTERVAL);
  dataSet.addDataPoint(dataPoint);

  dataPoint = new MonitoringSchemaDataPoint(DATAPOINT_HTTPINPERPATH_MIN_HISTORICAL, HELP_DATAPOINT_HTTPINPERPATH_MIN_HISTORICAL);
  dataSet.addDataPoint(dataPoint);

  dataPoint = new MonitoringSchemaDataPoint(DATAPOINT_HTTPINPERPATH_MAX_INTERVAL,HELP_DATAPOINT_HTTPINPERPATH_MAX_INTERVAL);
  dataSet.addDataPoint(dataPoint);

  dataPoint = new MonitoringSchemaDataPoint(DATAPOINT_HTTPINPERPATH_MAX_HISTORICAL, HELP_DATAPOINT_HTTPINPERPATH_MAX_HISTORICAL);
  dataSet.addDataPoint(dataPoint);

  dataPoint = new MonitoringSchemaDataPoint(DATAPOINT_HTTPINPERPATH_MEAN_INTERVAL,HELP_DATAPOINT_HTTPINPERPATH_MEAN_INTERVAL);
  dataSet.addDataPoint(dataPoint);

  dataPoint = new MonitoringSchemaDataPoint(DATAPOINT_HTTPINPERPATH_MEAN_HISTORICAL, HELP_DATAPOINT_HTTPINPERPATH_MEAN_HISTORICAL);
  dataSet.addDataPoint(dataPoint);

  dataPoint = new MonitoringSchemaDataPoint(DATAPOINT_HTTPINPERPATH_INTERVAL, HELP_DATAPOINT_HTTPINPERPATH_INTERVAL, true);
  dataSet.addDataPoint(dataPoint);

  dataPoint = new MonitoringSchemaDataPoint(DATAPOINT_HTTPINPERPATH_INTERVAL_AGE, HELP_DATAPOINT_HTTPINPERPATH_INTERVAL_AGE);
  dataSet.addDataPoint(dataPoint);

  dataPoint = new MonitoringSchemaDataPoint(DATAPOINT_HTTPINPERPATH_INTERVAL_UNITSPACE, HELP_DATAPOINT_HTTPINPERPATH_INTERVAL_UNITSPACE);
  dataSet.addDataPoint(dataPoint);

  dataPoint = new MonitoringSchemaDataPoint(DATAPOINT_HTTPINPERPATH_HISTORICAL_UNITSPACE, HELP_DATAPOINT_HTTPINPERPATH_HISTORICAL_UNITSPACE);
  dataSet.addDataPoint(dataPoint);

  // A fresh instance is bound rather than this one; the class holds no instance fields, so every
  // instance behaves the same.
  dataSet.setMonitoringDataSetImpl(new OSPDataSetHttpInPerPathImpl());

  return(dataSet);
 }

 /**
  * Writes the enabled flag, then the per-path statistics if the flag is on, then a status line.
  */
 @Override // IMonitoringDataSetImpl
 public void get(StringBuilder buffer, Map<String,Object> httpRequestParameters, Map<String,Object> platformContext, MonitoringParsedPath monitoringParsedPath)
 {
  // The output type selects the separator, line end and failure format for every line this call
  // writes.
  MediaType outputType = monitoringParsedPath.getOutputType();
  OSPContext context = getOSPContext(platformContext);
  // Without a context the call stops after the failure, so no enabled line and no status line are
  // written.
  if (null == context)
  {
   OSPMonitoringUtil.showFailure(buffer, "internalError", outputType);
   return;
  }

  // The flag is read once, so the enabled line and the choice to format statistics agree even if
  // another request changes the flag meanwhile.
  boolean allowMonitorRequestsPerPath = context.getAllowMonitorRequestsPerPath();

  buffer.append(DATAPOINT_HTTPINPERPATH_ENABLED)
   .append(OSPMonitoringUtil.getSeparator(outputType))
   .append(allowMonitorRequestsPerPath)
   .append(OSPMonitoringUtil.getLineEnd(outputType));

  if (allowMonitorRequestsPerPath)
  {
   // Define the field names to be used as groups
   final String fldName_onePairStr = DATASET_HTTPINPERPATH + "${DataPointTag}" + ".Pair" + "=" + "${DataPointValueTag}" + "${LineEndTag}";
   // Each template starts with the data set name and nests one level deeper than the previous one:
   // pair, indexed pair, chain entry within a pair, and unit-space segment within a chain entry.
   // If the formatter fills chain index 2, nth entry 3 and unit-space entry 1, the last template
   // yields httpInPerPath, then the data point tag, then ".Pair.2.Chain.3.1=", then the value and
   // the line end.
   final String fldName_onePairStrIdx = DATASET_HTTPINPERPATH + "${DataPointTag}" + ".Pair." + "${SpectrometerChainIdxTag}" + "=" + "${DataPointValueTag}" + "${LineEndTag}";
   final String fldName_onePairOneAspectChainStrIdx = DATASET_HTTPINPERPATH + "${DataPointTag}" + ".Pair." + "${SpectrometerChainIdxTag}" + ".Chain." + "${SpectrometerNthTag}" + "=" + "${DataPointValueTag}" + "${LineEndTag}";
   final String fldName_onePairOneWeightChainStrIdx = DATASET_HTTPINPERPATH + "${DataPointTag}" + ".Pair." + "${SpectrometerChainIdxTag}" + ".Chain." + "${SpectrometerNthTag}" + "." + "${UnitSpaceNthTag}" + "=" + "${DataPointValueTag}" + "${LineEndTag}";

   // Helper class to correctly report unit space categories
   UnitSpaceFormatterMilliseconds unitSpaceFormatter = new UnitSpaceFormatterMilliseconds();

   // Define the formatter for presenting this data point.
   SpectrometerMapFormatterMonitoring f =
     new SpectrometerMapFormatterMonitoring(
      fldName_onePairStr,
      fldName_onePairStrIdx,
      fldName_onePairOneAspectChainStrIdx,
      fldName_onePairOneWeightChainStrIdx,
      outputType, unitSpaceFormatter);

   // Format the stats for each URL Path, appending the results to the given buffer
   buffer.append(context.getMonitorRequestsPerPath().format(f));
  }

  // Appended whether or not statistics were formatted, so a disabled data set still reports
  // success after its enabled line.
  buffer.append("[status]")
   .append(OSPMonitoringUtil.getSeparator(outputType))
   .append("success")
   .append(OSPMonitoringUtil.getLineEnd(outputType));
 }

 /**
  * Changes the interval or the enabled flag in the shared context, selected by the parsed data
  * point's name.
  */
 @Override // IMonitoringDataSetImpl
 public void set(StringBuilder buffer, Map<String,Object> httpRequestParameters, Map<String,Object> platformContext, MonitoringParsedPath monitoringParsedPath)
 {
  MediaType outputType = monitoringParsedPath.getOutputType();
  OSPContext context = getOSPContext(platformContext);
  if (null == context)
  {
   OSPMonitoringUtil.showFailure(buffer, "internalError", outputType);
   return;
  }

  // Neither the data point check nor the value check below returns, so processing continues after
  // either failure.
  final MonitoringSchemaDataPoint dataPoint = monitoringParsedPath.getDataPoint();
  if (null == dataPoint) 
    OSPMonitoringUtil.showFailure(buffer,"noDataPoint",outputType);
  final String valueToBeSet = monitoringParsedPath.getValueToBeSet();
  // With a data point present and no value, the interval branch still runs, where
  // Long.parseLong(null) throws NumberFormatException and a badNumberFormat failure is appended
  // after valueNotFound.
  if (null == valueToBeSet)
    OSPMonitoringUtil.showFailure(buffer,"valueNotFound",outputType);
  
  if (null != dataPoint)     
   {
    // String.equals makes the match case-sensitive, so "HttpInPerPathInterval" falls through to
    // "unknownDataPoint".
    if (dataPoint.getName().equals(DATAPOINT_HTTPINPERPATH_INTERVAL))
    {
     // The success line is appended only after both the parse and the context call finish without
     // a NumberFormatException, e.g. "60000" parses to 60000, while "60s" or "" is caught and
     // reported as badNumberFormat.
     try
     {
      context.resetMonitorRequestsPerPath(Long.parseLong(valueToBeSet));
      buffer
       .append("[status]").append(OSPMonitoringUtil.getSeparator(outputType))
       .append("success").append(OSPMonitoringUtil.getLineEnd(outputType));
     }
     catch (NumberFormatException e) { OSPMonitoringUtil.showFailure(buffer, "badNumberFormat", outputType); }
    } /// if (dataPoint.getName().equals(DATAPOINT_HTTPINPERPATH_INTERVAL))
    else if (dataPoint.getName().equals(DATAPOINT_HTTPINPERPATH_ENABLED))
    {
     // UNDEFINED is the fallback for text validBoolean does not recognise, so UNDEFINED signals a
     // bad boolean and the context flag stays unchanged.
     TernaryValue ternaryValue = StringUtil.validBoolean(valueToBeSet, TernaryValue.UNDEFINED);
     if (ternaryValue != TernaryValue.UNDEFINED)
     {
      // Only TRUE maps to true; any other defined value disables per-path gathering.
      context.setAllowMonitorRequestsPerPath(ternaryValue == TernaryValue.TRUE ? true : false);
      buffer
       .append("[status]").append(OSPMonitoringUtil.getSeparator(outputType))
       .append("success").append(OSPMonitoringUtil.getLineEnd(outputType));
     }
     else
      OSPMonitoringUtil.showFailure(buffer,"badBooleanFormat",outputType);
    } // else if (dataPoint.getName().equals(DATAPOINT_HTTPINPERPATH_ENABLED))
    else
     OSPMonitoringUtil.showFailure(buffer,"unknownDataPoint",outputType);
   } // if (null != dataPoint)
 }

 /**
  * Clears the per-path statistics through the context's no-argument reset; the request parameters
  * and parsed path are used only for the output type.
  */
 @Override // IMonitoringDataSetImpl
 public void reset(StringBuilder buffer, Map<String,Object> httpRequestParameters, Map<String,Object> platformContext, MonitoringParsedPath monitoringParsedPath)
 {
  MediaType outputType = monitoringParsedPath.getOutputType();
  OSPContext context = getOSPContext(platformContext);
  if (null == context)
  {
   OSPMonitoringUtil.showFailure(buffer, "internalError", outputType);
   return;
  }

  // No per-data-point choice is made here: the whole per-path data set is reset, and success is
  // reported whenever a context exists.
  context.resetMonitorRequestsPerPath();

  buffer
   .append("[status]").append(OSPMonitoringUtil.getSeparator(outputType))
   .append("success").append(OSPMonitoringUtil.getLineEnd(outputType));
 }

 /**
  * Looks the context up under the fully qualified name of OSPContext. An absent entry returns
  * null, which callers report as "internalError"; an entry of another type throws
  * ClassCastException, and a null map throws NullPointerException.
  */
 private static OSPContext getOSPContext(Map<String,Object> platformContext)
 {
  Class<?> c = OSPContext.class;
  String cName = c.getName();
  return((OSPContext)platformContext.get(cName));
 }
}
