/*
 * Defines a source for the public page configuration entries.
 */
package internal.osp.oidp.service.configuration.auto;

import internal.osp.oidp.configuration.xml.schema.CFGPublicPage;

import java.util.Collection;

public interface PublicPageFactory
{
    public Collection<? extends CFGPublicPage> getPublicPages();
}
