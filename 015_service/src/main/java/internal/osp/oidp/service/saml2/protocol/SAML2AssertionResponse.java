package internal.osp.oidp.service.saml2.protocol;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedProvider;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * SAML 2.0 assertion response protocol message.
 */
public final class SAML2AssertionResponse
            extends SAML2AssertionResponseBase
{
    /**
     * Get a factory instance to read data into new instances of this class.
     *
     * @param meProvider
     *            the SAML 2.0 Me provider
     * @param binding
     *            the binding with which this instance was received
     * @param service
     *            the service
     * @param securityProperties
     *            the security properties
     * @return the factory instance
     */
    public static XMLBaseFactory<SAML2AssertionResponse> getFactory(MeProvider meProvider, String binding,
                NIDPAuthenticationService service, Properties securityProperties)
    {
        // This factory matches Response elements, the same element name that
        // SAML2AssertionResponseBase uses for outgoing messages.
        return new SAML2PFactoryBase<SAML2AssertionResponse>("Response", meProvider, service, securityProperties)
        {
            @Override
            public SAML2AssertionResponse newInstance(Element element)
            {
                return new SAML2AssertionResponse(element, getMeProvider(), binding, getService(),
                            getSecurityProperties());
            }
        };
    }

    /**
     * Constructor.
     *
     * @param inResponseTo
     *            the ID of the request this response answers
     * @param destinationSite
     *            the destination site
     * @param providerId
     *            the ID of the destination site
     * @param binding
     *            the binding
     * @param meProvider
     *            the SAML 2.0 Me provider
     * @param service
     *            the service
     * @param securityProperties
     *            the security properties
     */
    public SAML2AssertionResponse(String inResponseTo, SAML2TrustedProvider destinationSite, String providerId,
                String binding, MeProvider meProvider, NIDPAuthenticationService service,
                Properties securityProperties)
    {
        // The element name is not passed, so the base constructor supplies "Response".
        super(inResponseTo, destinationSite, providerId, binding, meProvider, service,
                    securityProperties);
    }

    private SAML2AssertionResponse(Element element, MeProvider meProvider, String binding,
                NIDPAuthenticationService service, Properties securityProperties)
    {
        // Assertions are read from the element by the base constructor.
        super(element, meProvider, binding, service, securityProperties);
    }
}
