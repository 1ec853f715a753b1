package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.configuration.ConfigUtil;

import java.util.Collection;

/**
 * Configuration whose login page shows links.
 */
public interface HasDisplayLinks
{
    Collection<? extends CFGDisplayLinkBase> getDisplayLinks();

    void setDisplayLinks(Collection<? extends CFGDisplayLinkBase> displayLinks);

    void addDisplayLink(CFGDisplayLinkBase displayLink);

    /**
     * Removes the link with the given address.
     *
     * @return the link removed; <code>null</code> if none
     */
    CFGDisplayLinkBase removeDisplayLink(String url);

    /**
     * Overload that takes the link itself rather than its address.
     */
    CFGDisplayLinkBase removeDisplayLink(CFGDisplayLinkBase displayLink);

    /**
     * Replaces the link with the same address.
     *
     * @return the link replaced; <code>null</code> if none
     */
    CFGDisplayLinkBase replaceDisplayLink(CFGDisplayLinkBase displayLink);

    /**
     * Replaces previousLink with newLink, unlike the one-argument form, which finds the link to
     * replace by its address.
     */
    CFGDisplayLinkBase replaceDisplayLink(CFGDisplayLinkBase previousLink, CFGDisplayLinkBase newLink);

    /**
     * Retrieves the links that are enabled.
     */
    default Collection<? extends CFGDisplayLinkBase> getEnabledDisplayLinks()
    {
        // Filtered from getDisplayLinks, so implementations only need to supply the full
        // collection.
        return ConfigUtil.getEnabledInstances(getDisplayLinks());
    }
}
