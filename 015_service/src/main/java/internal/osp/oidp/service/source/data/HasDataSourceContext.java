package internal.osp.oidp.service.source.data;

import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.IDataSource;

/**
 * The just-created object knows how to make a data source context.
 */
public interface HasDataSourceContext
{
    /**
     * Returns the data source context.
     *
     * @param session       The session.
     * @param targetUser    The target user.
     * @param dataSource    For cases in which the implementing object contains multiple data sources.
     * @return The data source context.
     */
    DataSourceContext getDataSourceContext(final NIDPSession session, final NIDPPrincipal targetUser, IDataSource dataSource);
}
