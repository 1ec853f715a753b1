package internal.osp.oidp.service.monitoring.dataset.impl;

import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.osp.framework.monitoring.api.IMonitoringDataSetImpl;
import internal.osp.framework.monitoring.api.MonitoringParsedPath;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataPoint;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.framework.monitoring.api.OSPMonitoringUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.ContractExecutable;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Provides a data set implementation which contains contract executable
 * configurations currently loaded for use by the Identity Provider service.
 */
public class OIDPDataSetContractExecutablesImpl implements IMonitoringDataSetImpl {

	/**
	 * These public names are the keys that appear in the monitoring output. Changing one changes
	 * the response that monitoring clients read.
	 */
	public static final String DATASET_CONTRACT_EXECUTABLE_CONFIG = "contractExecutableConfig";
	public static final String DATAPOINT_CONTRACT_EXECUTABLE_CONFIG_COUNT = "contractExecutableConfigCount";
	public static final String DATAPOINT_CONTRACT_EXECUTABLE_CONFIG_DISPLAYNAME = "contractExecutableConfigDisplayName";
	public static final String DATAPOINT_CONTRACT_EXECUTABLE_CONFIG_JAVACLASS = "contractExecutableConfigJavaClass";
	public static final String DATAPOINT_CONTRACT_EXECUTABLE_CONFIG_TYPE = "contractExecutableConfigType";
	public static final String DATAPOINT_CONTRACT_EXECUTABLE_CONFIG_ID = "contractExecutableConfigId";
	public static final String DATAPOINT_CONTRACT_EXECUTABLE_CONFIG_INSTANTIATIONS = "contractExecutableConfigInstantiations";

	/**
	 * Contract executable configuration data set help message.
	 */
	private static final String HELP_DATASET_CONTRACT_EXECUTABLE_CONFIG = "Contract Executable(s) Configuration.";

	/**
	 * Contract executable configuration object count data set point.
	 */
	private static final String HELP_DATAPOINT_CONTRACT_EXECUTABLE_CONFIG_COUNT = "The number of configured contract executables.";

	/**
	 * Contract executable configuration display name data set point.
	 */
	private static final String HELP_DATAPOINT_CONTRACT_EXECUTABLE_CONFIG_DISPLAYNAME = "The contract executable display name.";

	/**
	 * Contract executable configuration Java class name data set point.
	 */
	private static final String HELP_DATAPOINT_CONTRACT_EXECUTABLE_CONFIG_JAVACLASS = "The contract executable Java implementation class.";

	/**
	 * Contract executable configuration type data set point.
	 */
	private static final String HELP_DATAPOINT_CONTRACT_EXECUTABLE_CONFIG_TYPE = "The contract executable type.";

	/**
	 * Contract executable configuration identifier data set point.
	 */
	private static final String HELP_DATAPOINT_CONTRACT_EXECUTABLE_CONFIG_ID = "The contract executable identifier.";

	/**
	 * Contract executable configuration instantiation count data set point.
	 */
	private static final String HELP_DATAPOINT_CONTRACT_EXECUTABLE_CONFIG_INSTANTIATIONS = "The contract executable instantiation count.";

	/**
	 * Default constructor.
	 */
	public OIDPDataSetContractExecutablesImpl() {
		// Intentionally empty.
	}

	/**
	 * Returns the authentication service. This may return null.
	 * 
	 * @param anyData
	 *            The context data.
	 * @return The authentication service.
	 */
	private NIDPAuthenticationService getService(Map<String, Object> anyData) {

		// The key is the fully qualified name of NIDPAuthenticationService. A missing entry yields
		// null, and get() treats null as an internal error.
		return (NIDPAuthenticationService) anyData.get(NIDPAuthenticationService.class.getName());

	}

	/**
	 * Gets the monitoring contract executable schema data set.
	 * 
	 * @param anyData
	 *            The context data.
	 * @return The contract executable configuration monitoring schema data set.
	 */
	public MonitoringSchemaDataSet getDataSet(Map<String, Object> anyData) {

		// The data set name is the path segment that clients use to reach this data set. It must
		// stay equal to DATASET_CONTRACT_EXECUTABLE_CONFIG.
		MonitoringSchemaDataSet contractExecutableSchemaDataSet = new MonitoringSchemaDataSet(
				OIDPDataSetContractExecutablesImpl.DATASET_CONTRACT_EXECUTABLE_CONFIG,
				HELP_DATASET_CONTRACT_EXECUTABLE_CONFIG);

		MonitoringSchemaDataPoint contractExecutableSchemaDataPoint;

		contractExecutableSchemaDataPoint = new MonitoringSchemaDataPoint(
				OIDPDataSetContractExecutablesImpl.DATAPOINT_CONTRACT_EXECUTABLE_CONFIG_COUNT,
				HELP_DATAPOINT_CONTRACT_EXECUTABLE_CONFIG_COUNT);

		contractExecutableSchemaDataSet.addDataPoint(contractExecutableSchemaDataPoint);

		contractExecutableSchemaDataPoint = new MonitoringSchemaDataPoint(
				OIDPDataSetContractExecutablesImpl.DATAPOINT_CONTRACT_EXECUTABLE_CONFIG_DISPLAYNAME,
				HELP_DATAPOINT_CONTRACT_EXECUTABLE_CONFIG_DISPLAYNAME);

		contractExecutableSchemaDataSet.addDataPoint(contractExecutableSchemaDataPoint);

		contractExecutableSchemaDataPoint = new MonitoringSchemaDataPoint(
				OIDPDataSetContractExecutablesImpl.DATAPOINT_CONTRACT_EXECUTABLE_CONFIG_JAVACLASS,
				HELP_DATAPOINT_CONTRACT_EXECUTABLE_CONFIG_JAVACLASS);

		contractExecutableSchemaDataSet.addDataPoint(contractExecutableSchemaDataPoint);

		contractExecutableSchemaDataPoint = new MonitoringSchemaDataPoint(
				OIDPDataSetContractExecutablesImpl.DATAPOINT_CONTRACT_EXECUTABLE_CONFIG_TYPE,
				HELP_DATAPOINT_CONTRACT_EXECUTABLE_CONFIG_TYPE);

		contractExecutableSchemaDataSet.addDataPoint(contractExecutableSchemaDataPoint);

		contractExecutableSchemaDataPoint = new MonitoringSchemaDataPoint(
				OIDPDataSetContractExecutablesImpl.DATAPOINT_CONTRACT_EXECUTABLE_CONFIG_ID,
				HELP_DATAPOINT_CONTRACT_EXECUTABLE_CONFIG_ID);

		contractExecutableSchemaDataSet.addDataPoint(contractExecutableSchemaDataPoint);

		contractExecutableSchemaDataPoint = new MonitoringSchemaDataPoint(
				OIDPDataSetContractExecutablesImpl.DATAPOINT_CONTRACT_EXECUTABLE_CONFIG_INSTANTIATIONS,
				HELP_DATAPOINT_CONTRACT_EXECUTABLE_CONFIG_INSTANTIATIONS);

		contractExecutableSchemaDataSet.addDataPoint(contractExecutableSchemaDataPoint);

		// A new instance is attached as the handler, so this class keeps no state across requests.
		contractExecutableSchemaDataSet
				.setMonitoringDataSetImpl(new OIDPDataSetContractExecutablesImpl());

		return contractExecutableSchemaDataSet;
	}

	/**
	 * Handles requests to the contract executable configuration data set.
	 * 
	 * @param responseBuilder
	 *            The response output builder.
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

		MediaType outputType = aParsedMonitoringPath.getOutputType();

		// The collection stays null unless both the service and its configuration manager are
		// present. The emptiness check below then covers every missing-dependency case at once.
		Collection currentContractExecutableCollection = null;

		// Get the contract executables service.
		NIDPAuthenticationService authenticationService = getService(anyData);

		// process service
		if ((null != authenticationService) && (null != authenticationService.getConfigurationManager())) {

			// Get the collection of current contract executables.
			currentContractExecutableCollection = authenticationService.getConfigurationManager()
					.getContractExecutables();

		}

		// A null or empty collection both produce the internalError failure and stop here. An
		// empty configuration is therefore reported as a failure, not as a count of zero.
		if (CollectionUtil.isEmpty(currentContractExecutableCollection)) {
			// Start display failure message
			OSPMonitoringUtil.showFailure(responseBuilder, "internalError", aParsedMonitoringPath.getOutputType());
			// End display failure message
			return;
		}

		// Start add contract executable count
		int contractExecutableConfigCount = 0;

		// The count written is the collection size taken before iterating. It equals the number of
		// indexed groups written below only if the collection does not change during the loop.
		responseBuilder.append(OIDPDataSetContractExecutablesImpl.DATAPOINT_CONTRACT_EXECUTABLE_CONFIG_COUNT)
				.append(OSPMonitoringUtil.getSeparator(outputType))
				.append(currentContractExecutableCollection.size())
				.append(OSPMonitoringUtil.getLineEnd(outputType));

		// End add contract executable object configuration count

		// Start process contract executables
		Iterator contractExecutableIterator = currentContractExecutableCollection.iterator();

		// Each executable writes four lines whose keys carry a zero-based index suffix. For
		// example, the second item yields keys such as contractExecutableConfigDisplayName.1 and
		// contractExecutableConfigId.1. The suffix comes from the counter, which increases once
		// per item at the end of the loop body, so all lines for one item share the same index.
		while (contractExecutableIterator.hasNext()) {

			// The raw iterator needs a cast. Any element that is not a ContractExecutable throws
			// ClassCastException and aborts the response partway through.
			ContractExecutable currentContractExecutable = (ContractExecutable) contractExecutableIterator.next();

			// Start add contract executable configuration name
			responseBuilder
					.append(OIDPDataSetContractExecutablesImpl.DATAPOINT_CONTRACT_EXECUTABLE_CONFIG_DISPLAYNAME)
					.append(".")
					.append(contractExecutableConfigCount)
					.append(OSPMonitoringUtil.getSeparator(outputType))
					.append(currentContractExecutable.getName()).append(OSPMonitoringUtil.getLineEnd(outputType));
			// End add contract executable configuration name

			// Start add contract executable configuration id
			responseBuilder.append(OIDPDataSetContractExecutablesImpl.DATAPOINT_CONTRACT_EXECUTABLE_CONFIG_ID)
					.append(".").append(contractExecutableConfigCount)
					.append(OSPMonitoringUtil.getSeparator(outputType))
					.append(currentContractExecutable.getId()).append(OSPMonitoringUtil.getLineEnd(outputType));
			// End add contract executable configuration id
			
			// Start add contract executable method type
			responseBuilder.append(
					OIDPDataSetContractExecutablesImpl.DATAPOINT_CONTRACT_EXECUTABLE_CONFIG_TYPE).append(".")
					.append(contractExecutableConfigCount)
					.append(OSPMonitoringUtil.getSeparator(outputType))
					.append(currentContractExecutable.getAuthMethodType()).append(OSPMonitoringUtil.getLineEnd(outputType));
			// End add contract executable method type

			// Start add contract executable class name
			responseBuilder.append(
					OIDPDataSetContractExecutablesImpl.DATAPOINT_CONTRACT_EXECUTABLE_CONFIG_JAVACLASS).append(".")
					.append(contractExecutableConfigCount)
					.append(OSPMonitoringUtil.getSeparator(outputType))
					.append(currentContractExecutable.getImplementationClassName())
					.append(OSPMonitoringUtil.getLineEnd(outputType));
			// End add contract executable class name

			contractExecutableConfigCount++;

		}

		// End process contract executables

		// Start add status
		responseBuilder.append("[status]").append(OSPMonitoringUtil.getSeparator(outputType))
				.append("success").append(OSPMonitoringUtil.getLineEnd(outputType));
		// End add status

	}

	/**
	 * Handles set requests for the contract executable configuration data set.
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
	 * Handles reset requests for the contract executable configuration data
	 * set.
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
