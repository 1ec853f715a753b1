package internal.osp.framework.handler;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.net.CorsUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.exception.OSPForbiddenException;
import internal.osp.framework.exception.OSPMethodNotAllowedException;
import internal.osp.framework.exception.OSPNotFoundException;

import java.util.Map;
import java.util.TreeMap;

/**
 * Implementation for a map from HTTP requests to the endpoints that
 * handle them.
 */
public class HandlerMap
        implements HasBuildString {
    /**
     * Map from HTTP request parameters to handlers.
     */
    private final Map<? extends EndpointKey, ? extends RequestEndpoint> m_map;
    /**
     * Map from endpoint names to endpoints ignoring case.
     */
    private final Map<? extends String, ? extends RequestEndpoint> m_byName;

    /**
     * Constructor.  Each endpoint is registered under its name, and under
     * its name paired with each of its allowed HTTP methods.
     *
     * @param endpoints endpoints; may not be <code>null</code> or
     *                  contain <code>null</code> elements
     */
    @SafeVarargs
    public HandlerMap(RequestEndpoint... endpoints) {
        // Both maps are case-insensitive on names, through the key comparator and the name
        // comparator. A later endpoint with the same name, or name and method, replaces the
        // earlier one.
        Map<EndpointKey, RequestEndpoint> map = new TreeMap<>();
        Map<String, RequestEndpoint> names = new TreeMap<>(StringUtil.CASE_IGNORE_COMPARATOR);

        for (RequestEndpoint nextEndpoint : endpoints) {
            names.put(nextEndpoint.getEndpointData().getName(), nextEndpoint);
            for (HttpUtil.HttpMethod nextMethod : nextEndpoint.getEndpointData().getAllowedMethods()) {
                map.put(new EndpointKey(nextEndpoint.getEndpointData().getName(), nextMethod), nextEndpoint);
            }
        }
        m_map = map;
        m_byName = names;
    }

    /**
     * Determines whether a named endpoint exists in this map.
     *
     * @param name name of endpoint to check; may be <code>null</code>
     * @return <code>true</code> if an endpoint called <code>name</code>
     * exists in this map
     */
    public boolean containsName(String name) {
        return m_byName.containsKey(name);
    }

    /**
     * Finds a preflight endpoint for a CORS HTTP OPTIONS request with
     * the specified nominal HTTP method.  If it doesn't find anything,
     * it will return <code>null</code>.
     *
     * @param nominalMethod HTTPmethod
     * @param endpointName  name of the endpoint being queried; may be
     *                      <code>null</code>
     * @return preflight endpoint for the specified nominal HTTP method;
     * will be <code>null</code> if no such method exists
     */
    protected RequestEndpoint findPreflightEndpoint(HttpUtil.HttpMethod nominalMethod,
                                                    String endpointName) {
        RequestEndpoint retval;

        if (StringUtil.isDefined(endpointName)) {
            // A named request falls back to the "*" preflight endpoint; an unnamed request uses
            // the "{$no-name}" key, the same placeholder EndpointKey stores for undefined names.
            retval = m_map.get(new EndpointKey("*", nominalMethod));
        } else {
            retval = m_map.get(new EndpointKey("{$no-name}", nominalMethod));
        }

        return retval;
    }

    /**
     * Returns the endpoint that handles requests with the characteristics
     * of the current OSP Request Context.
     *
     * @return the endpoint that handles requests with the characteristics
     * of the current OSP Request Context
     * @throws OSPNotFoundException          if the requested endpoint
     *                                       didn't exist
     * @throws OSPMethodNotAllowedException  if the requested endpoint
     *                                       doesn't support the
     *                                       requested HTTP method
     * @throws OSPForbiddenException         if the creating something
     *                                       that already exists
     */
    public RequestEndpoint getEndpoint()
            throws OSPNotFoundException, OSPMethodNotAllowedException, OSPForbiddenException {
        return getEndpoint(0);
    }

    /**
     * Returns the endpoint that handles the requested endpoint.
     *
     * @param firstEndpointOffset offset of the first endpoint slot to
     *                            look for
     * @return the endpoint that handles the requested endpoint
     * @throws OSPNotFoundException          if the requested endpoint
     *                                       didn't exist
     * @throws OSPMethodNotAllowedException  if the requested endpoint
     *                                       doesn't support the
     *                                       requested HTTP method
     * @throws OSPForbiddenException         if the creating something
     *                                       that already exists
     */
    public RequestEndpoint getEndpoint(int firstEndpointOffset)
            throws OSPNotFoundException, OSPMethodNotAllowedException, OSPForbiddenException {
        RequestEndpoint retval;
        OSPRequestContext context = OSPRequestContext.getThreadLocal();

        // An exact name and method match wins first. Failing that, the name decides between 405
        // (name known, method wrong) and 404 or the fallback paths.
        retval = m_map.get(new RequestKey(firstEndpointOffset));
        if (retval == null) {
            String elementName = context.getNthPathElement(firstEndpointOffset);

            retval = m_byName.get(elementName);
            if (retval != null) {
                // For a known name, a CORS preflight with an unregistered OPTIONS method still
                // returns that endpoint instead of a 405.
                if (CorsUtil.isPreflightRequest(context.getRequestType(), context)) {
                    // preflight request for a known endpoint
                } else {
                    throw new OSPMethodNotAllowedException(retval.getEndpointData().getAllowedMethods());
                }
            } else {
                if (CorsUtil.isPreflightRequest(context.getRequestType(), context)) {
                    try {
                        // An unparsable Access-Control-Request-Method leaves retval null, so the
                        // request ends as not found.
                        retval = findPreflightEndpoint(CorsUtil.getRequestMethod(context), elementName);
                    } catch (CoreRequestException e) {
                        // ignore; bad Access-Control-Request-Method
                    }
                } else if (context.getRequestType() == HttpUtil.HttpMethod.POST
                           && StringUtil.isDefined(elementName)) {
                    // POST to an unknown name: fall back to the wildcard endpoint
                    retval = m_map.get(new EndpointKey("*", HttpUtil.HttpMethod.POST));
                    // An existing service is checked before an existing tenant, so when both exist
                    // the service message is reported.
                    if (retval == null && "System".equals(context.getServlet().getEntryPointName())) {
                        // no wildcard endpoint on the System servlet: this is a request
                        // to create something, so report if it already exists
                        if (context.serviceExists()) {
                            throw new OSPForbiddenException("Service " + context.getServiceId()
                                                            + " already exists.", XdasOutcome.XDAS_OUT_DENIAL);
                        } else if (context.tenantExists()) {
                            throw new OSPForbiddenException("Tenant " + context.getTenantId()
                                                            + " already exists.", XdasOutcome.XDAS_OUT_DENIAL);
                        }
                    }
                }
                // Also reached when the existence checks pass, which still ends in not found.
                if (retval == null) {
                    throw new OSPNotFoundException("Not found: " + elementName);
                }
            }
        }

        return retval;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indentLevel) {
        StringUtil.toStringSimpleClass(builder, this, indentLevel);
        if (m_map != null) {
            for (Map.Entry<? extends EndpointKey, ? extends RequestEndpoint> nextEntry : m_map.entrySet()) {
                StringUtil.toStringAbbreviated(builder, "Key", nextEntry.getKey(), indentLevel + 1);
                StringUtil.toStringAbbreviated(builder, "Endpoint", nextEntry.getValue(), indentLevel + 2);
            }
        }

        return builder;
    }

    @Override
    public final String toString() {
        return buildString(new StringBuilder(), 0).toString();
    }

    /**
     * Implementation for a key into the endpoint map.
     */
    private static class EndpointKey
            implements Comparable<EndpointKey>, HasBuildString, HasLoggableName {
        /**
         * Name of the endpoint for this key.
         */
        private final String m_name;
        /**
         * The nominal HTTP request that is handled by the endpoint for this key.
         */
        private final HttpUtil.HttpMethod m_method;

        /**
         * Creates a new EndpointKey instance with the specified name and method. An undefined
         * name is stored as {@code "{$no-name}"}.
         *
         * @param name   the name of the endpoint; may be {@code null}
         * @param method the nominal/initial HTTP request method for the endpoint; may be {@code null}
         */
        protected EndpointKey(String name, HttpUtil.HttpMethod method) {
            // Undefined names share one placeholder key, so all unnamed endpoints with the same
            // method collide and the last one registered wins.
            m_name = StringUtil.isDefined(name) ? name : "{$no-name}";
            m_method = method;
        }

        /**
         * Retrieves the stored name of the endpoint.
         *
         * @return the name of the endpoint; {@code "{$no-name}"} if not defined
         */
        protected String getName() {
            return m_name;
        }

        /**
         * Retrieves the nominal HTTP request that is handled by this endpoint.
         *
         * @return the HTTP method associated with this endpoint; may be {@code null} if not defined
         */
        protected HttpUtil.HttpMethod getMethod() {
            return m_method;
        }

        @Override
        public int compareTo(EndpointKey other) {
            int retval = 0;

            if (this == other) {
                retval = 0;
            } else {
                // Names compare case-insensitively and then by method, which keeps the key
                // consistent with the case-ignoring name map.
                retval = StringUtil.compareReferencesIgnoreCase(getName(), other.getName());
                if (retval == 0) {
                    retval = CollectionUtil.compareTo(getMethod(), other.getMethod());
                }
            }

            return retval;
        }

        @Override
        public String getLoggableName() {
            StringBuilder builder = new StringBuilder();

            builder.append(getName());
            if (getMethod() != null) {
                builder.append(':').append(getMethod());
            }

            return builder.toString();
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indentLevel) {
            StringUtil.toStringSimpleClass(builder, this, indentLevel);
            StringUtil.toString(builder, "Name", getName(), indentLevel + 1);
            StringUtil.toString(builder, "Method", (XMLEnum) getMethod(), indentLevel + 1);

            return builder;
        }

        @Override
        public final String toString() {
            return buildString(new StringBuilder(), 0).toString();
        }
    }

    /**
     * Key built from the nth path element and the HTTP method of the
     * current request.
     */
    private static class RequestKey
            extends EndpointKey {
        /**
         * Constructor.
         *
         * @param pathOffset an integer representing the offset or index within the path
         */
        RequestKey(int pathOffset) {
            // Built from the thread-local request context, so it is only valid on a thread that
            // has a current request.
            super(OSPRequestContext.getThreadLocal().getNthPathElement(pathOffset),
                    OSPRequestContext.getThreadLocal().getRequestType());
        }
    }
}
