/*
 * A TimedCacheMap of String keys to arbitrary objects, built with 150.
 */
package internal.osp.oidp.service.cache;

public class RequestCache extends TimedCacheMap<String, Object>
{
	/**
	 * Constructor.
	 */
	RequestCache()
	{
		super(150);
	}
}
