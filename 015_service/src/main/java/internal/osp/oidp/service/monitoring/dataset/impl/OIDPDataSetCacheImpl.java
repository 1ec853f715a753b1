package internal.osp.oidp.service.monitoring.dataset.impl;

import internal.atlaslite.jcce.net.MediaType;
import internal.osp.framework.monitoring.api.IMonitoringDataSetImpl;
import internal.osp.framework.monitoring.api.MonitoringParsedPath;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataPoint;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.framework.monitoring.api.OSPMonitoringUtil;
import internal.osp.oidp.service.cache.Cache;

import java.util.Map;

/**
 * Provides a data set implementation which contains Identity Provider service
 * cached object sizes.
 */
public class OIDPDataSetCacheImpl implements IMonitoringDataSetImpl {

	public static final String DATASET_CACHE = "cache";
	public static final String DATAPOINT_CACHE_REPLAY_COUNT = "cacheReplayCount";
	public static final String DATAPOINT_CACHE_REQUEST_COUNT = "cacheRequestCount";
	public static final String DATAPOINT_CACHE_RESOURCE_COUNT = "cacheResourceCount";
	public static final String DATAPOINT_CACHE_OAUTH_AUTHCODE_COUNT = "cacheOAuthAuthCodeCount";

	/**
	 * The help message for the cache data set.
	 */
	private static final String HELP_DATASET_CACHE = "Identity provider cached object counts.";

	/**
	 * The help message for the cached replay data set point.
	 */
	private static final String HELP_DATAPOINT_CACHE_REPLAY_COUNT = "The number of cached replay objects.";

	/**
	 * The help message for the cached request data set point.
	 */
	private static final String HELP_DATAPOINT_CACHE_REQUEST_COUNT = "The number of cached request objects.";

	/**
	 * The help message for the cached resource data set point.
	 */
	private static final String HELP_DATAPOINT_CACHE_RESOURCE_COUNT = "The number of cached resource objects.";

	/**
	 * The help message for the cached OAuth Authorization Codes data set point.
	 */
	private static final String HELP_DATAPOINT_CACHE_OAUTH_AUTHCODE_COUNT = "The number of cached OAuth Authorization Code objects.";

	/**
	 * Default constructor.
	 */
	public OIDPDataSetCacheImpl() {
		// Intentionally empty.
	}

	/**
	 * Gets the monitoring schema cache data set.
	 * 
	 * @param anyData
	 *            The context data.
	 * @return The monitoring schema cache data set.
	 */
	public MonitoringSchemaDataSet getDataSet(Map<String, Object> anyData) {

		// The data set name given here is the path segment under which the monitoring framework
		// finds this data set. Keep it equal to DATASET_CACHE, because other classes refer to that
		// public constant.
		MonitoringSchemaDataSet cacheSchemaDataSet = new MonitoringSchemaDataSet(OIDPDataSetCacheImpl.DATASET_CACHE,
				HELP_DATASET_CACHE);

		// Each data point is registered in the order it is added. Its name must match the key that
		// get() writes for it, or the schema and the response will disagree.
		MonitoringSchemaDataPoint cacheSchemaDataPoint = new MonitoringSchemaDataPoint(DATAPOINT_CACHE_REPLAY_COUNT,
				HELP_DATAPOINT_CACHE_REPLAY_COUNT);

		cacheSchemaDataSet.addDataPoint(cacheSchemaDataPoint);

		cacheSchemaDataPoint = new MonitoringSchemaDataPoint(DATAPOINT_CACHE_REQUEST_COUNT,
				HELP_DATAPOINT_CACHE_REQUEST_COUNT);

		cacheSchemaDataSet.addDataPoint(cacheSchemaDataPoint);

		cacheSchemaDataPoint = new MonitoringSchemaDataPoint(DATAPOINT_CACHE_RESOURCE_COUNT,
				HELP_DATAPOINT_CACHE_RESOURCE_COUNT);

		cacheSchemaDataSet.addDataPoint(cacheSchemaDataPoint);
		
		cacheSchemaDataPoint = new MonitoringSchemaDataPoint(DATAPOINT_CACHE_OAUTH_AUTHCODE_COUNT,
				HELP_DATAPOINT_CACHE_OAUTH_AUTHCODE_COUNT);
		
		cacheSchemaDataSet.addDataPoint(cacheSchemaDataPoint);
		// A new instance is attached rather than this one. The schema object therefore carries its
		// own handler, and this class keeps no state between calls.
		cacheSchemaDataSet.setMonitoringDataSetImpl(new OIDPDataSetCacheImpl());

		// Every call builds a fresh schema object, so callers may change the returned set without
		// affecting later calls.
		return cacheSchemaDataSet;
	}

	/**
	 * Handles requests for the cache data set.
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

		// The output type sets both the separator and the line ending for every line written
		// below. All lines of one response must use the same output type.
		MediaType outputType = aParsedMonitoringPath.getOutputType();

		// The cache is looked up in the context data under its class name. A null result means the
		// caller did not supply one.
		Cache cache = getCache(anyData);

		// When the cache is missing, only a failure message is written and the method returns
		// early. No partial counts and no success status line are emitted.
		if (null == cache) {
			// Start display failure message
			OSPMonitoringUtil.showFailure(responseBuilder, "internalError", outputType);
			// End display failure message
			return;
		}

		// Start add cache replay count
		responseBuilder.append(DATAPOINT_CACHE_REPLAY_COUNT).append(OSPMonitoringUtil.getSeparator(outputType))
				.append(cache.getAntiReplaySize()).append(OSPMonitoringUtil.getLineEnd(outputType));
		// End add cache replay count

		// Start add cache request count
		responseBuilder.append(DATAPOINT_CACHE_REQUEST_COUNT).append(OSPMonitoringUtil.getSeparator(outputType))
				.append(cache.getRequestSize()).append(OSPMonitoringUtil.getLineEnd(outputType));
		// End add cache request count

		// Start add cache resource count
		responseBuilder.append(DATAPOINT_CACHE_RESOURCE_COUNT).append(OSPMonitoringUtil.getSeparator(outputType))
				.append(cache.getResourceSize()).append(OSPMonitoringUtil.getLineEnd(outputType));
		// End add cache resource count

		// Start add status
		responseBuilder.append("[status]").append(OSPMonitoringUtil.getSeparator(outputType))
				.append("success").append(OSPMonitoringUtil.getLineEnd(outputType));
		// End add status

	}

	/**
	 * Handles set requests for the cache data set.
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
	 * Handles reset requests for the cache data set.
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

		// Start display failure message
		OSPMonitoringUtil.showFailure(responseBuilder, "dataSetDoesNotSupportReset",
				aParsedMonitoringPath.getOutputType());
		// End display failure message

	}

	/**
	 * Returns the internal cache.
	 * 
	 * @param anyData
	 *            The context data.
	 * @return The internal cache.
	 */
	private Cache getCache(Map<String, Object> anyData) {

		// The key is the fully qualified name of Cache. Whoever fills the context data must store
		// the cache under exactly that key, or get() reports an internal error. If a value of
		// another type is stored under this key, the cast throws ClassCastException.
		return (Cache) anyData.get(Cache.class.getName());

	}

}
