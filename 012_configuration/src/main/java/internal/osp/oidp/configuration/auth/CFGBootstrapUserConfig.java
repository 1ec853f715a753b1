/*
 * Holds the settings of a BootstrapUser authentication element: a data source reference, maximum
 * lengths for the principal name and the password, whether the page shows a continue button and
 * hints, and two show/hide settings. It implements PrincipalAuthentication and AuthenticationInput
 * and returns a fixed implementation class name from getJavaClass. Instances come from the id
 * constructor, the copy constructor, or FACTORY, which reaches the private element constructor.
 * Each override runs the superclass step first and then handles these seven settings in the same
 * order.
 */
package internal.osp.oidp.configuration.auth;

import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.xml.schema.CFGContractExecutableBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;BootstrapUser&gt;.
 */
public class CFGBootstrapUserConfig
        extends CFGContractExecutableBase
        implements PrincipalAuthentication, AuthenticationInput
{
    private static final String TAG_NAME = "BootstrapUser";

    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.authentication.classes.system.BootstrapUserConfig";

    private static final String ATTR_DATA_SOURCE_REF_ID = "dataSourceRef";

    private static final String ATTR_MAX_PRINCIPAL_NAME_LEN = "maxPrincipalNameLen";

    private static final String ATTR_MAX_PASSWORD_LEN = "maxPasswordLen";

    private static final String ATTR_USE_CONTINUE_BUTTON = "continueButton";

    private static final String ATTR_USE_HINTS = "useHints";

    private static final String ATTR_ALLOW_SHOW_HIDE = "allowShowHide";

    private static final String ATTR_SHOW_HIDE_INITIAL_STATE = "showHideInitialState";

    /**
     * Both length limits accept any int from Integer.MIN_VALUE to Integer.MAX_VALUE and default to
     * 512. The two enum settings default to the *_DEFAULT constants, which also serve as the
     * fallbacks when reading, writing and setting null.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_DATA_SOURCE_REF_ID),
            new AttrDefInteger(ATTR_MAX_PRINCIPAL_NAME_LEN, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(512),
            new AttrDefInteger(ATTR_MAX_PASSWORD_LEN, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(512),
            new AttrDefBoolean(ATTR_USE_CONTINUE_BUTTON).defaultValue(true),
            new AttrDefBoolean(ATTR_USE_HINTS).defaultValue(false),
            new AttrDefEnum(ATTR_ALLOW_SHOW_HIDE, ALLOW_SHOW_HIDE_DEFAULT).defaultValue(ALLOW_SHOW_HIDE_DEFAULT),
            new AttrDefEnum(ATTR_SHOW_HIDE_INITIAL_STATE, SHOW_HIDE_INITIAL_STATE_DEFAULT).defaultValue(SHOW_HIDE_INITIAL_STATE_DEFAULT));

    /**
     * The element constructor is private, so XML reaches an instance only through this factory.
     */
    private static final XMLBaseFactory<CFGBootstrapUserConfig> FACTORY = new CFGFactoryBase<CFGBootstrapUserConfig>(TAG_NAME)
    {
        @Override
        public CFGBootstrapUserConfig newInstance(Element element)
        {
            return new CFGBootstrapUserConfig(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGBootstrapUserConfig> getFactory()
    {
        return FACTORY;
    }

    private String m_dataSourceRefId;
    /**
     * The 512 here must match the validation default and the fallbacks in the element constructor
     * and createElement.
     */
    private int m_maxPrincipalNameLen = 512;
    private int m_maxPasswordLen = 512;
    private boolean m_useContinueButton = true;
    private boolean m_useHints = false;
    /**
     * These start at the shared defaults, the same values setAllowShowHide and
     * setShowHideInitialState restore on null.
     */
    private TernaryValue m_allowShowHide = ALLOW_SHOW_HIDE_DEFAULT;
    private AuthFactorVisibility m_showHideInitialState = SHOW_HIDE_INITIAL_STATE_DEFAULT;

    public CFGBootstrapUserConfig(String id, String displayName)
    {
        // Passes an empty list for the base class's collection argument, as the element
        // constructor also does.
        super(id, displayName, Collections.emptyList(), TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGBootstrapUserConfig(CFGBootstrapUserConfig that)
    {
        super(that);
        // All seven settings are copied after the superclass copies the base state.
        m_dataSourceRefId = that.m_dataSourceRefId;
        m_maxPrincipalNameLen = that.m_maxPrincipalNameLen;
        m_maxPasswordLen = that.m_maxPasswordLen;
        m_useContinueButton = that.m_useContinueButton;
        m_useHints = that.m_useHints;
        m_allowShowHide = that.m_allowShowHide;
        m_showHideInitialState = that.m_showHideInitialState;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGBootstrapUserConfig(Element element)
    {
        super(element, Collections.emptyList());
        // Each setting is read with the same attribute name and fallback that createElement writes
        // with.
        m_dataSourceRefId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_DATA_SOURCE_REF_ID);
        m_maxPrincipalNameLen = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_MAX_PRINCIPAL_NAME_LEN, 512);
        m_maxPasswordLen = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_MAX_PASSWORD_LEN, 512);
        m_useContinueButton = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_USE_CONTINUE_BUTTON, true);
        m_useHints = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_USE_HINTS, false);
        m_allowShowHide = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_ALLOW_SHOW_HIDE, ALLOW_SHOW_HIDE_DEFAULT);
        m_showHideInitialState = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_SHOW_HIDE_INITIAL_STATE, SHOW_HIDE_INITIAL_STATE_DEFAULT);
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        // Returns a fixed class name; it is not taken from the element.
        return IMPLEMENTATION_CLASS;
    }

    /**
     * Retrieves the data source ref id setting.
     */
    public String getDataSourceRefId()
    {
        return m_dataSourceRefId;
    }

    /**
     * Sets the data source ref id setting.
     */
    public void setDataSourceRefId(String value)
    {
        m_dataSourceRefId = value;
    }

    /**
     * Retrieves the max principal name len setting.
     */
    public int getMaxPrincipalNameLen()
    {
        return m_maxPrincipalNameLen;
    }

    /**
     * Sets the max principal name len setting.
     */
    public void setMaxPrincipalNameLen(int value)
    {
        // Any int is accepted here, with no check against a minimum.
        m_maxPrincipalNameLen = value;
    }

    /**
     * Retrieves the max password len setting.
     */
    public int getMaxPasswordLen()
    {
        return m_maxPasswordLen;
    }

    /**
     * Sets the max password len setting.
     */
    public void setMaxPasswordLen(int value)
    {
        // Any int is accepted. A zero or negative value is read by getEffectiveMaxPasswordLen as
        // no limit.
        m_maxPasswordLen = value;
    }

    /**
     * Indicates the use continue button setting.
     */
    public boolean isUseContinueButton()
    {
        // Also satisfies AuthenticationInput; true unless set otherwise.
        return m_useContinueButton;
    }

    /**
     * Sets the use continue button setting.
     */
    public void setUseContinueButton(boolean value)
    {
        m_useContinueButton = value;
    }

    /**
     * Indicates the use hints setting.
     */
    public boolean isUseHints()
    {
        return m_useHints;
    }

    /**
     * Sets the use hints setting.
     */
    public void setUseHints(boolean value)
    {
        m_useHints = value;
    }

    /**
     * Retrieves the allow show hide setting.
     */
    public TernaryValue getAllowShowHide()
    {
        return m_allowShowHide;
    }

    /**
     * Sets the allow show hide setting; <code>null</code> restores the default.
     */
    public void setAllowShowHide(TernaryValue value)
    {
        // A null argument stores the default, so after a call here getAllowShowHide does not
        // return null.
        m_allowShowHide = (null != value) ? value : ALLOW_SHOW_HIDE_DEFAULT;
    }

    /**
     * Retrieves the show hide initial state setting.
     */
    public AuthFactorVisibility getShowHideInitialState()
    {
        return m_showHideInitialState;
    }

    /**
     * Sets the show hide initial state setting; <code>null</code> restores the default.
     */
    public void setShowHideInitialState(AuthFactorVisibility value)
    {
        // A null argument stores the default, so after a call here getShowHideInitialState does
        // not return null.
        m_showHideInitialState = (null != value) ? value : SHOW_HIDE_INITIAL_STATE_DEFAULT;
    }

    public int getEffectiveMaxPasswordLen()
    {
        // A non-positive limit becomes no limit: 512 gives 512, while 0 or -1 gives
        // Integer.MAX_VALUE.
        return getMaxPasswordLen() > 0 ? getMaxPasswordLen() : Integer.MAX_VALUE;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // The superclass may return null; the seven definitions are added only to a non-null
        // result.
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
        // The data source reference is written without a fallback; the other six settings use the
        // same defaults as the element constructor.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DATA_SOURCE_REF_ID, getDataSourceRefId());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_MAX_PRINCIPAL_NAME_LEN, getMaxPrincipalNameLen(), 512);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_MAX_PASSWORD_LEN, getMaxPasswordLen(), 512);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_USE_CONTINUE_BUTTON, isUseContinueButton(), true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_USE_HINTS, isUseHints(), false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ALLOW_SHOW_HIDE, getAllowShowHide(), ALLOW_SHOW_HIDE_DEFAULT);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SHOW_HIDE_INITIAL_STATE, getShowHideInitialState(), SHOW_HIDE_INITIAL_STATE_DEFAULT);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        // Each setting is printed one indent level below the superclass output, with ints and
        // booleans boxed for the string helper.
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Data source ref id", getDataSourceRefId(), indent + 1);
        StringUtil.toString(sb, "Max principal name len", Integer.valueOf(getMaxPrincipalNameLen()), indent + 1);
        StringUtil.toString(sb, "Max password len", Integer.valueOf(getMaxPasswordLen()), indent + 1);
        StringUtil.toString(sb, "Use continue button", Boolean.valueOf(isUseContinueButton()), indent + 1);
        StringUtil.toString(sb, "Use hints", Boolean.valueOf(isUseHints()), indent + 1);
        StringUtil.toString(sb, "Allow show hide", getAllowShowHide(), indent + 1);
        StringUtil.toString(sb, "Show hide initial state", getShowHideInitialState(), indent + 1);
        return sb;
    }
}
