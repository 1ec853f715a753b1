package internal.osp.oidp.service.source;

import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;

/**
 * Work item for data source manager shutdown work.
 *
 */
class DataSourceManagerShutDownTask implements Runnable {

  /**
   * Sleep interval.
   */
  private static final long SLEEP_MILLIS = 250L; 
  
  /**
   * Sleeps to wait.
   */
  private static final int SLEEPS_TO_WAIT = 240;
  
  /**
   * The service that owns the data source manager that we're calling.
   */
  private final NIDPAuthenticationService m_service;

  /**
   * The data sources that need to shut down.
   */
  private final Collection<? extends IDataSource> m_dataSources;
  
  /**
   * The number of time we had to stop a data source forcibly.
   */
  private int m_forcedShutDownCount = 0;
  
  /**
   * Constructor.
   *
   * @param   service             The service that owns the data source manager that we're calling.
   * @param   dataSources         The data sources that need to shut down.
   */
  DataSourceManagerShutDownTask(NIDPAuthenticationService service, Collection<? extends IDataSource> dataSources) {
    // Copied so the manager clearing its list does not empty this task's list.
    m_dataSources = new ArrayList<IDataSource>(dataSources);
    m_service = service;
  }

  /**
   * Gets the service that owns the data source manager.
   *
   * @return  The service.
   */
  protected NIDPAuthenticationService getService() {
    return m_service;
    }

  /**
   * Gets the data sources.
   *
   * @return    The data sources. May be empty.
   */
  protected Collection<? extends IDataSource> getDataSources() {
    return m_dataSources;
  }

  @Override
  public void run() {
    LogMessageBuilder loggingBuilder = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging());
    StringUtil.messageTerse(loggingBuilder, "Data source manager shutdown task", 0);

    // Signal every data source to stop, wait for them to finish, and force the ones
    // that did not finish in time.
    try {
      // Here we start shutting them down
      for (IDataSource dataSource : m_dataSources) {
        // A non-forced request is sent to every source first so they can stop in parallel.
        dataSource.shutDown(false);
      }
      
      // Now that they are signaled to stop, start waiting on them to finish
      boolean dataSourcesAreDone = false;
      
      // Wait up to 1 minute for things to shut down normally
      for (int counter = 0; counter < SLEEPS_TO_WAIT && !dataSourcesAreDone; counter++) {
        dataSourcesAreDone = true;
        for (IDataSource dataSouce : getDataSources()) {
          if (!dataSouce.isShutDown()) {
            dataSourcesAreDone = false;
            break;
          }
        }
        // If any aren't done, we let 'em finish
        if (!dataSourcesAreDone) {
          // Sleeps only while some source is still running, so an early finish ends the wait at
          // once.
          Thread.sleep(SLEEP_MILLIS);
        }
      }
      
      // If data sources are still not done, then we're going to force it to shut down.
      for (IDataSource dataSource : getDataSources()) {
        if (!dataSource.isShutDown()) {
          if (getService().getLogging().isLoggableFinest()) {
            StringUtil.message(loggingBuilder, "Forcing data source to shutdown", 1);
            StringUtil.toString(loggingBuilder, "Data source", dataSource.getLoggableName(), 2);
          }

          // Do forced
          dataSource.shutDown(true);        
          // Count it
          m_forcedShutDownCount++;
        }
      }

      // All done
      StringUtil.messageTerse(loggingBuilder, "Completed", 1);

    }
    catch (InterruptedException ie) {
      // Interruption ends the wait and skips forcing the remaining sources.
      Thread.interrupted();
      StringUtil.messageTerse(loggingBuilder, "Interrupted", 1);
    }
    catch (Throwable t) {
      StackUtil.logThrowable(loggingBuilder, "Unexpected error", t, 1);
    }
    finally {
      // Useful diagnostics
      if (m_forcedShutDownCount>0) {
        StringUtil.labelVerbose(loggingBuilder, "Forced shutdown of one or more data sources", 1);
        StringUtil.toStringVerbose(loggingBuilder, "Total count", getDataSources().size(), 2);
        StringUtil.toStringVerbose(loggingBuilder, "Force count", m_forcedShutDownCount, 2);
      }
      // Closed here because the builder is not in a try-with-resources block.
      loggingBuilder.close();
    }
  }
}
