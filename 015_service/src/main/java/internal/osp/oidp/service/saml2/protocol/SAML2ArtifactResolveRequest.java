package internal.osp.oidp.service.saml2.protocol;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.protocol.saml2.SAML2PConstants;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedProvider;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * SAML 2.0 ArtifactResolve protocol request message.
 */
public final class SAML2ArtifactResolveRequest
            extends SAML2Request
{
    /**
     * Get a factory instance to read data into instances of this class.
     *
     * @param meProvider
     *            the SAML 2.0 Me provider
     * @param service
     *            the service
     * @param securityProperties
     *            the security properties
     * @return the factory instance
     */
    public static XMLBaseFactory<SAML2ArtifactResolveRequest> getFactory(MeProvider meProvider,
                NIDPAuthenticationService service, Properties securityProperties)
    {
        return new SAML2PFactoryBase<SAML2ArtifactResolveRequest>(getRequestName(), meProvider, service,
                    securityProperties)
        {
            @Override
            public SAML2ArtifactResolveRequest newInstance(Element element)
            {
                return new SAML2ArtifactResolveRequest(element, getMeProvider(), getService(),
                            getSecurityProperties());
            }
        };
    }

    /**
     * Constructor.
     * <p>
     * The endpoint is taken from metadata for the provided artifact endpoint index.
     * </p>
     *
     * @param meProvider
     *            the SAML 2.0 Me provider
     * @param remoteSite
     *            the remote SAML site
     * @param providerId
     *            the ID of the remote SAML site
     * @param artifact
     *            artifact request URL-parameter
     * @param artifactEndpointIndex
     *            the endpoint index as taken from the artifact
     * @param service
     *            the service
     * @param securityProperties
     *            the security properties
     */
    public SAML2ArtifactResolveRequest(MeProvider meProvider, SAML2TrustedProvider remoteSite, String providerId,
                String artifact, int artifactEndpointIndex, NIDPAuthenticationService service,
                Properties securityProperties)
    {
        // Both constructors fix the binding to HTTP-Artifact regardless of how the caller intends
        // to send the request.
        super(getRequestName(), meProvider, remoteSite, providerId,
                    "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact", service, securityProperties);
        m_artifact = artifact;
        // The endpoint is chosen from the remote provider's metadata by the index carried in the
        // artifact, so it must be set after super has stored the provider.
        setEndpoint(getProvider().getSSOMetadata().getArtifactResolutionServiceEndpoint(artifactEndpointIndex));
    }

    private SAML2ArtifactResolveRequest(Element element, MeProvider meProvider, NIDPAuthenticationService service,
                Properties securityProperties)
    {
        super(element, meProvider, "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact", service,
                    securityProperties);
        // When parsing, the artifact text is read from the child element in the SAML protocol
        // namespace; it may be absent, which validate then reports.
        m_artifact = XMLUtil.getNS(element, SAML2PConstants.SAMLP_NS, "Artifact");
    }

    /**
     * Get the element name of the request.
     *
     * @return the element name of the request
     */
    public static String getRequestName()
    {
        return "ArtifactResolve";
    }

    /**
     * Get the artifact.
     *
     * @return the artifact
     */
    public String getArtifact()
    {
        return m_artifact;
    }

    @Override
    public void validate(ValidationMessages validationMessages)
    {
        // The pushed context is closed at the end of the block so errors added here are attributed
        // to this request.
        try (ValidationMessages messages = validationMessages.pushContext(this))
        {
            super.validate(messages);
            // A missing or undefined artifact is reported as a validation error instead of being
            // rejected during parsing.
            if (!StringUtil.isDefined(getArtifact()))
            {
                messages.addError("Missing artifact.");
            }
        }
    }

    @Override
    public Element createElement(Document document)
    {
        final Element parent = super.createElement(document);
        // The artifact element is written after the elements the base class creates, keeping the
        // schema order of an ArtifactResolve.
        XMLUtil.setNS(parent, getNamespace(), "Artifact", getArtifact());
        return parent;
    }

    private final String m_artifact;
}
