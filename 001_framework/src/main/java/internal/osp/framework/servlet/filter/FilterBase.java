package internal.osp.framework.servlet.filter;

import internal.osp.servlet.Filter;
import internal.osp.servlet.FilterConfig;
import internal.osp.servlet.ServletException;

/**
 * Base of the framework's servlet filters; it keeps the filter
 * configuration.
 */
public abstract class FilterBase implements Filter {
    private FilterConfig m_config;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // The configuration is null before init and after destroy, so subclasses must not rely on
        // it outside that span.
        m_config = filterConfig;
    }

    /**
     * Returns the filter configuration.
     *
     * @return configuration, or <code>null</code> before initialization
     */
    protected FilterConfig getFilterConfig() {
        return m_config;
    }

    @Override
    public void destroy() {
        m_config = null;
    }
}
