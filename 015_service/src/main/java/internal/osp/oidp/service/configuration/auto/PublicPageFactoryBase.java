/*
 * Builds the public page entries from a list of page names given to the subclass constructor.
 * Pages are produced through a LazyAllocator, which calls allocate, and getPublicPages returns
 * that allocator's result.
 */
package internal.osp.oidp.service.configuration.auto;

import internal.atlaslite.jcce.util.LazyAllocator;
import internal.osp.oidp.configuration.xml.schema.CFGPublicPage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public abstract class PublicPageFactoryBase implements PublicPageFactory
{
    private final Collection<? extends String> m_pageNames;
    /**
     * One CFGPublicPage per name, in the order the names iterate, wrapped so that callers cannot
     * change the collection.
     */
    private final LazyAllocator<Collection<? extends CFGPublicPage>> m_pages =
        new LazyAllocator<Collection<? extends CFGPublicPage>>(
            new LazyAllocator.HasAllocate<Collection<? extends CFGPublicPage>>()
            {
                @Override
                public Collection<? extends CFGPublicPage> allocate()
                {
                    Collection<CFGPublicPage> col =
                        new ArrayList<CFGPublicPage>(getPageNames().size());
                    for(String strPage: getPageNames())
                    {
                        col.add(new CFGPublicPage(strPage));
                    }
                    return Collections.unmodifiableCollection(col);
                }
            }
    );

    protected PublicPageFactoryBase(Collection<? extends String> colPublicPages)
    {
        // The caller's collection is stored as it is, without a copy.
        m_pageNames = colPublicPages;
    }

    protected Collection<? extends String> getPageNames()
    {
        return m_pageNames;
    }

    @Override
    public Collection<? extends CFGPublicPage> getPublicPages()
    {
        return m_pages.get();
    }
}
