package internal.osp.oidp.service.saml.core.assertion;

import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Abstract class <code>SAMLStatement</code> represents statements contained in assertions.
 */
public abstract class SAMLStatement extends XMLBase {

    // STATE ===============================================================================

    /** The authentication service to use. */
    private final NIDPAuthenticationService m_service;

    // INITIALIZATION ======================================================================

    /**
     * Create statement.
     * @param elementName Resulting XML fragment is to have this name.
     * @param defaultNamespace The XML namespace info for an empty-namespaced name.
     * @param service The authentication service to use.
     * @param securityProperties The security properties to use.
     */
    protected SAMLStatement(
            final String elementName,
            final Namespace defaultNamespace,
            final NIDPAuthenticationService service,
            final Properties securityProperties) {
        // The authentication service is kept for subclasses; the security properties go only to
        // XMLBase.
        super(elementName, defaultNamespace,securityProperties);
        m_service = service;
    }

    /**
     * Create statement.
     * @param element Infoset that represents the base state for this statement.
     * @param service The authentication service to use.
     * @param securityProperties The security properties to use.
     */
    protected SAMLStatement(
            final Element element,
            final NIDPAuthenticationService service,
            final Properties securityProperties) {
        // The parsing form still needs the service and properties, because they cannot be
        // recovered from the element.
        super(element, securityProperties);
        m_service = service;
    }

    // PROTECTED SUPPORT ===================================================================

    /**
     * The service to use.
     * @return The service to use.
     */
    protected NIDPAuthenticationService getService() {
        return m_service;
    }

}
