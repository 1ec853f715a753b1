/*
 * Base for the SAMLP element factories. It fixes the namespace to SAMLP, so subclasses give only
 * the local name, and it keeps the service and security properties that a subclass's newInstance
 * passes to the message constructors it calls.
 */
package internal.osp.oidp.service.saml.core.protocol;

import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.util.Properties;

abstract class SAMLPBaseFactory<T extends XMLBase> extends XMLBaseFactoryImpl<T> {

    private final NIDPAuthenticationService m_service;
    private final Properties m_securityProperties;
    
    protected SAMLPBaseFactory (String localName, NIDPAuthenticationService service, Properties securityProperties) {
        super (SAMLPConstants.SAMLP_NS, localName);
        m_service = service;
        m_securityProperties = securityProperties;
    }
    
    /**
     * Leaves the service and security properties null, so newInstance implementations pass nulls
     * to the constructors they call.
     */
    protected SAMLPBaseFactory (String localName) {
        this(localName, null, null);
    }
    
    protected NIDPAuthenticationService getService () {
        return m_service;
    }
    
    protected Properties getSecurityProperties () {
        return m_securityProperties;
    }
}
