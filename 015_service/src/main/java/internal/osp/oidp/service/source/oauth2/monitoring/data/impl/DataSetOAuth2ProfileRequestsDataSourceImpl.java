/*
 * Exposes counters of user profile requests that an OAuth2 data source keeps in its monitoring
 * counter map. getDataSet describes four data points and attaches a new instance bound to the same
 * data source. get reads the named counters from that map when it is called and writes one name
 * and value line per counter, followed by a status line. reset clears the map shared with the data
 * source, and set only reports a failure. Separators and line endings follow the output type taken
 * from the parsed path.
 */
package internal.osp.oidp.service.source.oauth2.monitoring.data.impl;

import internal.atlaslite.jcce.collections.CounterMap;
import internal.atlaslite.jcce.net.MediaType;
import internal.osp.framework.monitoring.api.IMonitoringDataSetImpl;
import internal.osp.framework.monitoring.api.MonitoringParsedPath;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataPoint;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.framework.monitoring.api.OSPMonitoringUtil;
import internal.osp.oidp.service.source.oauth2.OAuth2DataSourceBase;

import java.util.Map;

/**
 * Implementation of the OAuth2 user profile mechanism DataSet for data gathering.
 *
 */
public class DataSetOAuth2ProfileRequestsDataSourceImpl implements IMonitoringDataSetImpl
{
	/**
	 * This data source holds the counter map, which is fetched again on every get and reset rather
	 * than cached here.
	 */
	private OAuth2DataSourceBase<?> m_OAuth2DataSource;
	
    private String DATASET_OAUTH2_DATA_SOURCE_PROFILE_REQUESTS = "oAuth2DataSourceProfileRequests";
    
    /**
     * Each data point name is the data set name plus a suffix, so
     * "oAuth2DataSourceProfileRequests" + "Total" gives "oAuth2DataSourceProfileRequestsTotal".
     */
    private String DATAPOINT_OAUTH2_DATA_SOURCE_PROFILE_REQUESTS_TOTAL = "" +
    		DATASET_OAUTH2_DATA_SOURCE_PROFILE_REQUESTS + "Total";
    private String DATAPOINT_OAUTH2_DATA_SOURCE_PROFILE_REQUESTS_TOTAL_SUCCESSFUL = "" +
    		DATASET_OAUTH2_DATA_SOURCE_PROFILE_REQUESTS + "TotalSuccesful";
    private String DATAPOINT_OAUTH2_DATA_SOURCE_PROFILE_REQUESTS_TOTAL_FAILED = "" +
    		DATASET_OAUTH2_DATA_SOURCE_PROFILE_REQUESTS + "TotalFailed";
    private String DATAPOINT_OAUTH2_DATA_SOURCE_PROFILE_REQUESTS_TOTAL_FAILED_JSON_PARSES = "" +
    		DATASET_OAUTH2_DATA_SOURCE_PROFILE_REQUESTS + "TotalFailedJSONParses";

    private static final String HELP_DATASET_OAUTH2_DATA_SOURCE_PROFILE_REQUESTS =
    		"Information about HTTP user profile requests sent to the OAuth2 based authentication service.";
    private static final String HELP_DATAPOINT_OAUTH2_DATA_SOURCE_PROFILE_REQUESTS_TOTAL =
    		"The total number of attempted user profile requests made to the OAuth2 authentication service.";
    private static final String HELP_DATAPOINT_OAUTH2_DATA_SOURCE_PROFILE_REQUESTS_TOTAL_SUCCESSFUL =
    		"The total number of sucessful user profile requests made to the OAuth2 authentication service.";
    private static final String HELP_DATAPOINT_OAUTH2_DATA_SOURCE_PROFILE_REQUESTS_TOTAL_FAILED =
    		"The total number of failed user profile requests made to the OAuth2 authentication service.";
    private static final String HELP_DATAPOINT_OAUTH2_DATA_SOURCE_PROFILE_REQUESTS_TOTAL_FAILED_JSON_PARSES =
    		"The total number of failed JSON parses of the user profile data returned by the OAuth2 authentication service.";
    
	public DataSetOAuth2ProfileRequestsDataSourceImpl(OAuth2DataSourceBase<?> OAuth2DataSource)
	{
		m_OAuth2DataSource = OAuth2DataSource;
	}
	
	public MonitoringSchemaDataSet getDataSet(Map<String, Object> parameters)
	{
		MonitoringSchemaDataSet dataset = 
    		new MonitoringSchemaDataSet(DATASET_OAUTH2_DATA_SOURCE_PROFILE_REQUESTS, 
    			HELP_DATASET_OAUTH2_DATA_SOURCE_PROFILE_REQUESTS, true);

		dataset.addDataPoint(
			new MonitoringSchemaDataPoint(DATAPOINT_OAUTH2_DATA_SOURCE_PROFILE_REQUESTS_TOTAL,
				HELP_DATAPOINT_OAUTH2_DATA_SOURCE_PROFILE_REQUESTS_TOTAL));

		dataset.addDataPoint(
			new MonitoringSchemaDataPoint(DATAPOINT_OAUTH2_DATA_SOURCE_PROFILE_REQUESTS_TOTAL_SUCCESSFUL,
				HELP_DATAPOINT_OAUTH2_DATA_SOURCE_PROFILE_REQUESTS_TOTAL_SUCCESSFUL));

		dataset.addDataPoint(
			new MonitoringSchemaDataPoint(DATAPOINT_OAUTH2_DATA_SOURCE_PROFILE_REQUESTS_TOTAL_FAILED,
				HELP_DATAPOINT_OAUTH2_DATA_SOURCE_PROFILE_REQUESTS_TOTAL_FAILED));

		dataset.addDataPoint(
			new MonitoringSchemaDataPoint(DATAPOINT_OAUTH2_DATA_SOURCE_PROFILE_REQUESTS_TOTAL_FAILED_JSON_PARSES,
				HELP_DATAPOINT_OAUTH2_DATA_SOURCE_PROFILE_REQUESTS_TOTAL_FAILED_JSON_PARSES));
		
		// The schema gets a separate instance over the same data source, so both instances read
		// and clear the same counters.
		dataset.setMonitoringDataSetImpl(
			new DataSetOAuth2ProfileRequestsDataSourceImpl(m_OAuth2DataSource));

        return dataset;
	}

	@Override
	public void get(StringBuilder output, Map<String, Object> parameters, Map<String, Object> options,
			MonitoringParsedPath parsedPath)
	{
		MediaType outputType = parsedPath.getOutputType();
		
		// The map is fetched once, so all four values in one response come from the same map
		// object. The keys read below have to match the names the data source counts under for the
		// values to mean anything.
		CounterMap monitoringCounters = m_OAuth2DataSource.getMonitoring();
		
		output.append(DATAPOINT_OAUTH2_DATA_SOURCE_PROFILE_REQUESTS_TOTAL);
		output.append(OSPMonitoringUtil.getSeparator(outputType));
		// This reads the key "totalProfileRequests". The line comes out as
		// "oAuth2DataSourceProfileRequestsTotal", then the separator, then the count, then the
		// line end.
		output.append(monitoringCounters.get("totalProfileRequests"));
		output.append(OSPMonitoringUtil.getLineEnd(outputType));

		output.append(DATAPOINT_OAUTH2_DATA_SOURCE_PROFILE_REQUESTS_TOTAL_SUCCESSFUL);
		output.append(OSPMonitoringUtil.getSeparator(outputType));
		output.append(monitoringCounters.get("successfulProfileRequests"));
		output.append(OSPMonitoringUtil.getLineEnd(outputType));

		output.append(DATAPOINT_OAUTH2_DATA_SOURCE_PROFILE_REQUESTS_TOTAL_FAILED);
		output.append(OSPMonitoringUtil.getSeparator(outputType));
		output.append(monitoringCounters.get("failedProfileRequests"));
		output.append(OSPMonitoringUtil.getLineEnd(outputType));

		output.append(DATAPOINT_OAUTH2_DATA_SOURCE_PROFILE_REQUESTS_TOTAL_FAILED_JSON_PARSES);
		output.append(OSPMonitoringUtil.getSeparator(outputType));
		output.append(monitoringCounters.get("jsonParseErrors"));
		output.append(OSPMonitoringUtil.getLineEnd(outputType));
		
		// A trailing status line tells the caller the read completed.
		output.append("[status]");
		output.append(OSPMonitoringUtil.getSeparator(outputType));
    	output.append("success");
    	output.append(OSPMonitoringUtil.getLineEnd(outputType));
	}

	@Override
	public void set(StringBuilder output, Map<String, Object> parameters, Map<String, Object> options,
			MonitoringParsedPath parsedPath)
	{
		
		// Counters cannot be assigned through monitoring, so set answers with the
		// "dataSetDoesNotSupportSet" failure.
		OSPMonitoringUtil.showFailure(output, "dataSetDoesNotSupportSet", parsedPath.getOutputType());
	}

	@Override
	public void reset(StringBuilder output, Map<String, Object> parameters, Map<String, Object> options,
			MonitoringParsedPath parsedPath)
	{
		MediaType outputType = parsedPath.getOutputType();
		
		CounterMap monitoringCounters = m_OAuth2DataSource.getMonitoring();
		// The map returned by the data source is cleared as a whole, so all four counters reported
		// by get restart together.
		monitoringCounters.clear();

		// Success is written after the clear, and the clear itself is not checked for failure
		// here.
		output.append("[status]");
		output.append(OSPMonitoringUtil.getSeparator(outputType));
    	output.append("success");
    	output.append(OSPMonitoringUtil.getLineEnd(outputType));
	}

}
