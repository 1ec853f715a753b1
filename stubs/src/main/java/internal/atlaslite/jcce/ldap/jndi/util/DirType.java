// Replaces outside code: the directory types of a directory library, written from its callers.
package internal.atlaslite.jcce.ldap.jndi.util;

import internal.atlaslite.jcce.ldap.jndi.LDAPStorePlugin;
import internal.atlaslite.jcce.ldap.jndi.LDAPStorePluginActiveDirectory;
import internal.atlaslite.jcce.ldap.jndi.LDAPStorePluginEDir;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;

/**
 * The kinds of LDAP directories; each has a plugin that knows its schema and login policy.
 */
public enum DirType implements XMLEnum<DirType>
{
    EDIR("edir"),
    ACTIVE_DIRECTORY("ad"),
    SUN_ONE("sunone"),
    OTHER("other");

    private final String m_xml;

    DirType(String xml)
    {
        m_xml = xml;
    }

    /** A new plugin for directories of this type. */
    public LDAPStorePlugin newPlugin()
    {
        switch (this)
        {
            case EDIR:
                return new LDAPStorePluginEDir();
            case ACTIVE_DIRECTORY:
                return new LDAPStorePluginActiveDirectory();
            default:
                return new LDAPStorePlugin();
        }
    }

    /**
     * The type named by the text: its XML form or its constant name (ignoring case and
     * separators, so "eDirectory", "Active Directory" and "ACTIVE_DIRECTORY" are understood);
     * OTHER for anything else.
     */
    public static DirType fromString(String text)
    {
        if (text == null)
        {
            return OTHER;
        }
        String key = text.replaceAll("[\\s_\\-]", "").toLowerCase();
        for (DirType type : values())
        {
            if (type.m_xml.equals(key) || type.name().replace("_", "").toLowerCase().equals(key))
            {
                return type;
            }
        }
        if (key.equals("edirectory"))
        {
            return EDIR;
        }
        return OTHER;
    }

    @Override
    public String toXml()
    {
        return m_xml;
    }

    @Override
    public DirType fromXml(String value)
    {
        return XMLEnumImpl.fromXml(value, this);
    }

    @Override
    public DirType[] enumValues()
    {
        return values();
    }
}
