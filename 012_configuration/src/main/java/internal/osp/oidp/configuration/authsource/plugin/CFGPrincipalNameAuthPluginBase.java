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

    protected CFGPrincipalNameAuthPluginBase(CFGPrincipalNameAuthPluginBase that)
    {
        super(that);
    }

    protected CFGPrincipalNameAuthPluginBase(Element element)
    {
        super(element);
    }
}
