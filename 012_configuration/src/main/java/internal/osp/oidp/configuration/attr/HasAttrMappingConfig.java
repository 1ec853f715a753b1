package internal.osp.oidp.configuration.attr;

import internal.atlaslite.jcce.interfaces.base.HasDisplayName;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.osp.oidp.configuration.xml.schema.CFGAttributeMapping;

/**
 * Configuration that maps the attributes of a data source.
 */
public interface HasAttrMappingConfig
        extends HasId, HasDisplayName
{
    /**
     * Retrieves the ID of the data source whose attributes are mapped.
     */
    String getDataSourceRefId();

    /**
     * Retrieves the attribute mapping; never <code>null</code>.
     */
    CFGAttributeMapping getAttributeMapping();
}
