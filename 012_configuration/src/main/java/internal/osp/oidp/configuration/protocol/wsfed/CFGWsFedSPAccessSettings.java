/*
 * Holds the access settings of a WS-Federation service provider. It adds one string, the name
 * extraction pattern, to what CFGAccessSettings keeps, and uses CFGAttribute for its attribute
 * entries. An instance comes from the no-argument constructor, from the copy constructor, or from
 * the static factory, which parses an element through the private constructor. Each override lets
 * the superclass act first and then handles the pattern: createElement writes it as an attribute
 * without namespace, getValidationItems adds its definition, and buildString appends it as one
 * more line.
 */
package internal.osp.oidp.configuration.protocol.wsfed;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.xml.schema.CFGAccessSettings;
import internal.osp.oidp.configuration.xml.schema.CFGAttribute;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;WsFedSPAccessSettings&gt;: how the identity service serves a trusted WS-Federation service provider.
 */
public class CFGWsFedSPAccessSettings
        extends CFGAccessSettings<CFGWsFedSPAccessSettings, CFGAttribute>
{
    private static final String TAG_NAME = "WsFedSPAccessSettings";

    private static final String ATTR_NAME_EXTRACTION_PATTERN = "nameExtractionPattern";

    /**
     * One string-attribute definition shared by every instance; getValidationItems appends it
     * after whatever the superclass collected.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_NAME_EXTRACTION_PATTERN));

    /**
     * Bound to the tag name; it hands each parsed element to the private constructor, and that is
     * the only way code outside the class can reach that constructor.
     */
    private static final XMLBaseFactory<CFGWsFedSPAccessSettings> FACTORY = new CFGFactoryBase<CFGWsFedSPAccessSettings>(TAG_NAME)
    {
        @Override
        public CFGWsFedSPAccessSettings newInstance(Element element)
        {
            return new CFGWsFedSPAccessSettings(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGWsFedSPAccessSettings> getFactory()
    {
        return FACTORY;
    }

    private String m_nameExtractionPattern;

    public CFGWsFedSPAccessSettings()
    {
        super(TAG_NAME);
    }

    /**
     * The superclass copies its own state first; the pattern is then copied by reference, and
     * since strings cannot change, later setter calls on either object leave the other untouched.
     */
    public CFGWsFedSPAccessSettings(CFGWsFedSPAccessSettings that)
    {
        super(that);
        m_nameExtractionPattern = that.m_nameExtractionPattern;
    }

    private CFGWsFedSPAccessSettings(Element element)
    {
        super(element);
        // Read from the attribute without namespace, the same name and namespace that
        // createElement writes, so parsing a written element gives the pattern back.
        m_nameExtractionPattern = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_NAME_EXTRACTION_PATTERN);
    }

    /**
     * Attribute entries here are plain CFGAttribute objects; this hook copies one, and
     * getAttributeFactory below supplies the parser for them.
     */
    @Override
    protected CFGAttribute newAttribute(CFGAttribute that)
    {
        return new CFGAttribute(that);
    }

    @Override
    protected XMLBaseFactory<CFGAttribute> getAttributeFactory()
    {
        return CFGAttribute.getFactory();
    }

    public String getNameExtractionPattern()
    {
        return m_nameExtractionPattern;
    }

    public void setNameExtractionPattern(String value)
    {
        m_nameExtractionPattern = value;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        Collection<ValidationItem> result = super.getValidationItems(into);
        // The superclass may return null; in that case nothing is added and null is passed on.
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
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_NAME_EXTRACTION_PATTERN, m_nameExtractionPattern);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // Written one indent level deeper than the level the superclass was given.
        StringUtil.toString(sb, "Name extraction pattern", m_nameExtractionPattern, indent + 1);
        return sb;
    }
}
