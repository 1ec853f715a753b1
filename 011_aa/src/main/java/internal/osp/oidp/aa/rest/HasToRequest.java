package internal.osp.oidp.aa.rest;

import internal.atlaslite.jcce.uri.UriConstructor;

/**
 * Implemented by objects that add their own data (path, query items or headers) to a REST request.
 */
public interface HasToRequest
{
	/**
	 * Adds this object's data to the request being built.
	 */
	public void toRequest(UriConstructor uriConstructor, NaafRestRequest.HttpHeaders headers);
}
