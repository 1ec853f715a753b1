/*
 * A TimedCacheMap of String keys to arbitrary objects, built with 10.
 */
package internal.osp.oidp.service.cache;

public class SAML2AssertionCache extends TimedCacheMap<String, Object>
{
	public SAML2AssertionCache()
	{
		super(10);
	}
}
