package internal.osp.oidp.configuration.datasource;

import internal.atlaslite.jcce.xml.w3c.CanAppend;
import internal.atlaslite.jcce.xml.w3c.ExecutableConfig;
import internal.osp.oidp.configuration.datasource.synattr.CFGSyntheticAttribute;

import java.util.Collection;

/**
 * Configuration of a data source (user store), implemented at run time by the class named in
 * {@link #getJavaClass()}.
 */
public interface CFGDataSource
        extends ExecutableConfig, CanAppend
{
    /**
     * CFGDataSourceBase declares none of these four. Each concrete subclass supplies getJavaClass,
     * as CFGNullDataSource and CFGFileDataSource do.
     */
    String getId();

    String getDisplayName();

    boolean isEnabled();

    String getLoggableName();

    /**
     * Retrieves the fully qualified name of the class that implements the source.
     */
    String getJavaClass();

    /**
     * Retrieves the descriptions of the source's attributes.
     */
    Collection<? extends CFGAttributeInfo> getAttrInfo();

    /**
     * Retrieves the enabled attributes the source adds to those it stores.
     */
    Collection<? extends CFGSyntheticAttribute> getEnabledSyntheticAttrs();
}
