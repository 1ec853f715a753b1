/*
 * Describes one attribute entry sent to a service provider: two boolean flags, encrypt and query,
 * both defaulting to false, plus an optional nested CFGAttrTransformation element, all added to
 * what CFGAttributeBase holds. CFGSAML2SPAccessSettings reads these flags to build its lists of
 * encrypted and queryable names and its transformation lookup. Parsing, copying, validation,
 * element writing and printing each defer to the base class first and then handle these three
 * members.
 */
package internal.osp.oidp.configuration.protocol.saml2;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.attr.transform.CFGAttrTransformation;
import internal.osp.oidp.configuration.xml.schema.CFGAttributeBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;SAML2SPAttribute&gt;: an attribute sent to a SAML 2 service provider, with its encryption, query and transformation settings.
 */
public class CFGSAML2SPAttribute
        extends CFGAttributeBase<CFGSAML2SPAttribute>
{
    private static final String TAG_NAME = "SAML2SPAttribute";

    private static final String ATTR_ENCRYPT = "encrypt";

    private static final String ATTR_QUERY = "query";

    /**
     * Both XML attributes default to false, matching the field initializers and the defaults used
     * when parsing and writing.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENCRYPT).defaultValue(false),
            new AttrDefBoolean(ATTR_QUERY).defaultValue(false));

    private static final XMLBaseFactory<CFGSAML2SPAttribute> FACTORY = new CFGFactoryBase<CFGSAML2SPAttribute>(TAG_NAME)
    {
        @Override
        public CFGSAML2SPAttribute newInstance(Element element)
        {
            return new CFGSAML2SPAttribute(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGSAML2SPAttribute> getFactory()
    {
        return FACTORY;
    }

    private boolean m_encrypt = false;
    private boolean m_query = false;
    /**
     * An optional child element; the field can be null, and validate allows for that.
     */
    private CFGAttrTransformation m_attrTransformation;

    public CFGSAML2SPAttribute()
    {
        super(TAG_NAME);
    }

    public CFGSAML2SPAttribute(CFGSAML2SPAttribute that)
    {
        super(that);
        m_encrypt = that.m_encrypt;
        m_query = that.m_query;
        // A present transformation is rebuilt through its copy constructor, so the two instances
        // hold different CFGAttrTransformation objects, while a null source stays null.
        m_attrTransformation = (null != that.m_attrTransformation) ? new CFGAttrTransformation(that.m_attrTransformation) : null;
    }

    private CFGSAML2SPAttribute(Element element)
    {
        super(element);
        m_encrypt = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENCRYPT, false);
        m_query = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_QUERY, false);
        // The transformation is built from the nested element through its factory, after the two
        // flags are read.
        m_attrTransformation = newInstance(element, CFGAttrTransformation.getFactory());
    }

    public boolean isEncrypt()
    {
        return m_encrypt;
    }

    public void setEncrypt(boolean value)
    {
        m_encrypt = value;
    }

    public boolean isQuery()
    {
        return m_query;
    }

    public void setQuery(boolean value)
    {
        m_query = value;
    }

    public CFGAttrTransformation getAttrTransformation()
    {
        return m_attrTransformation;
    }

    public void setAttrTransformation(CFGAttrTransformation value)
    {
        m_attrTransformation = value;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        Collection<ValidationItem> result = super.getValidationItems(into);
        if (null != result)
        {
            result.addAll(VALIDATION_ITEMS);
        }
        return result;
    }

    @Override
    public void validate(ValidationMessages messages)
    {
        super.validate(messages);
        // A null transformation is skipped; when one is present it is wrapped in a singleton so
        // that the collection-based validate overload can be reused.
        if (null != m_attrTransformation)
        {
            validate(messages, Collections.singleton(m_attrTransformation));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENCRYPT, m_encrypt, false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_QUERY, m_query, false);
        // The transformation child is placed after the two flag attributes and after the base
        // content.
        appendIfNotEmpty(element, m_attrTransformation);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Encrypt", Boolean.valueOf(m_encrypt), indent + 1);
        StringUtil.toString(sb, "Query", Boolean.valueOf(m_query), indent + 1);
        StringUtil.toString(sb, "Attr transformation", m_attrTransformation, indent + 1);
        return sb;
    }
}
