/*
 * Exposes an OAuth2 data source's account registration settings to the monitoring framework.
 * getDataSet builds the schema, a named data set with two described data points, and attaches a
 * new instance bound to the same data source as its implementation. The framework then calls get,
 * set or reset on that implementation. get writes name and value lines whose separator and line
 * ending come from the requested output type, while set and reset only report a failure.
 */
package internal.osp.oidp.service.source.oauth2.monitoring.data.impl;

import internal.atlaslite.jcce.net.MediaType;
import internal.osp.framework.monitoring.api.IMonitoringDataSetImpl;
import internal.osp.framework.monitoring.api.MonitoringParsedPath;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataPoint;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.framework.monitoring.api.OSPMonitoringUtil;
import internal.osp.oidp.service.source.oauth2.OAuth2DataSourceBase;

import java.util.Map;

/**
 * Monitoring DataSet exposing the account registration details of an OAuth2 data source.
 */
public class DataSetOAuth2AccountRegistrationDataSourceImpl implements IMonitoringDataSetImpl
{
	/**
	 * The client id is read from this data source on each get call rather than copied here, and
	 * any instance created by getDataSet shares the same data source.
	 */
	private OAuth2DataSourceBase<?> m_OAuth2DataSource;
	
    private String DATASET_OAUTH2_DATA_SOURCE_ACCOUNT_REGISTRATION = "oAuth2DataSourceAccountRegistration";
    /**
     * Data point names are the data set name plus a suffix, so this one is
     * "oAuth2DataSourceAccountRegistrationClientId".
     */
    private String DATAPOINT_OAUTH2_DATA_SOURCE_ACCOUNT_REGISTRATION_CLIENTID = "" +
    		DATASET_OAUTH2_DATA_SOURCE_ACCOUNT_REGISTRATION + "ClientId";
    private String DATAPOINT_OAUTH2_DATA_SOURCE_ACCOUNT_REGISTRATION_CLIENTSECRET = "" +
    		DATASET_OAUTH2_DATA_SOURCE_ACCOUNT_REGISTRATION + "ClientSecret";

    private static final String HELP_DATASET_OAUTH2_DATA_SOURCE_ACCOUNT_REGISTRATION =
    		"Account registration information about the OAuth2 based authentication service.";
    private static final String HELP_DATAPOINT_OAUTH2_DATA_SOURCE_ACCOUNT_REGISTRATION_CLIENTID =
    		"The client id for the OAuth2 authentication service.";
    private static final String HELP_DATAPOINT_OAUTH2_DATA_SOURCE_ACCOUNT_REGISTRATION_CLIENTSECRET =
    		"The client secret for the OAuth2 authentication service.";
    
	public DataSetOAuth2AccountRegistrationDataSourceImpl(OAuth2DataSourceBase<?> OAuth2DataSource)
	{
		m_OAuth2DataSource = OAuth2DataSource;
	}
	
	public MonitoringSchemaDataSet getDataSet(Map<String, Object> parameters)
	{
		MonitoringSchemaDataSet dataset = 
    		new MonitoringSchemaDataSet(DATASET_OAUTH2_DATA_SOURCE_ACCOUNT_REGISTRATION, 
    			HELP_DATASET_OAUTH2_DATA_SOURCE_ACCOUNT_REGISTRATION);

		dataset.addDataPoint(
			new MonitoringSchemaDataPoint(DATAPOINT_OAUTH2_DATA_SOURCE_ACCOUNT_REGISTRATION_CLIENTID,
				HELP_DATAPOINT_OAUTH2_DATA_SOURCE_ACCOUNT_REGISTRATION_CLIENTID));

		dataset.addDataPoint(
			new MonitoringSchemaDataPoint(DATAPOINT_OAUTH2_DATA_SOURCE_ACCOUNT_REGISTRATION_CLIENTSECRET,
				HELP_DATAPOINT_OAUTH2_DATA_SOURCE_ACCOUNT_REGISTRATION_CLIENTSECRET));
		
		// The schema is given its own new instance over the same data source rather than this
		// object.
		dataset.setMonitoringDataSetImpl(
			new DataSetOAuth2AccountRegistrationDataSourceImpl(m_OAuth2DataSource));

        return dataset;
	}

	@Override
	public void get(StringBuilder output, Map<String, Object> parameters, Map<String, Object> options,
			MonitoringParsedPath parsedPath)
	{
		MediaType outputType = parsedPath.getOutputType();
		
		// Each line is the data point name, the separator, the value and the line end, with the
		// separator and line end chosen by the output type.
		output.append(DATAPOINT_OAUTH2_DATA_SOURCE_ACCOUNT_REGISTRATION_CLIENTID);
		output.append(OSPMonitoringUtil.getSeparator(outputType));
		output.append(m_OAuth2DataSource.getClientId());
		output.append(OSPMonitoringUtil.getLineEnd(outputType));

		// A closing status line marks the read as successful, and nothing in this method reports
		// failure.
		output.append("[status]");
		output.append(OSPMonitoringUtil.getSeparator(outputType));
    	output.append("success");
    	output.append(OSPMonitoringUtil.getLineEnd(outputType));
	}

	@Override
	public void set(StringBuilder output, Map<String, Object> parameters, Map<String, Object> options,
			MonitoringParsedPath parsedPath)
	{
		
		// Nothing can be changed through this data set, so any set request gets the
		// "dataSetDoesNotSupportSet" failure.
		OSPMonitoringUtil.showFailure(output, "dataSetDoesNotSupportSet", parsedPath.getOutputType());
	}

	@Override
	public void reset(StringBuilder output, Map<String, Object> parameters, Map<String, Object> options,
			MonitoringParsedPath parsedPath)
	{
		
		OSPMonitoringUtil.showFailure(output, "dataSetDoesNotSupportReset", parsedPath.getOutputType());
	}

}
