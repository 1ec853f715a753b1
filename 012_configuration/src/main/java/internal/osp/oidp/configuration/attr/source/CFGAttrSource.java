package internal.osp.oidp.configuration.attr.source;

import internal.atlaslite.jcce.xml.w3c.CanAppend;
import internal.atlaslite.jcce.xml.w3c.ExecutableConfig;
import internal.osp.oidp.configuration.attr.HasAttrMappingConfig;

/**
 * Configuration of an attribute source: it reads mapped attributes from a data source.
 */
public interface CFGAttrSource extends HasAttrMappingConfig, ExecutableConfig, CanAppend
{
    /**
     * getId and getDisplayName repeat members inherited from HasId and HasDisplayName. isEnabled
     * and getJavaClass are added here.
     */
    String getId();

    String getDisplayName();

    boolean isEnabled();

    String getJavaClass();
}
