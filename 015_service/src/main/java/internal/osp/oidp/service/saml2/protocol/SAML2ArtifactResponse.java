package internal.osp.oidp.service.saml2.protocol;

import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * SAML 2.0 artifact response message.
 * <p>
 * The content of an artifact response must always be signed.
 * </p>
 */
public final class SAML2ArtifactResponse
            extends SAML2StatusResponse
{
    /**
     * Get a factory instance to read data into new instances of this class.
     *
     * @param meProvider
     *            the SAML 2.0 Me provider
     * @param service
     *            the service
     * @param securityProperties
     *            the security properties
     * @return the factory instance
     */
    public static XMLBaseFactory<SAML2ArtifactResponse> getFactory(MeProvider meProvider,
                NIDPAuthenticationService service, Properties securityProperties)
    {
        return new SAML2PFactoryBase<SAML2ArtifactResponse>("ArtifactResponse", meProvider, service,
                    securityProperties)
        {
            @Override
            public SAML2ArtifactResponse newInstance(Element element)
            {
                return new SAML2ArtifactResponse(element, getMeProvider(), getService(), getSecurityProperties());
            }
        };
    }

    /**
     * Constructor.
     *
     * @param message
     *            the protocol message, may be <code>null</code>
     * @param meProvider
     *            the SAML 2.0 Me provider
     * @param providerId
     *            the ID of the provider the response goes to
     * @param inResponseTo
     *            the ID of the request this response answers
     * @param service
     *            the service
     * @param securityProperties
     *            the security properties
     */
    public SAML2ArtifactResponse(SAML2Message message, MeProvider meProvider, String providerId,
                String inResponseTo, NIDPAuthenticationService service, Properties securityProperties)
    {
        // The trusted provider is passed as null, and the wrapped message may also be null.
        super(meProvider, "ArtifactResponse", null, providerId, inResponseTo,
                    "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact", service, securityProperties);
        m_message = message;
    }

    private SAML2ArtifactResponse(Element dominantElement, MeProvider meProvider, NIDPAuthenticationService service,
                Properties securityProperties)
    {
        // The binding is passed as null when parsing, unlike the outgoing constructor which uses
        // HTTP-Artifact.
        super(dominantElement, meProvider, null, service, securityProperties);
        final Collection<Element> children = XMLUtil.getChildElements(dominantElement);
        // Only these four message kinds are recognised inside an artifact response; any other
        // child element is ignored.
        final Collection<XMLBaseFactory<?>> factories = new ArrayList<>(6);
        factories.add(
                    SAML2SolicitedAuthnRequest.getFactory(getMeProvider(),
                                "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact", getService(),
                                getSecurityProperties()));
        factories.add(
                    SAML2AuthnResponse.getFactory(getMeProvider(), "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact",
                                getService(), getSecurityProperties()));
        factories.add(
                    SAML2LogoutRequest.getFactory(getMeProvider(), "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact",
                                getService(), getSecurityProperties()));
        factories.add(
                    SAML2LogoutResponse.getFactory(getMeProvider(),
                                "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact", getService(),
                                getSecurityProperties()));
        SAML2Message message = null;
        // If several children match, the last matching one wins and earlier matches are discarded;
        // if none match the message stays null.
        for (Element child : children)
        {
            for (XMLBaseFactory<?> factory : factories)
            {
                if (factory.matches(child))
                {
                    message = (SAML2Message) factory.newInstance(child);
                }
            }
        }
        m_message = message;
    }

    @Override
    protected boolean mustBeSigned()
    {
        // Always signed, whatever the binding or the signing state of the wrapped message.
        return true;
    }

    @Override
    public String getEndpointUrl()
    {
        // No endpoint URL, since this response is returned directly to the resolving party rather
        // than sent to an endpoint.
        return null;
    }

    /**
     * Get the protocol message.
     * <p>
     * The following messages are supported:
     * </p>
     * <ul>
     * <li>solicited authentication requests
     * <li>authentication responses
     * <li>logout requests
     * <li>logout responses
     * </ul>
     * <p>
     * The message may be <code>null</code>, which will be the case when no acceptable message is available.
     * </p>
     *
     * @return the protocol message, may be <code>null</code>
     */
    public SAML2Message getMessage()
    {
        return m_message;
    }

    @Override
    public String getMessageType()
    {
        return "SAMLResponse";
    }

    @Override
    public void validate(ValidationMessages validationMessages)
    {
        try (ValidationMessages messages = validationMessages.pushContext(this))
        {
            super.validate(messages);
            // Validation of the wrapped message is delegated; a null message is passed through as
            // is.
            validate(messages, getMessage());
        }
    }

    @Override
    public Element createElement(Document document)
    {
        final Element parent = super.createElement(document);
        append(parent, getMessage());
        return parent;
    }

    private final SAML2Message m_message;

}
