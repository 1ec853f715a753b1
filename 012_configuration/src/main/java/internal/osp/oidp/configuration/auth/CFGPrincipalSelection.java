/*
 * Base for the sign-in methods that take a principal name: it holds the name length limit, button
 * and hint flags, show/hide choices, a CAPTCHA reference, an optional duplicate-resolution child
 * and a list of display links. The element constructor reads these after the superclass part, and
 * createElement writes them back in the same order with matching defaults. The display-link list
 * is owned by the instance and is changed only through the add, remove, replace and set methods;
 * readers get a read-only view. Copies are deep: nested children are duplicated, not shared.
 */
package internal.osp.oidp.configuration.auth;

import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.xml.schema.CFGDisplayLink;
import internal.osp.oidp.configuration.xml.schema.CFGDisplayLinkBase;
import internal.osp.oidp.configuration.xml.schema.CFGSignInHelp;
import internal.osp.oidp.configuration.xml.schema.HasDisplayLinks;

import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.oidp.configuration.xml.schema.CFGContractExecutableBase;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the methods that show a login page, select a principal from the name entered and may show links and a CAPTCHA.
 */
public abstract class CFGPrincipalSelection
        extends CFGContractExecutableBase
        implements PrincipalSelection, PrincipalAuthentication, HasDisplayLinks
{
    private static final String ATTR_MAX_PRINCIPAL_NAME_LEN = "maxPrincipalNameLen";

    private static final String ATTR_USE_CONTINUE_BUTTON = "continueButton";

    private static final String ATTR_USE_HINTS = "useHints";

    private static final String ATTR_ALLOW_SHOW_HIDE = "allowShowHide";

    private static final String ATTR_SHOW_HIDE_INITIAL_STATE = "showHideInitialState";

    private static final String ATTR_CAPTCHA_CONFIG_REF_ID = "captchaConfigRefId";

    /**
     * continueButton is the only boolean here whose default is true; each default must match the
     * field initializer, the element constructor and createElement. The integer range accepts
     * every int, and getEffectiveMaxPrincipalNameLen treats zero and negatives as no limit.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefInteger(ATTR_MAX_PRINCIPAL_NAME_LEN, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(512),
            new AttrDefBoolean(ATTR_USE_CONTINUE_BUTTON).defaultValue(true),
            new AttrDefBoolean(ATTR_USE_HINTS).defaultValue(false),
            new AttrDefEnum(ATTR_ALLOW_SHOW_HIDE, ALLOW_SHOW_HIDE_DEFAULT).defaultValue(ALLOW_SHOW_HIDE_DEFAULT),
            new AttrDefEnum(ATTR_SHOW_HIDE_INITIAL_STATE, SHOW_HIDE_INITIAL_STATE_DEFAULT).defaultValue(SHOW_HIDE_INITIAL_STATE_DEFAULT),
            new AttrDefString(ATTR_CAPTCHA_CONFIG_REF_ID));

    private int m_maxPrincipalNameLen = 512;
    private boolean m_useContinueButton = true;
    private boolean m_useHints = false;
    /**
     * Both enum settings start at their default constants, and their setters turn null back into
     * those defaults.
     */
    private TernaryValue m_allowShowHide = ALLOW_SHOW_HIDE_DEFAULT;
    private AuthFactorVisibility m_showHideInitialState = SHOW_HIDE_INITIAL_STATE_DEFAULT;
    private String m_captchaConfigRefId;
    /**
     * Optional child; null means no duplicate-resolution element, and validation and writing then
     * skip it.
     */
    private CFGDuplicateResolution m_duplicateResolution;
    /**
     * A single list holds both sign-in help entries and plain display links, in the order they
     * were parsed or added.
     */
    private final List<CFGDisplayLinkBase> m_displayLinks = new ArrayList<>();

    protected CFGPrincipalSelection(String id, String displayName, String tagName)
    {
        super(id, displayName, Collections.emptyList(), tagName);
    }

    /**
     * Creates a copy of another instance.
     */
    protected CFGPrincipalSelection(CFGPrincipalSelection that)
    {
        super(that);
        m_maxPrincipalNameLen = that.m_maxPrincipalNameLen;
        m_useContinueButton = that.m_useContinueButton;
        m_useHints = that.m_useHints;
        m_allowShowHide = that.m_allowShowHide;
        m_showHideInitialState = that.m_showHideInitialState;
        m_captchaConfigRefId = that.m_captchaConfigRefId;
        // The duplicate resolution is copied through its copy constructor and each link through
        // duplicate(), so the copy shares no mutable children with the original.
        m_duplicateResolution = (null != that.m_duplicateResolution) ? new CFGDuplicateResolution(that.m_duplicateResolution) : null;
        for (CFGDisplayLinkBase item : that.m_displayLinks)
        {
            m_displayLinks.add(item.duplicate());
        }
    }

    /**
     * Creates an instance from its element.
     */
    protected CFGPrincipalSelection(Element element)
    {
        super(element, Collections.emptyList());
        m_maxPrincipalNameLen = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_MAX_PRINCIPAL_NAME_LEN, 512);
        m_useContinueButton = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_USE_CONTINUE_BUTTON, true);
        m_useHints = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_USE_HINTS, false);
        m_allowShowHide = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_ALLOW_SHOW_HIDE, ALLOW_SHOW_HIDE_DEFAULT);
        m_showHideInitialState = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_SHOW_HIDE_INITIAL_STATE, SHOW_HIDE_INITIAL_STATE_DEFAULT);
        m_captchaConfigRefId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_CAPTCHA_CONFIG_REF_ID);
        m_duplicateResolution = newInstance(element, CFGDuplicateResolution.getFactory());
        // Children matched by either factory are gathered into the one display-link list.
        m_displayLinks.addAll(newCollection(element, new XMLBaseFactory<?>[] { CFGSignInHelp.getFactory(), CFGDisplayLink.getFactory() }));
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
        m_maxPrincipalNameLen = value;
    }

    /**
     * Indicates the use continue button setting.
     */
    public boolean isUseContinueButton()
    {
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
        m_showHideInitialState = (null != value) ? value : SHOW_HIDE_INITIAL_STATE_DEFAULT;
    }

    /**
     * Retrieves the captcha config ref id setting.
     */
    public String getCaptchaConfigRefId()
    {
        return m_captchaConfigRefId;
    }

    /**
     * Sets the captcha config ref id setting.
     */
    public void setCaptchaConfigRefId(String value)
    {
        m_captchaConfigRefId = value;
    }

    /**
     * Retrieves the duplicate resolution setting.
     */
    public CFGDuplicateResolution getDuplicateResolution()
    {
        return m_duplicateResolution;
    }

    /**
     * Sets the duplicate resolution setting.
     */
    public void setDuplicateResolution(CFGDuplicateResolution value)
    {
        m_duplicateResolution = value;
    }

    /**
     * Retrieves the display links.
     */
    public Collection<CFGDisplayLinkBase> getDisplayLinks()
    {
        return Collections.unmodifiableList(m_displayLinks);
    }

    /**
     * Replaces the display links.
     */
    public void setDisplayLinks(Collection<? extends CFGDisplayLinkBase> values)
    {
        CollectionUtil.copy(m_displayLinks, values);
    }

    /**
     * Adds one of the display links; <code>null</code> is ignored.
     */
    public void addDisplayLink(CFGDisplayLinkBase value)
    {
        // Because null is dropped here, this method never adds null to the list.
        if (null != value)
        {
            m_displayLinks.add(value);
        }
    }

    @Override
    public CFGDisplayLinkBase removeDisplayLink(String url)
    {
        // Only the first link whose URL matches is removed. Returning right after the remove is
        // what keeps this for-each loop from failing with ConcurrentModificationException on the
        // next step.
        for (CFGDisplayLinkBase link : m_displayLinks)
        {
            if (StringUtil.areReferencesEqual(url, link.getUrl()))
            {
                m_displayLinks.remove(link);
                return link;
            }
        }
        return null;
    }

    @Override
    public CFGDisplayLinkBase removeDisplayLink(CFGDisplayLinkBase displayLink)
    {
        // List.remove matches by equals and removes only the first equal entry; the argument is
        // returned, not the stored object.
        return m_displayLinks.remove(displayLink) ? displayLink : null;
    }

    @Override
    public CFGDisplayLinkBase replaceDisplayLink(CFGDisplayLinkBase displayLink)
    {
        // displayLink must not be null because its URL is read first. The new link is always
        // appended at the end, even when no old link matched, in which case null is returned, so a
        // replaced link loses its former position.
        CFGDisplayLinkBase removed = removeDisplayLink(displayLink.getUrl());
        addDisplayLink(displayLink);
        return removed;
    }

    @Override
    public CFGDisplayLinkBase replaceDisplayLink(CFGDisplayLinkBase previousLink, CFGDisplayLinkBase newLink)
    {
        // If newLink is null this acts as a plain removal; if previousLink is not found, newLink
        // is still appended and null is returned.
        CFGDisplayLinkBase removed = removeDisplayLink(previousLink);
        addDisplayLink(newLink);
        return removed;
    }

    /**
     * Retrieves the effective maximum name length: {@link Integer#MAX_VALUE} when no positive maximum is set.
     */
    @Override
    public Collection<? extends CFGOReference> getAuthenticationSourceReferences()
    {
        // Delegates to getAuthSourceReferences, which reads the shared reference list.
        return getAuthSourceReferences();
    }

    @Override
    public Collection<? extends CFGOReference> getUserLookups()
    {
        // The user lookups come from the same reference list, filtered by type USER_LOOKUP.
        return getReferences(ReferenceType.USER_LOOKUP);
    }

    @Override
    public int getEffectiveMaxPrincipalNameLen()
    {
        // Worked cases: a limit of 0 or -3 gives Integer.MAX_VALUE, while 64 gives 64.
        return getMaxPrincipalNameLen() > 0 ? getMaxPrincipalNameLen() : Integer.MAX_VALUE;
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
        // The duplicate resolution is validated only when present; the display links are always
        // passed on, even when the list is empty.
        if (null != m_duplicateResolution)
        {
            validate(messages, Collections.singleton(m_duplicateResolution));
        }
        validate(messages, getDisplayLinks());
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_MAX_PRINCIPAL_NAME_LEN, getMaxPrincipalNameLen(), 512);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_USE_CONTINUE_BUTTON, isUseContinueButton(), true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_USE_HINTS, isUseHints(), false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ALLOW_SHOW_HIDE, getAllowShowHide(), ALLOW_SHOW_HIDE_DEFAULT);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SHOW_HIDE_INITIAL_STATE, getShowHideInitialState(), SHOW_HIDE_INITIAL_STATE_DEFAULT);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CAPTCHA_CONFIG_REF_ID, getCaptchaConfigRefId());
        if (null != m_duplicateResolution)
        {
            // The duplicate-resolution child is written before the display links, so subclass
            // children follow both.
            append(element, m_duplicateResolution);
        }
        append(element, m_displayLinks);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Max principal name len", Integer.valueOf(getMaxPrincipalNameLen()), indent + 1);
        StringUtil.toString(sb, "Use continue button", Boolean.valueOf(isUseContinueButton()), indent + 1);
        StringUtil.toString(sb, "Use hints", Boolean.valueOf(isUseHints()), indent + 1);
        StringUtil.toString(sb, "Allow show hide", getAllowShowHide(), indent + 1);
        StringUtil.toString(sb, "Show hide initial state", getShowHideInitialState(), indent + 1);
        StringUtil.toString(sb, "Captcha config ref id", getCaptchaConfigRefId(), indent + 1);
        StringUtil.toString(sb, "Duplicate resolution", m_duplicateResolution, indent + 1);
        // The display links are written without a label, at the same depth as the fields above.
        StringUtil.toString(sb, m_displayLinks, indent + 1);
        return sb;
    }
}
