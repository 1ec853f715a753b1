package internal.osp.oidp.service.source;

import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.pool.thread.CommonThreadPool;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.oidp.configuration.datasource.CFGNullDataSource;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.monitoring.dataset.OIDPDataSetDataSourcesIds;
import internal.osp.oidp.service.monitoring.dataset.OIDPDataSetDataSourcesType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Data Source Manager. This is the root structure for managing data source
 * objects. It provides information useful to the monitoring subsystem, and
 * provides shutdown services for the data sources.
 *
 */
public class DataSourceManager {

  /**
   * The identity authentication service we are hosting.
   */
  private final NIDPAuthenticationService m_service;
  
  /**
   * The data sources.
   */
  private final Collection<IDataSource> m_dataSources;
  
  /**
   * The shutdown task if present.
   */
  private ScheduledFuture<?> m_shutdownTask;

  /**
   * Constructor.
   *
   * @param   service           The service that owns us.
   */
  public DataSourceManager(NIDPAuthenticationService service)
    {
    m_service = service;
    // Not synchronized; add, get and shutdown share this list without locking.
    m_dataSources = new ArrayList<IDataSource>();
    }

  /**
   * Gets the service that owns us.
   *
   * @return  The service.
   */
  protected NIDPAuthenticationService getService() {
    return m_service;
    }

  public void add(IDataSource dataSource) {
    m_dataSources.add(dataSource);
  }

  public Collection<? extends IDataSource> getDataSources() {
    // Read-only view; callers see later additions and the clear performed at shutdown.
    return Collections.unmodifiableCollection(m_dataSources);
  }
  
  public IDataSource get(String dataSourceId) {
    IDataSource dataSource = CollectionUtil.findById(dataSourceId, getDataSources());
    // The "{$none}" id is created on first request by registering a null data source with the
    // configuration manager.
    if (dataSource==null && "{$none}".equals(dataSourceId)) {
      // Special id for marker meaning no data source is to be used. Programmatically add a null data source
      // and look it up again.
      CFGNullDataSource nullDS = new CFGNullDataSource("{$none}", "{$none}-auto-created");
      getService().getConfigurationManager().addDataSource(nullDS);
      // Looked up again because registration is expected to add the new source to this manager; if
      // not, null is still returned.
      dataSource = CollectionUtil.findById(dataSourceId, getDataSources());
    }
    return dataSource;
  }
  
  /**
   * Gets the load for all known data sources.
   *
   * @return    The loads as a map. The key is the data source class name,
   *            and the value is the load as an Integer.
   */
  public Map<String, Integer> getLoads() {
    // One entry per data source class, not per instance.
    Map<String, Integer> loads = new HashMap<String, Integer>();
    // Loads are reported per data source class, so we need a list of the unique
    // classes.
    Collection<? extends String> uniqueClasses = gatherUniqueDataSourceClassNames();

    // Gather the loads
    for (String uniqueClassName : uniqueClasses) {
      // Get the load for this class of data source(s)
      int load = getLoad(uniqueClassName);
      // Store it
      Integer loadValue = new Integer(load);
      loads.put(uniqueClassName, loadValue);
      }
    
    // All done.
    return loads;
    }

  /**
   * Returns the load factor for a specified data source class.
   *
   * @param     dataSourceClassName     The class to check.
   *
   * @return    The load on that type.
   */
  public int getLoad(String dataSourceClassName) {
    // Reports the integer average over all instances of the class, e.g. loads 3 and 4 give 3.
    int loadValue = 0;
    int counter = 0;

    // Scan and ask for loads
    for (IDataSource dataSource : getDataSources()) {
      if (dataSource.getClass().getName().equals(dataSourceClassName)) {
        loadValue += dataSource.getLoad();
        counter++;
        }
      }
    
    // If nothing was found, skip
    if (0 == counter)
      return 0;

    // Return the report
    return loadValue / counter;
    }

  /**
   * Issues a shutdown command to any data sources under our care.
   */
  public void initiateShutDown() {
    try (LogMessageBuilder loggingBuilder = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging())) {
      StringUtil.messageTerse(loggingBuilder, "Initiating data source manager shutdown", 0);
      if (!CollectionUtil.isEmpty(getDataSources())) {
        if (loggingBuilder.isLoggableVerbose()) {
          StringUtil.labelVerbose(loggingBuilder, "Data sources", 1);
          StringUtil.toStringAbbreviatedVerbose(loggingBuilder, getDataSources(), 2);
        }
        // The task copies the list before the clear below, so it keeps its own references to every
        // source.
        DataSourceManagerShutDownTask task = new DataSourceManagerShutDownTask(getService(), getDataSources());
        // It is important that no more work can be scheduled for the data sources at this point. Removing them from
        // m_dataSources guarantees this.
        m_dataSources.clear();
        // Runs asynchronously on the shared pool; awaitShutdown polls the returned future.
        m_shutdownTask = CommonThreadPool.getExecutor().schedule(task, 10L, TimeUnit.MILLISECONDS);
      }
      else {
        StringUtil.messageVerbose(loggingBuilder, "No data sources", 1);
        
      }
      
    }
  }
  
  /**
   * Waits for shutdown to complete.
   * 
   * @param   maxWaitMilliseconds     The max time to allow in millis. Zero to wait forever.
   *  
   * @return  True if shutdown completed, false if not.
   */
  public boolean awaitShutdown(long maxWaitMilliseconds) {
    boolean completed = false;
    // Returns false when no shutdown was scheduled, including when there were no data sources.
    if (m_shutdownTask != null ){
      long startTime = System.currentTimeMillis();
      // Await task to be done
      while (!m_shutdownTask.isDone()) {
        // Sleep 100 millis while the wait is unlimited or the max wait time has not yet passed
        if (maxWaitMilliseconds==0 || (System.currentTimeMillis() - startTime) < maxWaitMilliseconds) {
          try {
            Thread.sleep(100);
          }
          catch (InterruptedException ie) {
            // Stops waiting on interrupt; the result below then reflects whatever state the task
            // reached.
            Thread.interrupted(); // Clears
            break;
          }
        }
        else {
          break;
        }
      }
      
      completed = m_shutdownTask.isDone();
      if (completed) {
        // Cleared only on completion so a later call can keep waiting on an unfinished task.
        m_shutdownTask = null;
      }
    }
    return completed;
  }

  /**
   * Gets monitoring data set schema.
   *
   * @param     parameters          The monitoring parameters for the data sets.
   *
   * @return    The schema.
   */
  @SuppressWarnings("unused")
  public Collection<? extends MonitoringSchemaDataSet> getMonitorDataSetSchema(Map<String, Object> parameters) {
    Collection<MonitoringSchemaDataSet> dataSets = new ArrayList<MonitoringSchemaDataSet>();
    // The data sources are gathered into class groups
    Collection<? extends String> uniqueDataSourceClassNames = gatherUniqueDataSourceClassNames();

    for (String dataSourceClassName : uniqueDataSourceClassNames) {
      // Assemble a data set set...
      OIDPDataSetDataSourcesType rtDS = new OIDPDataSetDataSourcesType(dataSourceClassName);
      // Find all of the data sources of this class
      Collection<? extends IDataSource> dataSources = getAllDataSourceOfClassName(dataSourceClassName);
      for (IDataSource dataSource : dataSources) {
        // Create a set for this data source ID
        OIDPDataSetDataSourcesIds rtTHids = new OIDPDataSetDataSourcesIds(dataSource.getId());
        // Add it to the container
        rtDS.addDataSet(rtTHids);
        // Get the data source's data sets and add them to the set
        rtTHids.addDataSets(dataSource.getMonitorDataSetSchema(parameters));
      }
      
      // Add our data set to the list of data sets
      dataSets.add(rtDS);
    }
    
    // All done.
    return dataSets;
  }

  /**
   * Gather unique data source class names for the monitoring data set.
   * @return The distinct names
   */
  private Collection<? extends String> gatherUniqueDataSourceClassNames() {
    // A set so each class appears once, whatever the number of instances.
    Collection<String> dataSourceClassNames = new HashSet<String>();
    for (IDataSource dataSource : getDataSources()) {
      String className = dataSource.getClass().getName();
      dataSourceClassNames.add(className);
    }
    return dataSourceClassNames;
  }

  /**
   * Gets all Data sources of a given class name.
   *
   * @param  dataSourceClassName  the class name to find.
   * @return                      Whatever we have found.
   */
  private Collection<? extends IDataSource> getAllDataSourceOfClassName(
    String dataSourceClassName) {
    Collection<IDataSource> foundDataSources = new ArrayList<IDataSource>();
    for (IDataSource dataSource : getDataSources()) {
      if (dataSource.getClass().getName().equals(dataSourceClassName))
        foundDataSources.add(dataSource);
    }
    
    return foundDataSources;
  }
}
