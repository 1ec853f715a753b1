package internal.osp.oidp.configuration.datasource;

import internal.atlaslite.jcce.xml.w3c.ExecutableFactory;

/**
 * Supplies the data source configuration types of a part. The factories are found through the
 * {@link java.util.ServiceLoader}, so each part registers its own in
 * <code>META-INF/services/internal.osp.oidp.configuration.datasource.DataSourceFactory</code>.
 */
public interface DataSourceFactory
        extends ExecutableFactory<CFGDataSource>
{
}
