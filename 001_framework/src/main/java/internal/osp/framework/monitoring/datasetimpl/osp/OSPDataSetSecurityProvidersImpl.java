/*
 * Reports the JVM's installed java.security providers and the services each one offers, as the
 * "securityProviders" monitoring data set. getDataSet builds the schema and attaches a new
 * instance of this class as the handler. get reads the live provider list from Security on every
 * call and writes a provider count, then each provider's name, version and service count, then
 * each service's type and algorithm. Provider lines carry a ".p" suffix and service lines a ".p.s"
 * suffix. set and reset only report failure. The class holds no state, so the output always
 * reflects the providers installed when get runs.
 */
package internal.osp.framework.monitoring.datasetimpl.osp;

import internal.atlaslite.jcce.net.MediaType;
import internal.osp.framework.monitoring.api.IMonitoringDataSetImpl;
import internal.osp.framework.monitoring.api.MonitoringParsedPath;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataPoint;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.framework.monitoring.api.OSPMonitoringUtil;

import java.security.Provider;
import java.security.Provider.Service;
import java.security.Security;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class OSPDataSetSecurityProvidersImpl implements IMonitoringDataSetImpl
{

    @Override
    public MonitoringSchemaDataSet getDataSet( Map<String,Object> dataStore )
    {

        // Declares the schema; the names registered here match the line keys that get writes.
        MonitoringSchemaDataSet currentDataSet =
                new MonitoringSchemaDataSet( DATASET_SECPROV,
                                             HELP_DATASET_SECPROV );

        currentDataSet.addDataPoint( new MonitoringSchemaDataPoint( DATAPOINT_SECPROV_COUNT,
                                                                    HELP_DATAPOINT_SECPROV_COUNT ) );

        currentDataSet.addDataPoint( new MonitoringSchemaDataPoint( DATAPOINT_SECPROV_NAME,
                                                                    HELP_DATAPOINT_SECPROV_NAME ) );

        currentDataSet.addDataPoint( new MonitoringSchemaDataPoint( DATAPOINT_SECPROV_VERSION,
                                                                    HELP_DATAPOINT_SECPROV_VERSION ) );

        currentDataSet.addDataPoint( new MonitoringSchemaDataPoint( DATAPOINT_SECPROV_SERVICE_COUNT,
                                                                    HELP_DATAPOINT_SECPROV_SERVICE_COUNT ) );

        currentDataSet.addDataPoint( new MonitoringSchemaDataPoint( DATAPOINT_SECPROV_SERVICE_TYPE,
                                                                    HELP_DATAPOINT_SECPROV_SERVICE_TYPE ) );

        currentDataSet.addDataPoint( new MonitoringSchemaDataPoint( DATAPOINT_SECPROV_SERVICE_ALGORITHM,
                                                                    HELP_DATAPOINT_SECPROV_SERVICE_ALGORITHM ) );

        // The handler is a fresh instance; since the class has no fields, any instance gives the
        // same output.
        currentDataSet.setMonitoringDataSetImpl( new OSPDataSetSecurityProvidersImpl() );

        return currentDataSet;

    }

    @Override
    public void get( StringBuilder buffer,
                     Map<String,Object> monitoringSchemaParams,
                     Map<String,Object> monitoringHomeInput,
                     MonitoringParsedPath parsedPath )
    {

        // The output type fixes the separator and line ending for all lines below.
        MediaType resultType = parsedPath.getOutputType();
        
        // Security.getProviders returns the installed providers in preference order, so index 0 is
        // the most preferred provider.
        Provider providers[] = Security.getProviders();
        // If no array is returned, the provider section is skipped entirely and only the status
        // line is written.
        if( null != providers )
        {

            buffer.append( DATAPOINT_SECPROV_COUNT )
                  .append( OSPMonitoringUtil.getSeparator( resultType ) )
                  .append( providers.length )
                  .append( OSPMonitoringUtil.getLineEnd( resultType ) );

            // The provider index is the array position and becomes the ".p" suffix on every line
            // for that provider.
            for( int nProvider = 0; nProvider < providers.length; nProvider++ )
            {

                buffer.append( DATAPOINT_SECPROV_NAME )
                      .append( "." )
                      .append( nProvider )
                      .append( OSPMonitoringUtil.getSeparator( resultType ) )
                      .append( providers[nProvider].getName() )
                      .append( OSPMonitoringUtil.getLineEnd( resultType ) );

                // Appends the version number as the provider reports it.
                buffer.append( DATAPOINT_SECPROV_VERSION )
                      .append( "." )
                      .append( nProvider )
                      .append( OSPMonitoringUtil.getSeparator( resultType ) )
                      .append( providers[nProvider].getVersion() )
                      .append( OSPMonitoringUtil.getLineEnd( resultType ) );

                // Services are listed in the iteration order of the set that the provider returns.
                Set providerServices = providers[nProvider].getServices();
                if( null != providerServices )
                {

                    buffer.append( DATAPOINT_SECPROV_SERVICE_COUNT )
                          .append( "." )
                          .append( nProvider )
                          .append( OSPMonitoringUtil.getSeparator( resultType ) )
                          .append( providerServices.size() )
                          .append( OSPMonitoringUtil.getLineEnd( resultType ) );

                    // The service index restarts at 0 for each provider. For example, the third
                    // service of the second provider is written as
                    // securityProvidersServiceType.1.2 and securityProvidersServiceAlgorithm.1.2.
                    int nService = 0;
                    for( Iterator iter = providerServices.iterator(); iter.hasNext(); nService++ )
                    {

                        // Type and algorithm come from the same Service object, so the two lines
                        // for one ".p.s" index always describe the same service.
                        Service service = (Service) iter.next();
                        buffer.append( DATAPOINT_SECPROV_SERVICE_TYPE )
                              .append( "." )
                              .append( nProvider )
                              .append( "." )
                              .append( nService )
                              .append( OSPMonitoringUtil.getSeparator( resultType ) )
                              .append( service.getType() )
                              .append( OSPMonitoringUtil.getLineEnd( resultType ) );

                        buffer.append( DATAPOINT_SECPROV_SERVICE_ALGORITHM )
                              .append( "." )
                              .append( nProvider )
                              .append( "." )
                              .append( nService )
                              .append( OSPMonitoringUtil.getSeparator( resultType ) )
                              .append( service.getAlgorithm() )
                              .append( OSPMonitoringUtil.getLineEnd( resultType ) );

                    }

                }

            }

        }

        // Written unconditionally, including when the provider array was null, so the output
        // always ends with this line when no exception occurs.
        buffer.append( "[status]" )
              .append( OSPMonitoringUtil.getSeparator( resultType ) )
              .append( "success" )
              .append( OSPMonitoringUtil.getLineEnd( resultType ) );

    }

    /**
     * The provider list is read-only here: set writes a failure line and changes nothing.
     */
    @Override
    public void set( StringBuilder buffer,
                     Map<String,Object> monitoringSchemaParams,
                     Map<String,Object> monitoringHomeInput,
                     MonitoringParsedPath parsedPath )
    {

        // This command does not support set 
        //
        OSPMonitoringUtil.showFailure( buffer,
                                       "dataSetDoesNotSupportSet",
                                       parsedPath.getOutputType() );

    }

    /**
     * There is no stored data to clear, so reset only writes a failure line.
     */
    @Override
    public void reset( StringBuilder buffer,
                       Map<String,Object> monitoringSchemaParams,
                       Map<String,Object> monitoringHomeInput,
                       MonitoringParsedPath parsedPath )
    {

        // This command does not support reset 
        //
        OSPMonitoringUtil.showFailure( buffer,
                                       "dataSetDoesNotSupportReset",
                                       parsedPath.getOutputType() );

    }

    // ============================== cmnd data set ===================================

    public static final String DATASET_SECPROV =
                                               "securityProviders";

    /**
     * These names are the line keys in get's output; the per-provider and per-service keys carry
     * index suffixes there.
     */
    public static final String DATAPOINT_SECPROV_COUNT =
                                                       "securityProvidersCount";

    public static final String DATAPOINT_SECPROV_NAME =
                                                      "securityProvidersName";

    public static final String DATAPOINT_SECPROV_VERSION =
                                                         "securityProvidersVersion";

    public static final String DATAPOINT_SECPROV_SERVICE_COUNT =
                                                               "securityProvidersServiceCount";

    public static final String DATAPOINT_SECPROV_SERVICE_TYPE =
                                                              "securityProvidersServiceType";

    public static final String DATAPOINT_SECPROV_SERVICE_ALGORITHM =
                                                                   "securityProvidersServiceAlgorithm";

    /**
     * Private, unlike the data point help strings, which are public.
     */
    private static final String HELP_DATASET_SECPROV =
                                                     "Details the configured security providers and their supported services.";

    public static final String HELP_DATAPOINT_SECPROV_COUNT =
                                                            "The number of installed security providers.";

    public static final String HELP_DATAPOINT_SECPROV_NAME =
                                                           "The security provider name.";

    public static final String HELP_DATAPOINT_SECPROV_VERSION =
                                                              "The security provider version.";

    public static final String HELP_DATAPOINT_SECPROV_SERVICE_COUNT =
                                                                    "The number of services provided by the security provider.";

    public static final String HELP_DATAPOINT_SECPROV_SERVICE_TYPE =
                                                                   "A supported security provider service type.";

    public static final String HELP_DATAPOINT_SECPROV_SERVICE_ALGORITHM =
                                                                        "A supported security provider service algorithm.";

}
