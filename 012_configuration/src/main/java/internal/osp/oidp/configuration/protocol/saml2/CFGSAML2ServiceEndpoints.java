/*
 * Holds a list of endpoint overrides, each pairing a service name, a binding and a location, and
 * answers lookups of the form "location of service S for binding B". The outer element owns the
 * list and the five public getters, which all delegate to one private search that returns the
 * first matching location in list order. The nested CFGEndpoint is one list entry, with its own
 * parsing, copying, validation, writing and printing. Both classes take the CFGOConstants.CFGO_NS
 * namespace when built in code, and both are read from XML through their static factories.
 */
package internal.osp.oidp.configuration.protocol.saml2;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;ServiceEndpoints&gt;: endpoints of a SAML 2 provider that override those of its metadata.
 */
public class CFGSAML2ServiceEndpoints
        extends XMLBase
{
    private static final String TAG_NAME = "ServiceEndpoints";

    /** The service name of the artifact resolution service. */
    public static final String SERVICE_ARTIFACT_RESOLUTION = "ArtifactResolutionService";

    /** The service name of the assertion consumer service. */
    public static final String SERVICE_ASSERTION_CONSUMER = "AssertionConsumerService";

    /** The service name of the attribute service. */
    public static final String SERVICE_ATTRIBUTE = "AttributeService";

    /** The service name of the single logout service. */
    public static final String SERVICE_SINGLE_LOGOUT = "SingleLogoutService";

    /** The service name of the single sign-on service. */
    public static final String SERVICE_SINGLE_SIGN_ON = "SingleSignOnService";

    private static final XMLBaseFactory<CFGSAML2ServiceEndpoints> FACTORY = new CFGFactoryBase<CFGSAML2ServiceEndpoints>(TAG_NAME)
    {
        @Override
        public CFGSAML2ServiceEndpoints newInstance(Element element)
        {
            return new CFGSAML2ServiceEndpoints(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGSAML2ServiceEndpoints> getFactory()
    {
        return FACTORY;
    }

    /**
     * Entries may share a service and a binding, but the getters only ever return the first such
     * entry; the adder drops null values.
     */
    private final List<CFGEndpoint> m_endpoints = new ArrayList<>();

    public CFGSAML2ServiceEndpoints()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    public CFGSAML2ServiceEndpoints(CFGSAML2ServiceEndpoints that)
    {
        super(that);
        // Each endpoint is rebuilt through its copy constructor, so calling setLocation on an
        // entry of the copy leaves the source entry unchanged.
        for (CFGEndpoint item : that.m_endpoints)
        {
            m_endpoints.add(new CFGEndpoint(item));
        }
    }

    private CFGSAML2ServiceEndpoints(Element element)
    {
        super(element);
        m_endpoints.addAll(newCollection(element, CFGEndpoint.getFactory()));
    }

    /**
     * Returns a read-only live view: later addEndpoint calls show through it, and attempts to
     * modify it throw UnsupportedOperationException.
     */
    public Collection<CFGEndpoint> getEndpoints()
    {
        return Collections.unmodifiableList(m_endpoints);
    }

    public void addEndpoint(CFGEndpoint value)
    {
        if (null != value)
        {
            m_endpoints.add(value);
        }
    }

    /**
     * Scans the list in order and returns the location of the first entry whose service and
     * binding both equal the arguments exactly. Example: for entries [(SingleLogoutService, B1,
     * L1), (SingleLogoutService, B2, L2), (SingleLogoutService, B1, L3)], binding B1 gives L1, B2
     * gives L2 and B3 gives null. A matching entry with a null location also yields null.
     */
    private String getEndpoint(String service, String binding)
    {
        for (CFGEndpoint endpoint : m_endpoints)
        {
            // The service argument is always one of the constants, so it is never null here. The
            // binding check keeps binding.equals from throwing, and an entry with a null service
            // or binding fails the equals test and is passed over.
            if (service.equals(endpoint.getService()) && null != binding && binding.equals(endpoint.getBinding()))
            {
                return endpoint.getLocation();
            }
        }
        return null;
    }

    /**
     * Retrieves the location of the artifact resolution service for the binding; <code>null</code>
     * if none is configured.
     */
    public String getArtifactResolutionServiceEndpoint(String binding)
    {
        return getEndpoint(SERVICE_ARTIFACT_RESOLUTION, binding);
    }

    /**
     * Retrieves the location of the assertion consumer service for the binding; <code>null</code>
     * if none is configured.
     */
    public String getAssertionConsumerServiceEndpoint(String binding)
    {
        return getEndpoint(SERVICE_ASSERTION_CONSUMER, binding);
    }

    /**
     * Retrieves the location of the attribute service for the binding; <code>null</code> if none
     * is configured.
     */
    public String getAttributeServiceEndpoint(String binding)
    {
        return getEndpoint(SERVICE_ATTRIBUTE, binding);
    }

    /**
     * Retrieves the location of the single logout service for the binding; <code>null</code> if
     * none is configured.
     */
    public String getSingleLogoutServiceEndpoint(String binding)
    {
        return getEndpoint(SERVICE_SINGLE_LOGOUT, binding);
    }

    /**
     * Retrieves the location of the single sign-on service for the binding; <code>null</code> if
     * none is configured.
     */
    public String getSingleSignOnServiceServiceEndpoint(String binding)
    {
        return getEndpoint(SERVICE_SINGLE_SIGN_ON, binding);
    }

    /**
     * Configuration element &lt;Endpoint&gt;: the location of one service of the provider for one binding.
     */
    public static class CFGEndpoint
            extends XMLBase
    {
        private static final String TAG_NAME = "Endpoint";

        private static final String ATTR_SERVICE = "service";

        private static final String ATTR_BINDING = "binding";

        private static final String ATTR_LOCATION = "location";

        /**
         * A service value other than the five constants can be stored, but no getter will ever
         * match it.
         */
        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefString(ATTR_SERVICE),
                new AttrDefString(ATTR_BINDING),
                new AttrDefString(ATTR_LOCATION));

        private static final XMLBaseFactory<CFGEndpoint> FACTORY = new CFGFactoryBase<CFGEndpoint>(TAG_NAME)
        {
            @Override
            public CFGEndpoint newInstance(Element element)
            {
                return new CFGEndpoint(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGEndpoint> getFactory()
        {
            return FACTORY;
        }

        private String m_service;
        private String m_binding;
        private String m_location;

        /**
         * Builds an override in code; a null service or binding leaves the entry unreachable
         * through the outer lookups.
         */
        public CFGEndpoint(String service, String binding, String location)
        {
            super(TAG_NAME, CFGOConstants.CFGO_NS);
            m_service = service;
            m_binding = binding;
            m_location = location;
        }

        public CFGEndpoint(CFGEndpoint that)
        {
            super(that);
            m_service = that.m_service;
            m_binding = that.m_binding;
            m_location = that.m_location;
        }

        private CFGEndpoint(Element element)
        {
            super(element);
            m_service = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_SERVICE);
            m_binding = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_BINDING);
            m_location = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_LOCATION);
        }

        public String getService()
        {
            return m_service;
        }

        public void setService(String value)
        {
            m_service = value;
        }

        public String getBinding()
        {
            return m_binding;
        }

        public void setBinding(String value)
        {
            m_binding = value;
        }

        public String getLocation()
        {
            return m_location;
        }

        public void setLocation(String value)
        {
            m_location = value;
        }

        @Override
        public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
        {
            // A null result from the superclass is passed on without the endpoint definitions.
            Collection<ValidationItem> result = super.getValidationItems(into);
            if (null != result)
            {
                result.addAll(VALIDATION_ITEMS);
            }
            return result;
        }

        @Override
        public Element createElement(Document document)
        {
            // Writes service, binding and location as attributes in no namespace, after the
            // inherited content.
            Element element = super.createElement(document);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SERVICE, m_service);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_BINDING, m_binding);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_LOCATION, m_location);
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            StringUtil.toString(sb, "Service", m_service, indent + 1);
            StringUtil.toString(sb, "Binding", m_binding, indent + 1);
            StringUtil.toString(sb, "Location", m_location, indent + 1);
            return sb;
        }
    }

    /**
     * Validates the inherited state first and then each endpoint entry, in list order.
     */
    @Override
    public void validate(ValidationMessages messages)
    {
        super.validate(messages);
        validate(messages, m_endpoints);
    }

    /**
     * Endpoint children are appended in list order, which is the order getEndpoint searches.
     */
    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        append(element, m_endpoints);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Endpoints", m_endpoints, indent + 1);
        return sb;
    }
}
