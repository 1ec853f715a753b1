/*
 * Publishes an MSLive data source through the monitoring framework. getDataSet declares a data set
 * named "all" with client-id and client-secret data points, and attaches a new instance bound to
 * the same data source id and OAuth2 source. get finds the DataSourceManager in the request
 * context, looks up the data source by id, and writes the client id followed by a success status
 * line in the output type of the parsed path. set and reset always write a failure, so the data
 * set is read-only.
 */
package internal.osp.oidp.service.source.mslive.monitoring.dataset.impl;

import internal.atlaslite.jcce.net.MediaType;
import internal.osp.framework.monitoring.api.IMonitoringDataSetImpl;
import internal.osp.framework.monitoring.api.MonitoringParsedPath;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataPoint;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.framework.monitoring.api.OSPMonitoringUtil;
import internal.osp.oidp.service.source.DataSourceManager;
import internal.osp.oidp.service.source.mslive.data.MSLiveDataSource;
import internal.osp.oidp.service.source.oauth2.OAuth2DataSourceBase;

import java.util.Map;

/**
 * The DataSetMSLiveDataSourceImpl implementation of the
 * IMonitoringDataSetImpl.
 */
public class DataSetMSLiveDataSourceImpl implements IMonitoringDataSetImpl
{
    
    /**
     * Key used in get to look up the live data source in the DataSourceManager; it also prefixes
     * the data point ids.
     */
    private String m_strDataSourceId;
    /**
     * Used here only to build the new instance that getDataSet attaches to the schema.
     */
    private OAuth2DataSourceBase<?> m_baseOAuth2DataSource;
    
    /**
     * The DataSet string ID.
     */
    private static final String DATASET_MSLIVE_DATA_SOURCE_ALL = "all";
    
    /**
     * The id for the MSLive client data point.
     */
    private String DATAPOINT_MSLIVE_DATA_SOURCE_CLIENTID;
    
    /**
     * The id for the MSLive client secret data point.
     */
    private String DATAPOINT_MSLIVE_DATA_SOURCE_CLIENTSECRET;
    
    private final static String HELP_DATASET_MSLIVE_DATA_SOURCE = "Information about the MSLive data source.";
    private final static String HELP_DATAPOINT_MSLIVE_DATA_SOURCE_CLIENTID = "The client id for the MSLive service.";
    private final static String HELP_DATAPOINT_MSLIVE_DATA_SOURCE_CLIENTSECRET = "The client secret for the MSLive service.";
    
    
    /**
     * Constructor
     */
    public DataSetMSLiveDataSourceImpl(String strDSId, OAuth2DataSourceBase<?> dsBase)
    {
        // The id must be assigned before the data point names are derived from it.
        m_strDataSourceId = strDSId;
        m_baseOAuth2DataSource = dsBase;
        
        // The data source id prefixes each data point name, so several MSLive sources can report
        // side by side; for example, the id "msl" gives "mslClientId" and "mslClientSecret".
        DATAPOINT_MSLIVE_DATA_SOURCE_CLIENTID = m_strDataSourceId + "ClientId";
        DATAPOINT_MSLIVE_DATA_SOURCE_CLIENTSECRET = m_strDataSourceId + "ClientSecret";
    }

    
    /**
     * Build the data set schema.
     */
    public MonitoringSchemaDataSet getDataSet(Map<String, Object> config)
    {
        MonitoringSchemaDataSet ds;
        ds = new MonitoringSchemaDataSet(DATASET_MSLIVE_DATA_SOURCE_ALL, HELP_DATASET_MSLIVE_DATA_SOURCE);
        ds.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_MSLIVE_DATA_SOURCE_CLIENTID, HELP_DATAPOINT_MSLIVE_DATA_SOURCE_CLIENTID));
        ds.addDataPoint(new MonitoringSchemaDataPoint(DATAPOINT_MSLIVE_DATA_SOURCE_CLIENTSECRET, HELP_DATAPOINT_MSLIVE_DATA_SOURCE_CLIENTSECRET));
        // The schema carries its own instance with the same id and OAuth2 source, and that
        // instance serves later get, set and reset calls.
        ds.setMonitoringDataSetImpl(new DataSetMSLiveDataSourceImpl(m_strDataSourceId, m_baseOAuth2DataSource));
        return ds;
    }
    
    

    
    /**
     * {@inheritDoc}
     */
    @Override
    public void get(StringBuilder out, Map<String, Object> parameters, Map<String, Object> context, MonitoringParsedPath outPath)
    {
        // Chooses the separator and line ending used for each output line below.
        MediaType outType = outPath.getOutputType();
        MSLiveDataSource ds = null;
        
        DataSourceManager dsManager = getDataSourceManager(context);
        // Without a manager in the context, a failure is written and no data point is produced.
        if (null == dsManager)
        {
            OSPMonitoringUtil.showFailure(out, "internalError", outPath.getOutputType());
            return;
        }
        
        // The entry stored under this id must be an MSLiveDataSource, or the cast throws
        // ClassCastException. A missing entry writes the same internal error as a missing manager.
        ds = (MSLiveDataSource)dsManager.get(m_strDataSourceId);
        if (null == ds)
        {
            OSPMonitoringUtil.showFailure(out, "internalError", outPath.getOutputType());
            return;
        }
        
        
        //
        // Add the client id data point.
        //
        out.append(DATAPOINT_MSLIVE_DATA_SOURCE_CLIENTID)
        .append(OSPMonitoringUtil.getSeparator(outType))
        .append(ds.getClientId())
        .append(OSPMonitoringUtil.getLineEnd(outType));
        
        
        // The status line is reached only after both lookups succeeded and the client id line was
        // written.
        out.append("[status]").append(OSPMonitoringUtil.getSeparator(outType)).append("success").append(OSPMonitoringUtil.getLineEnd(outType));
    }
    
    
    

    /**
     * {@inheritDoc}
     */
    @Override
    public void set(StringBuilder out, Map<String, Object> parameters, Map<String, Object> context, MonitoringParsedPath outPath)
    {
        OSPMonitoringUtil.showFailure(out, "dataSetDoesNotSupportSet", outPath.getOutputType());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset(StringBuilder out, Map<String, Object> parameters, Map<String, Object> context, MonitoringParsedPath outPath)
    {
        OSPMonitoringUtil.showFailure(out, "dataSetDoesNotSupportReset", outPath.getOutputType());
    }
    
    
    
    
    /**
     * Utility to get the DataSourceManager.
     * 
     * @param context       The context from which to get the DataSourceManager.
     * 
     * @return  The DataSourceManager.
     */
    private DataSourceManager getDataSourceManager(Map<String, Object> context)
    {
        // The manager is stored in the context map under its fully qualified class name, and the
        // result is null when that key is absent.
        return (DataSourceManager)context.get(DataSourceManager.class.getName());
    }

}
