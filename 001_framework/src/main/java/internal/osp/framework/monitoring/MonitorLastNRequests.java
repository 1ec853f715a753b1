/*
 * Keeps a bounded, newest-first record of finished requests. add copies the request's line,
 * routing, client and body details, status and duration into a RequestDescriptor. It skips
 * requests whose servlet path falls under an excluded prefix and drops the oldest records beyond
 * the configured count. The values of Authorization and Cookie headers and of all cookies are
 * masked when the descriptor is built, so stored records hold only the mask.
 */
package internal.osp.framework.monitoring;

import internal.osp.framework.OSPRequestContext;
import internal.osp.servlet.http.Cookie;
import internal.osp.servlet.http.HttpServletRequest;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps descriptions of the last N requests (except those to excluded URL
 * paths, such as the monitor itself).
 */
public class MonitorLastNRequests {
    /**
     * Default number of requests kept.
     */
    public static final int DEFAULT_COUNT = 10;

    /**
     * Description of a request.
     */
    public static class RequestDescriptor {
        /**
         * The time the descriptor was built. Because add records finished requests, this is about
         * when the request ended.
         */
        private final long m_time;
        private final String m_url;
        private final String m_method;
        private final String m_scheme;
        private final String m_serverName;
        private final int m_serverPort;
        private final String m_contextPath;
        private final String m_servletPath;
        private final String m_pathInfo;
        private final String m_queryString;
        private final String m_remoteAddress;
        private final String m_authType;
        private final String m_contentType;
        private final int m_contentLength;
        private final String m_sessionId;
        private final int m_status;
        private final long m_duration;
        /**
         * Insertion-ordered maps keep headers and cookies in the order the request returned them.
         */
        private final Map<String, List<String>> m_headers = new LinkedHashMap<>();
        private final Map<String, String> m_cookies = new LinkedHashMap<>();

        RequestDescriptor(HttpServletRequest request, int status, long duration) {
            m_time = System.currentTimeMillis();
            // String.valueOf yields the text "null" instead of failing when there is no request
            // URL.
            m_url = String.valueOf(request.getRequestURL());
            m_method = request.getMethod();
            m_scheme = request.getScheme();
            m_serverName = request.getServerName();
            m_serverPort = request.getServerPort();
            m_contextPath = request.getContextPath();
            m_servletPath = request.getServletPath();
            m_pathInfo = request.getPathInfo();
            m_queryString = request.getQueryString();
            m_remoteAddress = request.getRemoteAddr();
            m_authType = request.getAuthType();
            m_contentType = request.getContentType();
            m_contentLength = request.getContentLength();
            m_sessionId = request.getRequestedSessionId();
            m_status = status;
            m_duration = duration;
            // Header names are compared case-insensitively, so any spelling of Authorization or
            // Cookie is masked. Every other header keeps all its values, in order.
            for (String name : Collections.list(request.getHeaderNames())) {
                // credentials are not kept
                m_headers.put(name, "authorization".equalsIgnoreCase(name) || "cookie".equalsIgnoreCase(name)
                        ? Collections.singletonList("****") : Collections.list(request.getHeaders(name)));
            }
            // Cookie names are kept but every value is masked. Cookies that share a name collapse
            // into one entry.
            if (request.getCookies() != null) {
                for (Cookie cookie : request.getCookies()) {
                    m_cookies.put(cookie.getName(), "****");
                }
            }
        }

        public long getTime() {
            return m_time;
        }

        public String getUrl() {
            return m_url;
        }

        public String getMethod() {
            return m_method;
        }

        public String getScheme() {
            return m_scheme;
        }

        public String getServerName() {
            return m_serverName;
        }

        public int getServerPort() {
            return m_serverPort;
        }

        public String getContextPath() {
            return m_contextPath;
        }

        public String getServletPath() {
            return m_servletPath;
        }

        public String getPathInfo() {
            return m_pathInfo;
        }

        public String getQueryString() {
            return m_queryString;
        }

        public String getRemoteAddress() {
            return m_remoteAddress;
        }

        public String getAuthType() {
            return m_authType;
        }

        public String getContentType() {
            return m_contentType;
        }

        public int getContentLength() {
            return m_contentLength;
        }

        public String getSessionId() {
            return m_sessionId;
        }

        public int getStatus() {
            return m_status;
        }

        public long getDuration() {
            return m_duration;
        }

        public Map<String, List<String>> getHeaders() {
            return m_headers;
        }

        public Map<String, String> getCookies() {
            return m_cookies;
        }
    }

    private final Deque<RequestDescriptor> m_requests = new ArrayDeque<>();
    /**
     * The maximum number of descriptors kept; 0 turns recording off.
     */
    private int m_count = DEFAULT_COUNT;
    /**
     * Servlet-path prefixes, each ending in a slash, whose requests are not recorded.
     */
    private final String[] m_excludedURLPaths = {"/m/"};

    /**
     * Records a finished request.
     *
     * @param context  request context
     * @param status   HTTP status sent
     * @param duration execution time in milliseconds
     */
    public synchronized void add(OSPRequestContext context, int status, long duration) {
        HttpServletRequest request = context.getRequest();
        // Nothing is recorded when there is no servlet request or when the count is 0.
        if (request == null || m_count <= 0) {
            return;
        }
        // Appending a slash lets a prefix match the path itself as well as paths below it. "/m"
        // becomes "/m/" and is excluded, and "/m/x" becomes "/m/x/" and is excluded, while "/main"
        // becomes "/main/" and is kept.
        String servletPath = request.getServletPath() + '/';
        for (String excluded : m_excludedURLPaths) {
            if (servletPath.startsWith(excluded)) {
                return;
            }
        }
        // The newest goes first, so trimming from the back drops the oldest. With a count of 10,
        // the 11th request pushes out the first.
        m_requests.addFirst(new RequestDescriptor(request, status, duration));
        while (m_requests.size() > m_count) {
            m_requests.removeLast();
        }
    }

    public synchronized int getCount() {
        return m_count;
    }

    /**
     * Sets how many requests are kept.
     *
     * @param count number of requests
     */
    public synchronized void setCount(int count) {
        // Negative counts clamp to 0. Lowering the count drops the oldest records at once, not at
        // the next add.
        m_count = Math.max(0, count);
        while (m_requests.size() > m_count) {
            m_requests.removeLast();
        }
    }

    public String[] getExcludedURLPaths() {
        // Returns a copy, so callers cannot change the exclusions.
        return m_excludedURLPaths.clone();
    }

    /**
     * Returns the kept requests, newest first.
     *
     * @return requests
     */
    public synchronized RequestDescriptor[] getRequests() {
        // A snapshot array, newest first; later adds do not change it.
        return m_requests.toArray(new RequestDescriptor[0]);
    }

    public synchronized void reset() {
        m_requests.clear();
    }
}
