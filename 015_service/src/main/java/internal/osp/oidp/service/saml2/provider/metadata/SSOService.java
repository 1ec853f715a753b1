/*
 * Models the SingleSignOnService endpoint of SAML 2 metadata. getFactory returns an
 * EndpointFactory that creates instances either by parsing an element in a given namespace or from
 * a location, a response location and a binding. copy duplicates an instance through the copy
 * constructor. All constructors are private, so the factory and copy are the only ways to obtain
 * an instance.
 */
package internal.osp.oidp.service.saml2.provider.metadata;

import internal.atlaslite.jcce.uri.UriConstructorFactory;
import internal.atlaslite.jcce.xml.w3c.Namespace;

import org.w3c.dom.Element;

/**
 * A representation of the SingleSignOnService endpoint in SAML 2 metadata.
 */
public final class SSOService extends Endpoint {
    /**
     * Returned by the factory's getDescription.
     */
    public static final String DESCRIPTION = "Single Sign-on Service";

    public static EndpointFactory<SSOService> getFactory(final UriConstructorFactory factory,
                                                         final Namespace namespace) {

        return new EndpointFactory<SSOService>(factory, "SingleSignOnService", namespace) {

            @Override
            public SSOService newInstance(final Element source) {
                return new SSOService(source, getNamespace());
            }

            @Override
            protected SSOService newInstance(final String location,
                                             final String responseLocation,
                                             final String binding) {
                return new SSOService(location, responseLocation, binding);
            }

            @Override
            protected String getDescription() {
                return DESCRIPTION;
            }
        };
    }

    private SSOService(final String location, final String responseLocation, final String binding) {
        super("SingleSignOnService", location, responseLocation, binding);
    }

    private SSOService(final SSOService service) {
        super(service);
    }

    private SSOService(final Element source, final Namespace namespace) {
        super(source, namespace);
    }

    @Override
    public Endpoint copy() {
        return new SSOService(this);
    }
}
