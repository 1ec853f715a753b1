/*
 * Schema data set named by a data source class type name, with fixed help text covering every data
 * source of that type.
 */
package internal.osp.oidp.service.monitoring.dataset;

import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;

public class OIDPDataSetDataSourcesType extends MonitoringSchemaDataSet
{
	
	
	private static final String HELP_DATASET_DATA_SOURCES_TYPE = "Information pertaining to data sources of this class type.";

	public OIDPDataSetDataSourcesType(final String typeName)
	{
		super(typeName, HELP_DATASET_DATA_SOURCES_TYPE);
	}

}
