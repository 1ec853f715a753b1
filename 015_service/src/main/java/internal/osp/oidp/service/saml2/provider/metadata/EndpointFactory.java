package internal.osp.oidp.service.saml2.provider.metadata;

import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.uri.UriConstructorFactory;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;

/**
 * Factory for endpoints of a particular type.
 *
 * @param <T> The endpoint implementation type.
 */
abstract class EndpointFactory<T extends Endpoint> extends XMLBaseFactoryImpl<T> {

    /**
     * The source of base URLs.
     */
    private final UriConstructorFactory m_baseUrlFactory;

    /**
     * Requires: A non-null base URL factory, a non-null name, and a non-null namespace.
     *
     * @param baseUrlFactory A non-null base URL factory.
     * @param name           A non-null name.
     * @param namespace      Non-null namespace.
     */
    protected EndpointFactory(final UriConstructorFactory baseUrlFactory, final String name, final Namespace namespace) {
        super(namespace, name);
        // This is checked at construction, because every mapped instance relies on the base URL
        // factory.
        if (baseUrlFactory == null) {
            throw new IllegalArgumentException("base URL factory may not be null");
        }//end if
        m_baseUrlFactory = baseUrlFactory;
    }//end constructor

    /**
     * Each call gets a fresh constructor, so appending a path for the location does not affect the
     * response location.
     */
    protected UriConstructor getBaseUrl() {
        return m_baseUrlFactory.newInstance();
    }//end getBaseUrl

    /**
     * @return A non-null description of the endpoint.
     */
    protected abstract String getDescription();

    /**
     * Requires: A possibly-null location (relative or absolute), possibly a null response location (relative or
     * absolute), and a non-null binding.
     *
     * @param location         A possibly-null in-line location.
     * @param responseLocation A possibly-null in-line response location.
     * @param binding          A non-null binding.
     * @return A new instance for the non-null values.
     */
    protected abstract T newInstance(String location, String responseLocation, String binding);

    /**
     * Constructs and returns a new mapped instance with the given textual parts.
     *
     * @param location         A possibly-null location mapping path.
     * @param responseLocation A possibly-null response location mapping path.
     * @param binding          A non-null binding.
     * @return A new instance with the parameters mapped relative to the base URL.
     */
    public T newMappedInstance(final String location, final String responseLocation, final String binding) {
        return newInstance(location != null ? getBaseUrl().appendPath(location).toString() : null,
                responseLocation != null ? getBaseUrl().appendPath(responseLocation).toString() : null, binding);
    }//end newMappedInstance

    /**
     * Requires: A possibly-null custom location (relative or absolute), possibly a null custom response location
     * (relative or absolute), and a non-null binding.
     *
     * @param location         A possibly-null in-line location.
     * @param responseLocation A possibly-null in-line response location.
     * @param binding          A non-null binding.
     * @return A new instance with custom values.
     */
    public T newCustomInstance(final String location, final String responseLocation, final String binding) {
        // These values are used as given, with no base URL applied.
        return newInstance(location, responseLocation, binding);
    }//end newCustomInstance

}//end class EndpointFactory
