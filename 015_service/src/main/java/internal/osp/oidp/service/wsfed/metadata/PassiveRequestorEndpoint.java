/*
 * Models a WS-Federation PassiveRequestorEndpoint XML element that wraps one WS-Addressing
 * endpoint reference. It is built either from an address string, which fills in the default empty
 * reference, or from a parsed DOM element through the shared factory, which replaces that
 * reference with the one parsed from the element's children. Both validate and createElement run
 * the superclass step first and then handle the endpoint reference, so the reference is checked
 * and written as the element's child.
 */
package internal.osp.oidp.service.wsfed.metadata;

import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.osp.oidp.service.wsaddressing.schema.WSAAddress;
import internal.osp.oidp.service.wsaddressing.schema.WSAEndpointReference;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class PassiveRequestorEndpoint extends XMLBase
{
    /**
     * Shared factory bound to the fed namespace and element name; it is the only path into the
     * private element constructor.
     */
    private static final XMLBaseFactory<PassiveRequestorEndpoint> FACTORY = new XMLBaseFactoryImpl<PassiveRequestorEndpoint>(
            WSFedMetadataConstants.WSFED_NS, WSFedMetadataConstants.ELM_PASSIVEREQUESTORENDPOINT)
    {
        @Override
        public PassiveRequestorEndpoint newInstance(Element element)
        {
            return new PassiveRequestorEndpoint(element);
        }
    };

    public static XMLBaseFactory<PassiveRequestorEndpoint> getFactory()
    {
        return FACTORY;
    }

    /**
     * Starts as an empty reference so the address constructor can set its address directly; the
     * element constructor overwrites it.
     */
    private WSAEndpointReference m_EndpointReference = new WSAEndpointReference();

    public PassiveRequestorEndpoint(String address)
    {
        super(WSFedMetadataConstants.ELM_PASSIVEREQUESTORENDPOINT,
                WSFedMetadataConstants.WSFED_NS);
        getEndpointReference().setAddress(new WSAAddress(address));
    }

    private PassiveRequestorEndpoint(Element element)
    {
        super(element);
        // Replaces the default empty reference with the one parsed from this element's children.
        setEndpointReference(newInstance(element, WSAEndpointReference.getFactory()));
    }

    protected WSAEndpointReference getEndpointReference()
    {
        return m_EndpointReference;
    }

    protected void setEndpointReference(WSAEndpointReference endpointReference)
    {
        m_EndpointReference = endpointReference;
    }
    
    /**
     * Returns null instead of throwing when either the reference or its address is missing.
     */
    public String getAddress()
    {
        String address = null;
        if (null != getEndpointReference() && null != getEndpointReference().getAddress())
            address = getEndpointReference().getAddress().getAddress();
        return address;
    }

    @Override
    public void validate(ValidationMessages alerts)
    {
        try (ValidationMessages context = alerts.pushContext(this))
        {
            // Superclass checks run first under the pushed context, which is closed when the try
            // block ends.
            super.validate(context);
            validate(context, getEndpointReference());
        }
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // The endpoint reference is appended only after the superclass has built the element.
        append(element, getEndpointReference());
        return element;
    }
}
