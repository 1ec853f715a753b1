/*
 * Contract for a store of anti-replay keys with expirations, covering cleanup, lookup, removal,
 * sizing, cluster update and close.
 */
package internal.osp.oidp.service.cache;

public interface AntiReplayCache
{
  public void cleanup();
  
  public void add( String key, long expiration );
  
  public boolean contains( String key );
  
  public boolean remove( String key );
  
  public int size();
  
  public void sendClusterUpdate( String responseTo );
  
  public void close();
}
