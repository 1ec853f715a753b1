package internal.osp.oidp.service.saml2.protocol;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.saml2.assertion.SAML2AssertionIDRef;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedProvider;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * SAML 2.0 AssertionIDRequest protocol message.
 */
public final class SAML2AssertionIDRequest
            extends SAML2Request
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
    public static XMLBaseFactory<SAML2AssertionIDRequest> getFactory(MeProvider meProvider, String binding,
                NIDPAuthenticationService service, Properties securityProperties)
    {
        return new SAML2PFactoryBase<SAML2AssertionIDRequest>("AssertionIDRequest", meProvider, service,
                    securityProperties)
        {
            @Override
            public SAML2AssertionIDRequest newInstance(Element element)
            {
                return new SAML2AssertionIDRequest(element, getMeProvider(), binding, getService(),
                            getSecurityProperties());
            }
        };
    }

    /**
     * Constructor.
     *
     * @param assertionIDRef
     *            the assertion ID reference
     * @param meProvider
     *            our SAML 2.0 Me provider
     * @param destinationSite
     *            the destination site
     * @param providerId
     *            the ID of the destination site
     * @param binding
     *            the binding
     * @param service
     *            the service
     * @param securityProperties
     *            the security properties
     */
    public SAML2AssertionIDRequest(SAML2AssertionIDRef assertionIDRef, MeProvider meProvider,
                SAML2TrustedProvider destinationSite, String providerId, String binding,
                NIDPAuthenticationService service, Properties securityProperties)
    {
        super("AssertionIDRequest", meProvider, destinationSite, providerId, binding, service, securityProperties);
        setAssertionIDRef(assertionIDRef);
    }

    private SAML2AssertionIDRequest(Element element, MeProvider meProvider, String binding,
                NIDPAuthenticationService service, Properties securityProperties)
    {
        super(element, meProvider, binding, service, securityProperties);
        // The parsed assertion ID reference is optional here; if the element has none, the field
        // is set to whatever newInstance returns for absence.
        setAssertionIDRef(newInstance(element, SAML2AssertionIDRef.getFactory()));
    }

    /**
     * Get the assertion ID reference.
     *
     * @return the assertion ID reference
     */
    public SAML2AssertionIDRef getAssertionIDRef()
    {
        return assertionIDRef;
    }

    /**
     * Set the assertion ID reference.
     *
     * @param assertionIDRef
     *            the assertion ID reference
     */
    protected void setAssertionIDRef(SAML2AssertionIDRef assertionIDRef)
    {
        this.assertionIDRef = assertionIDRef;
    }

    @Override
    public String getEndpointUrl()
    {
        // No endpoint URL is supplied for this request.
        return null;
    }

    @Override
    public Element createElement(Document document)
    {
        final Element parent = super.createElement(document);
        // The reference is appended after the base class elements so it follows them in the
        // output.
        append(parent, getAssertionIDRef());
        return parent;
    }

    /**
     * Package-private and mutable, unlike the final fields of the sibling message classes.
     */
    SAML2AssertionIDRef assertionIDRef;
}
