/*
 * Represents a SingleLogoutService metadata endpoint. Instances are created only through the
 * factory, from a parsed element or from a location, response location and binding, or through
 * copy. An element parsed by the factory is read with the namespace the factory was given.
 */
package internal.osp.oidp.service.saml2.provider.metadata;

import internal.atlaslite.jcce.uri.UriConstructorFactory;
import internal.atlaslite.jcce.xml.w3c.Namespace;

import org.w3c.dom.Element;

/**
 * A representation of the SingleLogoutService endpoint in SAML 2 metadata.
 */
public final class SLOService extends Endpoint {
    public static final String DESCRIPTION = "Single Logout Service";

    /**
     * Each call returns a new factory bound to the given URI constructor factory and namespace.
     * Nothing here caches factories.
     */
    public static EndpointFactory<SLOService> getFactory(final UriConstructorFactory factory,
                                                         final Namespace namespace) {

        // Creates SingleLogoutService endpoints, either parsed from metadata or built from a
        // location, response location and binding.
        return new EndpointFactory<SLOService>(factory, "SingleLogoutService", namespace) {

            @Override
            public SLOService newInstance(final Element source) {
                // The factory's own namespace is passed on, so parsing looks up the endpoint in
                // the namespace it was configured with.
                return new SLOService(source, getNamespace());
            }

            @Override
            protected SLOService newInstance(final String location,
                                             final String responseLocation,
                                             final String binding) {
                return new SLOService(location, responseLocation, binding);
            }

            @Override
            protected String getDescription() {
                return DESCRIPTION;
            }
        };
    }

    private SLOService(final String location, final String responseLocation, final String binding) {
        super("SingleLogoutService", location, responseLocation, binding);
    }

    /**
     * This backs copy(), so a copied endpoint stays an SLOService instead of becoming a plain
     * Endpoint.
     */
    private SLOService(final SLOService service) {
        super(service);
    }

    private SLOService(final Element source, final Namespace namespace) {
        super(source, namespace);
    }

    @Override
    public Endpoint copy() {
        return new SLOService(this);
    }
}
