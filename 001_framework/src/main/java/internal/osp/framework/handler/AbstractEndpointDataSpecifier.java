/*
 * A mutable, chainable builder holds the nine values an EndpointData is built from: the name, the
 * audit event part (taxonomy, event name, description), the user-request flag, the allowed HTTP
 * methods, the CORS handling, the required roles and the other-authorization flag. Values arrive
 * through setters or one of three copying constructors, and EndpointData's constructor reads them
 * back through the getters. The collection setters and addAllowedMethod always store a new
 * unmodifiable list instead of changing the stored one.
 */
package internal.osp.framework.handler;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.common.audit.EventDescription;
import internal.osp.framework.roles.OSPRole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Builder for the data describing an endpoint; every setter returns this
 * specifier (typed as <code>T</code>) so calls can be chained.
 *
 * @param <T> the concrete specifier type
 */
public abstract class AbstractEndpointDataSpecifier<T extends AbstractEndpointDataSpecifier<T>>
        implements EventDescription {
    private String m_name;
    private XdasTaxonomy m_taxonomy;
    private boolean m_userRequest;
    private String m_eventName;
    private String m_eventDescription;
    /**
     * An untouched specifier allows no methods, requires no roles and uses DEFAULT CORS handling;
     * the name and event strings stay null and both flags stay false.
     */
    private Collection<HttpUtil.HttpMethod> m_allowedMethods = Collections.emptyList();
    private EndpointData.CorsHandling m_corsHandling = EndpointData.CorsHandling.DEFAULT;
    private Collection<? extends OSPRole> m_requiredAuthorization = Collections.emptyList();
    private boolean m_otherAuthorization;

    /**
     * Constructor.
     */
    protected AbstractEndpointDataSpecifier() {
    }

    /**
     * Copy constructor.
     *
     * @param toCopy specifier to copy
     */
    protected AbstractEndpointDataSpecifier(AbstractEndpointDataSpecifier<?> toCopy) {
        // Values are read through the getters, so a subclass overriding a getter decides what is
        // copied; the two collections are shared by reference, not copied.
        m_name = toCopy.getName();
        m_taxonomy = toCopy.getTaxonomy();
        m_userRequest = toCopy.isUserRequest();
        m_eventName = toCopy.getEventName();
        m_eventDescription = toCopy.getEventDescription();
        m_allowedMethods = toCopy.getAllowedMethods();
        m_corsHandling = toCopy.getCorsHandling();
        m_requiredAuthorization = toCopy.getRequiredAuthorization();
        m_otherAuthorization = toCopy.isOtherAuthorization();
    }

    /**
     * Constructor copying existing endpoint data.
     *
     * @param data endpoint data to copy
     * @throws CoreRequestException if the data cannot be read
     */
    protected AbstractEndpointDataSpecifier(EndpointData data)
            throws CoreRequestException {
        // The cast selects the EventDescription constructor, which sets taxonomy, event name and
        // description. Without it, overload resolution would pick this same constructor, and a
        // constructor invoking itself does not compile. The other six values follow.
        this((EventDescription) data);
        m_name = data.getName();
        m_userRequest = data.isUserRequest();
        m_allowedMethods = data.getAllowedMethods();
        m_corsHandling = data.getCorsHandling();
        m_requiredAuthorization = data.getRequiredAuthorization();
        m_otherAuthorization = data.isOtherAuthorization();
    }

    /**
     * Constructor taking the event part from an event description.
     *
     * @param eventDesc event description
     */
    protected AbstractEndpointDataSpecifier(EventDescription eventDesc) {
        m_taxonomy = eventDesc.getTaxonomy();
        m_eventName = eventDesc.getEventName();
        m_eventDescription = eventDesc.getEventDescription();
    }

    /**
     * Returns this specifier as its concrete type.
     *
     * @return this
     */
    @SuppressWarnings("unchecked")
    protected T self() {
        // The unchecked cast holds only while a subclass binds T to itself, as
        // EndpointDataSpecifier does.
        return (T) this;
    }

    public String getName() {
        return m_name;
    }

    public T setName(String name) {
        m_name = name;
        return self();
    }

    @Override
    public XdasTaxonomy getTaxonomy() {
        return m_taxonomy;
    }

    public T setTaxonomy(XdasTaxonomy taxonomy) {
        m_taxonomy = taxonomy;
        return self();
    }

    public boolean isUserRequest() {
        return m_userRequest;
    }

    public T setUserRequest(boolean userRequest) {
        m_userRequest = userRequest;
        return self();
    }

    @Override
    public String getEventName() {
        return m_eventName;
    }

    public T setEventName(String eventName) {
        m_eventName = eventName;
        return self();
    }

    @Override
    public String getEventDescription() {
        return m_eventDescription;
    }

    public T setEventDescription(String eventDescription) {
        m_eventDescription = eventDescription;
        return self();
    }

    public Collection<HttpUtil.HttpMethod> getAllowedMethods() {
        return m_allowedMethods;
    }

    /**
     * Sets the allowed methods.
     *
     * @param method      an allowed method
     * @param moreMethods further allowed methods
     * @return this
     */
    public T setAllowedMethods(HttpUtil.HttpMethod method, HttpUtil.HttpMethod... moreMethods) {
        // The extra methods come first and the first argument last, so setAllowedMethods(GET,
        // POST, PUT) stores [POST, PUT, GET]; duplicates are kept.
        Collection<HttpUtil.HttpMethod> methods = new ArrayList<>(Arrays.asList(moreMethods));
        methods.add(method);
        return setAllowedMethods(methods);
    }

    public T setAllowedMethods(Collection<? extends HttpUtil.HttpMethod> allowedMethods) {
        // Snapshotting into an unmodifiable list keeps later changes to the caller's collection
        // out, and stops callers of getAllowedMethods from altering it.
        m_allowedMethods = Collections.unmodifiableList(new ArrayList<>(allowedMethods));
        return self();
    }

    /**
     * Adds an allowed method.
     *
     * @param method method
     * @return this
     */
    public T addAllowedMethod(HttpUtil.HttpMethod method) {
        // The stored list cannot be changed, so a copy is extended and rewrapped; [GET] plus GET
        // stays [GET], plus POST gives [GET, POST].
        Collection<HttpUtil.HttpMethod> methods = new ArrayList<>(m_allowedMethods);
        if (!methods.contains(method)) {
            methods.add(method);
        }
        m_allowedMethods = Collections.unmodifiableList(new ArrayList<>(methods));
        return self();
    }

    public EndpointData.CorsHandling getCorsHandling() {
        return m_corsHandling;
    }

    public T setCorsHandling(EndpointData.CorsHandling corsHandling) {
        m_corsHandling = corsHandling;
        return self();
    }

    public Collection<? extends OSPRole> getRequiredAuthorization() {
        return m_requiredAuthorization;
    }

    public T setRequiredAuthorization(Collection<? extends OSPRole> requiredAuthorization) {
        // Null becomes the empty list, meaning no roles are required.
        m_requiredAuthorization = requiredAuthorization == null ? Collections.<OSPRole>emptyList()
                : Collections.unmodifiableList(new ArrayList<OSPRole>(requiredAuthorization));
        return self();
    }

    /**
     * Returns whether the endpoint does its own (other) authorization.
     *
     * @return <code>true</code> if it does
     */
    public boolean isOtherAuthorization() {
        return m_otherAuthorization;
    }

    public T setOtherAuthorization(boolean otherAuthorization) {
        m_otherAuthorization = otherAuthorization;
        return self();
    }
}
