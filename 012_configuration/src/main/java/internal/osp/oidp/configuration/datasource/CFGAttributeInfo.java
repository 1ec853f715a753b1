/*
 * Describes one attribute of a data source: its name, whether it is enabled, the encodings applied
 * to values coming in and going out, and the name of the charset its text uses. An instance is
 * parsed from an element by the shared factory, built empty, or copied. The same five settings
 * then feed createElement, the validation items and buildString. Each default appears in the field
 * initializers, the parser and the writer: enabled true, both encodings NONE, charset "UTF-8".
 * getCharset turns the stored name into a Charset each time it is called.
 */
package internal.osp.oidp.configuration.datasource;

import internal.atlaslite.jcce.encoding.EncodingType;
import internal.atlaslite.jcce.encoding.HasEncodingDefinition;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;
import java.nio.charset.Charset;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Describes an attribute of a data source: its name and how its values are encoded.
 */
public class CFGAttributeInfo
        extends XMLBase
        implements HasIsEnabled, HasEncodingDefinition
{
    private static final String TAG_NAME = "AttributeInfo";

    private static final String ATTR_NAME = "name";

    private static final String ATTR_ENABLED = "enabled";

    private static final String ATTR_IN_ENCODING = "inEncoding";

    private static final String ATTR_OUT_ENCODING = "outEncoding";

    private static final String ATTR_CHARSET_NAME = "charset";

    /**
     * name is a plain string with no default, and enabled defaults to true. The two encodings are
     * enums defaulting to NONE. charset is declared only as a string, with no default given here.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_NAME),
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(true),
            new AttrDefEnum(ATTR_IN_ENCODING, EncodingType.NONE).defaultValue(EncodingType.NONE),
            new AttrDefEnum(ATTR_OUT_ENCODING, EncodingType.NONE).defaultValue(EncodingType.NONE),
            new AttrDefString(ATTR_CHARSET_NAME));

    /**
     * The shared factory sends each parsed element to the private element constructor.
     */
    private static final XMLBaseFactory<CFGAttributeInfo> FACTORY = new CFGFactoryBase<CFGAttributeInfo>(TAG_NAME)
    {
        @Override
        public CFGAttributeInfo newInstance(Element element)
        {
            return new CFGAttributeInfo(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGAttributeInfo> getFactory()
    {
        return FACTORY;
    }

    private String m_name;
    private boolean m_enabled = true;
    private EncodingType m_inEncoding = EncodingType.NONE;
    private EncodingType m_outEncoding = EncodingType.NONE;
    /**
     * Holds the name rather than a Charset, so any string round-trips through XML. "UTF-8" is also
     * the fallback when parsing and the default passed when writing.
     */
    private String m_charsetName = "UTF-8";

    public CFGAttributeInfo()
    {
        // An empty instance gets its tag and the CFGO namespace; the name stays null until it is
        // set.
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGAttributeInfo(CFGAttributeInfo that)
    {
        super(that);
        m_name = that.m_name;
        m_enabled = that.m_enabled;
        m_inEncoding = that.m_inEncoding;
        m_outEncoding = that.m_outEncoding;
        // Copies each of the five settings by assignment after the base copy constructor has
        // copied what XMLBase holds.
        m_charsetName = that.m_charsetName;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGAttributeInfo(Element element)
    {
        super(element);
        // The name is read without a fallback value, unlike the other four settings.
        m_name = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_NAME);
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
        m_inEncoding = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_IN_ENCODING, EncodingType.NONE);
        m_outEncoding = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_OUT_ENCODING, EncodingType.NONE);
        m_charsetName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_CHARSET_NAME, "UTF-8");
    }

    /**
     * Retrieves the name setting.
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * Sets the name setting.
     */
    public void setName(String value)
    {
        m_name = value;
    }

    /**
     * Indicates the enabled setting.
     */
    public boolean isEnabled()
    {
        return m_enabled;
    }

    /**
     * Sets the enabled setting.
     */
    public void setEnabled(boolean value)
    {
        m_enabled = value;
    }

    /**
     * Retrieves the in encoding setting.
     */
    public EncodingType getInEncoding()
    {
        return m_inEncoding;
    }

    /**
     * Sets the in encoding setting; <code>null</code> restores the default.
     */
    public void setInEncoding(EncodingType value)
    {
        // null maps to NONE, so getInEncoding never returns null.
        m_inEncoding = (null != value) ? value : EncodingType.NONE;
    }

    /**
     * Retrieves the out encoding setting.
     */
    public EncodingType getOutEncoding()
    {
        return m_outEncoding;
    }

    /**
     * Sets the out encoding setting; <code>null</code> restores the default.
     */
    public void setOutEncoding(EncodingType value)
    {
        // The same null mapping as the in encoding, so getOutEncoding never returns null.
        m_outEncoding = (null != value) ? value : EncodingType.NONE;
    }

    /**
     * Retrieves the charset name setting.
     */
    public String getCharsetName()
    {
        return m_charsetName;
    }

    /**
     * Sets the charset name setting.
     */
    public void setCharsetName(String value)
    {
        // No null mapping here, unlike the encodings. A null name makes getCharset throw
        // IllegalArgumentException from Charset.forName.
        m_charsetName = value;
    }

    @Override
    public Charset getCharset()
    {
        // Resolves the name on every call. Charset.forName throws IllegalCharsetNameException for
        // a malformed name and UnsupportedCharsetException for one the running JVM lacks. The
        // default "UTF-8" always resolves, since every Java platform must support it.
        return Charset.forName(getCharsetName());
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        Collection<ValidationItem> result = super.getValidationItems(into);
        // super may return null; the guard then skips this class's items and returns the null.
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
        // The name is written without a default. The other four settings pass the same default the
        // parser uses, so an element written here reads back with every setting intact.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_NAME, getName());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_IN_ENCODING, getInEncoding(), EncodingType.NONE);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_OUT_ENCODING, getOutEncoding(), EncodingType.NONE);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CHARSET_NAME, getCharsetName(), "UTF-8");
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // Each of the five settings gets its own line, one indent below the base output; the
        // boolean is boxed for the formatter.
        StringUtil.toString(sb, "Name", getName(), indent + 1);
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(isEnabled()), indent + 1);
        StringUtil.toString(sb, "In encoding", getInEncoding(), indent + 1);
        StringUtil.toString(sb, "Out encoding", getOutEncoding(), indent + 1);
        StringUtil.toString(sb, "Charset name", getCharsetName(), indent + 1);
        return sb;
    }
}
