/*
 * Reports one resource group's resource-loading activity as the "resources" monitoring data set.
 * getDataSet builds the schema: the data set, its named data points with help text, and a fresh
 * instance of this class attached as the handler. The handler's get asks the ResourceManager
 * singleton for the group's bundle loads, unmappable keys, loaded resources and unloadable
 * resources, and writes them as name/value lines. Each section starts with a count line, followed
 * by one line per item with a zero-based ".N" suffix. reset unloads the group and clears its
 * recorded unmappable keys and bundle loads, while set only reports failure. The group id read in
 * the constructor is the only state, and it selects the group in every ResourceManager call.
 */
package internal.osp.framework.monitoring.datasetimpl.osp;

import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.i18n.resources.ResourceMonitorBundleLoad;
import internal.atlaslite.jcce.net.MediaType;
import internal.osp.framework.monitoring.api.IMonitoringDataSetImpl;
import internal.osp.framework.monitoring.api.MonitoringParsedPath;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataPoint;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.framework.monitoring.api.OSPMonitoringUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Binds the monitoring data set contract to a single resource group, whose id is fixed when the
 * object is built.
 */
public class OSPDataSetResourcesImpl implements IMonitoringDataSetImpl
{

    /**
     * Reads "ResourceGroupId" from the data store and casts it to String, so a value of any other
     * type throws ClassCastException here. A missing key leaves the id null, and that null is then
     * passed unchanged to every ResourceManager call.
     */
    public OSPDataSetResourcesImpl( Map<String,Object> dataStore )
    {

        m_strGroupId = (String) dataStore.get( "ResourceGroupId" );

    }

    @Override
    public MonitoringSchemaDataSet getDataSet( Map<String,Object> dataStore )
    {

        // Builds the schema entry that describes this data set; the data points below are
        // registered in the order written.
        MonitoringSchemaDataSet currentDataSet =
                new MonitoringSchemaDataSet( DATASET_RESOURCES,
                                             HELP_DATASET_RESOURCES,
                                             true );

        currentDataSet.addDataPoint( new MonitoringSchemaDataPoint( DATAPOINT_RESOURCES_GROUPID,
                                                                    HELP_DATAPOINT_RESOURCES_GROUPID ) );

        // Each data point pairs a name with help text, and get writes its lines under the same
        // names, adding a ".N" index to the per-item ones.
        currentDataSet.addDataPoint( new MonitoringSchemaDataPoint( DATAPOINT_RESOURCES_BUNDLELOAD_COUNT,
                                                                    HELP_DATAPOINT_RESOURCES_BUNDLELOAD_COUNT ) );

        currentDataSet.addDataPoint( new MonitoringSchemaDataPoint( DATAPOINT_RESOURCES_BUNDLELOAD_TIME,
                                                                    HELP_DATAPOINT_RESOURCES_BUNDLELOAD_COUNT ) );

        currentDataSet.addDataPoint( new MonitoringSchemaDataPoint( DATAPOINT_RESOURCES_BUNDLELOAD_TYPE,
                                                                    HELP_DATAPOINT_RESOURCES_BUNDLELOAD_TIME ) );

        currentDataSet.addDataPoint( new MonitoringSchemaDataPoint( DATAPOINT_RESOURCES_BUNDLELOAD_PATH,
                                                                    HELP_DATAPOINT_RESOURCES_BUNDLELOAD_PATH ) );

        currentDataSet.addDataPoint( new MonitoringSchemaDataPoint( DATAPOINT_RESOURCES_BUNDLELOAD_STATUS,
                                                                    HELP_DATAPOINT_RESOURCES_BUNDLELOAD_STATUS ) );

        currentDataSet.addDataPoint( new MonitoringSchemaDataPoint( DATAPOINT_RESOURCES_UNMAPPABLE_KEY_COUNT,
                                                                    HELP_DATAPOINT_RESOURCES_UNMAPPABLE_KEY_COUNT ) );

        currentDataSet.addDataPoint( new MonitoringSchemaDataPoint( DATAPOINT_RESOURCES_UNMAPPABLE_KEY,
                                                                    HELP_DATAPOINT_RESOURCES_UNMAPPABLE_KEY ) );

        currentDataSet.addDataPoint( new MonitoringSchemaDataPoint( DATAPOINT_RESOURCES_LOADEDRESOURCE_COUNT,
                                                                    HELP_DATAPOINT_RESOURCES_LOADEDRESOURCE_COUNT ) );

        currentDataSet.addDataPoint( new MonitoringSchemaDataPoint( DATAPOINT_RESOURCES_LOADEDRESOURCE,
                                                                    HELP_DATAPOINT_RESOURCES_LOADEDRESOURCE ) );

        currentDataSet.addDataPoint( new MonitoringSchemaDataPoint( DATAPOINT_RESOURCES_UNLOADABLERESOURCE_COUNT,
                                                                    HELP_DATAPOINT_RESOURCES_UNLOADABLERESOURCE_COUNT ) );

        currentDataSet.addDataPoint( new MonitoringSchemaDataPoint( DATAPOINT_RESOURCES_UNLOADABLERESOURCE,
                                                                    HELP_DATAPOINT_RESOURCES_UNLOADABLERESOURCE ) );

        // Attaches a new instance instead of this one, so the handler takes its group id from the
        // data store passed to getDataSet rather than from the one given to this object's
        // constructor.
        currentDataSet.setMonitoringDataSetImpl( new OSPDataSetResourcesImpl( dataStore ) );

        return currentDataSet;

    }

    @Override
    public void get( StringBuilder buffer,
                     Map<String,Object> monitoringSchemaParams,
                     Map<String,Object> monitoringHomeInput,
                     MonitoringParsedPath parsedPath )
    {

        // The output type decides the separator and line ending used on every line this method
        // writes.
        MediaType resultType = parsedPath.getOutputType();
        ResourceManager resMgr = ResourceManager.getInstance();

        // Unmappable keys are fetched here, before the bundle loads, but they are written only
        // after the bundle-load section.
        Collection unmappableKeys = resMgr.getUnmappableResourceKeys( m_strGroupId );

        Collection bundleLoads = resMgr.getBundleLoads( m_strGroupId );
        // The group id line comes first. For example, with two recorded bundle loads the next line
        // is resourcesBundleLoadCount with the value 2, followed by four lines for load 0 and then
        // four lines for load 1.
        buffer.append( DATAPOINT_RESOURCES_GROUPID )
              .append( OSPMonitoringUtil.getSeparator( resultType ) )
              .append( m_strGroupId )
              .append( OSPMonitoringUtil.getLineEnd( resultType ) );

        buffer.append( DATAPOINT_RESOURCES_BUNDLELOAD_COUNT )
              .append( OSPMonitoringUtil.getSeparator( resultType ) )
              .append( bundleLoads.size() )
              .append( OSPMonitoringUtil.getLineEnd( resultType ) );

        // The counter is advanced in the loop's update clause, so the first item gets suffix 0.
        // Three loads therefore produce the suffixes .0, .1 and .2, and the last suffix is always
        // one less than the count written above.
        int nBundleLoads = 0;
        for( Iterator iter = bundleLoads.iterator(); iter.hasNext(); nBundleLoads++ )
        {

            // Elements must be ResourceMonitorBundleLoad. Any other type throws
            // ClassCastException, leaving the buffer with only the lines written so far and
            // without the closing status line.
            ResourceMonitorBundleLoad load = (ResourceMonitorBundleLoad) iter.next();
            buffer.append( DATAPOINT_RESOURCES_BUNDLELOAD_TIME )
                  .append( "." )
                  .append( nBundleLoads )
                  .append( OSPMonitoringUtil.getSeparator( resultType ) )
                  .append( load.getTime() )
                  .append( OSPMonitoringUtil.getLineEnd( resultType ) );

            buffer.append( DATAPOINT_RESOURCES_BUNDLELOAD_TYPE )
                  .append( "." )
                  .append( nBundleLoads )
                  .append( OSPMonitoringUtil.getSeparator( resultType ) )
                  .append( load.getType() )
                  .append( OSPMonitoringUtil.getLineEnd( resultType ) );

            // Reduces the boolean result to the literal SUCCESS or FAILURE. For each load, the
            // status line is written before the path line.
            buffer.append( DATAPOINT_RESOURCES_BUNDLELOAD_STATUS )
                  .append( "." )
                  .append( nBundleLoads )
                  .append( OSPMonitoringUtil.getSeparator( resultType ) )
                  .append( load.isSuccess() ? "SUCCESS" : "FAILURE" )
                  .append( OSPMonitoringUtil.getLineEnd( resultType ) );

            buffer.append( DATAPOINT_RESOURCES_BUNDLELOAD_PATH )
                  .append( "." )
                  .append( nBundleLoads )
                  .append( OSPMonitoringUtil.getSeparator( resultType ) )
                  .append( load.getPath() )
                  .append( OSPMonitoringUtil.getLineEnd( resultType ) );

        }

        // The count line is written even when the collection is empty; in that case no indexed key
        // lines follow.
        buffer.append( DATAPOINT_RESOURCES_UNMAPPABLE_KEY_COUNT )
              .append( OSPMonitoringUtil.getSeparator( resultType ) )
              .append( unmappableKeys.size() )
              .append( OSPMonitoringUtil.getLineEnd( resultType ) );

        int nKeys = 0;
        for( Iterator iter = unmappableKeys.iterator(); iter.hasNext(); nKeys++ )
        {

            // Each unmappable key is cast to String and written as it is.
            String key = (String) iter.next();
            buffer.append( DATAPOINT_RESOURCES_UNMAPPABLE_KEY )
                  .append( "." )
                  .append( nKeys )
                  .append( OSPMonitoringUtil.getSeparator( resultType ) )
                  .append( key )
                  .append( OSPMonitoringUtil.getLineEnd( resultType ) );

        }

        // Loaded resources are fetched only after the earlier sections have been written, so their
        // count reflects the manager's state at this point.
        Collection loadedResources = resMgr.getLoadedResources( m_strGroupId );

        buffer.append( DATAPOINT_RESOURCES_LOADEDRESOURCE_COUNT )
              .append( OSPMonitoringUtil.getSeparator( resultType ) )
              .append( loadedResources.size() )
              .append( OSPMonitoringUtil.getLineEnd( resultType ) );

        int nResources = 0;
        for( Iterator iter = loadedResources.iterator(); iter.hasNext(); nResources++ )
        {

            String resource = (String) iter.next();
            buffer.append( DATAPOINT_RESOURCES_LOADEDRESOURCE )
                  .append( "." )
                  .append( nResources )
                  .append( OSPMonitoringUtil.getSeparator( resultType ) )
                  .append( resource )
                  .append( OSPMonitoringUtil.getLineEnd( resultType ) );

        }

        // Fetched and written in the same pattern as the loaded resources: the count line first,
        // then the indexed names.
        Collection unloadableResources = resMgr.getUnloadableResources( m_strGroupId );

        buffer.append( DATAPOINT_RESOURCES_UNLOADABLERESOURCE_COUNT )
              .append( OSPMonitoringUtil.getSeparator( resultType ) )
              .append( unloadableResources.size() )
              .append( OSPMonitoringUtil.getLineEnd( resultType ) );

        int nUnloadable = 0;
        for( Iterator iter = unloadableResources.iterator(); iter.hasNext(); nUnloadable++ )
        {

            String unloadable = (String) iter.next();
            buffer.append( DATAPOINT_RESOURCES_UNLOADABLERESOURCE )
                  .append( "." )
                  .append( nUnloadable )
                  .append( OSPMonitoringUtil.getSeparator( resultType ) )
                  .append( unloadable )
                  .append( OSPMonitoringUtil.getLineEnd( resultType ) );

        }

        // The success line is appended last and unconditionally, so a reader can tell complete
        // output by its presence at the end.
        buffer.append( "[status]" )
              .append( OSPMonitoringUtil.getSeparator( resultType ) )
              .append( "success" )
              .append( OSPMonitoringUtil.getLineEnd( resultType ) );

    }

    /**
     * Writes a failure line under the "dataSetDoesNotSupportSet" key, and nothing is changed.
     */
    @Override
    public void set( StringBuilder buffer,
                     Map<String,Object> monitoringSchemaParams,
                     Map<String,Object> monitoringHomeInput,
                     MonitoringParsedPath parsedPath )
    {

        // Resources currently does not support a set command.
        //
        OSPMonitoringUtil.showFailure( buffer,
                                       "dataSetDoesNotSupportSet",
                                       parsedPath.getOutputType() );

    }

    /**
     * Makes three calls in order, unload first and then the two clears, all keyed by the same
     * group id. The success line is written once they return; if any of them throws, nothing is
     * appended to the buffer.
     */
    @Override
    public void reset( StringBuilder buffer,
                       Map<String,Object> monitoringSchemaParams,
                       Map<String,Object> monitoringHomeInput,
                       MonitoringParsedPath parsedPath )
    {

        // Reset must force the ResourceManager to reload
        //
        ResourceManager resMgr = ResourceManager.getInstance();
        resMgr.unload( m_strGroupId );

        // Re-initialize by forcing a reset
        //
        resMgr.resetUnmappableResourceKeys( m_strGroupId );

        // Reset all captured bundle loads.
        //
        resMgr.resetBundleLoads( m_strGroupId );

        buffer.append( "[status]" )
              .append( OSPMonitoringUtil.getSeparator( parsedPath.getOutputType() ) )
              .append( "success" )
              .append( OSPMonitoringUtil.getLineEnd( parsedPath.getOutputType() ) );

    }

    // ============================== cmnd data set ===================================

    public static final String DATASET_RESOURCES = "resources";

    /**
     * The data point names below double as the line keys in get's output; the per-item names
     * receive a ".N" suffix there.
     */
    public static final String DATAPOINT_RESOURCES_GROUPID =
                                                           "resourcesGroupId";

    public static final String DATAPOINT_RESOURCES_BUNDLELOAD_COUNT =
                                                                    "resourcesBundleLoadCount";

    public static final String DATAPOINT_RESOURCES_BUNDLELOAD_TIME =
                                                                   "resourcesBundleLoadTime";

    public static final String DATAPOINT_RESOURCES_BUNDLELOAD_TYPE =
                                                                   "resourcesBundleLoadType";

    public static final String DATAPOINT_RESOURCES_BUNDLELOAD_PATH =
                                                                   "resourcesBundleLoadPath";

    public static final String DATAPOINT_RESOURCES_BUNDLELOAD_STATUS =
                                                                     "resourcesBundleLoadStatus";

    public static final String DATAPOINT_RESOURCES_UNMAPPABLE_KEY_COUNT =
                                                                        "resourcesUnmappableKeyCount";

    public static final String DATAPOINT_RESOURCES_UNMAPPABLE_KEY =
                                                                  "resourcesUnmappableKey";

    public static final String DATAPOINT_RESOURCES_LOADEDRESOURCE_COUNT =
                                                                        "resourcesLoadedResourceCount";

    public static final String DATAPOINT_RESOURCES_LOADEDRESOURCE =
                                                                  "resourcesLoadedResource";

    public static final String DATAPOINT_RESOURCES_UNLOADABLERESOURCE_COUNT =
                                                                            "resourcesUnLoadableResourceCount";

    public static final String DATAPOINT_RESOURCES_UNLOADABLERESOURCE =
                                                                      "resourcesUnLoadableResource";

    /**
     * The help strings are shown only through the schema built in getDataSet; get never writes
     * them.
     */
    public static final String HELP_DATASET_RESOURCES =
                                                       "Resource loading activity including loading of resource bundles and unavailable resource keys.";

    public static final String HELP_DATAPOINT_RESOURCES_GROUPID =
                                                                "The id of the resource group used to identify resources for this service.";

    public static final String HELP_DATAPOINT_RESOURCES_BUNDLELOAD_COUNT =
                                                                         "The number of attempted resource bundle loads.";

    public static final String HELP_DATAPOINT_RESOURCES_BUNDLELOAD_TIME =
                                                                        "For a given bundle load, the time at which the load was attempted.";

    public static final String HELP_DATAPOINT_RESOURCES_BUNDLELOAD_PATH =
                                                                        "For a given bundle load, the class path or the file system path used to load the resource bundle.";

    public static final String HELP_DATAPOINT_RESOURCES_BUNDLELOAD_STATUS =
                                                                          "For a given bundle load, the status of the load: SUCCESS or FAILURE.";

    public static final String HELP_DATAPOINT_RESOURCES_UNMAPPABLE_KEY_COUNT =
                                                                             "The number of unmappable keys.";

    public static final String HELP_DATAPOINT_RESOURCES_UNMAPPABLE_KEY =
                                                                       "For a given unmappable key, the resource bundle key that was not found.";

    public static final String HELP_DATAPOINT_RESOURCES_LOADEDRESOURCE_COUNT =
                                                                             "The number of successfully loaded resource bundles.";

    public static final String HELP_DATAPOINT_RESOURCES_LOADEDRESOURCE =
                                                                       "For a successfully loaded resource bundle, the path from which the resource was loaded.";

    public static final String HELP_DATAPOINT_RESOURCES_UNLOADABLERESOURCE_COUNT =
                                                                                 "The number of unloadable resource bundles.";

    public static final String HELP_DATAPOINT_RESOURCES_UNLOADABLERESOURCE =
                                                                           "For a given unloadable resourfe bundle, the resource bundle name.";

    /**
     * Assigned only in the constructor and only read afterward.
     */
    private String m_strGroupId;

}
