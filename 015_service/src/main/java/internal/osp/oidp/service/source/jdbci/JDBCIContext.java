/*
 * Wraps a data source context, such as the session, so that the compiled filter behind a query
 * travels with it into the data source's search, attribute-read and create calls.
 */
package internal.osp.oidp.service.source.jdbci;

import internal.atlaslite.jcce.expressions.select.CompiledMatchingExpression;
import internal.osp.oidp.service.source.data.DataSourceContext;
import internal.osp.oidp.service.source.data.DataSourceContextWrapper;

public class JDBCIContext extends DataSourceContextWrapper {
	/**
	 * May be null: provisioning builds this context for object creation without any filter.
	 */
	private final CompiledMatchingExpression m_expression;
	
	public JDBCIContext(DataSourceContext base, CompiledMatchingExpression expression) {
		super(base);
		m_expression = expression;
	}
	
	public CompiledMatchingExpression getExpression() {
		return m_expression;
	}
}
