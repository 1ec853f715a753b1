/*
 * Facade grouping three caches of one service: a memory anti-replay cache, a request cache and a
 * resource cache. Callers add and look up entries through it, and CacheReaper calls cleanupExpired
 * periodically. Cluster updates and close are forwarded only to the anti-replay and resource
 * caches; the request cache takes part in neither.
 */
package internal.osp.oidp.service.cache;

import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.cluster.HasClusterUpdateNotification;
import internal.osp.oidp.service.NIDPAuthenticationService;

public class Cache
  implements HasClusterUpdateNotification
{
  private final NIDPAuthenticationService m_service;
  private final AntiReplayCache m_ReplayCache;
  private final RequestCache m_RequestCache;
  private final ResourceCache m_resourceCache;
  
  public Cache( NIDPAuthenticationService service )
  {
    m_service = service;
    
    m_ReplayCache = new MemoryAntiReplayCache( service );
    m_RequestCache = new RequestCache();
    m_resourceCache = new ResourceCache( service );
  }
  
  protected NIDPAuthenticationService getService()
  {
    return m_service;
  }
  
  public void putRequest( String key, Object request )
  {
    // Every request gets a fixed lifetime of 10000 ms counted from the time of the put.
    m_RequestCache.put( key, request, System.currentTimeMillis() + 10000L );
  }
  
  public Object removeRequest( String key )
  {
    return m_RequestCache.remove( key );
  }
  
  public int getRequestSize()
  {
    return m_RequestCache.size();
  }
  
  public void addForAntiReplay( String key, long expiration )
  {
    // Undefined keys are dropped without error and never reach the replay cache.
    if( StringUtil.isDefined( key ) )
      m_ReplayCache.add( key, expiration );
  }
  
  public boolean isReplay( String key )
  {
    return m_ReplayCache.contains( key );
  }
  
  public boolean removeFromAntiReplay( String key )
  {
    return m_ReplayCache.remove( key );
  }
  
  public int getAntiReplaySize()
  {
    return m_ReplayCache.size();
  }
  
  public void addResource( String key, byte[] resource, MediaType mediaType )
  {
    // -1 means no expiration; the overload below passes it on, and it ends up stored as
    // Long.MAX_VALUE.
    addResource( key, resource, mediaType, -1L );
  }
  
  public void addResource( String key, byte[] resource, MediaType mediaType, long expiration )
  {
    addResource( key, new CachedResource( resource, mediaType, expiration, false, false ) );
  }
  
  public void addResource( String key, CachedResource resource )
  {
    // Any expiration not above zero becomes Long.MAX_VALUE, the largest possible expiry.
    // CachedResource.getExpiration reports that case as -1, which is why the test here is > 0
    // rather than a check against MAX_VALUE.
    m_resourceCache.put( key,
                         resource,
                         ( resource.getExpiration() > 0L ) ?
                           resource.getExpiration() : Long.MAX_VALUE );
  }
  
  public CachedResource getResource( String key )
  {
    return m_resourceCache.get( key );
  }

  public CachedResource removeResource( String key )
  {
    return m_resourceCache.remove( key );
  }
  
  public int getResourceSize()
  {
    return m_resourceCache.size();
  }

  public void cleanupExpired()
  {
    // Each cache drops its own expired entries; CacheReaper compares sizes before and after this
    // call.
    m_ReplayCache.cleanup();
    m_RequestCache.cleanup();
    m_resourceCache.cleanup();
  }
  
  @Override
  public void sendClusterUpdate( String responseTo )
  {
    m_ReplayCache.sendClusterUpdate( responseTo );
    m_resourceCache.sendClusterUpdate( responseTo );
  }
  
  public void close()
  {
    m_ReplayCache.close();
    m_resourceCache.close();
  }
}
