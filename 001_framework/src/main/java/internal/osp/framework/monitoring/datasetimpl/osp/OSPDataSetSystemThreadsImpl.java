/*
 * Describes and reports a monitoring dataset built from the stack of every live thread. getDataSet
 * builds the schema: it registers seven data point names with their help texts and attaches a new
 * instance of this class as the handler. get takes one snapshot from Thread.getAllStackTraces and
 * writes one key, separator, value line for each thread name and for each field of each stack
 * frame. The separator and line end depend on the output media type taken from the parsed path.
 * The dataset is read-only, so set and reset only write a failure message.
 */
package internal.osp.framework.monitoring.datasetimpl.osp;

import internal.atlaslite.jcce.net.MediaType;
import internal.osp.framework.monitoring.api.IMonitoringDataSetImpl;
import internal.osp.framework.monitoring.api.MonitoringParsedPath;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataPoint;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.framework.monitoring.api.OSPMonitoringUtil;

import java.util.Iterator;
import java.util.Map;

public class OSPDataSetSystemThreadsImpl implements IMonitoringDataSetImpl {

	// Dataset and data point names:
	public  static final String DATASET_SYSTHREADS					= "sysThreads";
	public  static final String DATAPOINT_SYSTHREADS_COUNT			= "sysThreadsCount";			// Number of threads
	public  static final String DATAPOINT_SYSTHREADS_THREADNAME		= "sysThreadsThread";			// Thread name [0-x]
	/**
	 * Keys for the four per-frame points carry two indexes, thread and then frame, so
	 * sysThreadsClass.2.0 holds the class of the top frame of the third thread listed.
	 */
	public  static final String DATAPOINT_SYSTHREADS_CLASSNAME		= "sysThreadsClass";			// Class name [0-x][0-x]
	public  static final String DATAPOINT_SYSTHREADS_METHODNAME		= "sysThreadsMethod";			// Method name [0-x][0-x]
	public  static final String DATAPOINT_SYSTHREADS_FILENAME		= "sysThreadsFile";				// File name [0-x][0-x]
	public  static final String DATAPOINT_SYSTHREADS_LINENUMBER		= "sysThreadsLine";				// Line number [0-x][0-x]
	public  static final String DATAPOINT_SYSTHREADS_TOPENTRY		= "sysThreadsTopEntry";			// A combined output of information 
																	// about the top stack entry of each thread
	// Descriptions:
	private static final String HELP_DATASET_SYSTHREADS					= "All threads currently executing in the system.";
	private static final String HELP_DATAPOINT_SYSTHREADS_COUNT			= "The number of system threads.";
	private static final String HELP_DATAPOINT_SYSTHREADS_THREADNAME	= "The thread name of a specific stack trace entry.";
	private static final String HELP_DATAPOINT_SYSTHREADS_CLASSNAME		= "The class name of a specific stack trace entry.";
	private static final String HELP_DATAPOINT_SYSTHREADS_METHODNAME	= "The method name of a specific stack trace entry.";
	private static final String HELP_DATAPOINT_SYSTHREADS_FILENAME		= "The file name of a specific stack trace entry.";
	private static final String HELP_DATAPOINT_SYSTHREADS_LINENUMBER	= "The line number of a specific stack trace entry.";
	private static final String HELP_DATAPOINT_SYSTHREADS_TOPENTRY		= "The combined information about just the top stack entry of each thread.";

	/**
	 * params is never read, and each call returns a new schema whose handler is a new instance, so
	 * schemas share no state.
	 */
	public MonitoringSchemaDataSet getDataSet(Map<String,Object> params) {
		MonitoringSchemaDataSet sdsThreads = new MonitoringSchemaDataSet(DATASET_SYSTHREADS,HELP_DATASET_SYSTHREADS);
		
		sdsThreads.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SYSTHREADS_COUNT,HELP_DATAPOINT_SYSTHREADS_COUNT));
		sdsThreads.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SYSTHREADS_THREADNAME,HELP_DATAPOINT_SYSTHREADS_THREADNAME));
		sdsThreads.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SYSTHREADS_CLASSNAME,HELP_DATAPOINT_SYSTHREADS_CLASSNAME));
		sdsThreads.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SYSTHREADS_METHODNAME,HELP_DATAPOINT_SYSTHREADS_METHODNAME));
		sdsThreads.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SYSTHREADS_FILENAME,HELP_DATAPOINT_SYSTHREADS_FILENAME));
		sdsThreads.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SYSTHREADS_LINENUMBER,HELP_DATAPOINT_SYSTHREADS_LINENUMBER));
		sdsThreads.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SYSTHREADS_TOPENTRY,HELP_DATAPOINT_SYSTHREADS_TOPENTRY));
		
		sdsThreads.setMonitoringDataSetImpl(new OSPDataSetSystemThreadsImpl());
		return sdsThreads;
	}

    public void get(StringBuilder outStringBuilder,Map<String,Object> params,Map<String,Object> resources,MonitoringParsedPath parsedPath) {
    	MediaType outType = parsedPath.getOutputType();
    	// The count line and the loop both read this one snapshot, so the count written first
    	// always equals the number of thread-name lines that follow.
    	Map<Thread,StackTraceElement[]> mapStacks = Thread.getAllStackTraces();

        // Dump threads and their stack traces
        outStringBuilder.append(DATAPOINT_SYSTHREADS_COUNT).append(OSPMonitoringUtil.getSeparator(outType)).append(mapStacks.size()).append(OSPMonitoringUtil.getLineEnd(outType));
        // This is the position in the map's iteration order, not a thread id, so the same index
        // may name a different thread on the next request.
        int iThread = 0;
    	for (Iterator<Thread> itrThreads = mapStacks.keySet().iterator();itrThreads.hasNext();) {
    		Thread thrst = itrThreads.next();
    		// The array can have length zero, and then only the thread-name line is written for
    		// this thread.
    		StackTraceElement[] ste = mapStacks.get(thrst);
    		outStringBuilder.append(DATAPOINT_SYSTHREADS_THREADNAME).append(".").append(iThread).append(OSPMonitoringUtil.getSeparator(outType)).append(thrst.getName()).append(OSPMonitoringUtil.getLineEnd(outType));
	        // Index 0 is the top of the stack, the most recent call, and higher frame indexes move
	        // towards the thread's entry point.
	        for (int is = 0;is < ste.length;is++) {
	        	StackTraceElement stept = ste[is];
	        	outStringBuilder.append(DATAPOINT_SYSTHREADS_CLASSNAME).append(".").append(iThread).append(".").append(is).append(OSPMonitoringUtil.getSeparator(outType)).append(stept.getClassName()).append(OSPMonitoringUtil.getLineEnd(outType));
	        	outStringBuilder.append(DATAPOINT_SYSTHREADS_METHODNAME).append(".").append(iThread).append(".").append(is).append(OSPMonitoringUtil.getSeparator(outType)).append(stept.getMethodName()).append(OSPMonitoringUtil.getLineEnd(outType));
	        	// getFileName can return null, which StringBuilder appends as the text null.
	        	outStringBuilder.append(DATAPOINT_SYSTHREADS_FILENAME).append(".").append(iThread).append(".").append(is).append(OSPMonitoringUtil.getSeparator(outType)).append(stept.getFileName()).append(OSPMonitoringUtil.getLineEnd(outType));
	        	// getLineNumber is negative when the line is unknown, and it is -2 for a native
	        	// method.
	        	outStringBuilder.append(DATAPOINT_SYSTHREADS_LINENUMBER).append(".").append(iThread).append(".").append(is).append(OSPMonitoringUtil.getSeparator(outType)).append(stept.getLineNumber()).append(OSPMonitoringUtil.getLineEnd(outType));
	        }
	        iThread++;
    	}
    	// Written last, once every thread and frame has been appended, as the closing status line
    	// of a successful read.
    	outStringBuilder.append("[status]").append(OSPMonitoringUtil.getSeparator(outType)).append("success").append(OSPMonitoringUtil.getLineEnd(outType));
    }

	/**
	 * Always writes a dataSetDoesNotSupportSet failure in the requested output type and changes
	 * nothing.
	 */
	public void set(StringBuilder outSB,Map<String,Object> parms,Map<String,Object> resources,MonitoringParsedPath parsedPath) {
		OSPMonitoringUtil.showFailure(outSB,"dataSetDoesNotSupportSet",parsedPath.getOutputType());
	}

	/**
	 * Always writes a dataSetDoesNotSupportReset failure, and the thread data has no state that
	 * could be cleared.
	 */
	public void reset(StringBuilder outSB,Map<String,Object> parms,Map<String,Object> resources,MonitoringParsedPath parsedPath) {
		OSPMonitoringUtil.showFailure(outSB,"dataSetDoesNotSupportReset",parsedPath.getOutputType());
	}
}
