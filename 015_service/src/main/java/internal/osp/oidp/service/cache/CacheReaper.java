/*
 * Periodic job that purges expired entries from a Cache and reports what it did. Each run records
 * the three cache sizes, calls cleanupExpired, and turns the before and after sizes into removed
 * counts. The message is written out only when something was removed, an error occurred, or the
 * showAlways system property is true. The session timeout is stored and exposed, but run does not
 * use it.
 */
package internal.osp.oidp.service.cache;

import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.util.logging.Level;

public class CacheReaper
  implements Runnable
{
  /**
   * System property read once in the constructor; Boolean.parseBoolean makes an unset value, or
   * any value other than true ignoring case, false.
   */
  private static final String PROP_SHOW_ALWAYS =
    "internal.osp.oidp.service.cache.CacheReaper.showAlways";
  
  private final NIDPAuthenticationService m_service;
  private final Cache m_cache;
  private final boolean m_showAlways;
  private final long m_sessionTimeout;
  
  public CacheReaper( NIDPAuthenticationService service, Cache cache, long sessionTimeout )
  {
    m_service = service;
    m_cache = cache;
    m_sessionTimeout = sessionTimeout;
    
    m_showAlways = Boolean.parseBoolean( System.getProperty( PROP_SHOW_ALWAYS ) );
  }
  
  protected NIDPAuthenticationService getService()
  {
    return m_service;
  }
  
  protected boolean isShowAlways()
  {
    return m_showAlways;
  }

  protected Cache getCache()
  {
    return m_cache;
  }
  
  protected long getSessionTimeout()
  {
    return m_sessionTimeout;
  }
  

  @Override
  public void run()
  {
    boolean showMsg = false;
    // The builder collects text from the start, but whether it is closed is decided only in the
    // finally block.
    LogMessageBuilder msg = new LogMessageBuilder( Level.FINER, Level.FINEST, getService().getLogging() );
    try
    {
      StringUtil.labelTerse( msg, "Cache reaper job", 0 );
      
      try
      {
        int replayCacheSize = getCache().getAntiReplaySize();
        int requestCahceSize = getCache().getRequestSize();
        int resourceCacheSize = getCache().getResourceSize();
        
        if( msg.isLoggableVerbose() )
        {
          StringUtil.toStringVerbose( msg, "Cached anti-replay keys", replayCacheSize, 0, 1 );
          StringUtil.toStringVerbose( msg, "Cached requests", requestCahceSize, 0, 1 );
          StringUtil.toStringVerbose( msg, "Cached resources", resourceCacheSize, 0, 1 );
        }
        
        getCache().cleanupExpired();
        
        // Removed counts are before minus after, clamped at zero if a cache grew during the run:
        // 10 keys before and 7 after gives 3, while 5 before and 6 after gives 0.
        replayCacheSize = Math.max( 0, replayCacheSize - getCache().getAntiReplaySize() );
        requestCahceSize = Math.max( 0, requestCahceSize - getCache().getRequestSize() );
        resourceCacheSize = Math.max( 0, resourceCacheSize - getCache().getResourceSize() );
        
        // Any removal, or showAlways, makes the run report; a run with nothing removed stays
        // quiet.
        showMsg = isShowAlways() || replayCacheSize > 0 || requestCahceSize > 0 || resourceCacheSize > 0;
        
        if( showMsg && msg.isLoggableVerbose() )
        {
          StringUtil.labelVerbose( msg, "Results", 1 );
          
          StringUtil.toStringVerbose( msg, "Removed anti-replay keys", replayCacheSize, 0, 2 );
          StringUtil.toStringVerbose( msg, "Removed requests", requestCahceSize, 0, 2 );
          StringUtil.toStringVerbose( msg, "Removed resources", resourceCacheSize, 0, 2 );
          
          StringUtil.toStringVerbose( msg, "Remaining anti-replay keys", getCache().getAntiReplaySize(), 0, 2 );
          StringUtil.toStringVerbose( msg, "Remaining requests", getCache().getRequestSize(), 0, 2 );
          StringUtil.toStringVerbose( msg, "Remaining resources", getCache().getResourceSize(), 0, 2 );
        }
      }
      catch( Throwable t )
      {
        // Any failure, Errors included, forces the report with stack details and is not rethrown,
        // so run returns normally.
        showMsg = true;
        StackUtil.logThrowable( msg, "Unexpected error reaping cache", t, 1 );
      }
    }
    finally
    {
      // A run that removed nothing, hit no error and lacks showAlways never closes the builder,
      // and neither does one whose builder holds no text.
      if( showMsg && ( msg.getStringBuilder() != null && msg.getStringBuilder().length() > 0 ) )
      {
        msg.close();
      }
    }
  }
}
