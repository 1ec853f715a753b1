/*
 * Configures an authentication source that adds one setting, the isDefault flag, to those of
 * CFGAuthSourceBase. An instance comes from the shared factory parsing an element, from the public
 * constructor given an ID and display name, or from the copy constructor. The flag then goes back
 * out through createElement as an attribute, into the validation items as a boolean defaulting to
 * false, and into buildString as a "Default" line. Each of these runs only after the base class
 * has done its own part.
 */
package internal.osp.oidp.configuration.authsource.x509;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.authsource.CFGAuthSourceBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;X509AuthenticationSource&gt;.
 */
public class CFGX509AuthenticationSource
        extends CFGAuthSourceBase
{
    private static final String TAG_NAME = "X509AuthenticationSource";

    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.security.x509.X509AuthenticationSource";

    private static final String ATTR_DEFAULT = "isDefault";

    /**
     * Declares isDefault as a boolean with default false. This matches the field's initial value
     * and the fallback used when parsing and writing, so all four places change together.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_DEFAULT).defaultValue(false));

    /**
     * One factory is shared by every instance of the tag. It sends each parsed element to the
     * private element constructor.
     */
    private static final XMLBaseFactory<CFGX509AuthenticationSource> FACTORY = new CFGFactoryBase<CFGX509AuthenticationSource>(TAG_NAME)
    {
        @Override
        public CFGX509AuthenticationSource newInstance(Element element)
        {
            return new CFGX509AuthenticationSource(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGX509AuthenticationSource> getFactory()
    {
        return FACTORY;
    }

    /**
     * Starts false, so an instance built from an ID and display name is not the default until
     * setDefault changes it.
     */
    private boolean m_default = false;

    public CFGX509AuthenticationSource(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGX509AuthenticationSource(CFGX509AuthenticationSource that)
    {
        super(that);
        // Only the flag is copied here; everything the base holds is copied by the base copy
        // constructor.
        m_default = that.m_default;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGX509AuthenticationSource(Element element)
    {
        super(element);
        // A missing isDefault attribute gives false, the same value createElement passes as the
        // default when writing.
        m_default = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_DEFAULT, false);
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        return IMPLEMENTATION_CLASS;
    }

    /**
     * Indicates the default setting.
     */
    public boolean isDefault()
    {
        return m_default;
    }

    /**
     * Sets the default setting.
     */
    public void setDefault(boolean value)
    {
        m_default = value;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        Collection<ValidationItem> result = super.getValidationItems(into);
        // super may return null; the guard then skips adding this class's items and passes the
        // null on.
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
        // Set after the base has built the element, with false as the default just as the parser
        // uses, so the flag survives a round trip through XML.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DEFAULT, isDefault(), false);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // The flag goes one indent below the base's lines and is boxed for the generic formatter.
        StringUtil.toString(sb, "Default", Boolean.valueOf(isDefault()), indent + 1);
        return sb;
    }
}
