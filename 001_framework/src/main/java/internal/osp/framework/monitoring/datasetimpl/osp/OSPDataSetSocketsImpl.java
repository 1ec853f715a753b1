/*
 * Serves the "sockets" monitoring data set: getDataSet publishes its schema of data point names
 * and help texts, and get, set and reset answer requests against it. Both get and reset find the
 * shared MonitorSockets object in the monitorObjects map under that class's name, and when it is
 * absent they write an "internalError" failure and stop. get writes per-remote-host socket counts,
 * exception counts and timeout counts as name/value lines in the requested media type. It then
 * appends the duration-set text that the MonitorSockets object formats itself and ends with a
 * success status line. set always reports that the data set cannot be set, and reset calls reset
 * on the shared MonitorSockets object.
 */
package internal.osp.framework.monitoring.datasetimpl.osp;

import internal.atlaslite.jcce.net.MediaType;
import internal.osp.framework.monitoring.MonitorSockets;
import internal.osp.framework.monitoring.api.IMonitoringDataSetImpl;
import internal.osp.framework.monitoring.api.MonitoringParsedPath;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataPoint;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.framework.monitoring.api.OSPMonitoringUtil;

import java.util.Map;

/**
 * Holds no instance state, so the fresh instance that getDataSet attaches behaves the same as any
 * other instance.
 */
public class OSPDataSetSocketsImpl implements IMonitoringDataSetImpl
{
	/**
	 * Data set name used for the schema entry. get also passes it to formatForMonitoring as the
	 * name for the duration-set output.
	 */
	public static final String DATASET_SOCKETS = "sockets";
	
	/**
	 * Remote-host group. get writes the count line once, then one name and socket-count pair per
	 * host with a ".<index>" suffix, for example socketsRemoteHostName.0 and
	 * socketsRemoteHostSocketCount.0 for the first host.
	 */
	public static final String DATAPOINT_SOCKETS_REMOTEHOSTS_COUNT = "socketsRemoteHostsCount";
	public static final String DATAPOINT_SOCKETS_REMOTEHOST_NAME = "socketsRemoteHostName";
	public static final String DATAPOINT_SOCKETS_REMOTEHOST_SOCKETCOUNT = "socketsRemoteHostSocketCount";
	
	/**
	 * Exception group, written in the same layout as the remote-host group: one count line with
	 * the number of distinct exception keys, then one indexed name and occurrence-count pair per
	 * key.
	 */
	public static final String DATAPOINT_SOCKETS_EXCEPTIONS_COUNT = "socketsExceptionsCount";
	public static final String DATAPOINT_SOCKETS_EXCEPTION_NAME = "socketsExceptionName";
	public static final String DATAPOINT_SOCKETS_EXCEPTION_OCCURRENCECOUNT = "socketsExceptionOccurenceCount";
	
	/**
	 * Timeout group, in the same layout: each key is a distinct timeout, and its value is the
	 * number of times that timeout was seen.
	 */
	public static final String DATAPOINT_SOCKETS_TIMEOUTS_COUNT = "socketsTimeoutsCount";
	public static final String DATAPOINT_SOCKETS_TIMEOUT_NAME = "socketsTimeoutName";
	public static final String DATAPOINT_SOCKETS_TIMEOUT_OCCURRENCECOUNT = "socketsTimeoutOccurenceCount";
	
	/**
	 * get never writes the duration-set points from here down by name. The schema lists them,
	 * while the text for them comes from formatForMonitoring.
	 */
	public static final String DATAPOINT_SOCKETS_DURATIONSET_COUNT = "socketsDurationSetCount";
	
	public static final String DATAPOINT_SOCKETS_DURATIONSET_NAME = "socketsDurationSetName";
	public static final String DATAPOINT_SOCKETS_DURATIONSET_INTERVAL = "socketsDurationSetInterval";
	public static final String DATAPOINT_SOCKETS_DURATIONSET_INTERVALAGE = "socketsDurationSetIntervalAge";
	
	/**
	 * The interval statistics cover the current interval, and the historical ones below cover the
	 * longer period the help texts describe. Each set has a total, a min, a max, a mean and a
	 * group of named unit-space buckets with their values.
	 */
	public static final String DATAPOINT_SOCKETS_DURATIONSET_INTERVAL_TOTAL = "socketsDurationSetIntervalTotal";
	public static final String DATAPOINT_SOCKETS_DURATIONSET_INTERVAL_MIN = "socketsDurationSetIntervalMin";
	public static final String DATAPOINT_SOCKETS_DURATIONSET_INTERVAL_MAX = "socketsDurationSetIntervalMax";
	public static final String DATAPOINT_SOCKETS_DURATIONSET_INTERVAL_MEAN = "socketsDurationSetIntervalMean";
	public static final String DATAPOINT_SOCKETS_DURATIONSET_INTERVAL_UNITSPACE_COUNT = "socketsDurationSetIntervalUnitSpaceCount";
	public static final String DATAPOINT_SOCKETS_DURATIONSET_INTERVAL_UNITSPACE_NAME = "socketsDurationSetIntervalUnitSpaceName";
	public static final String DATAPOINT_SOCKETS_DURATIONSET_INTERVAL_UNITSPACE_VALUE = "socketsDurationSetIntervalUnitSpaceValue";
	
	public static final String DATAPOINT_SOCKETS_DURATIONSET_HISTORICAL_TOTAL = "socketsDurationSetHistoricalTotal";
	public static final String DATAPOINT_SOCKETS_DURATIONSET_HISTORICAL_MIN = "socketsDurationSetHistoricalMin";
	public static final String DATAPOINT_SOCKETS_DURATIONSET_HISTORICAL_MAX = "socketsDurationSetHistoricalMax";
	public static final String DATAPOINT_SOCKETS_DURATIONSET_HISTORICAL_MEAN = "socketsDurationSetHistoricalMean";
	public static final String DATAPOINT_SOCKETS_DURATIONSET_HISTORICAL_UNITSPACE_COUNT = "socketsDurationSetHistoricalUnitSpaceCount";
	public static final String DATAPOINT_SOCKETS_DURATIONSET_HISTORICAL_UNITSPACE_NAME = "socketsDurationSetHistoricalUnitSpaceName";
	public static final String DATAPOINT_SOCKETS_DURATIONSET_HISTORICAL_UNITSPACE_VALUE = "socketsDurationSetHistoricalUnitSpaceValue";
	
	/**
	 * Each help text below pairs with the data point constant of the same suffix. getDataSet
	 * passes it as that point's description.
	 */
	public static final String HELP_DATASET_SOCKETS = 
		"Created sockes total counts, exception counts, and durations.";
	
	public static final String HELP_DATAPOINT_SOCKETS_REMOTEHOSTS_COUNT = 
		"The number of remote hosts to which sockets have been created.";
	public static final String HELP_DATAPOINT_SOCKETS_REMOTEHOST_NAME = 
		"The name of the remote host associated with a count of created sockets.";
	public static final String HELP_DATAPOINT_SOCKETS_REMOTEHOST_SOCKETCOUNT = 
		"The number of sockets that have been created to a specific remote host.";
	
	public static final String HELP_DATAPOINT_SOCKETS_EXCEPTIONS_COUNT = 
		"The number of distinct exceptions that occurred during socket creation.";
	public static final String HELP_DATAPOINT_SOCKETS_EXCEPTION_NAME = 
		"The name of the exception associated with an occurrence count.";
	public static final String HELP_DATAPOINT_SOCKETS_EXCEPTION_OCCURRENCECOUNT = 
		"The number of occurrences of a specific exception.";
	
	public static final String HELP_DATAPOINT_SOCKETS_TIMEOUTS_COUNT = 
		"The number of distinct timeouts that were used during socket creation.";
	public static final String HELP_DATAPOINT_SOCKETS_TIMEOUT_NAME = 
		"The name of the timeout associated with an occurrence count.";
	public static final String HELP_DATAPOINT_SOCKETS_TIMEOUT_OCCURRENCECOUNT = 
		"The number of occurrences of a specific timeout.";
	
	public static final String HELP_DATAPOINT_SOCKETS_DURATIONSET_COUNT = 
		"The number of duration sets. A duration set is a set of socket creation duration values per remote host and port.";
	public static final String HELP_DATAPOINT_SOCKETS_DURATIONSET_NAME = 
		"The name of the duration set. The duration set name will include the remote host and port identifiers.";
	public static final String HELP_DATAPOINT_SOCKETS_DURATIONSET_INTERVAL = 
		"The interval time period over which durations will be collected before rolling the interval data into the historical data. Units: milliseconds.";
	public static final String HELP_DATAPOINT_SOCKETS_DURATIONSET_INTERVALAGE = 
		"The current penetration into the current interval time period. Units: milliseconds.";
	
	public static final String HELP_DATAPOINT_SOCKETS_DURATIONSET_INTERVAL_TOTAL = 
		"The total number of durations collected so far during the current interval time period.";
	public static final String HELP_DATAPOINT_SOCKETS_DURATIONSET_INTERVAL_MIN = 
		"The smallest duration value of all the duration values collected so far during the current interval time period.";
	public static final String HELP_DATAPOINT_SOCKETS_DURATIONSET_INTERVAL_MAX = 
		"The largest duration value of all the duration values collected so far during the current interval time period.";
	public static final String HELP_DATAPOINT_SOCKETS_DURATIONSET_INTERVAL_MEAN = 
		"The average of all of the duration values collected so far during the current interval time period.";
	public static final String HELP_DATAPOINT_SOCKETS_DURATIONSET_INTERVAL_UNITSPACE_COUNT = 
		"The number of unit spaces collected during the current interval time period. A unit space represents a slice of the duration value space.";
	public static final String HELP_DATAPOINT_SOCKETS_DURATIONSET_INTERVAL_UNITSPACE_NAME = 
		"The name of the unit space. A unit space name will indicate the start and end duration times represented.";
	public static final String HELP_DATAPOINT_SOCKETS_DURATIONSET_INTERVAL_UNITSPACE_VALUE = 
		"The number of socket creation duration values that fell within the bounds of this unit space.";
	
	public static final String HELP_DATAPOINT_SOCKETS_DURATIONSET_HISTORICAL_TOTAL = 
		"The total number of durations collected so far during the historical time period.";
	public static final String HELP_DATAPOINT_SOCKETS_DURATIONSET_HISTORICAL_MIN = 
		"The smallest duration value of all the duration values collected so far during the historical time period.";
	public static final String HELP_DATAPOINT_SOCKETS_DURATIONSET_HISTORICAL_MAX = 
		"The largest duration value of all the duration values collected so far during the historical time period.";
	public static final String HELP_DATAPOINT_SOCKETS_DURATIONSET_HISTORICAL_MEAN = 
		"The average of all of the duration values collected so far during the historical time period.";
	public static final String HELP_DATAPOINT_SOCKETS_DURATIONSET_HISTORICAL_UNITSPACE_COUNT = 
		"The number of unit spaces collected during the historical time period. A unit space represents a slice of the duration value space.";
	public static final String HELP_DATAPOINT_SOCKETS_DURATIONSET_HISTORICAL_UNITSPACE_NAME = 
		"The name of the unit space. A unit space name will indicate the start and end duration times represented.";
	public static final String HELP_DATAPOINT_SOCKETS_DURATIONSET_HISTORICAL_UNITSPACE_VALUE = 
		"The number of socket creation duration values that fell within the bounds of this unit space.";
	
	/**
	 * Builds the schema afresh on each call and does not read monitorObjects. Data points are
	 * added grouped as remote hosts, exceptions, timeouts, duration-set header, interval
	 * statistics and historical statistics, so a new point belongs in its group here as well as
	 * among the constants. The third constructor argument is passed as true with no other use
	 * here.
	 */
	@Override
	public MonitoringSchemaDataSet getDataSet(Map<String, Object> monitorObjects)
	{
		MonitoringSchemaDataSet dataSet = 
			new MonitoringSchemaDataSet(DATASET_SOCKETS, HELP_DATASET_SOCKETS, true);
		
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SOCKETS_REMOTEHOSTS_COUNT,HELP_DATAPOINT_SOCKETS_REMOTEHOSTS_COUNT));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SOCKETS_REMOTEHOST_NAME,HELP_DATAPOINT_SOCKETS_REMOTEHOST_NAME));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SOCKETS_REMOTEHOST_SOCKETCOUNT,HELP_DATAPOINT_SOCKETS_REMOTEHOST_SOCKETCOUNT));

		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SOCKETS_EXCEPTIONS_COUNT,HELP_DATAPOINT_SOCKETS_EXCEPTIONS_COUNT));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SOCKETS_EXCEPTION_NAME,HELP_DATAPOINT_SOCKETS_EXCEPTION_NAME));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SOCKETS_EXCEPTION_OCCURRENCECOUNT,HELP_DATAPOINT_SOCKETS_EXCEPTION_OCCURRENCECOUNT));

		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SOCKETS_TIMEOUTS_COUNT,HELP_DATAPOINT_SOCKETS_TIMEOUTS_COUNT));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SOCKETS_TIMEOUT_NAME,HELP_DATAPOINT_SOCKETS_TIMEOUT_NAME));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SOCKETS_TIMEOUT_OCCURRENCECOUNT,HELP_DATAPOINT_SOCKETS_TIMEOUT_OCCURRENCECOUNT));

		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SOCKETS_DURATIONSET_COUNT,HELP_DATAPOINT_SOCKETS_DURATIONSET_COUNT));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SOCKETS_DURATIONSET_NAME,HELP_DATAPOINT_SOCKETS_DURATIONSET_NAME));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SOCKETS_DURATIONSET_INTERVAL,HELP_DATAPOINT_SOCKETS_DURATIONSET_INTERVAL));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SOCKETS_DURATIONSET_INTERVALAGE,HELP_DATAPOINT_SOCKETS_DURATIONSET_INTERVALAGE));

		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SOCKETS_DURATIONSET_INTERVAL_TOTAL,HELP_DATAPOINT_SOCKETS_DURATIONSET_INTERVAL_TOTAL));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SOCKETS_DURATIONSET_INTERVAL_MIN,HELP_DATAPOINT_SOCKETS_DURATIONSET_INTERVAL_MIN));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SOCKETS_DURATIONSET_INTERVAL_MAX, HELP_DATAPOINT_SOCKETS_DURATIONSET_INTERVAL_MAX));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SOCKETS_DURATIONSET_INTERVAL_MEAN,HELP_DATAPOINT_SOCKETS_DURATIONSET_INTERVAL_MEAN));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SOCKETS_DURATIONSET_INTERVAL_UNITSPACE_COUNT,HELP_DATAPOINT_SOCKETS_DURATIONSET_INTERVAL_UNITSPACE_COUNT));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SOCKETS_DURATIONSET_INTERVAL_UNITSPACE_NAME,HELP_DATAPOINT_SOCKETS_DURATIONSET_INTERVAL_UNITSPACE_NAME));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SOCKETS_DURATIONSET_INTERVAL_UNITSPACE_VALUE,HELP_DATAPOINT_SOCKETS_DURATIONSET_INTERVAL_UNITSPACE_VALUE));

		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SOCKETS_DURATIONSET_HISTORICAL_TOTAL,HELP_DATAPOINT_SOCKETS_DURATIONSET_HISTORICAL_TOTAL));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SOCKETS_DURATIONSET_HISTORICAL_MIN,HELP_DATAPOINT_SOCKETS_DURATIONSET_HISTORICAL_MIN));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SOCKETS_DURATIONSET_HISTORICAL_MAX, HELP_DATAPOINT_SOCKETS_DURATIONSET_HISTORICAL_MAX));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SOCKETS_DURATIONSET_HISTORICAL_MEAN,HELP_DATAPOINT_SOCKETS_DURATIONSET_HISTORICAL_MEAN));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SOCKETS_DURATIONSET_HISTORICAL_UNITSPACE_COUNT,HELP_DATAPOINT_SOCKETS_DURATIONSET_HISTORICAL_UNITSPACE_COUNT));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SOCKETS_DURATIONSET_HISTORICAL_UNITSPACE_NAME,HELP_DATAPOINT_SOCKETS_DURATIONSET_HISTORICAL_UNITSPACE_NAME));
		dataSet.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_SOCKETS_DURATIONSET_HISTORICAL_UNITSPACE_VALUE,HELP_DATAPOINT_SOCKETS_DURATIONSET_HISTORICAL_UNITSPACE_VALUE));
		
		// Attaching an instance of this class means requests against the returned schema are
		// answered by the get, set and reset methods below.
		dataSet.setMonitoringDataSetImpl(new OSPDataSetSocketsImpl());
		
		return dataSet;
	}

	/**
	 * Writes the whole data set into builder as lines of name, separator and value;
	 * OSPMonitoringUtil picks the separator and line end for the request's output type, and
	 * context is not used. For two remote hosts and no exceptions or timeouts, the output begins
	 * with socketsRemoteHostsCount with value 2. It is followed by socketsRemoteHostName.0,
	 * socketsRemoteHostSocketCount.0, socketsRemoteHostName.1 and socketsRemoteHostSocketCount.1.
	 * Next come socketsExceptionsCount and socketsTimeoutsCount, each with value 0 and no indexed
	 * lines, then the duration-set text and the status line.
	 */
	@Override
	public void get(StringBuilder builder, Map<String, Object> context, Map<String, Object> monitorObjects,
			MonitoringParsedPath path)
	{
		MediaType outputType = path.getOutputType();
		
		// A missing MonitorSockets entry yields only the failure output, with no data lines
		// written before it.
		MonitorSockets monitorSockets = OSPDataSetSocketsImpl.getMonitorSockets(monitorObjects);
		if (null == monitorSockets)
		{
			OSPMonitoringUtil.showFailure(builder, "internalError", outputType);
			return;
		}
		
		// All three maps are split out of the named values returned by a single getNamedValues
		// call.
		Map<String, Object> namedValues = monitorSockets.getNamedValues();
		Map<String, Long> socketCreatedNamedValues = MonitorSockets.getSocketCreatedNamedValues(namedValues);
		Map<String, Long> exceptionNamedValues = MonitorSockets.getExceptionNamedValues(namedValues);
		Map<String, Long> timeoutNamedValues = MonitorSockets.getTimeoutNamedValues(namedValues);
		
		// The count line is the map size, so it equals the number of indexed name/value pairs that
		// follow.
		builder.append(DATAPOINT_SOCKETS_REMOTEHOSTS_COUNT).append(OSPMonitoringUtil.getSeparator(outputType)).
			append(socketCreatedNamedValues.size()).append(OSPMonitoringUtil.getLineEnd(outputType));
		// The index is appended to both lines of a pair but advanced only after the second, so a
		// host's name and socket count share one index. Indices run from 0 to size minus 1 in
		// key-set iteration order.
		int i = 0;
		for (String remoteHost : socketCreatedNamedValues.keySet())
		{
			// Each key is looked up again in the same map to get its count. A key mapped to null
			// would print as "null", because StringBuilder appends a null object that way.
			Long socketCreatedCount = socketCreatedNamedValues.get(remoteHost);
			builder.append(DATAPOINT_SOCKETS_REMOTEHOST_NAME).append(".").append(i).append(OSPMonitoringUtil.getSeparator(outputType)).
				append(remoteHost).append(OSPMonitoringUtil.getLineEnd(outputType));
			builder.append(DATAPOINT_SOCKETS_REMOTEHOST_SOCKETCOUNT).append(".").append(i++).append(OSPMonitoringUtil.getSeparator(outputType)).
				append(socketCreatedCount).append(OSPMonitoringUtil.getLineEnd(outputType));
		}
		
		builder.append(DATAPOINT_SOCKETS_EXCEPTIONS_COUNT).append(OSPMonitoringUtil.getSeparator(outputType)).
			append(exceptionNamedValues.size()).append(OSPMonitoringUtil.getLineEnd(outputType));
		// Resetting the index makes each section's indices start at 0, independently of the
		// section before it.
		i = 0;
		for (String s : exceptionNamedValues.keySet())
		{
			Long count = exceptionNamedValues.get(s);
			builder.append(DATAPOINT_SOCKETS_EXCEPTION_NAME).append(".").append(i).append(OSPMonitoringUtil.getSeparator(outputType)).
				append(s).append(OSPMonitoringUtil.getLineEnd(outputType));
			builder.append(DATAPOINT_SOCKETS_EXCEPTION_OCCURRENCECOUNT).append(".").append(i++).append(OSPMonitoringUtil.getSeparator(outputType)).
				append(count).append(OSPMonitoringUtil.getLineEnd(outputType));
		}
		
		builder.append(DATAPOINT_SOCKETS_TIMEOUTS_COUNT).append(OSPMonitoringUtil.getSeparator(outputType)).
			append(timeoutNamedValues.size()).append(OSPMonitoringUtil.getLineEnd(outputType));
		i = 0;
		// Same pattern as the exception loop: one shared index per name and occurrence-count pair,
		// advanced on the second line.
		for (String s : timeoutNamedValues.keySet())
		{
			Long count = timeoutNamedValues.get(s);
			builder.append(DATAPOINT_SOCKETS_TIMEOUT_NAME).append(".").append(i).append(OSPMonitoringUtil.getSeparator(outputType)).
				append(s).append(OSPMonitoringUtil.getLineEnd(outputType));
			builder.append(DATAPOINT_SOCKETS_TIMEOUT_OCCURRENCECOUNT).append(".").append(i++).append(OSPMonitoringUtil.getSeparator(outputType)).
				append(count).append(OSPMonitoringUtil.getLineEnd(outputType));
		}

		// The duration-set statistics come pre-formatted from MonitorSockets, given the data set
		// name and output type. They are appended unchanged after the three counted groups.
		builder.append(monitorSockets.formatForMonitoring(DATASET_SOCKETS, outputType));
		
		// The success status line is written last, so it appears only after all data lines have
		// been appended.
		builder.append("[status]").append(OSPMonitoringUtil.getSeparator(outputType)).
			append("success").append(OSPMonitoringUtil.getLineEnd(outputType));
	}

	/**
	 * Rejects every set request with a dataSetDoesNotSupportSet failure, and nothing in
	 * monitorObjects is read or changed.
	 */
	@Override
	public void set(StringBuilder builder, Map<String, Object> context, Map<String, Object> monitorObjects,
			MonitoringParsedPath path)
	{
		OSPMonitoringUtil.showFailure(builder, "dataSetDoesNotSupportSet", path.getOutputType());
	}

	/**
	 * Calls reset on the shared MonitorSockets object and reports success. Like get, it writes an
	 * internalError failure and touches nothing when no MonitorSockets entry is registered.
	 */
	@Override
	public void reset(StringBuilder builder, Map<String, Object> context, Map<String, Object> monitorObjects,
			MonitoringParsedPath path)
	{
		MediaType outputType = path.getOutputType();
		
		MonitorSockets monitorSockets = OSPDataSetSocketsImpl.getMonitorSockets(monitorObjects);
		if (null == monitorSockets)
		{
			OSPMonitoringUtil.showFailure(builder, "internalError", outputType);
			return;
		}
		
		// The success line is written only after this call returns, so if reset throws, no status
		// is written.
		monitorSockets.reset();
		
		builder.append("[status]").append(OSPMonitoringUtil.getSeparator(outputType)).
			append("success").append(OSPMonitoringUtil.getLineEnd(outputType));
	}

	/**
	 * Looks the monitor up by the fully qualified class name of MonitorSockets. A missing key
	 * gives null, which both callers turn into an internalError failure, while a value of another
	 * type under that key fails the cast with ClassCastException.
	 */
	private static MonitorSockets getMonitorSockets(Map<String, Object> monitorObjects)
	{
		return (MonitorSockets)(monitorObjects.get(MonitorSockets.class.getName()));
	}
}
