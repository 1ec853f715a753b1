/*
 * Represents a metadata EntityDescriptor in the SAML2 metadata namespace for a WS-Federation
 * provider, holding an IDP role descriptor, an SP role descriptor and a provider ID carried in the
 * entityID attribute. getInstance parses raw bytes, checks that the root is an EntityDescriptor,
 * builds the object through a per-call factory that captures the service and security properties,
 * and validates it before returning it. The element constructor reads entityID first because both
 * role descriptor factories are given that provider ID. createElement writes the same layout back:
 * namespace declaration, entityID, then the IDP and SP descriptors.
 */
package internal.osp.oidp.service.wsfed.metadata;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLParserPoolInstance;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.metadata.MetadataConstants;
import internal.osp.oidp.service.saml2.provider.metadata.SAML2MetadataConstants;
import internal.osp.oidp.service.saml2.provider.metadata.SignableDescriptor;
import internal.osp.oidp.service.wsfed.provider.WSFedIDPDescriptor;
import internal.osp.oidp.service.wsfed.provider.WSFedSPDescriptor;

import java.io.InputStream;
import java.util.Collection;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class WSFedEntityDescriptor extends SignableDescriptor
{
    private static final String ATTR_ENTITY_ID = "entityID";

    /**
     * A new factory is made on each call because it captures the service and security properties
     * that the element constructor needs.
     */
    private static XMLBaseFactory<WSFedEntityDescriptor> getFactory(
            final NIDPAuthenticationService service, final Properties securityProps)
    {
        return new XMLBaseFactoryImpl<WSFedEntityDescriptor>(SAML2MetadataConstants.SAML2_NS_MD,
                "EntityDescriptor")
        {
            @Override
            public WSFedEntityDescriptor newInstance(Element element)
            {
                return new WSFedEntityDescriptor(element, service, securityProps);
            }
        };
    }

    private WSFedIDPDescriptor m_IDPDescriptor;
    private WSFedSPDescriptor m_SPDescriptor;

    public WSFedEntityDescriptor(String providerID, WSFedIDPDescriptor idpDescriptor,
            WSFedSPDescriptor spDescriptor, NIDPAuthenticationService service,
            Properties securityProps)
    {
        super("EntityDescriptor", service, securityProps);
        setPID(providerID);
        setIDPDescriptor(idpDescriptor);
        setSPDescriptor(spDescriptor);
    }

    private WSFedEntityDescriptor(Element element, NIDPAuthenticationService service,
            Properties securityProps)
    {
        super(element, service, securityProps);
        // entityID must be read before the role descriptors are built, since both factories below
        // receive getProviderID().
        setProviderID(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_ENTITY_ID));
        setIDPDescriptor(newInstance(element, WSFedIDPDescriptor.getFactory(getProviderID(),
                service, getSecurityProperties())));
        setSPDescriptor(newInstance(element, WSFedSPDescriptor.getFactory(getProviderID(), service,
                getSecurityProperties())));
    }

    /**
     * Name of the attribute that createElement writes the provider ID into.
     */
    protected String getEntityIDAttributeName()
    {
        return ATTR_ENTITY_ID;
    }

    public WSFedSPDescriptor getSPDescriptor()
    {
        return m_SPDescriptor;
    }

    public WSFedIDPDescriptor getIDPDescriptor()
    {
        return m_IDPDescriptor;
    }

    protected void setIDPDescriptor(WSFedIDPDescriptor idpDescriptor)
    {
        m_IDPDescriptor = idpDescriptor;
    }

    protected void setSPDescriptor(WSFedSPDescriptor spDescriptor)
    {
        m_SPDescriptor = spDescriptor;
    }

    @Override
    public void validate(ValidationMessages alerts)
    {
        try (ValidationMessages context = alerts.pushContext(this))
        {
            super.validate(context);
            validate(context, getIDPDescriptor());
            validate(context, getSPDescriptor());
        }
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // Declares the metadata prefix for this element's own namespace URI so the element and its
        // children are written with that prefix.
        XMLUtil.declareNamespace(element, Namespace.get(getNamespace().getURI(),
                MetadataConstants.PFX_MD));
        XMLUtil.setAttributeNS(element, Namespace.NULL, getEntityIDAttributeName(), getProviderID());
        append(element, getIDPDescriptor());
        append(element, getSPDescriptor());
        return element;
    }

    public static WSFedEntityDescriptor getInstance(NIDPAuthenticationService service,
            byte[] data, boolean validateSignature, Properties securityProps) throws CoreException
    {
        try
        {
            // Parse the entity descriptor.
            try (InputStream in = new MemoryInputStream(data))
            {
                // The validateSignature flag is passed to the parser pool; the root is then
                // accepted by local name alone, whatever its namespace.
                Element documentElement = XMLParserPoolInstance.getPool()
                        .parse(in, validateSignature).getDocumentElement();
                if (null != documentElement
                        && "EntityDescriptor".equals(documentElement
                                .getLocalName()))
                {
                    WSFedEntityDescriptor entityDescriptor = getFactory(service, securityProps)
                            .newInstance(documentElement);
                    // Validate.
                    entityDescriptor.validate();
                    return entityDescriptor;
                }
                    // Returns null, rather than throwing, when there is no root element or it is
                    // not an EntityDescriptor.
                    return null;
            }
        }
        catch (CoreException e)
        {
            // CoreException is rethrown unchanged so it is not wrapped twice; any other failure,
            // such as a parse or I/O error, becomes a CoreInitializationException.
            throw e;
        }
        catch (Exception e)
        {
            throw new CoreInitializationException("Error loading provider", e);
        }
    }

    @Override
    protected <T extends XMLBase> T newInstance(Element parent, XMLBaseFactory<T> factory)
    {
        // Takes the first direct child with the factory's namespace and local name that matches
        // and yields a non-null instance, or null when none does; for example, a descriptor with
        // only an IDP child gets a null SP descriptor.
        Collection<Element> elms = XMLUtil.getChildElementsNS(parent, factory.getNamespace(),
                factory.getLocalName());
        T instance = null;
        if (null != elms)
        {
            for (Element elm : elms)
            {
                if (null != elm && factory.matches(elm))
                {
                    instance = factory.newInstance(elm);
                    if (null != instance)
                        break;
                }
            }
        }
        return instance;
    }
}
