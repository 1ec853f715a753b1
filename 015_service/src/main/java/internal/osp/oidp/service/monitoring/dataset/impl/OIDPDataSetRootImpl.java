package internal.osp.oidp.service.monitoring.dataset.impl;

import internal.osp.framework.monitoring.api.IMonitoringDataSetImpl;
import internal.osp.framework.monitoring.api.MonitoringParsedPath;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.framework.monitoring.api.OSPMonitoringUtil;
import internal.osp.framework.monitoring.datasetimpl.osp.OSPDataSetResourcesImpl;
import internal.osp.oidp.service.monitoring.dataset.OIDPDataSetDataSources;

import java.util.Map;

/**
 * Provides a root data set implementation which contains all of the Identity
 * Provider service data sets.
 */
public class OIDPDataSetRootImpl implements IMonitoringDataSetImpl {

	/**
	 * The name of the Identity Provider service data set.
	 */
	public static final String DATASET_OIDP_ROOT = "IdentityProviderService";

	/**
	 * The help message for the Identity Provider data set.
	 */
	private static final String HELP_DATASET_OIDP_ROOT = "Contains all data pertaining to the Identity Provider Service.";

	/**
	 * Default constructor.
	 */
	public OIDPDataSetRootImpl() {
		// Intentionally empty.
	}

	/**
	 * Gets the root monitoring schema data set.
	 * 
	 * @param anyData
	 *            The context data.
	 * @return The monitoring schema data set.
	 */
	public MonitoringSchemaDataSet getDataSet(Map<String, Object> anyData) {

		// The root set only groups child data sets and adds no data points of its own. This is why
		// get, set and reset all report that the operation is not supported here.
		MonitoringSchemaDataSet oidpRootSchemaDataSet = new MonitoringSchemaDataSet(
				OIDPDataSetRootImpl.DATASET_OIDP_ROOT, HELP_DATASET_OIDP_ROOT);

		// Start add cache data set.
		OIDPDataSetCacheImpl cacheImpl = new OIDPDataSetCacheImpl();

		// Each child builds its own schema and attaches its own handler. The root set therefore
		// holds no handler logic for the children.
		MonitoringSchemaDataSet oidpDataSet = cacheImpl.getDataSet(anyData);

		oidpRootSchemaDataSet.addDataSet(oidpDataSet);
		// End add cache data set.

		// Start add throttle data set.
		OIDPDataSetThrottleImpl throttleImpl = new OIDPDataSetThrottleImpl();

		MonitoringSchemaDataSet throttleDataSet = throttleImpl.getDataSet(anyData);

		// Children are added in this order. Any listing the framework produces from this schema
		// follows the same order.
		oidpRootSchemaDataSet.addDataSet(throttleDataSet);
		// End add throttle data set.

		// Start add contract executable data set.
		OIDPDataSetContractExecutablesImpl contactExecutableImpl = new OIDPDataSetContractExecutablesImpl();

		// The variable configDataSet is reused for every later child. Each value is added right
		// after it is assigned, so reassigning it loses nothing.
		MonitoringSchemaDataSet configDataSet = contactExecutableImpl.getDataSet(anyData);

		oidpRootSchemaDataSet.addDataSet(configDataSet);
		// End add contract executable data set.

		// Start add authentication contract data set.
		OIDPDataSetAuthContractsImpl authContractImpl = new OIDPDataSetAuthContractsImpl();

		configDataSet = authContractImpl.getDataSet(anyData);

		oidpRootSchemaDataSet.addDataSet(configDataSet);
		// End add authentication contract data set.

		// Start add data sources data set.
		OIDPDataSetDataSources dataSourcesImpl = new OIDPDataSetDataSources();

		configDataSet = dataSourcesImpl.getDataSet(anyData);

		oidpRootSchemaDataSet.addDataSet(configDataSet);
		// End add data sources data set.

		// Start add resource data set.
		OSPDataSetResourcesImpl resourcesImpl = new OSPDataSetResourcesImpl(anyData);

		// The resources implementation takes the context data both in its constructor and in
		// getDataSet. It is the only child built with arguments.
		configDataSet = resourcesImpl.getDataSet(anyData);

		oidpRootSchemaDataSet.addDataSet(configDataSet);
		// End add resource data set.

		// Start add protocol data set.
		OIDPPDataSetProtocolsImpl protocolsImpl = new OIDPPDataSetProtocolsImpl();

		// The protocols data set is added last. A new child added after this line will appear
		// after protocols.
		configDataSet = protocolsImpl.getDataSet(anyData);

		oidpRootSchemaDataSet.addDataSet(configDataSet);
		// End add protocol data set.

		return oidpRootSchemaDataSet;
	}

	/**
	 * Handles get requests for the OIDP root data set.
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

		// Start display failure message
		OSPMonitoringUtil.showFailure(responseBuilder, "dataSetDoesNotSupportGet",
				aParsedMonitoringPath.getOutputType());
		// End display failure message

	}

	/**
	 * Handles set requests for the OIDP root data set.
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
	 * Handles reset requests for the OIDP root data set.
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

}
