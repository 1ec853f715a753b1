package internal.osp.oidp.service.ui;

import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.uri.UriConstructorFactory;
import internal.atlaslite.jcce.uri.UriConstructorFactoryImpl;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.roles.OSPRole;
import internal.osp.oidp.configuration.xml.schema.CFGAuthenticationService;
import internal.osp.oidp.configuration.xml.schema.CFGAuthorizationPolicy;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeManager;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.message.NIDPJspMessage;
import internal.osp.oidp.service.message.NIDPMessage;
import internal.osp.oidp.service.policy.AuthzPolicyEvaluator;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.protocol.protocol.AuthnRequest;
import internal.osp.oidp.service.protocol.protocol.AuthnResponse;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Per-request view of the session and service state used by the login pages. All session-derived
 * fields are fixed in the constructor, so an instance reflects the session as it was when built;
 * only the message and the lazily built helpers are read later.
 */
public class UIHandler
{

    /**
     * Shared fallback so getImageUrlProperties never returns null; callers must not modify it
     * because it is shared by every instance.
     */
    private static final Properties EMPTY_PROPERTIES = new Properties();

    private final boolean m_Force;

    private final boolean m_Authenticated;

    private final String m_SID;

    private final String m_UserName;

    private final UriConstructorFactory m_PathFactory;

    private final Locale m_Locale;

    private final NIDPMessage m_Msg;

    private final NIDPSession m_Session;

    private final NIDPSessionData m_SessionData;

    private final NIDPPrincipal m_Principal;

    private final AuthnRequest m_ProxiedRequest;

    private final AuthnRequest m_AuthnRequest;

    private final AuthnResponse m_AuthnResponse;

    private final HttpServletRequest m_Request;

    private final HttpServletResponse m_Response;

    private final NIDPAuthenticationService m_Service;

    private final UriConstructorFactory m_imgBaseUrlFactory;

    private final Properties m_imgUrlProperties;

    private DisplayLinkManager m_displayLinkManager;

    private List<UIIcon> m_icons;

    /**
     * Constructor
     * 
     * @param request
     *            servlet request
     * @param response
     *            servlet response
     */
    public UIHandler(HttpServletRequest request, HttpServletResponse response)
    {
        // Touching the session is the default, so rendering a page counts as activity unless a
        // caller opts out.
        this(request, response, true);
    }

    /**
     * Constructor with flag for whether the session should be touched.
     * 
     * @param request
     *            servlet request
     * @param response
     *            servlet response
     * @param touchSession
     *            flag for whether the session should be touched
     */
    public UIHandler(HttpServletRequest request, HttpServletResponse response, boolean touchSession)
    {
        m_Request = request;
        m_Response = response;
        // The request attribute takes priority; the thread-local service is only consulted when
        // the attribute is absent.
        NIDPAuthenticationService service = (NIDPAuthenticationService)request.getAttribute("service");
        // Fall back to the service held by the thread local.
        if (null == service && null != OSPRequestContext.getThreadLocal())
        {
            service = (NIDPAuthenticationService)OSPRequestContext.getThreadLocal().getService();
        }
        m_Service = service;

        response.setHeader("Cache-Control", HttpUtil.buildCacheControlNoKeep());
        response.setHeader("Expires", HttpUtil.ALREADY_EXPIRED);
        if (!response.getHeaders("Pragma").contains("no-cache"))
        {
            response.addHeader("Pragma", "no-cache");
        }

        // The request attribute takes priority over the query parameter of the same name.
        String sid = (String)request.getAttribute("sid");
        if (!StringUtil.isDefined(sid))
        {
            sid = request.getParameter("sid");
        }
        // An empty or undefined value is normalised to null so later checks need test only for
        // null.
        if (!StringUtil.isDefined(sid))
        {
            sid = null;
        }
        else
        {
            //
            // Validate the session ID
            //
            try
            {
                // Only integer session IDs are kept; any other text, such as "abc" or "12x",
                // becomes null and the request is treated as having no session data.
                Integer.parseInt(sid);
            }
            catch (NumberFormatException e)
            {
                sid = null;
            }
        }
        m_SID = sid;
        m_PathFactory = new UriConstructorFactoryImpl(OSPRequestContext.getThreadLocal().getRequestInterfaceBaseUrl(1595).toString());
        m_Session = OSPRequestContext.getThreadLocal().getServiceObject("OIDPSESSION", NIDPSession.class);

        String userName = null;
        boolean authenticated = false;
        boolean force = false;
        NIDPMessage msg = null;
        NIDPSessionData sessionData = null;
        AuthnRequest proxiedReq = null;
        AuthnRequest authnRequest = null;
        AuthnResponse authnResponse = null;
        NIDPPrincipal principal = null;

        if (getSession() != null)
        {
            msg = getSession().getMessage();

            // Session data, the proxied request and the responses are read only when a valid SID
            // is present; without one they all stay null.
            if (m_SID != null)
            {
                sessionData = getSession().getSessionData(m_SID);
                proxiedReq = sessionData.getProxiedRequest();
                authnResponse = sessionData.getAuthnResponse();
                authnRequest = sessionData.getAuthnRequestToIDP();
                // A proxied request demanding forced authentication marks this handler as forcing
                // login.
                if ((proxiedReq != null) && (proxiedReq.isForceAuthn()))
                {
                    force = true;
                }
            }
            if (touchSession)
            {
                getSession().setLastUsedTime();
            }
            principal = getSession().getPrincipal();
            // When login is forced the existing principal is still kept, but the user is reported
            // as not authenticated and the user name stays empty.
            if ((principal != null) && (!force))
            {
                authenticated = true;
                userName = principal.getUserName();
            }
        }
        m_Force = force;
        m_Authenticated = authenticated;
        // Never null, so pages can print it directly; empty means not authenticated or forced.
        m_UserName = (userName != null) ? userName : "";
        m_Locale = OSPRequestContext.getThreadLocal().getLocale();
        m_Msg = msg;
        m_SessionData = sessionData;
        m_ProxiedRequest = proxiedReq;
        m_AuthnRequest = authnRequest;
        m_AuthnResponse = authnResponse;
        m_Principal = principal;

        // Generate the base URL for the "img" tag
        GenericURI requestUri = new GenericURI(request.getRequestURI());
        GenericURI baseUri = new GenericURI();
        baseUri.setScheme(request.getScheme());
        baseUri.setHost(request.getServerName());
        baseUri.setPort(request.getServerPort());
        baseUri.appendPathComponent(CollectionUtil.getFirst(requestUri.getPathComponents()));
        if (OSPRequestContext.getThreadLocal().tenantExists())
        {
            baseUri.appendPathComponent(OSPRequestContext.getThreadLocal().getTenantId());
        }
        m_imgBaseUrlFactory = new UriConstructorFactoryImpl(baseUri);

        Properties urlProps = (Properties)request.getAttribute("urlprops");
        m_imgUrlProperties = (urlProps != null) ? urlProps : EMPTY_PROPERTIES;
    }

    /**
     * Returns the authentication state
     * 
     * @return true if authenticated; false otherwise
     */
    protected boolean isAuthenticated()
    {
        return m_Authenticated;
    }

    /**
     * Returns the force authentication state
     * 
     * @return true if force authentication; false otherwise
     */
    public boolean isForce()
    {
        return m_Force;
    }

    /**
     * Adds the SID query parameter to the URI constructor
     * 
     * @param constructor
     *            URI constructor
     * @return the URI constructor with the SID set
     */
    public UriConstructor addSID(UriConstructor constructor)
    {
        // When no valid SID was found the parameter is set with a null value.
        return constructor.setQueryItem("sid", new String[] { m_SID });
    }

    /**
     * Retrieves the SID for this instance
     * 
     * @return SID
     */
    protected String getSID()
    {
        return m_SID;
    }

    /**
     * Retrieves the servlet request
     * 
     * @return Servlet request
     */
    protected HttpServletRequest getRequest()
    {
        return m_Request;
    }

    /**
     * Retrieves the servlet response
     * 
     * @return Servlet response
     */
    protected HttpServletResponse getResponse()
    {
        return m_Response;
    }

    /**
     * Retrieves the service that created this request.
     * 
     * @return the configured authentication service, null if not available.
     */
    public NIDPAuthenticationService getService()
    {
        return m_Service;
    }

    /**
     * Retrieves the message
     * 
     * @return Message
     */
    protected NIDPMessage getMessage()
    {
        return m_Msg;
    }

    /**
     * Retrieves the original request
     * 
     * @return Original request
     */
    protected AuthnRequest getProxiedRequest()
    {
        return m_ProxiedRequest;
    }

    /**
     * Retrieves the request to the IDP
     * 
     * @return AuthnRequest to the IDP
     */
    protected AuthnRequest getAuthnRequest()
    {
        return m_AuthnRequest;
    }

    /**
     * Retrieves the authentication response
     * 
     * @return AuthnResponse
     */
    protected AuthnResponse getAuthnResponse()
    {
        return m_AuthnResponse;
    }

    /**
     * Retrieves the organization name
     * 
     * @return Organization name
     */
    public String getOrganizationName()
    {
        // Requires a service; with none found at construction this throws.
        return getService().getConfigurationManager().getOrgDisplayName();
    }

    /**
     * Retrieves the JSP path specified
     * 
     * @param path
     *            Path to the JSP
     * @return Path entered turned into an absolute path
     */
    public String getJSP(String path)
    {
        UriConstructor constructor = m_PathFactory.newInstance();
        // Produces the service base followed by app/jsp and the given path, with the SID query
        // parameter appended.
        constructor.appendPathComponent("app").appendPathComponent("jsp").appendPath(path);
        return addSID(constructor).toString();
    }

    /**
     * Retrieves the meta tags of the service.
     * 
     * @return HTML META tags
     */
    public Collection<? extends HtmlMetaTag> getMetaTags()
    {
        return getService().getHtmlMetaTags();
    }

    /**
     * Retrieves the HTML specified
     * 
     * @param path
     *            Path to the HTML
     * @return Path entered turned into an absolute path
     */
    public String getHtml(String path)
    {
        // Unlike getJSP, no SID parameter is added.
        return m_PathFactory.newInstance().appendPath(path).toString();
    }

    /**
     * Retrieves the URI constructor for the current service (tenant) start.
     * 
     * @return URI construction at service start
     */
    public UriConstructor getServicePath()
    {
        return m_PathFactory.newInstance();
    }

    /**
     * Retrieves the locale for this session.
     * 
     * @return locale
     */
    public Locale getLocale()
    {
        return m_Locale;
    }

    /**
     * Retrieves the language code for this session.
     * 
     * @return language code (ISO 639-1)
     */
    public String getLanguageCode()
    {
        return m_Locale.getLanguage();
    }

    /**
     * Retrieves a list of attribute values for the attribute ID specified. An empty list is returned if the attribute has no values.
     * 
     * @param attrID
     *            Attribute ID
     * @return list of attribute values, not null
     */
    public Collection<String> getAttribute(String attrID)
    {
        // Every missing piece (ID, session, service, attribute manager, value) ends in the empty
        // list instead of null.
        if (null != attrID && null != getSession() && null != getService())
        {
            AttributeManager attributeManager = getService().getConfigurationManager().getAttributeManager();
            if (null != attributeManager)
            {
                // Retrieve the attribute
                AttributeSourceValue attrValue = attributeManager.getAttribute(getSession(), getSession().getPrincipal(), attrID);
                if (null != attrValue)
                {
                    if (!attrValue.isValueEmpty())
                    {
                        if (attrValue.isMultiValued())
                        {
                            // Copied into a new list, so callers may change the result without
                            // touching the attribute value.
                            return new ArrayList<String>(attrValue.getDataItemValues());
                        }
                        else
                        {
                            return Collections.singletonList(attrValue.getDataItemValue());
                        }
                    }
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * Retrieves the user name for this session.
     * 
     * @return User name, empty if not authenticated
     */
    public String getUserName()
    {
        return m_UserName;
    }

    /**
     * Retrieves the principal for this session
     * 
     * @return NIDP principal
     */
    public NIDPPrincipal getPrincipal()
    {
        return m_Principal;
    }

    /**
     * Retrieves the NIDP session for this session
     * 
     * @return NIDP session
     */
    public NIDPSession getSession()
    {
        return m_Session;
    }

    /**
     * Retrieves the data for this session
     * 
     * @return NIDP session data
     */
    public NIDPSessionData getSessionData()
    {
        return m_SessionData;
    }

    /**
     * Retrieves the message.
     * 
     * @param cleared
     *            flag identifying whether the message is to be cleared.
     * @return message if found; null otherwise.
     */
    public NIDPMessage getMessage(boolean cleared)
    {
        if (getSession() == null)
        {
            return null;
        }
        NIDPMessage msg = getSession().getMessage();
        // Clearing removes the message from the session, so a later call on this or another
        // handler sees null; the m_Msg snapshot is unaffected.
        if (cleared == true)
        {
            getSession().setMessage(null);
        }
        return msg;
    }

    /**
     * Gets a JSP message
     * 
     * @return NIDP JSPMessage if found; otherwise null returned.
     */
    public NIDPJspMessage getJSPMessage()
    {
        NIDPMessage msg = getMessage(false);
        if ((msg instanceof NIDPJspMessage) == false)
        {
            return null;
        }
        else
        {
            return (NIDPJspMessage)msg;
        }
    }

    /**
     * Determines whether the NIDP message is of type JSP message
     * 
     * @return true if JSP message found; false otherwise
     */
    public boolean isJSPMsg()
    {
        NIDPMessage msg = getMessage(false);
        if (msg == null)
        {
            return false;
        }
        return (msg instanceof NIDPJspMessage);
    }

    /**
     * Retrieves a localized string based on the key specified
     * 
     * @param key
     *            Key to the resource object
     * @return Localized string
     */
    public String getResource(String key)
    {
        if (key == null)
        {
            return null;
        }
        return ResourceManager.getInstance().getString(getService(), key, m_Locale);
    }

    /**
     * Retrieves a localized string based on the key specified
     * 
     * @param key
     *            Key to the resource object
     * @return Localized string, empty if the resource does not exist
     */
    public String getResourceNoNull(String key)
    {
        // An unknown key yields "" rather than whatever getResource returns for a missing key.
        if (!existsResource(key))
        {
            return "";
        }
        return getResource(key);
    }

    /**
     * Retrieves a localized string based on the key specified
     * 
     * @param key
     *            Key to the resource object
     * @param params
     *            Parameter values
     * @return Localized string
     */
    public String getResource(String key, String... params)
    {
        if (key == null)
        {
            return null;
        }
        return ResourceManager.getInstance().getString(getService(), key, m_Locale, params);
    }

    /**
     * Determines whether a resource string exists for the key specified.
     * 
     * @param key
     *            Resource key
     * @return true if exists; false otherwise
     */
    public boolean existsResource(String key)
    {
        if (key == null)
        {
            return false;
        }
        // The null array is cast so the call binds to the varargs parameter with no substitution
        // values.
        return ResourceManager.getInstance().existsString(getService(), key, m_Locale, (String[])null);
    }

    /**
     * Determines whether this session contains the role
     * 
     * @param role
     *            Role object
     * @return true if role exists; false otherwise.
     */
    public boolean hasRole(OSPRole role)
    {
        return ((getSession() != null) && (getSession().hasRole(role)));
    }

    /**
     * Gets the contract URI used to request a specific login page design
     * 
     * @return contract URI, null if not specified
     */
    public String getContractURI()
    {
        if (getProxiedRequest() == null)
        {
            return null;
        }
        else
        {
            return getProxiedRequest().getContractURI();
        }
    }

    /**
     * Gets the URI constructor factory to be used in "img" tags.
     * 
     * @return the URI constructor factory
     */
    public UriConstructorFactory getImageBaseUrlFactory()
    {
        return m_imgBaseUrlFactory;
    }

    /**
     * Gets the properties representing URL parameters to be used in "img" tags.
     * 
     * @return the URL parameters, not null
     */
    public Properties getImageUrlProperties()
    {
        return m_imgUrlProperties;
    }

    /**
     * Gets the display link manager, creating it on first use.
     * 
     * @return the display link manager, not null
     */
    public DisplayLinkManager getDisplayLinkManager()
    {
        // Created on first use and then reused for the lifetime of this handler; not synchronized.
        if (m_displayLinkManager == null)
        {
            m_displayLinkManager = new DisplayLinkManager(this);
        }
        return m_displayLinkManager;
    }

    /**
     * Returns the list of icons to display for the page, returning an empty list if none.
     * 
     * @return the list of icons, will not be null or contain null
     */
    public List<UIIcon> getUIIcons()
    {
        // Built once per handler; later calls return the same list, including any icons already
        // added if building stopped early.
        if (m_icons != null)
        {
            return m_icons;
        }

        m_icons = new ArrayList<>();
        try (LogMessageBuilder log = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
        {
            try
            {
                StringUtil.messageTerse(log, "Initialize UI icons", 0);

                boolean needAuthz = false;
                // Authorization policies are evaluated only for persistent sessions with an
                // authenticated principal; otherwise every icon is selected regardless of its
                // policy reference.
                if (NIDPSession.SessionType.PERSISTENT == m_Session.getType())
                {
                    if (null != m_Session.getPrincipal() && m_Session.isAuthenticated(log, 1))
                    {
                        needAuthz = true;
                    }
                }
                StringUtil.toStringVerbose(log, "Need authorization policy", needAuthz, 1);

                // Icons are read by index until creating one fails
                for (int i = 7_0000; true; i += 10)
                {
                    UIIcon icon = new UIIcon(getService(), getRequest(), i);
                    StringUtil.toStringAbbreviatedTerse(log, "Icon", icon, 1);
                    if (needAuthz && StringUtil.isDefined(icon.getAuthorizationPolicyRefId()))
                    {
                        // An icon whose policy reference names no policy, or a disabled policy, is
                        // selected as if unrestricted.
                        CFGAuthorizationPolicy authPolicy = getService().getConfigurationManager().getAuthPolicy(icon.getAuthorizationPolicyRefId());
                        if (null != authPolicy && authPolicy.isEnabled())
                        {
                            StringUtil.labelVerbose(log, "Evaluating authorization policy", 2);
                            StringUtil.toStringAbbreviatedVerbose(log, "Policy", authPolicy, 3);
                            try
                            {
                                boolean policyPass = new AuthzPolicyEvaluator(getService(), authPolicy).evaluate(getSession().getPrincipal(), getSession(), getSessionData(), getRequest(), log, 3);
                                StringUtil.toStringVerbose(log, "Authorized", policyPass, 2);
                                if (!policyPass)
                                {
                                    icon = null;
                                }
                            }
                            catch (Exception e)
                            {
                                // A policy that fails to evaluate hides its icon but does not stop
                                // the remaining icons from being read.
                                StackUtil.logThrowable(log, "Rejected due to error evaluating policy", e, 3);
                                icon = null;
                            }
                        }
                    }
                    if (null != icon)
                    {
                        StringUtil.messageTerse(log, "Selected", 2);
                        m_icons.add(icon);
                    }
                }
            }
            catch (Throwable t)
            {
                if (CollectionUtil.isEmpty(m_icons))
                {
                    StringUtil.messageTerse(log, "No icons", 1);
                }
            }
        }
        return m_icons;
    }

    /**
     * Gets the configuration for use in UI rendering.
     * 
     * @return the configuration
     */
    public CFGAuthenticationService getConfiguration()
    {
        // Requires a service; with none found at construction this throws.
        return getService().getConfigurationManager().getConfiguration();
    }
}
