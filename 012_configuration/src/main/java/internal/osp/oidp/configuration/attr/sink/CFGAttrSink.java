package internal.osp.oidp.configuration.attr.sink;

import internal.atlaslite.jcce.xml.w3c.CanAppend;
import internal.atlaslite.jcce.xml.w3c.ExecutableConfig;
import internal.osp.oidp.configuration.attr.HasAttrMappingConfig;

/**
 * Configuration of an attribute sink: it writes mapped attributes to a data source.
 */
public interface CFGAttrSink extends HasAttrMappingConfig, ExecutableConfig, CanAppend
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
