// Replaces outside code: the LDAP attribute helpers of a directory library, written from its callers.
package internal.atlaslite.jcce.ldap.jndi.util;

import internal.atlaslite.jcce.ldap.jndi.JNDIException;

import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Reads values out of LDAP attributes and names.
 */
public final class GetAttributes
{
    private GetAttributes()
    {
    }

    /**
     * The first value of the attribute as the provider gives it: a byte array for binary
     * attributes, a string otherwise; null when the entry lacks the attribute or it has no value.
     */
    public static Object getByteArrayLDAPAttr(Attributes attrs, String name) throws JNDIException
    {
        Attribute attr = (attrs != null) ? attrs.get(name) : null;
        if ((attr == null) || (attr.size() == 0))
        {
            return null;
        }
        try
        {
            return attr.get();
        }
        catch (NamingException e)
        {
            throw new JNDIException("Cannot read attribute " + name, e);
        }
    }

    /**
     * The value of the attribute in the DN's own (leftmost) RDN, or null when that RDN does not
     * name the attribute or the DN is not valid.
     */
    public static String getNameFromDN(String dn, String attrName)
    {
        try
        {
            LdapName name = new LdapName(dn);
            if (name.isEmpty())
            {
                return null;
            }
            Rdn rdn = name.getRdn(name.size() - 1);
            Attribute attr = rdn.toAttributes().get(attrName);
            Object value = (attr != null) ? attr.get() : null;
            return (value != null) ? value.toString() : null;
        }
        catch (InvalidNameException | IllegalArgumentException e)
        {
            return null;
        }
        catch (NamingException e)
        {
            return null;
        }
    }
}
