// Replaces outside code: the search context of a directory library, written from its callers.
package internal.atlaslite.jcce.ldap.jndi;

import internal.atlaslite.jcce.ldap.jndi.util.SearchScope;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

/**
 * A base DN to search from with its scope; contexts order by their index.
 */
public class JNDIStoreSearchContext implements Comparable<JNDIStoreSearchContext>
{
    private final int m_index;
    private final SearchScope m_scope;
    private final String m_context;

    public JNDIStoreSearchContext(int index, SearchScope scope, String context)
    {
        m_index = index;
        m_scope = (scope != null) ? scope : SearchScope.SUBTREE;
        m_context = (context != null) ? context : "";
    }

    public int getIndex()
    {
        return m_index;
    }

    public SearchScope getScope()
    {
        return m_scope;
    }

    /** The base DN. */
    public String getContext()
    {
        return m_context;
    }

    /** Whether a search from this context can find the entry of the name. */
    public boolean residesIn(LdapName name)
    {
        LdapName base;
        try
        {
            base = new LdapName(m_context);
        }
        catch (InvalidNameException e)
        {
            return false;
        }
        if (!name.startsWith(base))
        {
            return false;
        }
        switch (m_scope)
        {
            case BASE:
                return name.size() == base.size();
            case ONE_LEVEL:
                return name.size() == base.size() + 1;
            default:
                return true;
        }
    }

    @Override
    public int compareTo(JNDIStoreSearchContext other)
    {
        return Integer.compare(m_index, other.m_index);
    }

    @Override
    public boolean equals(Object other)
    {
        return (other instanceof JNDIStoreSearchContext) && (((JNDIStoreSearchContext) other).m_index == m_index);
    }

    @Override
    public int hashCode()
    {
        return m_index;
    }

    @Override
    public String toString()
    {
        return m_context + " (" + m_scope.toXml() + ")";
    }
}
