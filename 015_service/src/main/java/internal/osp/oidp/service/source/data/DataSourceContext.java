/*
 * Context passed through data source calls; it adds nothing to StorageCache.
 */
package internal.osp.oidp.service.source.data;

import internal.atlaslite.jcce.store.StorageCache;

public interface DataSourceContext
    extends StorageCache
{
}
