package internal.osp.oidp.service.monitoring.dataset;

import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.oidp.service.source.DataSourceManager;

import java.util.Map;

/**
 * This data set handles the "dataSources" dataset, built from the data sets supplied by the
 * data source manager.
 */
public class OIDPDataSetDataSources extends MonitoringSchemaDataSet
{

	public static final String DATASET_DATA_SOURCES = "dataSources";
	
	private static final String HELP_DATASET_THROTTLE = "Data Souce(s) Information";

	public OIDPDataSetDataSources()
	{
		super(DATASET_DATA_SOURCES, HELP_DATASET_THROTTLE);
	}

	/**
	 * Builds a new data set on each call, so the schema reflects whatever data sets the data
	 * source manager reports now.
	 */
	public MonitoringSchemaDataSet getDataSet(Map<String, Object> userData)
	{
		MonitoringSchemaDataSet targetDataSet = new MonitoringSchemaDataSet(DATASET_DATA_SOURCES, HELP_DATASET_THROTTLE);
		DataSourceManager dsm = getDataSourceManager(userData);
		
		// Without a data source manager in the user data, the data set is returned with no child
		// data sets.
		if (null != dsm)
			targetDataSet.addDataSets(dsm.getMonitorDataSetSchema(userData));
		
		return targetDataSet;
	}

	/**
	 * Return the data source manager.
	 * @param userData The user data map.
	 * @return DataSourceManager 
	 */
	private DataSourceManager getDataSourceManager(Map<String, Object> userData)
	{
		// The manager is looked up under its fully qualified class name.
		return (DataSourceManager)userData.get(DataSourceManager.class.getName());
	}

}
