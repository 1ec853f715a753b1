package internal.osp.oidp.configuration.auth;

import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.ResourceManager;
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
import java.util.Locale;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * How a name matching several principals is resolved: the user is asked for a second attribute.
 */
public class CFGDuplicateResolution
        extends XMLBase
{
    /**
     * Element name shared by parsing and writing.
     */
    private static final String TAG_NAME = "DuplicateResolution";

    private static final String ATTR_ATTR_NAME = "attrName";

    private static final String ATTR_FORM_ID = "formId";

    private static final String ATTR_DISPLAY_NAME_RESOURCE_ID = "displayNameResourceId";

    /**
     * All three attributes are optional strings with no defaults; the fallbacks live in
     * getEffectiveFormId and getDisplayName.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_ATTR_NAME),
            new AttrDefString(ATTR_FORM_ID),
            new AttrDefString(ATTR_DISPLAY_NAME_RESOURCE_ID));

    private static final XMLBaseFactory<CFGDuplicateResolution> FACTORY = new CFGFactoryBase<CFGDuplicateResolution>(TAG_NAME)
    {
        @Override
        public CFGDuplicateResolution newInstance(Element element)
        {
            return new CFGDuplicateResolution(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGDuplicateResolution> getFactory()
    {
        return FACTORY;
    }

    /**
     * None of these has an initial value. An unset field stays null, and the getters below fall
     * back to the attribute name.
     */
    private String m_attrName;
    private String m_formId;
    private String m_displayNameResourceId;

    public CFGDuplicateResolution()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGDuplicateResolution(CFGDuplicateResolution that)
    {
        super(that);
        m_attrName = that.m_attrName;
        m_formId = that.m_formId;
        m_displayNameResourceId = that.m_displayNameResourceId;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGDuplicateResolution(Element element)
    {
        super(element);
        m_attrName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_ATTR_NAME);
        m_formId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_FORM_ID);
        m_displayNameResourceId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_DISPLAY_NAME_RESOURCE_ID);
    }

    /**
     * Retrieves the attr name setting.
     */
    public String getAttrName()
    {
        return m_attrName;
    }

    /**
     * Sets the attr name setting.
     */
    public void setAttrName(String value)
    {
        m_attrName = value;
    }

    /**
     * Retrieves the form id setting.
     */
    public String getFormId()
    {
        return m_formId;
    }

    /**
     * Sets the form id setting.
     */
    public void setFormId(String value)
    {
        m_formId = value;
    }

    /**
     * Retrieves the display name resource id setting.
     */
    public String getDisplayNameResourceId()
    {
        return m_displayNameResourceId;
    }

    /**
     * Sets the display name resource id setting.
     */
    public void setDisplayNameResourceId(String value)
    {
        m_displayNameResourceId = value;
    }

    /**
     * Retrieves the ID of the form field asking for the attribute: the configured one, else the attribute name.
     */
    public String getEffectiveFormId()
    {
        // When no form ID is set the attribute name is used. If both are unset the attribute name
        // is returned, which may be null.
        return StringUtil.isDefined(getFormId()) ? getFormId() : getAttrName();
    }

    /**
     * Retrieves the text that asks for the attribute: the resource string named by the configured
     * resource ID in the given locale, else the attribute name.
     *
     * @param resolver resolves resource keys (the service)
     * @param locale the locale of the user
     */
    public String getDisplayName(IResourceKeyResolver resolver, Locale locale)
    {
        // First fallback: without a resource ID no lookup is made.
        if (StringUtil.isDefined(getDisplayNameResourceId()))
        {
            // Second fallback: a lookup that gives undefined text also ends at the attribute name,
            // not at the resource ID.
            String text = ResourceManager.getInstance().getString(resolver, getDisplayNameResourceId(), locale);
            if (StringUtil.isDefined(text))
            {
                return text;
            }
        }
        // May be null when no attribute name is configured.
        return getAttrName();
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
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // Written as stored, with no defaults, so a null field is passed straight to the writer.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ATTR_NAME, getAttrName());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_FORM_ID, getFormId());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DISPLAY_NAME_RESOURCE_ID, getDisplayNameResourceId());
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Attr name", getAttrName(), indent + 1);
        StringUtil.toString(sb, "Form id", getFormId(), indent + 1);
        StringUtil.toString(sb, "Display name resource id", getDisplayNameResourceId(), indent + 1);
        return sb;
    }
}
