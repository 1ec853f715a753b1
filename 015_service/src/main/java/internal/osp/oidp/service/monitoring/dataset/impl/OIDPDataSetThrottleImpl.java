package internal.osp.oidp.service.monitoring.dataset.impl;

import internal.atlaslite.jcce.net.MediaType;
import internal.osp.framework.monitoring.api.IMonitoringDataSetImpl;
import internal.osp.framework.monitoring.api.MonitoringParsedPath;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataPoint;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.framework.monitoring.api.OSPMonitoringUtil;
import internal.osp.oidp.service.monitoring.clients.MonitorThrottle;

import java.util.Map;

/**
 * Provides a data set implementation which contains Identity Provider service
 * throttle information.
 */
public class OIDPDataSetThrottleImpl implements IMonitoringDataSetImpl {

	/**
	 * These public names are the data set path segment and the output key. Clients depend on them,
	 * so changing either changes the monitoring response.
	 */
	public static final String DATASET_THROTTLE = "throttle";
	public static final String DATAPOINT_THROTTLE_LDAPLOAD_COUNT = "throttleLdapLoad";

	/**
	 * The throttle data set help string.
	 */
	private static final String HELP_DATASET_THROTTLE = "Identity provider throttle event counts.";

	/**
	 * The help message for the LDAP load throttle data set point.
	 */
	private static final String HELP_DATAPOINT_THROTTLE_LDAPLOAD_COUNT = "The number throttles due to high LDAP load.";

	/**
	 * Default constructor.
	 */
	public OIDPDataSetThrottleImpl() {
		// Intentionally empty.
	}

	/**
	 * Gets the monitoring schema throttle data set.
	 * 
	 * @param anyData
	 *            The context data.
	 * @return The monitoring schema throttle data set.
	 */
	public MonitoringSchemaDataSet getDataSet(Map<String, Object> anyData) {

		// The data set name must stay equal to DATASET_THROTTLE so the framework can route
		// requests to this data set.
		MonitoringSchemaDataSet rootSchemaDataSet = new MonitoringSchemaDataSet(
				OIDPDataSetThrottleImpl.DATASET_THROTTLE, HELP_DATASET_THROTTLE);

		MonitoringSchemaDataPoint throttleSchemaDataPoint = new MonitoringSchemaDataPoint(
				OIDPDataSetThrottleImpl.DATAPOINT_THROTTLE_LDAPLOAD_COUNT, HELP_DATAPOINT_THROTTLE_LDAPLOAD_COUNT);

		rootSchemaDataSet.addDataPoint(throttleSchemaDataPoint);

		// A new handler instance is attached, and the throttle state itself is read later from the
		// context data. This class keeps no counters of its own.
		rootSchemaDataSet.setMonitoringDataSetImpl(new OIDPDataSetThrottleImpl());

		return rootSchemaDataSet;
	}

	/**
	 * Handles requests for the throttle data set.
	 * 
	 * @param responseBuilder
	 *            The response builder.
	 * @param anySessionMap
	 *            The session map.
	 * @param anyData
	 *            The context data.
	 * @param aParsedMonitoringPath
	 *            The parsed monitoring path.
	 */
	@Override
	public void get(StringBuilder responseBuilder, Map<String, Object> anySessionMap, Map<String, Object> anyData,
			MonitoringParsedPath aParsedMonitoringPath) {

		// The output type fixes the separator and line ending for every line of this response.
		MediaType outputType = aParsedMonitoringPath.getOutputType();

		MonitorThrottle monitorThrottle = getMonitorThrottle(anyData);

		// When no throttle is supplied in the context data, only a failure message is written. No
		// count line and no success status line are emitted.
		if (null == monitorThrottle) {
			// Start display failure message
			OSPMonitoringUtil.showFailure(responseBuilder, "internalError", outputType);
			// End display failure message
			return;
		}

		// Start add throttle LDAP load
		responseBuilder.append(DATAPOINT_THROTTLE_LDAPLOAD_COUNT).append(OSPMonitoringUtil.getSeparator(outputType))
				.append(monitorThrottle.getThrottledDueToLdapLoad())
				.append(OSPMonitoringUtil.getLineEnd(outputType));
		// End add throttle LDAP load

		// Start add status
		responseBuilder.append("[status]").append(OSPMonitoringUtil.getSeparator(outputType))
				.append("success").append(OSPMonitoringUtil.getLineEnd(outputType));
		// End add status

	}

	/**
	 * Handles set requests for the throttle data set.
	 * 
	 * @param responseBuilder
	 *            The response builder.
	 * @param anySessionMap
	 *            The session map.
	 * @param anyData
	 *            The context data.
	 * @param aParsedMonitoringPath
	 *            The parsed monitoring path.
	 */
	@Override
	public void set(StringBuilder responseBuilder, Map<String, Object> anySessionMap, Map<String, Object> anyData,
			MonitoringParsedPath aParsedMonitoringPath) {

		// Start display failure message
		OSPMonitoringUtil.showFailure(responseBuilder, "dataSetDoesNotSupportSet",
				aParsedMonitoringPath.getOutputType());
		// End display failure message

	}

	/**
	 * Handles reset requests for the throttle data set.
	 * 
	 * @param responseBuilder
	 *            The response builder.
	 * @param anySessionMap
	 *            The session map.
	 * @param anyData
	 *            The context data.
	 * @param aParsedMonitoringPath
	 *            The parsed monitoring path.
	 */
	@Override
	public void reset(StringBuilder responseBuilder, Map<String, Object> anySessionMap, Map<String, Object> anyData,
			MonitoringParsedPath aParsedMonitoringPath) {

		// Unlike the other data sets in this group, this one supports reset. Reset clears the
		// throttle counters rather than reporting that it is unsupported.
		MediaType outputType = aParsedMonitoringPath.getOutputType();

		MonitorThrottle monitorThrottle = getMonitorThrottle(anyData);

		// Reset returns early with internalError when no throttle is present, so reset() is never
		// called on null.
		if (null == monitorThrottle) {
			// Start display failure message
			OSPMonitoringUtil.showFailure(responseBuilder, "internalError", outputType);
			// End display failure message
			return;
		}

		// After this call, a later get reports the throttle counts starting again from the reset
		// state.
		monitorThrottle.reset();

		// Start add status
		responseBuilder.append("[status]").append(OSPMonitoringUtil.getSeparator(outputType))
				.append("success").append(OSPMonitoringUtil.getLineEnd(outputType));
		// End add status

	}

	/**
	 * Returns the internal throttle.
	 * 
	 * @param anyData
	 *            The context data.
	 * @return The internal throttle.
	 */
	private MonitorThrottle getMonitorThrottle(Map<String, Object> anyData) {

		// The throttle must be stored in the context data under the fully qualified name of
		// MonitorThrottle. A missing entry gives null, and a value of another type throws
		// ClassCastException.
		return (MonitorThrottle) anyData.get(MonitorThrottle.class.getName());

	}

}
