// Replaces outside code: URI helper functions of a URI library, written from its callers.
package internal.atlaslite.jcce.uri;

import java.util.List;

/**
 * URI helpers.
 */
public final class UriUtil
{
    private UriUtil()
    {
    }

    /**
     * True when the child URI lies at or below the parent URI: same scheme, host and port
     * (ignoring case of scheme and host) and the parent's path segments start the child's.
     */
    public static boolean isParent(String parent, String child)
    {
        if ((parent == null) || (child == null))
        {
            return false;
        }
        GenericURI p = new GenericURI(parent);
        GenericURI c = new GenericURI(child);
        if (!equalsIgnoreCase(p.getScheme(), c.getScheme()) || !equalsIgnoreCase(p.getHost(), c.getHost())
            || (p.getEffectivePort() != c.getEffectivePort()))
        {
            return false;
        }
        List<String> parentPath = p.getPathComponents();
        List<String> childPath = c.getPathComponents();
        if (!parentPath.isEmpty() && parentPath.get(parentPath.size() - 1).isEmpty())
        {
            parentPath = parentPath.subList(0, parentPath.size() - 1);
        }
        return (childPath.size() >= parentPath.size()) && childPath.subList(0, parentPath.size()).equals(parentPath);
    }

    private static boolean equalsIgnoreCase(String a, String b)
    {
        return (a == null) ? (b == null) : a.equalsIgnoreCase(b);
    }
}
