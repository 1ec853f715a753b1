package internal.osp.framework;

import internal.atlaslite.jcce.browser.Browser;
import internal.atlaslite.jcce.crypto.CryptoException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.logging.AuditEventFilter;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.logging.entry.IField;
import internal.atlaslite.jcce.net.Cookie;
import internal.atlaslite.jcce.net.HTTPInterface;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.net.headers.HttpContentSecurityPolicy;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.AtomizedStrings;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.common.logging.HasUriLogString;
import internal.osp.common.net.ServletHttpUtil;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.crypto.NoSuchKeyException;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.logging.FrameworkFields;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.roles.OSPRole;
import internal.osp.framework.servlet.OSPServlet;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.X509TrustManager;

import org.w3c.dom.Document;

/**
 * Everything known about the request the current thread is serving: the
 * servlet request and response, the addressed tenant and service, the
 * remaining path elements, per-request objects of the service, audit data,
 * cookies and the UI responder. One context is bound to the thread at a
 * time; creating a context binds it.
 */
public class OSPRequestContext implements HTTPInterface {
    /**
     * Restores the previous value of a service object when closed.
     */
    public static final class ServiceObjectState implements AutoCloseable {
        private final OSPRequestContext m_context;
        private final String m_key;
        /**
         * Kept apart from m_previous because the map may hold null values; an absent key must be
         * removed on close, not set to null.
         */
        private final boolean m_existed;
        private final Object m_previous;

        /**
         * States must be closed in reverse order of creation, as try-with-resources does;
         * otherwise an older value is left in place.
         */
        private ServiceObjectState(OSPRequestContext context, String key) {
            m_context = context;
            m_key = key;
            m_existed = context.m_serviceObjects.containsKey(key);
            m_previous = context.m_serviceObjects.get(key);
        }

        @Override
        public void close() {
            if (m_existed) {
                m_context.m_serviceObjects.put(m_key, m_previous);
            } else {
                m_context.m_serviceObjects.remove(m_key);
            }
        }
    }

    /**
     * Restores the previous atomized strings when closed.
     */
    public static final class AtomizedStringsState implements AutoCloseable {
        private final OSPRequestContext m_context;
        private final AtomizedStrings m_previous;

        private AtomizedStringsState(OSPRequestContext context) {
            m_context = context;
            m_previous = context.m_atomizedStrings;
        }

        @Override
        public void close() {
            m_context.m_atomizedStrings = m_previous;
        }
    }

    /**
     * Bit of a base-URL mask: the scheme.
     */
    private static final String MAIN_SERVLET_PATH = "a";

    /**
     * Mask bits combine with |; URL_SCHEME | URL_HOST | URL_PORT gives scheme, host and port only,
     * without any path.
     */
    public static final int URL_SCHEME = 1;
    /**
     * Bit of a base-URL mask: the host.
     */
    public static final int URL_HOST = 2;
    /**
     * Bit of a base-URL mask: the port (left out when it is the scheme's
     * default).
     */
    public static final int URL_PORT = 8;
    /**
     * Bit of a base-URL mask: the web application's context path.
     */
    public static final int URL_CONTEXT_PATH = 16;
    /**
     * Bit of a base-URL mask: the tenant identifier.
     */
    public static final int URL_TENANT = 32;
    /**
     * Bit of a base-URL mask: the service identifier.
     */
    public static final int URL_SERVICE = 512;
    /**
     * Bit of a base-URL mask: use the interface's reverse-proxy address when
     * it has one.
     */
    public static final int URL_PROXY = 1024;

    /**
     * Prefix of parameters re-posted through a page (their values are
     * Base64-encoded).
     */
    private static final String REPOSTED_PREFIX = "osp-rp-";
    /**
     * Matches v0 to v999 as a whole element; "v1234" or "V2" is not a version and is looked up as
     * a tenant instead.
     */
    private static final Pattern API_VERSION = Pattern.compile("v[0-9]{1,3}");

    /**
     * One context per thread; m_previous chains to the one bound before, so nested contexts unwind
     * in order.
     */
    private static final ThreadLocal<OSPRequestContext> s_threadLocal = new ThreadLocal<>();

    private final OSPRequestContext m_previous;
    private final OSPServlet m_servlet;
    private HttpServletRequest m_request;
    private final HttpServletResponse m_response;
    private OSPTenant m_tenant;
    private OSPService<?> m_service;
    private String m_tenantId;
    private String m_serviceId;
    private final List<String> m_path;
    /**
     * Stays 1 when the path starts with no version element.
     */
    private int m_apiVersion = 1;
    private EndpointData m_endpoint;
    private UIResponder m_uiResponder;
    private final Map<String, Object> m_serviceObjects;
    private final OSPServlet.RequestAuditData m_auditData;
    /**
     * Stack of audit filters; push, peek and poll all work at the head, so the last pushed filter
     * is in effect.
     */
    private final Deque<AuditEventFilter> m_auditFilters = new ArrayDeque<>();
    private final Collection<AuditEvent> m_auditEvents = new ArrayList<>();
    private final Collection<HttpContentSecurityPolicy> m_csps = new ArrayList<>();
    private final Map<String, String> m_overrideParameters = new HashMap<>();
    /**
     * Request body, read once on first use because the servlet input stream cannot be read again.
     */
    private byte[] m_content;
    private Document m_parsedContent;
    private AtomizedStrings m_atomizedStrings;
    private HasUriLogString m_uriLogger;
    private String m_localeLanguage;
    private String m_localeCountry;
    private Browser m_browser;
    private CFGOHTTPInterface m_requestInterface;

    /**
     * Constructor for a request arriving at a servlet; binds the context to
     * the current thread and resolves the tenant and service from the path.
     *
     * @param servlet  servlet receiving the request
     * @param request  request
     * @param response response
     */
    public OSPRequestContext(OSPServlet servlet, HttpServletRequest request, HttpServletResponse response) {
        // Remembered before binding so removeThreadLocal can bind it again.
        m_previous = s_threadLocal.get();
        m_servlet = servlet;
        m_request = request;
        m_response = response;
        m_serviceObjects = new HashMap<>();
        m_auditData = new OSPServlet.RequestAuditData();
        m_path = new ArrayList<>();
        String pathInfo = request.getPathInfo();
        if (pathInfo != null) {
            // Empty elements from leading, doubled or trailing slashes are dropped. For
            // /v2/t1/svc/x: version 2, tenant t1, service svc, path [x].
            for (String element : pathInfo.split("/")) {
                if (!element.isEmpty()) {
                    m_path.add(element);
                }
            }
        }
        // Consumed only when it is the first element; parsed after dropping the 'v'.
        if (!m_path.isEmpty() && API_VERSION.matcher(m_path.get(0)).matches()) {
            m_apiVersion = Integer.parseInt(m_path.remove(0).substring(1));
        }
        OSPContext context = OSPContext.getOSPContext();
        if (!m_path.isEmpty() && context != null) {
            // An element is consumed only when it names an existing tenant, then service;
            // otherwise it stays in the path for the handler.
            OSPTenant tenant = context.getTenant(m_path.get(0));
            if (tenant != null) {
                m_tenantId = m_path.remove(0);
                m_tenant = tenant;
                if (!m_path.isEmpty()) {
                    OSPService<?> service = tenant.getService(m_path.get(0));
                    if (service != null) {
                        m_serviceId = m_path.remove(0);
                        m_service = service;
                    }
                }
            }
        }
        // The request's audit data (copied into its audit events) names the tenant, the service
        // and the user's address.
        m_auditData.putValue(FrameworkFields.OSP_FIELD_TENANTID, m_tenantId);
        m_auditData.putValue(FrameworkFields.OSP_FIELD_SERVICEID, m_serviceId);
        // Must follow tenant resolution: the address depends on the request interface, which is
        // looked up among the tenant's interfaces.
        String address = readUserNetworkAddress();
        if (StringUtil.isDefined(address)) {
            m_auditData.initiatorHostOrAddress(address);
            // The port is recorded only when the container reports a positive one.
            if (request.getRemotePort() > 0) {
                m_auditData.initiatorPort(request.getRemotePort());
            }
        }
        // Bound last, so a constructor that throws leaves the previous context bound.
        s_threadLocal.set(this);
    }

    /**
     * Constructor for work done outside a request on behalf of a service;
     * binds the context to the current thread.
     *
     * @param service service
     * @param tenant  tenant of the service
     */
    public OSPRequestContext(OSPService<?> service, OSPTenant tenant) {
        m_previous = s_threadLocal.get();
        m_servlet = null;
        m_request = null;
        m_response = null;
        m_serviceObjects = new HashMap<>();
        m_auditData = new OSPServlet.RequestAuditData();
        m_path = new ArrayList<>();
        // Without a request there is no path, address or cookies, and the API version stays 1.
        updateTenantAndService(service, tenant);
        m_auditData.putValue(FrameworkFields.OSP_FIELD_TENANTID, m_tenantId);
        m_auditData.putValue(FrameworkFields.OSP_FIELD_SERVICEID, m_serviceId);
        s_threadLocal.set(this);
    }

    /**
     * Constructor for a context serving the request of another context for a
     * different tenant and service; binds the new context to the current
     * thread (the other context's {@link #restore()} binds it again).
     *
     * @param other   context whose request is served
     * @param tenant  tenant
     * @param service service
     */
    public OSPRequestContext(OSPRequestContext other, OSPTenant tenant, OSPService<?> service) {
        // The other context, not the thread's current one, is bound again when this one is
        // removed.
        m_previous = other;
        m_servlet = other.m_servlet;
        m_request = other.m_request;
        m_response = other.m_response;
        m_serviceObjects = new HashMap<>();
        // Shared, not copied: audit fields set through either context are seen by both.
        m_auditData = other.m_auditData;
        m_path = new ArrayList<>(other.m_path);
        m_apiVersion = other.m_apiVersion;
        updateTenantAndService(service, tenant);
        s_threadLocal.set(this);
    }

    /**
     * Returns the context bound to the current thread.
     *
     * @return context, or <code>null</code> outside a request
     */
    public static OSPRequestContext getThreadLocal() {
        return s_threadLocal.get();
    }

    /**
     * Binds this context to the current thread again.
     */
    public void restore() {
        s_threadLocal.set(this);
    }

    /**
     * Unbinds this context from the current thread, binding the context that
     * was bound when this one was created.
     */
    public void removeThreadLocal() {
        // The check against this keeps a context from binding itself again; with no previous
        // context the thread is left unbound.
        if (m_previous != null && m_previous != this) {
            s_threadLocal.set(m_previous);
        } else {
            s_threadLocal.remove();
        }
    }

    /**
     * Sets a service object of the current thread's context for the life of
     * the returned state.
     *
     * @param key   object key
     * @param value object value
     * @return state that restores the previous value when closed
     */
    public static ServiceObjectState pushServiceObject(String key, Object value) {
        // Needs a bound context; without one the state's constructor throws NullPointerException.
        // The state is captured before the put, so closing it brings back the value from before
        // this push.
        OSPRequestContext context = getThreadLocal();
        ServiceObjectState state = new ServiceObjectState(context, key);
        context.m_serviceObjects.put(key, value);
        return state;
    }

    /* Request and response */

    public OSPServlet getServlet() {
        return m_servlet;
    }

    public HttpServletRequest getRequest() {
        return m_request;
    }

    /**
     * Replaces the request (for example with a wrapper carrying extra
     * parameters).
     *
     * @param request new request
     */
    public void setRequest(HttpServletRequest request) {
        m_request = request;
        // The browser came from the old request's User-Agent, so it is dropped and rebuilt on next
        // use.
        m_browser = null;
    }

    public HttpServletResponse getResponse() {
        return m_response;
    }

    /**
     * Returns the HTTP method of the request.
     *
     * @return method, or <code>null</code> without a request
     */
    public HttpUtil.HttpMethod getRequestType() {
        // Uppercased with Locale.ROOT so locale rules such as the Turkish dotted i cannot change
        // the method name.
        return m_request == null ? null : HttpUtil.HttpMethod.valueOf(m_request.getMethod().toUpperCase(Locale.ROOT));
    }

    public int getApiVersion() {
        return m_apiVersion;
    }

    @Override
    public String getHeader(String name) {
        return m_request == null ? null : m_request.getHeader(name);
    }

    public Collection<String> getHeaders(String name) {
        // Collections.list copies the header enumeration into a list.
        return m_request == null ? Collections.<String>emptyList() : Collections.list(m_request.getHeaders(name));
    }

    /**
     * Returns whether the request came over TLS (directly or through a TLS
     * reverse proxy).
     *
     * @return <code>true</code> for a secure transport
     */
    public boolean isSecureTransport() {
        if (m_request == null) {
            return false;
        }
        // Behind a reverse proxy isSecure describes the proxy-to-server hop, so the interface's
        // proxy TLS setting decides.
        CFGOHTTPInterface iface = getRequestInterface();
        if (iface != null && iface.isReverseProxy()) {
            return iface.isProxyTLS();
        }
        return m_request.isSecure();
    }

    /**
     * Returns the network address of the user: the first address of the
     * X-Forwarded-For header when the request came through a reverse proxy,
     * otherwise the remote address.
     *
     * @return user's address
     */
    public String readUserNetworkAddress() {
        CFGOHTTPInterface iface = getRequestInterface();
        // X-Forwarded-For is honoured only for interfaces configured as reverse proxies; the first
        // comma-separated entry, trimmed, is used.
        if (iface != null && iface.isReverseProxy()) {
            String forwarded = getHeader("X-Forwarded-For");
            if (StringUtil.isDefined(forwarded)) {
                return forwarded.split(",")[0].trim();
            }
        }
        // Null for contexts without a request.
        return m_request == null ? null : m_request.getRemoteAddr();
    }

    /**
     * Returns the user agent of the request.
     *
     * @return browser
     */
    public Browser getBrowser() {
        if (m_browser == null) {
            m_browser = new Browser(getHeader("User-Agent"));
        }
        return m_browser;
    }

    /**
     * Returns the media types the request accepts, best first.
     *
     * @return accepted types
     */
    public Collection<MediaType> getAcceptTypes() {
        return m_request == null ? Collections.<MediaType>emptyList() : ServletHttpUtil.getAcceptTypes(m_request);
    }

    /**
     * Returns the media types acceptable to both the request and the
     * handler, best first; when the request names no type the handler
     * knows, or accepts any type (a wildcard range), the default type is the
     * only one returned.
     *
     * @param defaultType type used when nothing matches
     * @param available   types the handler can produce
     * @return types to use
     * @throws CoreRequestException (406) if the request names only types
     *                              the handler cannot produce
     */
    public Collection<MediaType> getAcceptTypes(MediaType defaultType, Collection<? extends MediaType> available)
            throws CoreRequestException {
        Collection<MediaType> accepts = getAcceptTypes();
        Collection<MediaType> result = new ArrayList<>();
        for (MediaType accepted : accepts) {
            for (MediaType candidate : available) {
                // A candidate is kept when its getType() is the same object as the accepted
                // type's; each candidate appears once, ordered by the first accepted type that
                // matches it.
                if (accepted.getType() == candidate.getType() && !result.contains(candidate)) {
                    result.add(candidate);
                }
            }
        }
        if (result.isEmpty()) {
            // No 406 when the request sent no Accept types or includes a wildcard range.
            // acceptsWildcard runs only when accepts is non-empty, which implies a request.
            if (!accepts.isEmpty() && !acceptsWildcard()) {
                throw new CoreRequestException("None of the requested media types " + accepts + " can be produced",
                        XdasOutcome.XDAS_OUT_INVALID_INPUT, 406);
            }
            result.add(defaultType);
        }
        return result;
    }

    private boolean acceptsWildcard() {
        for (String header : Collections.list(m_request.getHeaders("Accept"))) {
            for (String range : header.split(",")) {
                String type = range.split(";")[0].trim();
                if (type.endsWith("/*")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the HTTP interface of the tenant on which the request arrived,
     * matched by host name and port.
     *
     * @return interface, or <code>null</code> when none matches
     */
    public CFGOHTTPInterface getRequestInterface() {
        // Only an interface given to setRequestInterface is kept; the lookup below runs on every
        // call.
        if (m_requestInterface != null) {
            return m_requestInterface;
        }
        if (m_tenant == null || m_request == null) {
            return null;
        }
        CFGOHTTPInterface fallback = null;
        for (CFGOHTTPInterface iface : m_tenant.getHttpInterfaces()) {
            // Proxy interfaces are matched by the address clients use, the proxy's domain and
            // port.
            String domain = iface.isReverseProxy() ? iface.getProxyDomain() : iface.getDomainName();
            // Host names compare case-insensitively.
            if (m_request.getServerName().equalsIgnoreCase(domain)) {
                int port = iface.isReverseProxy() ? iface.getProxyPort() : iface.getPort();
                if (port == m_request.getServerPort()) {
                    return iface;
                }
                // The first interface with a matching host but another port is used when no port
                // matches exactly.
                if (fallback == null) {
                    fallback = iface;
                }
            }
        }
        return fallback;
    }

    /**
     * Sets the interface of the request (instead of finding it by host and
     * port).
     *
     * @param iface interface; <code>null</code> to find it again
     */
    public void setRequestInterface(CFGOHTTPInterface iface) {
        m_requestInterface = iface;
    }

    /**
     * Returns the media type of the request's content.
     *
     * @param defaultType type when the request has no (known) content type
     * @return media type
     */
    public MediaType getContentType(MediaType defaultType) {
        String contentType = m_request == null ? null : m_request.getContentType();
        // MediaType.fromString receives the default to return for content types it does not
        // recognize.
        return contentType == null ? defaultType : MediaType.fromString(contentType, defaultType);
    }

    /**
     * Returns the response media types for the request: the one named by
     * the <code>output</code> parameter when it names one, otherwise the
     * available types the request accepts, best first.
     *
     * @param strict      when <code>false</code>, the default type is
     *                    returned if the request accepts none of the
     *                    available types
     * @param defaultType default type
     * @param available   types the handler can produce
     * @param byName      types by output parameter value
     * @return types to use (empty only when strict and nothing matches)
     */
    public Collection<MediaType> getAcceptTypes(boolean strict, MediaType defaultType,
            Collection<? extends MediaType> available, Map<? extends String, ? extends MediaType> byName) {
        // Trimmed, so a blank output parameter counts as absent; a name missing from byName falls
        // through to Accept matching.
        String output = getParameter("output", true);
        if (output != null && byName.get(output) != null) {
            return Collections.<MediaType>singletonList(byName.get(output));
        }
        Collection<MediaType> result = new ArrayList<>();
        for (MediaType accepted : getAcceptTypes()) {
            // Matches use equals on whole media types, in the order the request accepts them.
            if (available.contains(accepted) && !result.contains(accepted)) {
                result.add(accepted);
            }
        }
        if (result.isEmpty() && !strict) {
            result.add(defaultType);
        }
        return result;
    }

    /**
     * Builds the base URL of the current request's interface.
     *
     * @param mask which parts to include ({@link #URL_SCHEME} and so on)
     * @return base URL
     */
    public UriConstructor getRequestInterfaceBaseUrl(int mask) {
        return getRequestInterfaceBaseUrl(getRequestInterface(), mask);
    }

    /**
     * Builds the base URL of an interface for the current request's tenant
     * and service.
     *
     * @param iface interface; when <code>null</code>, the URL the request
     *              arrived on is used
     * @param mask  which parts to include ({@link #URL_SCHEME} and so on)
     * @return base URL
     */
    public UriConstructor getRequestInterfaceBaseUrl(CFGOHTTPInterface iface, int mask) {
        if (iface == null) {
            // Without an interface the request's own scheme, host and port are used. The port is
            // added whenever its bit is set, even a scheme default, and URL_PROXY has no effect.
            GenericURI uri = new GenericURI();
            if ((mask & URL_SCHEME) != 0) {
                uri.setScheme(m_request.getScheme());
            }
            if ((mask & URL_HOST) != 0) {
                uri.setHost(m_request.getServerName());
            }
            if ((mask & URL_PORT) != 0) {
                uri.setPort(m_request.getServerPort());
            }
            appendPathParts(uri, mask, OSPContext.getOSPContext().getWebAppContextPath(), m_tenantId, m_serviceId);
            return uri;
        }
        return getRequestInterfaceBaseUrl(iface, mask, OSPContext.getOSPContext().getWebAppContextPath(),
                m_tenantId, m_serviceId);
    }

    /**
     * Builds a base URL for an interface.
     *
     * @param iface       interface
     * @param mask        which parts to include ({@link #URL_SCHEME} and so
     *                    on)
     * @param contextPath context path elements of the web application
     * @param tenantId    tenant identifier
     * @param serviceId   service identifier
     * @return base URL
     */
    public static UriConstructor getRequestInterfaceBaseUrl(CFGOHTTPInterface iface, int mask,
            Collection<String> contextPath, String tenantId, String serviceId) {
        // URL_PROXY is ignored for interfaces that are not reverse proxies.
        boolean proxy = (mask & URL_PROXY) != 0 && iface.isReverseProxy();
        String scheme = proxy ? iface.getProxyScheme() : iface.getScheme();
        GenericURI uri = new GenericURI();
        if ((mask & URL_SCHEME) != 0) {
            uri.setScheme(scheme);
        }
        if ((mask & URL_HOST) != 0) {
            uri.setHost(proxy ? iface.getProxyDomain() : iface.getDomainName());
        }
        if ((mask & URL_PORT) != 0) {
            int port = proxy ? iface.getProxyPort() : iface.getPort();
            // Default ports are left out: https with 443 and http with 80. An https interface on
            // port 8443 keeps its port.
            if (!(("https".equalsIgnoreCase(scheme) && port == 443) || ("http".equalsIgnoreCase(scheme) && port == 80))) {
                uri.setPort(port);
            }
        }
        // Path order is context path, then "a" and the tenant, then the service. With context path
        // [osp], tenant t1, service s1 and all bits set: /osp/a/t1/s1.
        appendPathParts(uri, mask, contextPath, tenantId, serviceId);
        return uri;
    }

    private static void appendPathParts(GenericURI uri, int mask, Collection<String> contextPath, String tenantId,
            String serviceId) {
        if ((mask & URL_CONTEXT_PATH) != 0 && contextPath != null) {
            uri.appendPath(new ArrayList<>(contextPath));
        }
        if ((mask & URL_TENANT) != 0 && tenantId != null) {
            // Tenant and service URLs are served by the main servlet (OSPMainServlet, "a").
            uri.appendPathComponent(MAIN_SERVLET_PATH);
            uri.appendPathComponent(tenantId);
        }
        // Added whenever its bit is set, even without URL_TENANT, which gives a path with neither
        // "a" nor the tenant.
        if ((mask & URL_SERVICE) != 0 && serviceId != null) {
            uri.appendPathComponent(serviceId);
        }
    }

    /* Tenant, service and path */

    public boolean tenantExists() {
        return m_tenant != null;
    }

    public boolean serviceExists() {
        return m_service != null;
    }

    public OSPTenant getTenant() {
        return m_tenant;
    }

    public String getTenantId() {
        return m_tenantId;
    }

    public OSPService<?> getService() {
        return m_service;
    }

    public String getServiceId() {
        return m_serviceId;
    }

    /**
     * Returns an identifier unique to the tenant and service of the request
     * (used to name cookies).
     *
     * @return identifier
     */
    public String getTenantAndServiceUniqueId() {
        // A missing tenant or service counts as empty. With neither, "/" hashes to 47, giving
        // "2f"; the result is at most 8 hex digits.
        String id = (m_tenantId == null ? "" : m_tenantId) + '/' + (m_serviceId == null ? "" : m_serviceId);
        return Integer.toHexString(id.hashCode());
    }

    public void updateTenant(OSPTenant tenant) {
        m_tenant = tenant;
        // The id is kept in step with the tenant; null clears both.
        m_tenantId = tenant == null ? null : tenant.getId();
    }

    public void updateService(OSPService<?> service) {
        m_service = service;
        m_serviceId = service == null ? null : service.getId();
    }

    public void updateTenantAndService(OSPService<?> service, OSPTenant tenant) {
        updateTenant(tenant);
        updateService(service);
    }

    /**
     * Returns the path elements following the tenant and service.
     *
     * @return path elements
     */
    public List<String> getPath() {
        // Read-only view, so later addPathElement calls show through.
        return Collections.unmodifiableList(m_path);
    }

    public int getPathElementCount() {
        return m_path.size();
    }

    public String getNthPathElement(int index) {
        // Out-of-range indexes give null, so getLastPathElement on an empty path gives null.
        return index >= 0 && index < m_path.size() ? m_path.get(index) : null;
    }

    public String getFirstPathElement() {
        return getNthPathElement(0);
    }

    public String getLastPathElement() {
        return getNthPathElement(m_path.size() - 1);
    }

    /**
     * Returns the path elements following a given one.
     *
     * @param element element to look for
     * @return the elements after its first occurrence; empty when it is not
     *         in the path
     */
    public List<String> getPathFollowingElement(String element) {
        // Only the first occurrence counts; the result is a copy.
        int index = m_path.indexOf(element);
        return index < 0 ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(m_path.subList(index + 1, m_path.size())));
    }

    public void addPathElement(String element) {
        m_path.add(element);
    }

    public EndpointData getEndpoint() {
        return m_endpoint;
    }

    public void setEndpoint(EndpointData endpoint) {
        m_endpoint = endpoint;
    }

    /**
     * Returns whether the requester is a system administrator.
     *
     * @return <code>true</code> if so
     */
    public boolean isRequestorSysAdmin() {
        Object roles = m_serviceObjects.get(OSPServlet.REQUESTOR_ROLES_KEY);
        // False until setRequestorRoles has stored a collection.
        return roles instanceof Collection && ((Collection<?>) roles).contains(OSPConstants.ROLE_IDP_ADMINISTRATOR);
    }

    /**
     * Records the roles of the requester (set once the requester has been
     * authorized).
     *
     * @param roles roles
     */
    public void setRequestorRoles(Collection<? extends OSPRole> roles) {
        m_serviceObjects.put(OSPServlet.REQUESTOR_ROLES_KEY, roles);
    }

    /**
     * Returns the realm for authentication challenges: the tenant, or the
     * entry point when there is none.
     *
     * @return realm
     */
    public String getChallengeRealm() {
        if (m_tenantId != null) {
            return m_tenantId;
        }
        // Falls back to the entry point name, or "OSP" with no servlet.
        return m_servlet == null ? "OSP" : m_servlet.getEntryPointName();
    }

    public X509TrustManager getTrustManager() {
        // The tenant's trust comes first, then the framework context's; null when neither has one.
        if (m_tenant != null && m_tenant.getTrust() != null) {
            return m_tenant.getTrust().getTrustManager();
        }
        OSPContext context = OSPContext.getOSPContext();
        return context == null || context.getTrust() == null ? null : context.getTrust().getTrustManager();
    }

    /* Locale */

    public Locale getLocale() {
        if (m_localeLanguage != null) {
            // An override wins over the request's locale; without a request the JVM default is
            // used.
            return m_localeCountry == null ? new Locale(m_localeLanguage) : new Locale(m_localeLanguage, m_localeCountry);
        }
        return m_request == null ? Locale.getDefault() : m_request.getLocale();
    }

    public void setLocaleOverride(String language, String country) {
        // Values StringUtil.isDefined rejects are stored as null, so a country without a language
        // is ignored by getLocale.
        m_localeLanguage = StringUtil.isDefined(language) ? language : null;
        m_localeCountry = StringUtil.isDefined(country) ? country : null;
    }

    public boolean wasLocaleOverridden() {
        return m_localeLanguage != null;
    }

    public String getLocaleOverrideLanguage() {
        return m_localeLanguage;
    }

    public String getLocaleOverrideCountry() {
        return m_localeCountry;
    }

    /* Parameters and content */

    public String getParameter(String name) {
        // Overrides set by setOverrideParameter take precedence over request parameters.
        String value = m_overrideParameters.get(name);
        if (value == null && m_request != null) {
            value = m_request.getParameter(name);
        }
        return value;
    }

    /**
     * Returns a parameter.
     *
     * @param name    parameter name
     * @param trimmed whether to trim the value (an empty trimmed value is
     *                returned as <code>null</code>)
     * @return value, or <code>null</code>
     */
    public String getParameter(String name, boolean trimmed) {
        String value = getParameter(name);
        if (trimmed && value != null) {
            value = value.trim();
            if (value.isEmpty()) {
                value = null;
            }
        }
        return value;
    }

    /**
     * Returns the first of several parameters that has a value, looking
     * either in the query string or in the form content of the request.
     *
     * @param names names in the order to try
     * @param form  <code>true</code> to look in the form content (the
     *              request's parameters not given in the query string),
     *              <code>false</code> for the query string
     * @return value, or <code>null</code>
     */
    public String getParameter(Collection<String> names, boolean form) {
        if (m_request == null || names == null) {
            return null;
        }
        // The query string is parsed here so that values given in it can be told apart from form
        // content.
        Map<String, List<String>> query = parseQuery(m_request.getQueryString());
        for (String name : names) {
            List<String> queryValues = query.get(name);
            if (!form) {
                if (queryValues != null && !queryValues.isEmpty()) {
                    // An empty query value such as "a=" counts as present and returns "".
                    return queryValues.get(0);
                }
                continue;
            }
            String[] values = m_request.getParameterValues(name);
            if (values != null) {
                // Form values are the request's values minus one occurrence per query value: query
                // a=1 with body a=1 gives [1, 1], and removing 1 leaves 1.
                List<String> remaining = new ArrayList<>(Arrays.asList(values));
                if (queryValues != null) {
                    for (String queryValue : queryValues) {
                        remaining.remove(queryValue);
                    }
                }
                if (!remaining.isEmpty()) {
                    return remaining.get(0);
                }
            }
        }
        return null;
    }

    private static Map<String, List<String>> parseQuery(String queryString) {
        Map<String, List<String>> result = new HashMap<>();
        if (queryString == null || queryString.isEmpty()) {
            return result;
        }
        for (String pair : queryString.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            // Decoded as UTF-8 with '+' as space; a malformed % escape makes URLDecoder throw
            // IllegalArgumentException. A name without '=' gets the value "".
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            result.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return result;
    }

    public void setOverrideParameter(String name, String value) {
        // A null value removes the override, so the request parameter shows through again.
        if (value == null) {
            m_overrideParameters.remove(name);
        } else {
            m_overrideParameters.put(name, value);
        }
    }

    public boolean getBooleanParameter(String name, boolean defaultValue) {
        String value = getParameter(name, true);
        // Only "true" in any case parses as true; any other non-blank value gives false, not the
        // default.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    /**
     * Returns an integer parameter.
     *
     * @param name         parameter name
     * @param defaultValue value when missing or not a number
     * @return value
     */
    public int getIntegerParameter(String name, int defaultValue) {
        String value = getParameter(name, true);
        try {
            // Overflowing or non-numeric values give the default.
            return value == null ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public String buildRePostedParameterName(String name) {
        return REPOSTED_PREFIX + name;
    }

    public String buildRePostedParameterValue(String value) {
        // Base64 of the UTF-8 bytes; a null value throws NullPointerException.
        return Base64Util.encode(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns whether a parameter value came from a page re-posting the
     * original parameters.
     *
     * @param name  original parameter name
     * @param value value
     * @return <code>true</code> if the re-posted form of the parameter is in
     * the request with that value
     */
    public boolean isRePostedParameter(String name, String value) {
        String reposted = getParameter(buildRePostedParameterName(name));
        // Compared in encoded form, so the re-posted value must match exactly.
        return reposted != null && reposted.equals(buildRePostedParameterValue(value));
    }

    private byte[] readContent() {
        // Read once and cached; every later call returns the same bytes.
        if (m_content == null) {
            if (m_request == null) {
                m_content = new byte[0];
            } else {
                try (InputStream in = m_request.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                    m_content = out.toByteArray();
                } catch (IOException e) {
                    // A read error is logged and leaves empty content, which looks the same as a
                    // request without a body.
                    OSPLogging.logSevere("Error reading request content.", e);
                    m_content = new byte[0];
                }
            }
        }
        return m_content;
    }

    public boolean existsContentData() {
        return readContent().length > 0;
    }

    public InputStream getContentDataInputStream() {
        return new ByteArrayInputStream(readContent());
    }

    public String getContentDataString() {
        Charset charset = StandardCharsets.UTF_8;
        if (m_request != null && m_request.getCharacterEncoding() != null) {
            // Charset.forName throws for an unknown or illegal charset name.
            charset = Charset.forName(m_request.getCharacterEncoding());
        }
        return new String(readContent(), charset);
    }

    public Document getParsedContentDataDocument() {
        return m_parsedContent;
    }

    public void setParsedContentDataDocument(Document document) {
        m_parsedContent = document;
    }

    /* Service objects */

    public void putServiceObject(String key, Object value) {
        m_serviceObjects.put(key, value);
    }

    public Object removeServiceObject(String key) {
        return m_serviceObjects.remove(key);
    }

    public boolean containsServiceObject(String key) {
        return m_serviceObjects.containsKey(key);
    }

    public <T> T getServiceObject(String key, Class<T> type) {
        Object value = m_serviceObjects.get(key);
        // Missing keys, null values and values of another type all give null.
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public AtomizedStrings getAtomizedStrings() {
        return m_atomizedStrings;
    }

    public AtomizedStringsState pushAtomizedStrings(AtomizedStrings strings) {
        // Same closing rule as pushServiceObject: close states in reverse order.
        AtomizedStringsState state = new AtomizedStringsState(this);
        m_atomizedStrings = strings;
        return state;
    }

    /* Cookies */

    /**
     * Returns the path for cookies of the request: the given path, or the
     * web application's context path with the tenant and service.
     *
     * @param path explicit path; may be <code>null</code>
     * @return cookie path
     */
    public String getEffectiveCookiePath(String path) {
        if (StringUtil.isDefined(path)) {
            return path;
        }
        // Only the context path is used; a root web application, whose context path is empty, gets
        // "/".
        String contextPath = m_request == null ? "" : m_request.getContextPath();
        return StringUtil.isDefined(contextPath) ? contextPath : "/";
    }

    /**
     * Gives a cookie the properties of the request: its path when it has
     * none, and the secure flag on a secure transport.
     *
     * @param cookie cookie
     */
    public void setCookieProperties(Cookie cookie) {
        if (!StringUtil.isDefined(cookie.getPath())) {
            cookie.setPath(getEffectiveCookiePath(null));
        }
        // Secure follows the transport and replaces any flag already set; HttpOnly is always set.
        cookie.setSecure(isSecureTransport());
        cookie.setHttpOnly(true);
    }

    public void addCookie(Cookie cookie) {
        m_response.addHeader("Set-Cookie", cookie.toString());
    }

    /**
     * Adds a cookie to the response.
     *
     * @param name   name
     * @param value  value
     * @param path   path; <code>null</code> for the effective path
     * @param maxAge maximum age in seconds; negative for a session cookie
     * @param version cookie version; negative for the default
     * @return the cookie added
     */
    public Cookie setResponseCookie(String name, String value, String path, int maxAge, int version) {
        Cookie cookie = new Cookie(name, value);
        // getEffectiveCookiePath never returns an empty path, so setCookieProperties keeps this
        // one.
        cookie.setPath(getEffectiveCookiePath(path));
        cookie.setMaxAge(maxAge);
        // A negative version leaves the cookie's default.
        if (version >= 0) {
            cookie.setVersion(version);
        }
        setCookieProperties(cookie);
        addCookie(cookie);
        return cookie;
    }

    /**
     * Adds a cookie to the response, its value encrypted by the tenant with a
     * key reference (Base64 of the encrypted UTF-8 value).
     *
     * @param name     name
     * @param value    value
     * @param path     path; <code>null</code> for the effective path
     * @param maxAge   maximum age in seconds; negative for a session cookie
     * @param keyRefId key reference; negative to store the value unencrypted
     * @param builder  log message
     * @param indent   indentation level
     * @return the cookie added
     * @throws CoreRequestException if the value cannot be encrypted
     */
    public Cookie setResponseCookie(String name, String value, String path, int maxAge, int keyRefId,
                                    LogMessageBuilder builder, int indent) throws CoreRequestException {
        // A negative key reference, a null value or an empty value is stored unencrypted; null
        // becomes an empty value.
        if (keyRefId < 0 || value == null || value.isEmpty()) {
            StringUtil.toStringVerbose(builder, "Response cookie", name, indent);
            return setResponseCookie(name, value == null ? "" : value, path, maxAge, -1);
        }
        return setResponseCookie(name, value.getBytes(StandardCharsets.UTF_8), path, maxAge, keyRefId, builder, indent);
    }

    /**
     * Adds a cookie to the response whose content is encrypted by the tenant
     * with a key reference (Base64 of the encrypted data).
     *
     * @param name     name
     * @param octets   content
     * @param path     path; <code>null</code> for the effective path
     * @param maxAge   maximum age in seconds; negative for a session cookie
     * @param keyRefId key reference
     * @param builder  log message
     * @param indent   indentation level
     * @return the cookie added
     * @throws CoreRequestException if the content cannot be encrypted
     */
    public Cookie setResponseCookie(String name, byte[] octets, String path, int maxAge, int keyRefId,
                                    LogMessageBuilder builder, int indent) throws CoreRequestException {
        String value;
        try {
            // Needs a tenant; the cookie value is Base64 of the encrypted bytes.
            value = Base64Util.encode(m_tenant.getCryptoProvider().encrypt(octets, keyRefId));
        } catch (CryptoException | NoSuchKeyException e) {
            throw new CoreRequestException("Cannot encrypt cookie " + name, XdasOutcome.XDAS_OUT_SERVICE_ERROR, 500);
        }
        StringUtil.toStringVerbose(builder, "Encrypted response cookie", name, indent);
        return setResponseCookie(name, value, path, maxAge, -1);
    }

    public void deleteCookie(String name, String path) {
        // Max age 0 with an empty value.
        setResponseCookie(name, "", path, 0, -1);
    }

    public String getRequestCookie(String name) {
        if (m_request != null && m_request.getCookies() != null) {
            for (internal.osp.servlet.http.Cookie cookie : m_request.getCookies()) {
                // Names compare case-sensitively; the first match wins.
                if (cookie.getName().equals(name)) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Returns the request cookies whose names start with a prefix.
     *
     * @param prefix name prefix
     * @return cookies, in request order
     */
    public Collection<Cookie> getRequestCookies(String prefix) {
        Collection<Cookie> result = new ArrayList<>();
        if (m_request != null && m_request.getCookies() != null) {
            for (internal.osp.servlet.http.Cookie cookie : m_request.getCookies()) {
                if (cookie.getName().startsWith(prefix)) {
                    result.add(new Cookie(cookie.getName(), cookie.getValue()));
                }
            }
        }
        return result;
    }

    /**
     * Returns the request cookies whose names start with a prefix, logging
     * their names.
     *
     * @param prefix  name prefix
     * @param builder log message
     * @param indent  indentation level
     * @return cookies, in request order
     */
    public Collection<Cookie> getRequestCookies(String prefix, LogMessageBuilder builder, int indent) {
        Collection<Cookie> result = getRequestCookies(prefix);
        for (Cookie cookie : result) {
            StringUtil.toStringVerbose(builder, "Request cookie", cookie.getName(), indent);
        }
        return result;
    }

    /**
     * Returns the content of a cookie encrypted by the tenant (Base64 of data
     * encrypted with a key reference).
     *
     * @param name     cookie name
     * @param keyRefId key reference
     * @param builder  log message
     * @param indent   indentation level
     * @return content, or <code>null</code> when there is no such cookie
     * @throws CoreRequestException if the cookie cannot be decrypted
     */
    public byte[] getRequestCookieOctets(String name, int keyRefId, LogMessageBuilder builder, int indent)
            throws CoreRequestException {
        String value = getRequestCookie(name);
        if (value == null) {
            return null;
        }
        try {
            // Bad Base64, reported as IllegalArgumentException, is handled like a failed
            // decryption: both give 400.
            return m_tenant.getCryptoProvider().decrypt(Base64Util.decode(value), keyRefId);
        } catch (CryptoException | NoSuchKeyException | IllegalArgumentException e) {
            StringUtil.toStringVerbose(builder, "Undecryptable cookie", name, indent);
            throw new CoreRequestException("Invalid cookie " + name, XdasOutcome.XDAS_OUT_INVALID_INPUT, 400);
        }
    }

    /**
     * Returns the content of a cookie encrypted by the tenant as text (see
     * {@link #getRequestCookieOctets}).
     *
     * @param name     cookie name
     * @param keyRefId key reference; negative for an unencrypted cookie
     * @param builder  log message
     * @param indent   indentation level
     * @return content, or <code>null</code> when there is no such cookie
     * @throws CoreRequestException if the cookie cannot be decrypted
     */
    public String getRequestCookie(String name, int keyRefId, LogMessageBuilder builder, int indent)
            throws CoreRequestException {
        // A negative key reference reads the cookie as plain text.
        if (keyRefId < 0) {
            return getRequestCookie(name);
        }
        byte[] octets = getRequestCookieOctets(name, keyRefId, builder, indent);
        return octets == null ? null : new String(octets, StandardCharsets.UTF_8);
    }

    /* UI responder */

    /**
     * Returns the request's UI responder, creating it if needed.
     *
     * @return responder
     */
    public UIResponder getUIResponder() {
        if (m_uiResponder == null) {
            OSPContext ospContext = OSPContext.getOSPContext();
            // Debug is off when no framework context exists.
            m_uiResponder = new UIResponder(this, ospContext != null && ospContext.isDebug());
        }
        return m_uiResponder;
    }

    public void setUIResponder(UIResponder responder) {
        m_uiResponder = responder;
    }

    /**
     * Sends the response the UI responder holds, if any.
     *
     * @throws IOException if writing fails
     */
    public void commitUIResponder() {
        if (m_uiResponder != null) {
            UIResponder responder = m_uiResponder;
            // Cleared before commit so a failing commit or a nested call cannot commit the same
            // responder twice.
            m_uiResponder = null;
            try {
                responder.commit();
            } catch (IOException e) {
                // IOException is rethrown unchecked.
                throw new UncheckedIOException(e);
            }
        }
    }

    public void addCsp(HttpContentSecurityPolicy csp) {
        m_csps.add(csp);
    }

    public Collection<HttpContentSecurityPolicy> getCsps() {
        return m_csps;
    }

    public HasUriLogString getUriLogger() {
        return m_uriLogger;
    }

    public void setUriLogger(HasUriLogString uriLogger) {
        m_uriLogger = uriLogger;
    }

    /* Auditing and logging */

    public OSPServlet.RequestAuditData getAuditData() {
        return m_auditData;
    }

    public void setAuditDataField(IField field, Object value) {
        m_auditData.putValue(field, value);
    }

    /**
     * Returns the audit filter in effect: the last one pushed, or one that
     * lets every event through.
     *
     * @return filter
     */
    public AuditEventFilter getAuditFilter() {
        AuditEventFilter filter = m_auditFilters.peek();
        return filter == null ? AuditEventFilter.ALL : filter;
    }

    public void suppressAudit(AuditEventFilter filter) {
        // ArrayDeque rejects null, so a null filter throws NullPointerException.
        m_auditFilters.push(filter);
    }

    public void unsuppressAudit() {
        // poll on an empty stack returns null, so an extra unsuppress is ignored.
        m_auditFilters.poll();
    }

    /**
     * Records an audit event of the request.
     *
     * @param event event
     * @return whether the event is to be audited (the audit filter in effect
     * lets it through)
     */
    public boolean addAuditEvent(AuditEvent event) {
        // Recorded even when the filter rejects it; the return value tells the caller whether to
        // audit.
        m_auditEvents.add(event);
        return getAuditFilter().isEnabled(event.getXdasTaxonomy());
    }

    public Collection<AuditEvent> getAuditEvents() {
        return m_auditEvents;
    }

    /**
     * Logs a message at FINE level with the request's tenant and service.
     *
     * @param message message
     */
    public void log(String message) {
        // A missing tenant or service shows as "null".
        OSPLogging.logFine("[" + m_tenantId + '/' + m_serviceId + "] " + message);
    }
}
