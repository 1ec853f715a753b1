/*
 * Exposes throttle event counters as a monitoring dataset. getDataSet registers five counter data
 * points with their help texts and attaches a new instance of this class. get and reset both look
 * up a shared MonitorOSPThrottle in the resources map under its class name, so that object must be
 * placed there before either is called. get writes one key, separator, value line per counter and
 * then a success status line. reset clears the counters through the throttle object, and set
 * always reports that setting is not supported.
 */
package internal.osp.framework.monitoring.datasetimpl.osp;

import internal.atlaslite.jcce.net.MediaType;
import internal.osp.framework.monitoring.MonitorOSPThrottle;
import internal.osp.framework.monitoring.api.IMonitoringDataSetImpl;
import internal.osp.framework.monitoring.api.MonitoringParsedPath;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataPoint;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.framework.monitoring.api.OSPMonitoringUtil;

import java.util.Map;

public class OSPDataSetThrottleImpl implements IMonitoringDataSetImpl {

	// DataSets and DataPoints:
	public  static final String DATASET_THROTTLE							= "throttle";						// Dataset
	public  static final String DATAPOINT_THROTTLE_PERREQUEST_COUNT			= "throttlePerRequest";				// Number of throttles per request
	public  static final String DATAPOINT_THROTTLE_ABOVEREQUEST_COUNT		= "throttleAboveRequestCount";		// Number of  requests above configured maximum
	public  static final String DATAPOINT_THROTTLE_MEMORY_COUNT				= "throttleMemory";					// Number of  throttles due to memory
	public  static final String DATAPOINT_THROTTLE_NOTSTARTED_COUNT			= "throttleNotStarted";				// Number of  throttles due to system provider not started
	public  static final String DATAPOINT_THROTTLE_MAXTHREADS_COUNT			= "throttleMaxThreads";				// Number of  throttles due to exceeding max threads
																			
	// Descriptions
	private static final String HELP_DATASET_THROTTLE						= "System throttle event counts.";
	private static final String HELP_DATAPOINT_THROTTLE_PERREQUEST_COUNT	= "The number throttles applied to each request as specified in configuration. This number should equal the total number of user requests that have passed through the system.";
	private static final String HELP_DATAPOINT_THROTTLE_ABOVEREQUEST_COUNT	= "The number throttles applied to a request when the current active request count exceeds the configured maximum.";
	private static final String HELP_DATAPOINT_THROTTLE_MEMORY_COUNT		= "The number throttles applied due to low free memory.";
	private static final String HELP_DATAPOINT_THROTTLE_NOTSTARTED_COUNT	= "The number throttles applied due to the system not being started.";
	private static final String HELP_DATAPOINT_THROTTLE_MAXTHREADS_COUNT	= "The number throttles applied due to exceeding the maximum number of threads.";
	
	/**
	 * Unlike the thread dataset, this schema is built with the extra constructor flag set to true,
	 * and params is not read.
	 */
	public MonitoringSchemaDataSet getDataSet(Map<String,Object> params) {
		MonitoringSchemaDataSet sdsThrottle = new MonitoringSchemaDataSet(DATASET_THROTTLE,HELP_DATASET_THROTTLE,true);
		sdsThrottle.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_THROTTLE_PERREQUEST_COUNT,HELP_DATAPOINT_THROTTLE_PERREQUEST_COUNT));
		sdsThrottle.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_THROTTLE_ABOVEREQUEST_COUNT,HELP_DATAPOINT_THROTTLE_ABOVEREQUEST_COUNT));
		sdsThrottle.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_THROTTLE_MEMORY_COUNT,HELP_DATAPOINT_THROTTLE_MEMORY_COUNT));
		sdsThrottle.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_THROTTLE_NOTSTARTED_COUNT,HELP_DATAPOINT_THROTTLE_NOTSTARTED_COUNT));
		sdsThrottle.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_THROTTLE_MAXTHREADS_COUNT,HELP_DATAPOINT_THROTTLE_MAXTHREADS_COUNT));
		sdsThrottle.setMonitoringDataSetImpl(new OSPDataSetThrottleImpl());
		return sdsThrottle;
	}

    public void get(StringBuilder outStringBuilder,Map<String,Object> params,Map<String,Object> resources,MonitoringParsedPath parsedPath) {
    	MediaType mt = parsedPath.getOutputType();
    	// The throttle object is looked up on each request rather than kept in a field, so this
    	// handler holds no state and reads whatever object is in resources at call time.
    	MonitorOSPThrottle monitorOSPThrottle = getMonitorOSPThrottle(resources);
    	// Without the throttle object there are no counters to read, so only an internalError
    	// failure is written and no status line follows.
    	if (null == monitorOSPThrottle) {
    		OSPMonitoringUtil.showFailure(outStringBuilder,"internalError",mt);
    		return;
    	}
        // Keys and their order match the data points registered in getDataSet, and each value is
        // whatever the throttle object's getter returns at this moment.
        outStringBuilder.append(DATAPOINT_THROTTLE_PERREQUEST_COUNT).append(OSPMonitoringUtil.getSeparator(mt)).append(monitorOSPThrottle.getThrottlePerRequest()).append(OSPMonitoringUtil.getLineEnd(mt));
        outStringBuilder.append(DATAPOINT_THROTTLE_ABOVEREQUEST_COUNT).append(OSPMonitoringUtil.getSeparator(mt)).append(monitorOSPThrottle.getThrottleAboveRequest()).append(OSPMonitoringUtil.getLineEnd(mt));
        outStringBuilder.append(DATAPOINT_THROTTLE_MEMORY_COUNT).append(OSPMonitoringUtil.getSeparator(mt)).append(monitorOSPThrottle.getThrottledDueToMemoryCount()).append(OSPMonitoringUtil.getLineEnd(mt));
        outStringBuilder.append(DATAPOINT_THROTTLE_NOTSTARTED_COUNT).append(OSPMonitoringUtil.getSeparator(mt)).append(monitorOSPThrottle.getThrottledDueToNonRunningStateCount()).append(OSPMonitoringUtil.getLineEnd(mt));
        outStringBuilder.append(DATAPOINT_THROTTLE_MAXTHREADS_COUNT).append(OSPMonitoringUtil.getSeparator(mt)).append(monitorOSPThrottle.getThrottledDueToMaxThreadsCount()).append(OSPMonitoringUtil.getLineEnd(mt));
    	// The success status is written only on this path, after all five counters.
    	outStringBuilder.append("[status]").append(OSPMonitoringUtil.getSeparator(mt)).append("success").append(OSPMonitoringUtil.getLineEnd(mt));
    }

	public void set(StringBuilder outSB,Map<String,Object> parms,Map<String,Object> resources,MonitoringParsedPath parsedPath) {
		OSPMonitoringUtil.showFailure(outSB,"dataSetDoesNotSupportSet",parsedPath.getOutputType());
	}

	/**
	 * Uses the same lookup and missing-object failure as get, and on success clears the counters
	 * without appending anything to the output.
	 */
	public void reset(StringBuilder outStringBuilder,Map<String,Object> params,Map<String,Object> resources, MonitoringParsedPath parsedPath) {
    	MediaType mt = parsedPath.getOutputType();
    	MonitorOSPThrottle monitorOSPThrottle = getMonitorOSPThrottle(resources);
    	if (null == monitorOSPThrottle) {
    		OSPMonitoringUtil.showFailure(outStringBuilder,"internalError",mt);
    		return;
    	}
    	// The counters are cleared on the shared object, so the change affects every later get
    	// that finds the same object in resources.
    	monitorOSPThrottle.reset();
	}
	
	/**
	 * The key is the fully qualified class name of MonitorOSPThrottle. It returns null when
	 * nothing is stored under that key, and the cast throws ClassCastException if an object of
	 * another type is stored there.
	 */
	private static MonitorOSPThrottle getMonitorOSPThrottle(Map<String,Object> resources) {
		return (MonitorOSPThrottle)resources.get(MonitorOSPThrottle.class.getName());
	}
}
