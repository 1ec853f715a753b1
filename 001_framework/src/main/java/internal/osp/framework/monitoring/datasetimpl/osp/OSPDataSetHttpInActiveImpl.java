/*
 * Publishes a monitoring data set that lists the incoming requests currently in progress.
 * getDataSet builds the schema entry and attaches a fresh instance as its handler. get reads the
 * shared MonitorIncomingHTTP from the pass-through context and writes one row per aged object,
 * then a closing status row. set and reset always report that the operation is not supported.
 */
package internal.osp.framework.monitoring.datasetimpl.osp;

import internal.atlaslite.jcce.collections.AgedObjectString;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.monitoring.MonitorIncomingHTTP;
import internal.osp.framework.monitoring.api.IMonitoringDataSetImpl;
import internal.osp.framework.monitoring.api.MonitoringParsedPath;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.framework.monitoring.api.OSPMonitoringUtil;

import java.util.Map;

public class OSPDataSetHttpInActiveImpl implements IMonitoringDataSetImpl 
    {
    public static final String DATASET_ACTIVEHTTPIN = "activeHttpIn";
    public static final String HELP_DATASET_ACTIVEHTTPIN = "Lists all of the currently executing incoming requests. Shows the name, age, and description of the request.";

    /**
     * The schema entry declares no data points; the output of get is a list of rows instead.
     */
    @Override
    public MonitoringSchemaDataSet getDataSet(Map<String, Object> cfg)
        {
        MonitoringSchemaDataSet ds;
        
        ds = new MonitoringSchemaDataSet(DATASET_ACTIVEHTTPIN, HELP_DATASET_ACTIVEHTTPIN);
        ds.setMonitoringDataSetImpl(new OSPDataSetHttpInActiveImpl());
        return ds;
        }

    @Override
    public void get(StringBuilder sb, Map<String, Object> cfg, Map<String, Object> contextPassThrough, MonitoringParsedPath path)
        {
        MediaType mediaType = path.getOutputType();
        MonitorIncomingHTTP monIn = getMonitorIncomingHTTP(contextPassThrough);
        
        // With no monitor in the context, only the internalError failure is written and the
        // success status row is skipped.
        if (null == monIn)
            {
            OSPMonitoringUtil.showFailure(sb, "internalError", mediaType);
            return;
            }
        // Each row is id, separator, age, separator, then the object's text only when it is
        // defined, then the line end. For example, id R1 with age 1500 and no description gives
        // R1, separator, 1500, separator, line end.
        for (AgedObjectString oi : monIn.getAgedObjects())
            {
            sb.append(oi.getId());
            sb.append(OSPMonitoringUtil.getSeparator(mediaType));
            sb.append(oi.getAge());
            sb.append(OSPMonitoringUtil.getSeparator(mediaType));
            if (StringUtil.isDefined(oi.toString()))
                sb.append(oi.toString());
            sb.append(OSPMonitoringUtil.getLineEnd(mediaType));
            }
        // The success status row is always written after the rows, including when there are none.
        sb.append("[status]");
        sb.append(OSPMonitoringUtil.getSeparator(mediaType));
        sb.append("success");
        sb.append(OSPMonitoringUtil.getLineEnd(mediaType));
        }

    @Override
    public void set(StringBuilder sb, Map<String, Object> cfg, Map<String, Object> contextPassThrough, MonitoringParsedPath path)
        {
        OSPMonitoringUtil.showFailure(sb, "dataSetDoesNotSupportSet", path.getOutputType());
        }

    @Override
    public void reset(StringBuilder sb, Map<String, Object> cfg, Map<String, Object> contextPassThrough, MonitoringParsedPath path)
        {
        OSPMonitoringUtil.showFailure(sb, "dataSetDoesNotSupportReset", path.getOutputType());
        }

    /**
     * The caller must store the monitor under the fully qualified class name. A missing key yields
     * null, and an entry of another type makes the cast throw ClassCastException.
     */
    private static MonitorIncomingHTTP getMonitorIncomingHTTP(Map<String, Object> contextPassThrough)
        {
        Object o = contextPassThrough.get(MonitorIncomingHTTP.class.getName());
        return (MonitorIncomingHTTP)o;
        }
    }
