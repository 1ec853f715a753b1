/*
 * Holds the settings of a SpnegoAuthentication configuration element: a redirect page, a redirect
 * delay, a fallback contract reference and an HTTPS flag. An instance is parsed from an element by
 * the static factory, built from an id and display name, or copied from another instance.
 * createElement then writes it back using the same attribute names. Defaults are repeated across
 * the field initializers, the parse calls, the validation items and createElement, so a change to
 * one needs the others checked.
 */
package internal.osp.oidp.configuration.auth.spnego;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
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
 * Configuration element &lt;SpnegoAuthentication&gt;.
 */
public class CFGSpnegoAuthentication
        extends CFGContractExecutableBase
{
    private static final String TAG_NAME = "SpnegoAuthentication";

    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.authentication.classes.spnego.SpnegoClass";

    private static final String ATTR_REDIRECT_PAGE = "redirectPage";

    /**
     * The page shown with the Negotiate challenge when no redirect page is configured.
     */
    public static final String DEFAULT_REDIRECT_PAGE = "no_kerberos";

    private static final String ATTR_REDIRECT_DELAY = "redirectDelay";

    /**
     * The XML attribute is fallbackContractRef while the field and accessors say fallback contract
     * id; changing this constant changes which attribute existing files are read from.
     */
    private static final String ATTR_FALLBACK_CONTRACT_ID = "fallbackContractRef";

    private static final String ATTR_ENFORCE_HTTPS = "enforceHttps";

    /**
     * The delay accepts the full int range, so negative values pass validation; its default of 0
     * matches parsing and writing.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_REDIRECT_PAGE),
            new AttrDefInteger(ATTR_REDIRECT_DELAY, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(0),
            new AttrDefString(ATTR_FALLBACK_CONTRACT_ID),
            new AttrDefBoolean(ATTR_ENFORCE_HTTPS).defaultValue(false));

    /**
     * The only caller of the private element constructor, keyed to the SpnegoAuthentication tag.
     */
    private static final XMLBaseFactory<CFGSpnegoAuthentication> FACTORY = new CFGFactoryBase<CFGSpnegoAuthentication>(TAG_NAME)
    {
        @Override
        public CFGSpnegoAuthentication newInstance(Element element)
        {
            return new CFGSpnegoAuthentication(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGSpnegoAuthentication> getFactory()
    {
        return FACTORY;
    }

    /**
     * Starts at DEFAULT_REDIRECT_PAGE, so an instance built from an id and display name has the
     * same page as one parsed from an element without redirectPage.
     */
    private String m_redirectPage = DEFAULT_REDIRECT_PAGE;
    private int m_redirectDelay = 0;
    private String m_fallbackContractId;
    private boolean m_enforceHttps = false;

    public CFGSpnegoAuthentication(String id, String displayName)
    {
        super(id, displayName, Collections.emptyList(), TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGSpnegoAuthentication(CFGSpnegoAuthentication that)
    {
        super(that);
        m_redirectPage = that.m_redirectPage;
        m_redirectDelay = that.m_redirectDelay;
        m_fallbackContractId = that.m_fallbackContractId;
        m_enforceHttps = that.m_enforceHttps;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGSpnegoAuthentication(Element element)
    {
        super(element, Collections.emptyList());
        // Passes DEFAULT_REDIRECT_PAGE as the fallback value, the same value the field starts
        // with.
        m_redirectPage = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_REDIRECT_PAGE, DEFAULT_REDIRECT_PAGE);
        // A missing redirectDelay gives 0, the default named in the validation items.
        m_redirectDelay = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_REDIRECT_DELAY, 0);
        m_fallbackContractId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_FALLBACK_CONTRACT_ID);
        m_enforceHttps = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENFORCE_HTTPS, false);
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        return IMPLEMENTATION_CLASS;
    }

    /**
     * Retrieves the redirect page setting.
     */
    public String getRedirectPage()
    {
        return m_redirectPage;
    }

    /**
     * Sets the redirect page setting.
     */
    public void setRedirectPage(String value)
    {
        // Accepts any string, including null, with no check against the default.
        m_redirectPage = value;
    }

    /**
     * Retrieves the redirect delay setting.
     */
    public int getRedirectDelay()
    {
        return m_redirectDelay;
    }

    /**
     * Sets the redirect delay setting.
     */
    public void setRedirectDelay(int value)
    {
        // Takes any int, matching the validation range from Integer.MIN_VALUE to
        // Integer.MAX_VALUE.
        m_redirectDelay = value;
    }

    /**
     * Retrieves the fallback contract id setting.
     */
    public String getFallbackContractId()
    {
        return m_fallbackContractId;
    }

    /**
     * Sets the fallback contract id setting.
     */
    public void setFallbackContractId(String value)
    {
        m_fallbackContractId = value;
    }

    /**
     * Indicates the enforce https setting.
     */
    public boolean isEnforceHttps()
    {
        return m_enforceHttps;
    }

    /**
     * Sets the enforce https setting.
     */
    public void setEnforceHttps(boolean value)
    {
        m_enforceHttps = value;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // A null result from the parent is returned without adding these items.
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
        // Written with no default argument, unlike the delay and HTTPS lines, so the page value is
        // passed as is even when it equals DEFAULT_REDIRECT_PAGE.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REDIRECT_PAGE, getRedirectPage());
        // The 0 here and the false on the HTTPS line are the same defaults used when parsing.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REDIRECT_DELAY, getRedirectDelay(), 0);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_FALLBACK_CONTRACT_ID, getFallbackContractId());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENFORCE_HTTPS, isEnforceHttps(), false);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Redirect page", getRedirectPage(), indent + 1);
        // Each setting appears one level below the parent's lines.
        StringUtil.toString(sb, "Redirect delay", Integer.valueOf(getRedirectDelay()), indent + 1);
        StringUtil.toString(sb, "Fallback contract id", getFallbackContractId(), indent + 1);
        StringUtil.toString(sb, "Enforce https", Boolean.valueOf(isEnforceHttps()), indent + 1);
        return sb;
    }
}
