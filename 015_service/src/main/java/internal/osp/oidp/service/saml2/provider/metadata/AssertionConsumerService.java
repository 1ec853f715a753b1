/*
 * Represents the AssertionConsumerService indexed endpoint. Every instance comes from the factory
 * returned by getFactory, or from copy, because all constructors are private. The factory and the
 * value-based constructor share ASSERTION_TAG_NAME, so parsing and building use the same element
 * name. Parsing a DOM element uses the factory's namespace.
 */
package internal.osp.oidp.service.saml2.provider.metadata;

import internal.atlaslite.jcce.uri.UriConstructorFactory;
import internal.atlaslite.jcce.xml.w3c.Namespace;

import org.w3c.dom.Element;

/**
 * <element name="AssertionConsumerService"
 *     type="md:IndexedEndpointType"/>
 */
public final class AssertionConsumerService extends IndexedEndpoint
{
    /**
     * The base URI factory and the namespace are kept by the returned factory for each instance it
     * creates.
     */
    public static IndexedEndpointFactory<AssertionConsumerService> getFactory(
        UriConstructorFactory baseFactory, Namespace namespace)
    {
        return new IndexedEndpointFactory<AssertionConsumerService>(baseFactory, ASSERTION_TAG_NAME, namespace) {
            @Override
            public AssertionConsumerService newInstance(Element root)
            {
                // Parses a DOM element using the namespace held by the factory.
                return new AssertionConsumerService(root, getNamespace());
            }

            @Override
            protected AssertionConsumerService newInstance(
                String location, String responseLocation, int index, boolean isDefault,
                String binding)
            {
                // Builds from values, with no validation of index, binding or locations at this
                // point.
                return new AssertionConsumerService(location, responseLocation, index, isDefault, binding);
            }

            @Override
            public String getDescription()
            {
                return DESCRIPTION;
            }
        };
    }

    private AssertionConsumerService(String location, String responseLocation, int index, boolean isDefault, String binding)
    {
        // The tag name is fixed here, so callers never supply it.
        super(
        ASSERTION_TAG_NAME, location, responseLocation, index, isDefault, binding);
    }

    private AssertionConsumerService(AssertionConsumerService endpoint)
    {
        super(endpoint);
    }

    private AssertionConsumerService(Element root, Namespace theNamespace)
    {
        super(root, theNamespace);
    }

    @Override
    public Endpoint copy()
    {
        // Uses the copy constructor so the copy keeps this concrete type.
        return new AssertionConsumerService(this);
    }


    /**
     * Text the factory returns from getDescription.
     */
    public static final String DESCRIPTION = "Assertion Consumer Service";
    /**
     * Element name shared by the factory and the value-based constructor.
     */
    private static final String ASSERTION_TAG_NAME = "AssertionConsumerService";
}
