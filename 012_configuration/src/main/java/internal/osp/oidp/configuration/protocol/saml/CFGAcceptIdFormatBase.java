/*
 * Holds one accepted name identifier format and an enabled flag, for subclasses that fix the tag
 * name. Both values travel the same way in each direction: the element constructor reads the
 * "enabled" and "format" attributes, createElement writes them back, the copy constructor copies
 * them, and getValidationItems declares them. The enabled flag defaults to true throughout.
 * getResolvedFormat turns a short alias into a full format URI and leaves any other value as
 * written, apart from trimming.
 */
package internal.osp.oidp.configuration.protocol.saml;

import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the name identifier formats the identity service accepts from the identity providers of a SAML protocol.
 */
public abstract class CFGAcceptIdFormatBase
        extends XMLBase
        implements HasIsEnabled
{
    private static final String ATTR_ENABLED = "enabled";

    private static final String ATTR_FORMAT = "format";

    /**
     * Holds the attribute definitions this level adds to the validation items. The default of true
     * here must match the field initializer and the default passed when reading and writing
     * "enabled".
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(true),
            new AttrDefString(ATTR_FORMAT));

    /**
     * Keys are lower-case because getResolvedFormat lowers the configured value before the lookup.
     * The map is filled once in the static block and only read afterwards.
     */
    private static final Map<String, String> FORMAT_ALIASES = new HashMap<>();

    static
    {
        FORMAT_ALIASES.put("unspecified", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
        FORMAT_ALIASES.put("email", "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
        FORMAT_ALIASES.put("x509", "urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName");
        FORMAT_ALIASES.put("windows", "urn:oasis:names:tc:SAML:1.1:nameid-format:WindowsDomainQualifiedName");
    }

    private boolean m_enabled = true;
    private String m_format;

    protected CFGAcceptIdFormatBase(String tagName)
    {
        super(tagName, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    protected CFGAcceptIdFormatBase(CFGAcceptIdFormatBase that)
    {
        super(that);
        m_enabled = that.m_enabled;
        m_format = that.m_format;
    }

    /**
     * Creates an instance from its element.
     */
    protected CFGAcceptIdFormatBase(Element element)
    {
        super(element);
        // The last argument is the default used for enabled, the same true as the field
        // initializer.
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
        m_format = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_FORMAT);
    }

    public boolean isEnabled()
    {
        return m_enabled;
    }

    public void setEnabled(boolean value)
    {
        m_enabled = value;
    }

    public String getFormat()
    {
        return m_format;
    }

    public void setFormat(String value)
    {
        m_format = value;
    }

    /**
     * Retrieves the URI of the accepted format, resolving the short aliases (for example
     * "email") to the name identifier format URIs of the protocol.
     */
    public String getResolvedFormat()
    {
        String format = getFormat();
        if (null == format)
        {
            return null;
        }
        // The lookup uses the trimmed, lower-cased value, so " Email " matches the "email" key and
        // yields the emailAddress format URI. A miss such as " urn:example:fmt " falls back to the
        // trimmed value with its case kept, "urn:example:fmt".
        String resolved = getAliasedFormat(format.trim().toLowerCase(Locale.ROOT));
        return (null != resolved) ? resolved : format.trim();
    }

    /**
     * Retrieves the format URI that a short alias (in lower case) stands for; <code>null</code> if the alias is unknown.
     */
    protected String getAliasedFormat(String alias)
    {
        // Because this method is protected and not final, subclasses can override it to widen the
        // alias set. getResolvedFormat always passes the key already trimmed and lower-cased.
        return FORMAT_ALIASES.get(alias);
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        Collection<ValidationItem> result = super.getValidationItems(into);
        // If the superclass returns null, nothing is added and null is passed through.
        if (null != result)
        {
            result.addAll(VALIDATION_ITEMS);
        }
        return result;
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // The enabled flag is written with the same default true that the element constructor uses
        // when parsing it.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, m_enabled, true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_FORMAT, m_format);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(m_enabled), indent + 1);
        StringUtil.toString(sb, "Format", m_format, indent + 1);
        return sb;
    }
}
