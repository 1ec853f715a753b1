// Replaces outside code: the LDAP search scope of a directory library, written from its callers.
package internal.atlaslite.jcce.ldap.jndi.util;

import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;

import javax.naming.directory.SearchControls;

/**
 * How deep a search below its base goes: the base entry only, its children, or the whole subtree.
 */
public enum SearchScope implements XMLEnum<SearchScope>
{
    BASE("base", SearchControls.OBJECT_SCOPE),
    ONE_LEVEL("one", SearchControls.ONELEVEL_SCOPE),
    SUBTREE("subtree", SearchControls.SUBTREE_SCOPE);

    private final String m_xml;
    private final int m_number;

    SearchScope(String xml, int number)
    {
        m_xml = xml;
        m_number = number;
    }

    /** The scope as numbered by {@link SearchControls}. */
    public int toNumber()
    {
        return m_number;
    }

    @Override
    public String toXml()
    {
        return m_xml;
    }

    @Override
    public SearchScope fromXml(String value)
    {
        return XMLEnumImpl.fromXml(value, this);
    }

    @Override
    public SearchScope[] enumValues()
    {
        return values();
    }
}
