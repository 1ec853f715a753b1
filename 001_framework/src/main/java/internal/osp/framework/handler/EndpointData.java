package internal.osp.framework.handler;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.common.audit.EventDescription;
import internal.osp.framework.roles.OSPRole;

import java.util.Collection;

/**
 * Immutable data describing an endpoint: its name, allowed methods, CORS
 * handling, required authorization and audit event.
 */
public class EndpointData
        implements EventDescription, HasBuildString {
    /**
     * How cross-origin requests to an endpoint are handled.
     */
    public enum CorsHandling {
        /**
         * Cross-origin requests are allowed from any origin.
         */
        DEFAULT,
        /**
         * Cross-origin requests are allowed only from configured origins.
         */
        DEFAULT_ORIGIN_RESTRICTED,
        /**
         * Cross-origin requests are not allowed.
         */
        NOT_ALLOWED
    }

    private final String m_name;
    private final XdasTaxonomy m_taxonomy;
    private final boolean m_userRequest;
    private final String m_eventName;
    private final String m_eventDescription;
    /**
     * All fields are final, so the values are fixed once the specifier has been read.
     */
    private final Collection<HttpUtil.HttpMethod> m_allowedMethods;
    private final CorsHandling m_corsHandling;
    private final Collection<? extends OSPRole> m_requiredAuthorization;
    private final boolean m_otherAuthorization;

    /**
     * Constructor.
     *
     * @param spec specifier holding the values
     */
    public EndpointData(AbstractEndpointDataSpecifier<?> spec) {
        m_name = spec.getName();
        m_taxonomy = spec.getTaxonomy();
        m_userRequest = spec.isUserRequest();
        m_eventName = spec.getEventName();
        m_eventDescription = spec.getEventDescription();
        // The collections are taken from the specifier without copying. Its setters replace lists
        // rather than changing them, so later use of the specifier does not reach this object.
        m_allowedMethods = spec.getAllowedMethods();
        m_corsHandling = spec.getCorsHandling();
        m_requiredAuthorization = spec.getRequiredAuthorization();
        m_otherAuthorization = spec.isOtherAuthorization();
    }

    public String getName() {
        return m_name;
    }

    @Override
    public XdasTaxonomy getTaxonomy() {
        return m_taxonomy;
    }

    /**
     * Returns whether a user (browser) makes this request, so that errors
     * are shown as pages.
     *
     * @return <code>true</code> for a user request
     */
    public boolean isUserRequest() {
        return m_userRequest;
    }

    @Override
    public String getEventName() {
        return m_eventName;
    }

    @Override
    public String getEventDescription() {
        return m_eventDescription;
    }

    public Collection<HttpUtil.HttpMethod> getAllowedMethods() {
        return m_allowedMethods;
    }

    public CorsHandling getCorsHandling() {
        return m_corsHandling;
    }

    public Collection<? extends OSPRole> getRequiredAuthorization() {
        return m_requiredAuthorization;
    }

    public boolean isOtherAuthorization() {
        return m_otherAuthorization;
    }

    /**
     * The text shows only the name, event name, allowed methods, CORS handling and required
     * authorization. The taxonomy, event description and both flags are left out. Fields are
     * indented one level deeper than the class line.
     */
    @Override
    public StringBuilder buildString(StringBuilder builder, int indentLevel) {
        StringUtil.toStringSimpleClass(builder, this, indentLevel);
        StringUtil.toString(builder, "Name", m_name, indentLevel + 1);
        StringUtil.toString(builder, "Event name", m_eventName, indentLevel + 1);
        StringUtil.toString(builder, "Allowed methods", m_allowedMethods, indentLevel + 1);
        StringUtil.toString(builder, "CORS handling", m_corsHandling, indentLevel + 1);
        StringUtil.toString(builder, "Required authorization", m_requiredAuthorization, indentLevel + 1);
        return builder;
    }

    @Override
    public String toString() {
        // The text starts at indent level 0.
        return buildString(new StringBuilder(), 0).toString();
    }
}
