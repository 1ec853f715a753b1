/*
 * Models the ResourceUri configuration element, whose only field is the uri attribute. The
 * factory's private constructor reads the uri from a parsed DOM element, and createElement writes
 * it back into a new element. Validation and string building first call the base class and then
 * add the uri.
 */
package internal.osp.oidp.configuration.protocol.oauth2;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;ResourceUri&gt;: a resource server URI an application may access.
 */
public class CFGResourceUri
        extends XMLBase
{
    private static final String TAG_NAME = "ResourceUri";

    private static final String ATTR_URI = "uri";

    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_URI));

    /**
     * Anonymous factory that calls the private Element constructor; getFactory exposes it so that
     * XML parsing can build instances.
     */
    private static final XMLBaseFactory<CFGResourceUri> FACTORY = new CFGFactoryBase<CFGResourceUri>(TAG_NAME)
    {
        @Override
        public CFGResourceUri newInstance(Element element)
        {
            return new CFGResourceUri(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGResourceUri> getFactory()
    {
        return FACTORY;
    }

    private String m_uri;

    public CFGResourceUri(String uri)
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
        m_uri = uri;
    }

    public CFGResourceUri(CFGResourceUri that)
    {
        // The base copy constructor runs first, and then the uri reference is shared; Java strings
        // are immutable.
        super(that);
        m_uri = that.m_uri;
    }

    private CFGResourceUri(Element element)
    {
        super(element);
        // Reads the unqualified uri attribute (Namespace.NULL), which is the same namespace
        // createElement writes to, so a write-then-read round trip keeps the value.
        m_uri = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_URI);
    }

    public String getUri()
    {
        return m_uri;
    }

    public void setUri(String value)
    {
        m_uri = value;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        Collection<ValidationItem> result = super.getValidationItems(into);
        // The base may return null; in that case nothing is added and the null is returned, so
        // overriding subclasses chain the same way.
        if (null != result)
        {
            result.addAll(VALIDATION_ITEMS);
        }
        return result;
    }

    @Override
    public Element createElement(Document document)
    {
        // The base builds the element with the tag and namespace given at construction, and the
        // uri attribute is then set on it.
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_URI, m_uri);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // indent + 1 nests the field beneath the header that the base wrote into sb.
        StringUtil.toString(sb, "Uri", m_uri, indent + 1);
        return sb;
    }
}
