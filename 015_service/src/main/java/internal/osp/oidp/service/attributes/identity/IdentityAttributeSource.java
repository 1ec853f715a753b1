/*
 * Supplies identity attributes through the shared source base, adding only the choice of
 * data-source context for each read. That choice tries three places in order: the principal's own
 * context, then the data source's, then the session.
 */
package internal.osp.oidp.service.attributes.identity;

import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.osp.oidp.configuration.attr.source.identity.CFGIdentityAttributeSource;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSourceBase;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.IDataSource;
import internal.osp.oidp.service.source.data.DataSourceContext;
import internal.osp.oidp.service.source.data.HasDataSourceContext;

public class IdentityAttributeSource extends AttributeSourceBase<CFGIdentityAttributeSource, IDataSource> {

	public IdentityAttributeSource(final NIDPAuthenticationService serviceProvider, final CFGIdentityAttributeSource editor) throws CoreInitializationException {
		super(serviceProvider, editor, null);
	}

	@Override
	protected DataSourceContext getDataSourceContext(final NIDPSession session, final NIDPPrincipal principal, final IDataSource dataSource) {
		DataSourceContext dsContext = null;
		
		// A principal that implements HasDataSourceContext is asked first, so its context wins
		// over one the data source could give.
		if ((principal instanceof HasDataSourceContext)) {
			dsContext = ((HasDataSourceContext) principal).getDataSourceContext(session, principal, dataSource);
		}
		
		// The data source is asked only when the principal gave nothing, either because it does
		// not implement HasDataSourceContext or because it returned null.
		if ((dsContext == null) && (dataSource instanceof HasDataSourceContext)) {
			dsContext = ((HasDataSourceContext) dataSource).getDataSourceContext(session, principal, dataSource);
		}
		
		// The session is the last fallback, since NIDPSession is assignable to DataSourceContext
		// here.
		if (dsContext == null) {
			dsContext = session;
		}

		return dsContext;
	}
}
