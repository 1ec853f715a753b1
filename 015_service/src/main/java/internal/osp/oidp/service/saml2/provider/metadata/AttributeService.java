package internal.osp.oidp.service.saml2.provider.metadata;

import internal.atlaslite.jcce.uri.UriConstructorFactory;
import internal.atlaslite.jcce.xml.w3c.Namespace;

import org.w3c.dom.Element;

/**
 * This corresponds to the AttributeService element, of the EndpointType type-definition from the metadata
 * schema.
 * <p>
 * &lt;complexType name="EndpointType"/&gt;
 * &lt;attribute name="Binding" type="anyURI" use="required"/>
 * &lt;attribute name="Location" type="anyURI" use="required"/>
 * &lt;attribute name="ResponseLocation" type="anyURI" use="optional"/>
 * &lt;/complexType&gt;
 */
public final class AttributeService extends Endpoint {

    public static final String DESCRIPTION = "Attribute Service";

    public static EndpointFactory<AttributeService> getFactory(
            final UriConstructorFactory baseUrlFactory, final Namespace namespace) {
        return new EndpointFactory<AttributeService>(baseUrlFactory, "AttributeService", namespace) {

            @Override
            public AttributeService newInstance(final Element source) {
                // The loading path keeps the namespace given to the factory, whereas the other
                // constructors always use the metadata namespace.
                return new AttributeService(source, getNamespace());
            }//end newInstance

            @Override
            protected AttributeService newInstance(
                    final String location, final String responseLocation, final String binding) {
                // Locations are passed through as given. Any mapping against the base URL has
                // already been done by the factory.
                return new AttributeService(location, responseLocation, binding);
            }//end newInstance

            @Override
            protected String getDescription() {
                return DESCRIPTION;
            }//end getDescription

        };
    }//end getFactory

    /**
     * Requires: A non-null location (absolute or relative), possibly a null response location (absolute or relative),
     * a non-null binding.
     *
     * @param location         A non-null location.
     * @param responseLocation A possibly null response location.
     * @param binding          A non-null binding.
     */
    private AttributeService(final String location, final String responseLocation, final String binding) {
        super("AttributeService", location, responseLocation, binding);
    }//end constructor

    /**
     * This is used only by copy(). The new object takes the binding and the locations from the
     * copied endpoint.
     */
    private AttributeService(final AttributeService toCopy) {
        super(toCopy);
    }//end constructor

    /**
     * Requires: A source and the metadata namespace.
     *
     * @param source    The source element
     * @param namespace The namespace derived from the metadata namespace.
     */
    private AttributeService(final Element source, final Namespace namespace) {
        super(source, namespace);
        //This is just for loading.
    }//end constructor

    /**
     * The copy has the same runtime type, so it stays an AttributeService.
     */
    @Override
    public Endpoint copy() {
        return new AttributeService(this);
    }//end copy

}//end class AttributeService
