package internal.osp.oidp.configuration.authsource.plugin;

import internal.osp.oidp.configuration.authsource.CFGAuthPlugin;

import org.w3c.dom.Element;

/**
 * Base of the plug-ins that look the principal up by name.
 */
public abstract class CFGPrincipalNameAuthPluginBase
        extends CFGAuthPlugin
{
    protected CFGPrincipalNameAuthPluginBase(String id, String displayName, String tagName)
    {
        super(id, displayName, tagName);
    }

    /**
     * Creates a copy of another instance.
     */
    protected CFGPrincipalNameAuthPluginBase(CFGPrincipalNameAuthPluginBase that)
    {
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    protected CFGPrincipalNameAuthPluginBase(Element element)
    {
        super(element);
    }
}
