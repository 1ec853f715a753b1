/*
 * Holds a WS-Federation sign-in response as received text and turns it into a checked SAML
 * assertion. The constructor only stores the raw data, relay state, service and interface.
 * validate is the only method that sets the assertion and issuer, so it must run before
 * isAuthenticated, getIssuer, the trusted provider lookups or getConsumedIdentity give meaningful
 * results. validate parses the XML into a security token response and pulls out its assertion. It
 * then finds the trusted identity provider by the assertion issuer, checks the signature against
 * that provider's certificate and finally checks the assertion conditions.
 */
package internal.osp.oidp.service.wsfed.protocol;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLParserPoolInstance;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.protocol.AuthnResponse;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.protocol.provider.policy.IDPAccessPolicy;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.saml.core.assertion.SAMLAssertion;
import internal.osp.oidp.service.saml.core.assertion.SAMLNameIdentifier;
import internal.osp.oidp.service.wsfed.WSFedConsumedIdentity;
import internal.osp.oidp.service.wsfed.WSFedProtocol;
import internal.osp.oidp.service.wsfed.provider.WSFedTrustedIdentityProvider;
import internal.osp.oidp.service.wstrust.WSTRequestedSecurityToken;
import internal.osp.oidp.service.wstrust.schema.WSTRequestSecurityTokenResponse;

import java.io.StringReader;
import java.util.Collections;
import java.util.Properties;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>The WSFed authentication response, built from a serialized security token response.</p>
 */
public class WSFedAuthnResponse implements AuthnResponse {

    /**
     * Stays null until validate finds a requested security token; isAuthenticated answers true
     * only when it is non-null.
     */
    private SAMLAssertion m_assertion;	// Contains the assertion for the call after validate() is invoked.
    /**
     * Copied from the assertion issuer in validate and used as the key for the trusted provider
     * lookup.
     */
    private String m_providerId;	// Issuer of the received assertion.
    /**
     * Raw XML text of the response; buildString also prints it in full.
     */
    private final String m_data;		// The serialized data from the token requester
    private final String m_relayState;	// Identity for the relay state.
    private final NIDPAuthenticationService m_service;
    private final CFGOHTTPInterface m_requestInterface;

    /**
     * @param service the <code>service</code> for authentication
     * @param interf the interface the request came in on.
     * @param data the serialized response data
     * @param relayState the state of this request.
     */
    public WSFedAuthnResponse(NIDPAuthenticationService service, CFGOHTTPInterface interf, String data,
            String relayState) {
        m_data = data;
        m_relayState = relayState;
        m_service = service;
        m_requestInterface = interf;
    }

    public SAMLAssertion getAssertion() {
        return m_assertion;
    }

    /*
     * (non-Javadoc)
     * 
     * @see internal.osp.oidp.service.protocol.protocol.AuthnResponse#getRelayState()
     */
    @Override
    public String getRelayState() {
        return m_relayState;
    }

    public String getIssuer() {
        return m_providerId;
    }

    /**
     * @return the interface the request came in on.
     */
    protected CFGOHTTPInterface getRequestInterface() {
        return m_requestInterface;
    }

    /**
     * @return m_service
     */
    protected NIDPAuthenticationService getService() {
        return m_service;
    }

    /**
     * @return m_data
     */
    protected String getData() {
        return m_data;
    }

    /*
     * (non-Javadoc)
     * 
     * @see internal.osp.oidp.service.protocol.protocol.AuthnResponse#setIsAuthenticated()
     */
    @Override
    public void setIsAuthenticated() {
        // Do nothing
    }

    /*
     * (non-Javadoc)
     * 
     * @see internal.osp.oidp.service.protocol.protocol.AuthnResponse#
     * isAuthenticated()
     */
    @Override
    public boolean isAuthenticated() {
        return m_assertion != null;
    }

    @Override
    public WSFedProtocol getMeDescriptor() {
        // The protocol descriptor is looked up from the service on every call rather than kept in
        // a field.
        return (WSFedProtocol) m_service.getDescriptor(WSFedProtocol.getProtocolId());
    }

    @Override
    public TrustedProvider getTrustedProvider() {
        // Finds the local service provider for the interface the response arrived on, then asks it
        // for the trusted provider registered under the stored issuer; before validate that issuer
        // is still null.
        return (WSFedTrustedIdentityProvider) getMeDescriptor().getMeSP(getRequestInterface())
                .getTrustedProvider(m_providerId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see internal.osp.oidp.service.protocol.protocol.AuthnResponse#getIDPPolicy()
     */
    @Override
    public IDPAccessPolicy getIDPPolicy() {
        // Each call to getTrustedProvider repeats the lookup, so a configured provider is resolved
        // twice here.
        if (getTrustedProvider() == null) {
            return null;
        }
        return (IDPAccessPolicy) getTrustedProvider().getAccessPolicy();
    }

    /**
     * Needs a successful validate first, because it reads the stored assertion's authentication
     * statement and subject directly.
     */
    public WSFedConsumedIdentity getConsumedIdentity(boolean prepareForUDS) {
        String format = null;
        String id = null;
        SAMLNameIdentifier identifier = m_assertion
                .getAuthenticationStatement().getSubject().getNameIdentifier();
        // Without a name identifier both format and id stay null, and only the issuer and the flag
        // are passed on.
        if (identifier != null) {
            format = identifier.getFormat();
            id = identifier.getName();
        }
        return new WSFedConsumedIdentity(m_assertion.getIssuer(), format, id, prepareForUDS);
    }

    
    /**
     * Validates the response if it is signed.
     * 
     * @param securityProps the security properties configuration for the cryptographic handlers
     * @throws CoreException if there is a validation error.
     */
    public void validate(Properties securityProps) throws CoreException {
        // Parse response that was sent

        try {
            // Reads the stored text through the shared parser pool; a null document is turned into
            // a logged error just below.
            Document doc = XMLParserPoolInstance.getPool().parse(new StringReader(getData()), false);

            if (doc == null) {
                throw new CoreException(new LoggableMessage("Invalid XML returned",
                        Level.SEVERE));
            }
            Element docElement = doc.getDocumentElement();

            // The factory is bound to the service provider for this request's interface and to the
            // given security properties, so the parsed response is checked with that
            // configuration.
            XMLBaseFactory<WSTRequestSecurityTokenResponse> factory =
                    WSTRequestSecurityTokenResponse.getFactory(getMeDescriptor().getMeSP(getRequestInterface()),
                            getService(), securityProps);
            
            // The root element must carry the local name the factory expects; anything else is
            // treated as a fault and rejected before any object is built.
            if (docElement == null || !docElement.getLocalName().equals(factory.getLocalName())) {
                throw new CoreException(new LoggableMessage("SOAP Fault", Level.SEVERE));
            }
            WSTRequestSecurityTokenResponse response = factory.newInstance(docElement);

            // The whole response is validated before its token is read, so a failure here leaves
            // the stored assertion and issuer unchanged.
            response.validate();

            WSTRequestedSecurityToken token = response.getRSTd();

            if (token != null) {
                m_assertion = token.getAssertion();
                // The issuer is stored before the lookup below because getTrustedProvider reads
                // this field.
                m_providerId = m_assertion.getIssuer();

                WSFedTrustedIdentityProvider trustedProvider =
                        (WSFedTrustedIdentityProvider) getTrustedProvider();

                // An issuer with no configured trusted provider yields a localized end-user
                // message rather than a plain log message.
                if (trustedProvider == null) {
                    LocalizableMessage detailedMessage =
                            new LocalizableMessage(m_service,
                                    OIDPEndUserResDesc.SECURITY_TOKEN_INVALID,
                                    LocalizableMessage.NO_LOCALE);

                    throw new CoreException(detailedMessage,
                            "An invalid or no provider is specified.");
                }
                // The signature is checked against the certificate in the trusted provider's
                // metadata, so an assertion signed with another key fails here.
                m_assertion.checkAssertionSignature(trustedProvider.getIDPMetadata().getCertificate());
            }
            try {
                // Need to match up conditions
                m_assertion.verifyConditions(Collections.singleton(getMeDescriptor().getProviderID()));
            } catch (Exception e) {
                throw new CoreException(new LoggableMessage("WsFederation Server: Request failure.",
                        Level.SEVERE), e);
            }
        } catch (Exception e) {
            // Every failure in the block, including the CoreExceptions raised above, is wrapped
            // again as an "Unsupported request" error with the original as its cause.
            throw new CoreException("Unsupported request", e);
        }
    }

    @Override
    public String getSerializationBundle() throws Exception {
        // Empty, so nothing about this response is written to session data.
        return "";
    }

    @Override
    public String getLoggableName() {

        // Builds, for example, "WSFedAuthnResponse[issuer,subject]", or just the class name when
        // neither issuer nor assertion is set; the comma appears only when an issuer was written
        // first.
        StringBuilder sb = new StringBuilder();
        sb.append("WSFedAuthnResponse");
        if (StringUtil.isDefined(getIssuer()) || getAssertion() != null) {
            sb.append('[');
            boolean first = true;
            if (StringUtil.isDefined(getIssuer())) {
                first = false;
                sb.append(getIssuer());
            }
            if (getAssertion() != null) {
                if (!first) {
                    sb.append(',');
                }
                try {
                    sb.append(getAssertion().getSubjectName());
                } catch (Exception e) {
                    // a failing subject lookup must not break logging
                }
            }
            sb.append(']');
        }

        return sb.toString();
    }

    @Override
    public StringBuilder buildString(StringBuilder sb, int level) {
        // Each field goes one level deeper than the class line.
        StringUtil.toStringSimpleClass(sb, this, level);
        StringUtil.toString(sb, "Issuer", getIssuer(), level + 1);
        StringUtil.toString(sb, "Data", getData(), level + 1);
        StringUtil.toString(sb, "Relay state", getRelayState(), level + 1);
        StringUtil.toString(sb, "Assertion", getAssertion(), level + 1);
        return sb;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        return buildString(sb, 0).toString();
    }

}
