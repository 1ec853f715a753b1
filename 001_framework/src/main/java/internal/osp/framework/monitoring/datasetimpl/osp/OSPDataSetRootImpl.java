/*
 * Builds the top-level "OSPFramework" monitoring data set, whose only content is the framework's
 * other data sets added as children. getDataSet calls each child implementation's getDataSet with
 * the same data store and nests the result. The root itself holds no data: get, set and reset each
 * write a failure line naming the unsupported operation.
 */
package internal.osp.framework.monitoring.datasetimpl.osp;

import internal.osp.framework.monitoring.api.IMonitoringDataSetImpl;
import internal.osp.framework.monitoring.api.MonitoringParsedPath;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.framework.monitoring.api.OSPMonitoringUtil;

import java.util.Map;

public class OSPDataSetRootImpl implements IMonitoringDataSetImpl
{

    @Override
    public MonitoringSchemaDataSet getDataSet( Map<String,Object> dataStore )
    {

        // Uses the two-argument constructor, which differs from the resources data set's
        // three-argument form.
        MonitoringSchemaDataSet currentDataSet =
                new MonitoringSchemaDataSet( DATASET_OSP_ROOT,
                                             HELP_DATASET_OSP_ROOT );

        // Children are added in the fixed order written here, and every one receives the same data
        // store.
        currentDataSet.addDataSet( new OSPDataSetSystemStatusImpl().getDataSet( dataStore ) );
        currentDataSet.addDataSet( new OSPDataSetSystemThreadsImpl().getDataSet( dataStore ) );
        currentDataSet.addDataSet( new OSPDataSetSecurityProvidersImpl().getDataSet( dataStore ) );
        currentDataSet.addDataSet( new OSPDataSetHttpInImpl().getDataSet( dataStore ) );
        currentDataSet.addDataSet( new OSPDataSetHttpInPerPathImpl().getDataSet( dataStore ) );
        currentDataSet.addDataSet( new OSPDataSetHttpInActiveImpl().getDataSet( dataStore ) );
        currentDataSet.addDataSet( new OSPDataSetThrottleImpl().getDataSet( dataStore ) );
        currentDataSet.addDataSet( new OSPDataSetLoggingDriversImpl().getDataSet( dataStore ) );
        currentDataSet.addDataSet( new OSPDataSetSystemEventsImpl().getDataSet( dataStore ) );
        currentDataSet.addDataSet( new OSPDataSetLastNRequestsImpl().getDataSet( dataStore ) );
        currentDataSet.addDataSet( new OSPDataSetSocketsImpl().getDataSet( dataStore ) );

        // These two children also take the data store in their constructor, so their settings,
        // such as the resource group id, come from it.
        currentDataSet.addDataSet( new OSPDataSetResourcesImpl( dataStore ).getDataSet( dataStore ) );
        currentDataSet.addDataSet( new OSPDataSetImagePoolImpl( dataStore ).getDataSet( dataStore ) );

        return currentDataSet;

    }

    @Override
    public void get( StringBuilder buffer,
                     Map<String,Object> monitoringSchemaParams,
                     Map<String,Object> monitoringHomeInput,
                     MonitoringParsedPath parsedPath )
    {

        // The root returns no values itself, so get reports "dataSetDoesNotSupportGet".
        OSPMonitoringUtil.showFailure( buffer,
                                       "dataSetDoesNotSupportGet",
                                       parsedPath.getOutputType() );

    }

    @Override
    public void set( StringBuilder buffer,
                     Map<String,Object> monitoringSchemaParams,
                     Map<String,Object> monitoringHomeInput,
                     MonitoringParsedPath parsedPath )
    {

        OSPMonitoringUtil.showFailure( buffer,
                                       "dataSetDoesNotSupportSet",
                                       parsedPath.getOutputType() );

    }

    @Override
    public void reset( StringBuilder buffer,
                       Map<String,Object> monitoringSchemaParams,
                       Map<String,Object> monitoringHomeInput,
                       MonitoringParsedPath parsedPath )
    {

        OSPMonitoringUtil.showFailure( buffer,
                                       "dataSetDoesNotSupportReset",
                                       parsedPath.getOutputType() );

    }

    // ============================== cmnd data set ===================================
    public static final String DATASET_OSP_ROOT = "OSPFramework";

    /**
     * Private, unlike the public name constant, so other classes can read the name but not this
     * help text.
     */
    private static final String HELP_DATASET_OSP_ROOT =
                                                      "Contains all data pertaining to the OSP Framework."
    ;

}
