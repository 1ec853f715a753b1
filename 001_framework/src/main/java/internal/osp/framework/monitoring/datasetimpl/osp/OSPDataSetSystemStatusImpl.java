/*
 * Reports five system status points: the framework's operating state, the device id, and the free,
 * total and percent-free memory of the running JVM. getDataSet defines the schema and attaches a
 * new handler. get reads the current values on each call and writes one line per point, followed
 * by a success status. set and reset are not supported and write a failure. State and device id
 * come from the context returned by OSPContext.getOSPContext, with fallback text when the context
 * or its values are absent.
 */
package internal.osp.framework.monitoring.datasetimpl.osp;

import static internal.osp.framework.monitoring.api.OSPMonitoringUtil.getLineEnd;
import static internal.osp.framework.monitoring.api.OSPMonitoringUtil.getSeparator;
import static internal.osp.framework.monitoring.api.OSPMonitoringUtil.showFailure;

import internal.atlaslite.jcce.net.MediaType;
import internal.osp.framework.OSPContext;
import internal.osp.framework.monitoring.api.IMonitoringDataSetImpl;
import internal.osp.framework.monitoring.api.MonitoringParsedPath;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataPoint;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.framework.servlet.OSPServletContext;

import java.util.Map;

public class OSPDataSetSystemStatusImpl implements IMonitoringDataSetImpl
{
    // SystemStatus is a single-instance data set.
    // This means every get request will produce the same number of data points.
    static public final String DATASET_SYSSTATUS = "sysStatus";
    
    /**
     * Keys are written by get in this order. None has an index suffix, because each point occurs
     * exactly once.
     */
    static public final String DATAPOINT_SYSSTATUS_STATE       = "sysStatusState";
    static public final String DATAPOINT_SYSSTATUS_DEVICEID    = "sysStatusDeviceId";
    static public final String DATAPOINT_SYSSTATUS_FREEMEM     = "sysStatusFreeMem";
    static public final String DATAPOINT_SYSSTATUS_TOTMEM      = "sysStatusTotalMem";
    static public final String DATAPOINT_SYSSTATUS_PERCENTFREEMEM = "sysStatusPercentFreeMem";

    static private final String HELP_DATASET_SYSSTATUS =  "Contains data about various aspects of the system's status.";
    
    static private final String HELP_DATAPOINT_SYSSTATUS_STATE = "The current operating state of the system: Stopped, Started, and Suspended. A Stopped system has not received a valid configuration to execute.";
    static private final String HELP_DATAPOINT_SYSSTATUS_DEVICEID = "The system device id";
    static private final String HELP_DATAPOINT_SYSSTATUS_FREEMEM = "The total amount of free system memory available on the system. Units: Bytes";
    static private final String HELP_DATAPOINT_SYSSTATUS_TOTMEM = "The total amount of system memory on the system. Units: Bytes";
    static private final String HELP_DATAPOINT_SYSSTATUS_PERCENTFREEMEM = "The percentage of free memory available on the system.  Calculated by taking the ratio of free system memory over total system memory. amount of system memory on the system. Units: Percentage";
    
    
    /**
     * The schema entries mirror the five lines that get writes, in the same order.
     */
    @Override
    public MonitoringSchemaDataSet getDataSet(@SuppressWarnings("unused") Map<String,Object> parameters) {
        MonitoringSchemaDataSet dataSet = new MonitoringSchemaDataSet(DATASET_SYSSTATUS, HELP_DATASET_SYSSTATUS);
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SYSSTATUS_STATE, HELP_DATAPOINT_SYSSTATUS_STATE));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SYSSTATUS_DEVICEID, HELP_DATAPOINT_SYSSTATUS_DEVICEID));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SYSSTATUS_FREEMEM, HELP_DATAPOINT_SYSSTATUS_FREEMEM));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SYSSTATUS_TOTMEM, HELP_DATAPOINT_SYSSTATUS_TOTMEM));
        dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SYSSTATUS_PERCENTFREEMEM, HELP_DATAPOINT_SYSSTATUS_PERCENTFREEMEM));

        dataSet.setMonitoringDataSetImpl(new OSPDataSetSystemStatusImpl());
        return dataSet;
    }

    @Override
    public void get(StringBuilder result, @SuppressWarnings("unused") Map<String,Object> parameters,
        @SuppressWarnings("unused") Map<String,Object> monitoredData, MonitoringParsedPath parsedPath)
    {
        MediaType outputType = parsedPath.getOutputType();
        // Memory figures come from Runtime, so they describe this process's Java heap. They are
        // converted to float and printed through Float.toString, so values of 10,000,000 or more
        // appear in scientific form; for example, 67108864 bytes prints as 6.7108864E7.
        float freeMemory = (float) (Runtime.getRuntime().freeMemory());
        float totalMemory = (float) (Runtime.getRuntime().totalMemory());
        // Example: 64 MB free out of 256 MB total gives 0.25 * 100 = 25.0.
        float percentFreeMemory = freeMemory/totalMemory * 100F;
        
        // State and device id fall back to text values, so these two lines are written even when
        // no context exists.
        result.append(DATAPOINT_SYSSTATUS_STATE).append(getSeparator(outputType)).append(getSystemState()).
            append(getLineEnd(outputType));
        result.append(DATAPOINT_SYSSTATUS_DEVICEID).append(getSeparator(outputType)).append(getSystemDeviceId()).
            append(getLineEnd(outputType));
        result.append(DATAPOINT_SYSSTATUS_FREEMEM).append(getSeparator(outputType)).append(freeMemory).
            append(getLineEnd(outputType));
        result.append(DATAPOINT_SYSSTATUS_TOTMEM).append(getSeparator(outputType)).append(totalMemory).
            append(getLineEnd(outputType));
        result.append(DATAPOINT_SYSSTATUS_PERCENTFREEMEM).append(getSeparator(outputType)).append(percentFreeMemory).
            append(getLineEnd(outputType));
        // The fixed status line follows all five values.
        result.append("[status]").append(getSeparator(outputType)).append("success").append(getLineEnd(outputType));
    }

    @Override
    public void set(StringBuilder result, @SuppressWarnings("unused") Map<String,Object> inputData, 
        @SuppressWarnings("unused") Map<String,Object> monitoredData, MonitoringParsedPath parsedPath)
    {
        MediaType outputType = parsedPath.getOutputType();
        showFailure(result, "dataSetDoesNotSupportSet", outputType);
    }

    /**
     * This data set has nothing to clear, so reset writes a dataSetDoesNotSupportReset failure.
     */
    @Override
    public void reset(StringBuilder result, @SuppressWarnings("unused") Map<String,Object> parameters, 
        @SuppressWarnings("unused") Map<String,Object> monitoredData, MonitoringParsedPath parsedPath)
    {
        MediaType outputType = parsedPath.getOutputType();
        showFailure(result, "dataSetDoesNotSupportReset", outputType);
    }
        
   /**
    * Returns the context's state through toString, or Not Available when there is no context or
    * the context reports no state.
    */
   private static String getSystemState() {
        String value = "Not Available";
        OSPContext context = OSPContext.getOSPContext();
        OSPContext.OSPComponentState state = (null != context) ? context.getState() : null;
        if (null != state) {
            value = state.toString();
        }
        return value;
   }
  
   /**
    * Two fallbacks are kept apart: a context that is absent or is not an OSPServletContext gives
    * Not Available, while a servlet context with a null or empty id gives Not Set.
    */
   private static String getSystemDeviceId() {
       String deviceId = "Not Available";
       
       OSPContext context = OSPContext.getOSPContext();
       // instanceof is false for null, so a missing context also keeps the Not Available default.
       if (context instanceof OSPServletContext) {
           deviceId = ((OSPServletContext)context).getDeviceId();
           if ( (null == deviceId) || 0 == deviceId.length() ) {
               deviceId = "Not Set";
           }
       }
       return deviceId;
   }
}
