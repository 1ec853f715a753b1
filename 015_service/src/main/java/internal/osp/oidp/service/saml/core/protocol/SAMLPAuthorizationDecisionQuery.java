/*
 * Parses an AuthorizationDecisionQuery element into a subject query. getFactory builds a factory
 * with that local name and the SAMLP namespace, whose newInstance calls the private element
 * constructor; that constructor passes everything to SAMLPSubjectQuery and reads no fields of its
 * own.
 */
package internal.osp.oidp.service.saml.core.protocol;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.util.Properties;

import org.w3c.dom.Element;

public class SAMLPAuthorizationDecisionQuery extends SAMLPSubjectQuery {

    /**
     * Get the factory for this class
     * 
     * @param service
     * @param securityProperties
     * @return
     */
    public static XMLBaseFactory<SAMLPAuthorizationDecisionQuery> getFactory (NIDPAuthenticationService service, Properties securityProperties) {
        return new SAMLPBaseFactory<SAMLPAuthorizationDecisionQuery>("AuthorizationDecisionQuery", service, securityProperties) {
            @Override
            public SAMLPAuthorizationDecisionQuery newInstance(Element elem) {
                // Each query this factory creates gets the service and security properties
                // captured when getFactory was called.
                return new SAMLPAuthorizationDecisionQuery(elem, getService(), getSecurityProperties());
            }
        }; 
    }

    /**
     * Private, so instances come only from the factory; no public constructor is shown here.
     */
    private SAMLPAuthorizationDecisionQuery(Element elem, NIDPAuthenticationService service, Properties securityProperties) {
        super(elem, service, securityProperties);
    }
}
