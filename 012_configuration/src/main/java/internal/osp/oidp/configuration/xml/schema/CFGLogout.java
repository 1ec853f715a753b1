/*
 * Models a <Logout> element with a showLogoutConfirmation flag, an optional landing page and an
 * ordered list of redirect URLs. The private element constructor reads these through the
 * CFGLandingPage and CFGRedirectUrl factories. createElement writes them back in the same order:
 * flag, landing page, redirects. validate checks the landing page when present and then each
 * redirect. The copy constructor copies the landing page and each redirect, so the copy shares
 * none of them with the original.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Logout settings: the redirects, the landing page and the confirmation.
 */
public class CFGLogout
        extends XMLBase
{
    private static final String TAG_NAME = "Logout";

    private static final String ATTR_SHOW_LOGOUT_CONFIRMATION = "showLogoutConfirmation";

    /**
     * showLogoutConfirmation defaults to false.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_SHOW_LOGOUT_CONFIRMATION).defaultValue(false));

    private static final XMLBaseFactory<CFGLogout> FACTORY = new CFGFactoryBase<CFGLogout>(TAG_NAME)
    {
        @Override
        public CFGLogout newInstance(Element element)
        {
            return new CFGLogout(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGLogout> getFactory()
    {
        return FACTORY;
    }

    /**
     * false must match the defaults used in the element constructor and in createElement.
     */
    private boolean m_showLogoutConfirmation = false;
    /**
     * Null when no landing page was configured. validate and createElement skip it in that case.
     */
    private CFGLandingPage m_landingPage;
    /**
     * Redirects in document order. The getter returns a read-only view; the list is changed only
     * through setRedirectUrls, addRedirectUrl and the constructors.
     */
    private final List<CFGRedirectUrl> m_redirectUrls = new ArrayList<>();

    public CFGLogout()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGLogout(CFGLogout that)
    {
        super(that);
        m_showLogoutConfirmation = that.m_showLogoutConfirmation;
        // The landing page is copied through its copy constructor, which also copies its
        // expression and links.
        m_landingPage = (null != that.m_landingPage) ? new CFGLandingPage(that.m_landingPage) : null;
        for (CFGRedirectUrl item : that.m_redirectUrls)
        {
            // Each redirect is copied so later changes to one logout do not reach the other's
            // list.
            m_redirectUrls.add(new CFGRedirectUrl(item));
        }
    }

    /**
     * Creates an instance from its element.
     */
    private CFGLogout(Element element)
    {
        super(element);
        // A missing attribute gives false.
        m_showLogoutConfirmation = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SHOW_LOGOUT_CONFIRMATION, false);
        m_landingPage = newInstance(element, CFGLandingPage.getFactory());
        m_redirectUrls.addAll(newCollection(element, CFGRedirectUrl.getFactory()));
    }

    /**
     * Retrieves the show logout confirmation setting.
     */
    public boolean getShowLogoutConfirmation()
    {
        return m_showLogoutConfirmation;
    }

    /**
     * Sets the show logout confirmation setting; <code>null</code> restores the default.
     */
    public void setShowLogoutConfirmation(boolean value)
    {
        m_showLogoutConfirmation = value;
    }

    /**
     * Retrieves the landing page setting.
     */
    public CFGLandingPage getLandingPage()
    {
        return m_landingPage;
    }

    /**
     * Sets the landing page setting.
     */
    public void setLandingPage(CFGLandingPage value)
    {
        m_landingPage = value;
    }

    /**
     * Retrieves the redirect urls.
     */
    public Collection<CFGRedirectUrl> getRedirectUrls()
    {
        return Collections.unmodifiableList(m_redirectUrls);
    }

    /**
     * Replaces the redirect urls.
     */
    public void setRedirectUrls(Collection<? extends CFGRedirectUrl> values)
    {
        CollectionUtil.copy(m_redirectUrls, values);
    }

    /**
     * Adds one of the redirect urls; <code>null</code> is ignored.
     */
    public void addRedirectUrl(CFGRedirectUrl value)
    {
        if (null != value)
        {
            m_redirectUrls.add(value);
        }
    }

    /**
     * Indicates whether one of the redirects ends the logout.
     */
    public boolean hasFinal()
    {
        // The loop returns at the first final redirect, and an empty list gives false. For
        // example, redirects [not final, final] return true on the second entry.
        for (CFGRedirectUrl redirect : getRedirectUrls())
        {
            if (redirect.isFinal())
            {
                return true;
            }
        }
        return false;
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
        if (null != m_landingPage)
        {
            // The single landing page is wrapped in a singleton to reuse the collection-based
            // validate.
            validate(messages, Collections.singleton(m_landingPage));
        }
        validate(messages, getRedirectUrls());
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // false is passed as the default, matching the value used when parsing.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SHOW_LOGOUT_CONFIRMATION, getShowLogoutConfirmation(), false);
        if (null != m_landingPage)
        {
            append(element, m_landingPage);
        }
        // Redirects are appended after the landing page, the same order the element constructor
        // reads them.
        append(element, m_redirectUrls);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Show logout confirmation", Boolean.valueOf(getShowLogoutConfirmation()), indent + 1);
        // A null landing page is passed to StringUtil.toString unchanged.
        StringUtil.toString(sb, "Landing page", m_landingPage, indent + 1);
        StringUtil.toString(sb, m_redirectUrls, indent + 1);
        return sb;
    }
}
