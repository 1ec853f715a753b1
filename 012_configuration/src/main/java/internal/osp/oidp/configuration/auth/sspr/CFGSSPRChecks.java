/*
 * Holds the settings of an SSPRChecks configuration element: status, check and logout URLs, the
 * names of the forward and logout URL parameters, and a flag for ignoring the certificate subject.
 * The static factory parses an element into an instance, the id and display name constructor gives
 * one with only the field initializer values, and the copy constructor duplicates another.
 * createElement writes each field back under the attribute it was read from, after the parent's
 * attributes, and buildString lists them for display. The two parameter name defaults appear in
 * the field initializers, in parsing and in writing, so all three must change together.
 */
package internal.osp.oidp.configuration.auth.sspr;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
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
 * Configuration element &lt;SSPRChecks&gt;.
 */
public class CFGSSPRChecks
        extends CFGContractExecutableBase
{
    private static final String TAG_NAME = "SSPRChecks";

    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.authentication.classes.sspr.SSPRChecksClass";

    /**
     * The three URL attributes are stored as plain strings; nothing in this class checks their
     * form.
     */
    private static final String ATTR_STATUS_URL = "statusUrl";

    private static final String ATTR_CHECK_URL = "checkUrl";

    private static final String ATTR_FORWARD_URL_PARAM_NAME = "forwardUrlParamName";

    private static final String ATTR_LOGOUT_URL = "logoutUrl";

    /**
     * This is the attribute name only; the default value logoutUrl is a separate literal that
     * equals the text of ATTR_LOGOUT_URL, so changing one does not change the other.
     */
    private static final String ATTR_LOGOUT_URL_PARAM_NAME = "logoutUrlParamName";

    private static final String ATTR_IGNORE_CERTIFICATE_SUBJECT = "ignoreCertificateSubject";

    /**
     * Only the boolean carries a default here; the forwardUrl and logoutUrl parameter name
     * defaults are not declared in these items.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_STATUS_URL),
            new AttrDefString(ATTR_CHECK_URL),
            new AttrDefString(ATTR_FORWARD_URL_PARAM_NAME),
            new AttrDefString(ATTR_LOGOUT_URL),
            new AttrDefString(ATTR_LOGOUT_URL_PARAM_NAME),
            new AttrDefBoolean(ATTR_IGNORE_CERTIFICATE_SUBJECT).defaultValue(false));

    /**
     * The only caller of the private element constructor, keyed to the SSPRChecks tag.
     */
    private static final XMLBaseFactory<CFGSSPRChecks> FACTORY = new CFGFactoryBase<CFGSSPRChecks>(TAG_NAME)
    {
        @Override
        public CFGSSPRChecks newInstance(Element element)
        {
            return new CFGSSPRChecks(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGSSPRChecks> getFactory()
    {
        return FACTORY;
    }

    private String m_statusUrl;
    private String m_checkUrl;
    /**
     * Gives an instance built from an id and display name the same parameter names as one parsed
     * from an element without these attributes.
     */
    private String m_forwardUrlParamName = "forwardUrl";
    private String m_logoutUrl;
    private String m_logoutUrlParamName = "logoutUrl";
    private boolean m_ignoreCertificateSubject = false;

    public CFGSSPRChecks(String id, String displayName)
    {
        super(id, displayName, Collections.emptyList(), TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGSSPRChecks(CFGSSPRChecks that)
    {
        super(that);
        // All fields are strings or a boolean, so assigning them copies the settings without
        // shared mutable state.
        m_statusUrl = that.m_statusUrl;
        m_checkUrl = that.m_checkUrl;
        m_forwardUrlParamName = that.m_forwardUrlParamName;
        m_logoutUrl = that.m_logoutUrl;
        m_logoutUrlParamName = that.m_logoutUrlParamName;
        m_ignoreCertificateSubject = that.m_ignoreCertificateSubject;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGSSPRChecks(Element element)
    {
        super(element, Collections.emptyList());
        m_statusUrl = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_STATUS_URL);
        m_checkUrl = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_CHECK_URL);
        // An absent forwardUrlParamName falls back to forwardUrl, matching the field initializer;
        // the logoutUrlParamName line below does the same with logoutUrl.
        m_forwardUrlParamName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_FORWARD_URL_PARAM_NAME, "forwardUrl");
        m_logoutUrl = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_LOGOUT_URL);
        m_logoutUrlParamName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_LOGOUT_URL_PARAM_NAME, "logoutUrl");
        // An absent ignoreCertificateSubject gives false, the default named in the validation
        // items.
        m_ignoreCertificateSubject = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_IGNORE_CERTIFICATE_SUBJECT, false);
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        return IMPLEMENTATION_CLASS;
    }

    /**
     * Retrieves the status url setting.
     */
    public String getStatusUrl()
    {
        return m_statusUrl;
    }

    /**
     * Sets the status url setting.
     */
    public void setStatusUrl(String value)
    {
        m_statusUrl = value;
    }

    /**
     * Retrieves the check url setting.
     */
    public String getCheckUrl()
    {
        return m_checkUrl;
    }

    /**
     * Sets the check url setting.
     */
    public void setCheckUrl(String value)
    {
        m_checkUrl = value;
    }

    /**
     * Retrieves the forward url param name setting.
     */
    public String getForwardUrlParamName()
    {
        return m_forwardUrlParamName;
    }

    /**
     * Sets the forward url param name setting.
     */
    public void setForwardUrlParamName(String value)
    {
        // Accepts null or any other string with no check; createElement then writes whatever is
        // stored.
        m_forwardUrlParamName = value;
    }

    /**
     * Retrieves the logout url setting.
     */
    public String getLogoutUrl()
    {
        return m_logoutUrl;
    }

    /**
     * Sets the logout url setting.
     */
    public void setLogoutUrl(String value)
    {
        m_logoutUrl = value;
    }

    /**
     * Retrieves the logout url param name setting.
     */
    public String getLogoutUrlParamName()
    {
        return m_logoutUrlParamName;
    }

    /**
     * Sets the logout url param name setting.
     */
    public void setLogoutUrlParamName(String value)
    {
        m_logoutUrlParamName = value;
    }

    /**
     * Indicates the ignore certificate subject setting.
     */
    public boolean isIgnoreCertificateSubject()
    {
        return m_ignoreCertificateSubject;
    }

    /**
     * Sets the ignore certificate subject setting.
     */
    public void setIgnoreCertificateSubject(boolean value)
    {
        m_ignoreCertificateSubject = value;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // The parent may return null; then nothing is added and null is returned.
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
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_STATUS_URL, getStatusUrl());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CHECK_URL, getCheckUrl());
        // The forwardUrl argument must stay equal to the parse default and the field initializer;
        // changing only the parse default, for example, would make a freshly constructed instance
        // and a parsed one disagree.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_FORWARD_URL_PARAM_NAME, getForwardUrlParamName(), "forwardUrl");
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_LOGOUT_URL, getLogoutUrl());
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_LOGOUT_URL_PARAM_NAME, getLogoutUrlParamName(), "logoutUrl");
        // The false default matches the one used when reading ignoreCertificateSubject.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_IGNORE_CERTIFICATE_SUBJECT, isIgnoreCertificateSubject(), false);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // Each setting is listed one level below the parent's lines, in the same order as the
        // attributes are written.
        StringUtil.toString(sb, "Status url", getStatusUrl(), indent + 1);
        StringUtil.toString(sb, "Check url", getCheckUrl(), indent + 1);
        StringUtil.toString(sb, "Forward url param name", getForwardUrlParamName(), indent + 1);
        StringUtil.toString(sb, "Logout url", getLogoutUrl(), indent + 1);
        StringUtil.toString(sb, "Logout url param name", getLogoutUrlParamName(), indent + 1);
        StringUtil.toString(sb, "Ignore certificate subject", Boolean.valueOf(isIgnoreCertificateSubject()), indent + 1);
        return sb;
    }
}
