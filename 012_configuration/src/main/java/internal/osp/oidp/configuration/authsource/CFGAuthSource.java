package internal.osp.oidp.configuration.authsource;

import internal.atlaslite.jcce.xml.w3c.CanAppend;
import internal.atlaslite.jcce.xml.w3c.ExecutableConfig;
import internal.osp.oidp.configuration.attr.HasAttrMappingConfig;
import internal.osp.oidp.configuration.xml.schema.CFGAttributeMapping;

/**
 * Configuration of an authentication source: it authenticates principals against a data source
 * (user store), mapping the store's attributes, and is implemented at run time by the class named
 * in {@link #getJavaClass()}.
 */
public interface CFGAuthSource
        extends HasAttrMappingConfig, ExecutableConfig, CanAppend
{
    /**
     * The ID is what other configuration elements refer to, just as this source refers to its data
     * source by ID.
     */
    String getId();

    String getDisplayName();

    boolean isEnabled();

    String getLoggableName();

    /**
     * Retrieves the fully qualified name of the class that implements the source.
     */
    String getJavaClass();

    void setDataSourceRefId(String dataSourceRefId);

    /**
     * CFGAuthSourceBase swaps a null mapping for a default one, so through it getAttributeMapping
     * never returns null.
     */
    void setAttributeMapping(CFGAttributeMapping attributeMapping);

    /**
     * Retrieves the ID of the instance data store the source keeps per-principal data in; may be
     * undefined.
     */
    String getInstanceDataStoreRefId();
}
