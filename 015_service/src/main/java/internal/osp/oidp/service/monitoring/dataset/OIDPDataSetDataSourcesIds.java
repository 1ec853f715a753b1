/*
 * Schema data set named by a single data source id, with fixed help text about the source that has
 * that id.
 */
package internal.osp.oidp.service.monitoring.dataset;

import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;

public class OIDPDataSetDataSourcesIds extends MonitoringSchemaDataSet
{
	
	private static final String HELP_DATASET_DATA_SOURCES_IDS = "Information pertaining to the data source with this id.";

	public OIDPDataSetDataSourcesIds(final String id)
	{
		super(id, HELP_DATASET_DATA_SOURCES_IDS);
	}

}
