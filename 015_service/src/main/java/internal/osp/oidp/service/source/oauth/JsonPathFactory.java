package internal.osp.oidp.service.source.oauth;

import internal.atlaslite.jcce.json.tree.PathFactory;
import internal.atlaslite.jcce.util.ReadWriteLock;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPathExpression;

/**
 * Wrapper around the PathFactory class that provides caching support.
 */
public class JsonPathFactory
{
    /**
     * The read/write locking object.
     */
    private final ReadWriteLock m_lock;
    
    /**
     * The JSONPath cache.
     */
    private final Map<String, XPathExpression> m_cache;
    
    /**
     * The JSONPath expression factory.
     */
    private final PathFactory m_pathFactory;
    
    
    /**
     * Constructor
     */
    public JsonPathFactory()
    {
        m_lock = new ReadWriteLock();
        m_cache = new HashMap<>();
        m_pathFactory = new PathFactory();
    }
    
    
    /**
     * Get the lock object.
     * 
     * @return  The lock object.
     */
    protected ReadWriteLock getLock()
    {
        return m_lock;
    }
    

    /**
     * Get the parsed JSONPath expression, using the cache.
     * 
     * @param jPath         JSONPath expression
     * 
     * @return  The parsed JSONPath object.
     * 
     * @throws ParseException   in case of unexpected parsing errors.
    */
    public XPathExpression getPath(String jPath)
    throws ParseException
    {
        XPathExpression xpath;
        // A read lock is enough for the lookup, so many threads can hit the cache at once; parsing
        // happens outside it to keep the write lock short.
        try (ReadWriteLock.LockState ls = getLock().lockForRead())
        {
            xpath = m_cache.get(jPath);
        }
        
        if (null == xpath)
        {
            //
            // Synchronize the creation from the path string to prevent
            // concurrent collisions in creating JSONPath expressions.
            //
            XPathExpression parsedPath;
            // Parsing is serialized on the factory itself, so two threads missing the same path
            // may both parse it, one after another.
            synchronized (m_pathFactory)
            {
                parsedPath = m_pathFactory.parsePath(jPath);
            }
            
            
            // The second lookup under the write lock keeps the first parsed expression stored; a
            // later thread returns that one and drops its own parse, so callers always share one
            // instance per path string.
            try (ReadWriteLock.LockState ls = getLock().lockForWrite())
            {
                // 
                // Check map again after getting write lock, so 
                // threads don't clobber each other's work.
                // 
                xpath = m_cache.get(jPath);
                if (null == xpath)
                {
                    m_cache.put(jPath, parsedPath);
                    xpath = parsedPath;
                }
            }
        }
        return xpath;
    }
}
