/*
 * Holds one protocol binding entry: a binding name plus four flags saying whether the binding may
 * be used for single sign-on, single logout, artifact and name management. Instances come from the
 * shared factory, which parses an element through the private constructor, from the public
 * constructors, or as copies. createElement writes the same attributes, with no namespace, onto
 * the base element, getValidationItems adds their rules, and buildString renders them as indented
 * text. Each flag defaults to true in four places: the field, the parse call, the write call and
 * its validation rule, so a change must touch all four.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A binding a provider may use, and for which profiles.
 */
public class CFGProtocolBinding
        extends XMLBase
{
    /**
     * One tag name serves both the default constructor and the factory, so created and parsed
     * elements share the same name.
     */
    private static final String TAG_NAME = "ProtocolBinding";

    private static final String ATTR_BINDING = "binding";

    private static final String ATTR_ALLOWED_FOR_SSO = "sso";

    private static final String ATTR_ALLOWED_FOR_SLO = "slo";

    private static final String ATTR_ALLOWED_FOR_ARTIFACT = "artifact";

    private static final String ATTR_ALLOWED_FOR_NAME_MANAGEMENT = "nameManagement";

    /**
     * Describes the attributes for validation: the binding as a string and each flag as a boolean
     * defaulting to true, the same default the fields and the parser use.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_BINDING),
            new AttrDefBoolean(ATTR_ALLOWED_FOR_SSO).defaultValue(true),
            new AttrDefBoolean(ATTR_ALLOWED_FOR_SLO).defaultValue(true),
            new AttrDefBoolean(ATTR_ALLOWED_FOR_ARTIFACT).defaultValue(true),
            new AttrDefBoolean(ATTR_ALLOWED_FOR_NAME_MANAGEMENT).defaultValue(true));

    /**
     * Shared by every caller of getFactory; newInstance only forwards the element to the private
     * parsing constructor.
     */
    private static final XMLBaseFactory<CFGProtocolBinding> FACTORY = new CFGFactoryBase<CFGProtocolBinding>(TAG_NAME)
    {
        // Called by the factory base with an element whose tag matches TAG_NAME.
        @Override
        public CFGProtocolBinding newInstance(Element element)
        {
            return new CFGProtocolBinding(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGProtocolBinding> getFactory()
    {
        return FACTORY;
    }

    /**
     * No default, so it stays null until set or parsed.
     */
    private String m_binding;
    /**
     * The flags start at true, so a new instance allows every use until a setter turns one off.
     */
    private boolean m_allowedForSSO = true;
    private boolean m_allowedForSLO = true;
    private boolean m_allowedForArtifact = true;
    private boolean m_allowedForNameManagement = true;

    public CFGProtocolBinding()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGProtocolBinding(CFGProtocolBinding that)
    {
        // The base part is copied first, then each field is copied one by one.
        super(that);
        m_binding = that.m_binding;
        m_allowedForSSO = that.m_allowedForSSO;
        m_allowedForSLO = that.m_allowedForSLO;
        m_allowedForArtifact = that.m_allowedForArtifact;
        m_allowedForNameManagement = that.m_allowedForNameManagement;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGProtocolBinding(Element element)
    {
        super(element);
        // Read as given, null-namespace attribute, with no fallback value.
        m_binding = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_BINDING);
        // Each flag falls back to true when its attribute is absent, matching the field
        // initialisers.
        m_allowedForSSO = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ALLOWED_FOR_SSO, true);
        m_allowedForSLO = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ALLOWED_FOR_SLO, true);
        m_allowedForArtifact = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ALLOWED_FOR_ARTIFACT, true);
        m_allowedForNameManagement = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ALLOWED_FOR_NAME_MANAGEMENT, true);
    }

    /**
     * Retrieves the binding setting.
     */
    public String getBinding()
    {
        return m_binding;
    }

    /**
     * Sets the binding setting.
     */
    public void setBinding(String value)
    {
        m_binding = value;
    }

    /**
     * Indicates the allowed for sso setting.
     */
    public boolean isAllowedForSSO()
    {
        return m_allowedForSSO;
    }

    /**
     * Sets the allowed for sso setting.
     */
    public void setAllowedForSSO(boolean value)
    {
        m_allowedForSSO = value;
    }

    /**
     * Indicates the allowed for slo setting.
     */
    public boolean isAllowedForSLO()
    {
        return m_allowedForSLO;
    }

    /**
     * Sets the allowed for slo setting.
     */
    public void setAllowedForSLO(boolean value)
    {
        m_allowedForSLO = value;
    }

    /**
     * Indicates the allowed for artifact setting.
     */
    public boolean isAllowedForArtifact()
    {
        return m_allowedForArtifact;
    }

    /**
     * Sets the allowed for artifact setting.
     */
    public void setAllowedForArtifact(boolean value)
    {
        m_allowedForArtifact = value;
    }

    /**
     * Indicates the allowed for name management setting.
     */
    public boolean isAllowedForNameManagement()
    {
        return m_allowedForNameManagement;
    }

    /**
     * Sets the allowed for name management setting.
     */
    public void setAllowedForNameManagement(boolean value)
    {
        m_allowedForNameManagement = value;
    }

    /**
     * Creates a copy of a binding under another binding name (such as the full name of an alias).
     */
    public CFGProtocolBinding(String binding, CFGProtocolBinding that)
    {
        // Copies everything first, then overwrites only the name; copying binding "A" with the
        // name "B" gives "B" with A's four flags.
        this(that);
        setBinding(binding);
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // The base decides whether a collection is returned; rules are appended only to a non-null
        // result, and null passes through unchanged.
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
        // The base creates the element first, and the attributes are added onto it.
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_BINDING, getBinding());
        // Passes true as the default for each flag, the same value the constructor reads with.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ALLOWED_FOR_SSO, isAllowedForSSO(), true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ALLOWED_FOR_SLO, isAllowedForSLO(), true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ALLOWED_FOR_ARTIFACT, isAllowedForArtifact(), true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ALLOWED_FOR_NAME_MANAGEMENT, isAllowedForNameManagement(), true);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        // Field lines follow the base text, one indent level deeper.
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Binding", getBinding(), indent + 1);
        StringUtil.toString(sb, "Allowed for sso", Boolean.valueOf(isAllowedForSSO()), indent + 1);
        StringUtil.toString(sb, "Allowed for slo", Boolean.valueOf(isAllowedForSLO()), indent + 1);
        StringUtil.toString(sb, "Allowed for artifact", Boolean.valueOf(isAllowedForArtifact()), indent + 1);
        StringUtil.toString(sb, "Allowed for name management", Boolean.valueOf(isAllowedForNameManagement()), indent + 1);
        return sb;
    }
}
