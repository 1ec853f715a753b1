package internal.osp.oidp.configuration.auth;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.w3c.dom.Element;

/**
 * A method used in an authentication: its class type and, optionally, the supplier that ran it
 * with the supplier's own data identifying the method (such as an Advanced Authentication method).
 * In XML a method is written as <code>type</code> or <code>type:supplier:base64-data</code>, and a
 * list of methods is space separated.
 */
public class AuthContextMethod
{
    private final AuthClassType m_type;

    private final String m_supplier;

    private final byte[] m_supplierData;

    /**
     * Creates a method.
     *
     * @param type the class type
     * @param supplier the supplier; may be <code>null</code>
     * @param supplierData the supplier's data; may be <code>null</code>
     */
    public AuthContextMethod(AuthClassType type, String supplier, byte[] supplierData)
    {
        // A null type becomes INVALID, so m_type is never null and toXmlValue can call it.
        m_type = (null != type) ? type : AuthClassType.INVALID;
        m_supplier = supplier;
        // The data is copied in and copied out in getSupplierData, so no caller can change a
        // method after it is built.
        m_supplierData = (null != supplierData) ? supplierData.clone() : null;
    }

    public AuthClassType getType()
    {
        return m_type;
    }

    public String getSupplier()
    {
        return m_supplier;
    }

    public byte[] getSupplierData()
    {
        return (null != m_supplierData) ? m_supplierData.clone() : null;
    }

    /**
     * Writes the method in its XML form.
     */
    public String toXmlValue()
    {
        // Without a supplier only the type is written, and any supplier data is not written.
        if (!StringUtil.isDefined(m_supplier))
        {
            return m_type.toXml();
        }
        // Null data gives a trailing empty part, such as "totp:aa:", which reads back as null
        // data. With the bytes 1, 2, 3 the form is "totp:aa:AQID".
        String data = (null != m_supplierData) ? Base64.getEncoder().encodeToString(m_supplierData) : "";
        return m_type.toXml() + ':' + m_supplier + ':' + data;
    }

    /**
     * Reads a method from its XML form.
     *
     * @return the method; <code>null</code> if the value names no known type
     */
    public static AuthContextMethod fromXmlValue(String value)
    {
        // With a limit of 3, everything after the second colon stays in the data part.
        String[] parts = value.split(":", 3);
        AuthClassType type = AuthClassType.INVALID.fromXml(parts[0]);
        if (AuthClassType.INVALID == type)
        {
            return null;
        }
        // An empty supplier reads as null, matching the writer, which writes only the type when
        // the supplier is not defined.
        String supplier = (parts.length > 1 && !parts[1].isEmpty()) ? parts[1] : null;
        // Base64 decoding throws IllegalArgumentException on bad data; fromXml catches it and
        // skips the item.
        byte[] data = (parts.length > 2 && !parts[2].isEmpty()) ? Base64.getDecoder().decode(parts[2]) : null;
        return new AuthContextMethod(type, supplier, data);
    }

    /**
     * Reads a space-separated list of methods from an attribute.
     *
     * @return the methods (unreadable ones are skipped); empty if the attribute is absent
     */
    public static Collection<AuthContextMethod> fromXml(Element element, Namespace namespace, String attrName)
    {
        List<AuthContextMethod> result = new ArrayList<>();
        String value = XMLUtil.getAttributeNS(element, namespace, attrName);
        if (StringUtil.isDefined(value))
        {
            // The value is trimmed before the split so it yields no leading empty item.
            for (String item : value.trim().split("\\s+"))
            {
                try
                {
                    AuthContextMethod method = fromXmlValue(item);
                    if (null != method)
                    {
                        result.add(method);
                    }
                }
                catch (IllegalArgumentException e)
                {
                    // data that is not valid base64: the method is skipped
                }
            }
        }
        return result;
    }

    /**
     * Writes the methods as a space-separated list to an attribute; nothing is written for an empty list.
     */
    public static void toXml(Element element, Namespace namespace, String attrName, Collection<? extends AuthContextMethod> methods)
    {
        if (null != methods && !methods.isEmpty())
        {
            XMLUtil.setAttributeNS(element, namespace, attrName, toSingleString(methods));
        }
    }

    /**
     * Joins the XML forms of the methods with spaces.
     */
    public static String toSingleString(Collection<? extends AuthContextMethod> methods)
    {
        StringBuilder sb = new StringBuilder();
        if (null != methods)
        {
            for (AuthContextMethod method : methods)
            {
                if (sb.length() > 0)
                {
                    sb.append(' ');
                }
                sb.append(method.toXmlValue());
            }
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof AuthContextMethod))
        {
            return false;
        }
        AuthContextMethod that = (AuthContextMethod) other;
        // The data is compared by content, and hashCode uses the same three fields so the two stay
        // consistent.
        return m_type == that.m_type && Objects.equals(m_supplier, that.m_supplier) && Arrays.equals(m_supplierData, that.m_supplierData);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_type, m_supplier) * 31 + Arrays.hashCode(m_supplierData);
    }

    @Override
    public String toString()
    {
        return toXmlValue();
    }
}
