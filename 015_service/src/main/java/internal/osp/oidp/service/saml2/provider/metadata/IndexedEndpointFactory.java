package internal.osp.oidp.service.saml2.provider.metadata;

import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.uri.UriConstructorFactory;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;

/**
 * Abstract factory class for IndexedEndpoint classes.
 *
 */
abstract class IndexedEndpointFactory<T extends Endpoint> extends XMLBaseFactoryImpl<T>
{
    /**
     * {@link UriConstructorFactory} store for base URL constructor.
     */
    private final UriConstructorFactory m_baseUrlFactory;

    /**
     * The constructor.
     * @param baseUrlFactory base URL from which to build endpoint URLs 
     * @param name name of the underlying XML element handled by this factory
     * @param namespace namespace the endpoint represented by this factory belongs to
     */
    protected IndexedEndpointFactory(UriConstructorFactory baseUrlFactory, String name, Namespace namespace)
    {
        super(namespace, name);
 
        // The check runs after the superclass constructor because super must come first; a null
        // factory would otherwise fail only later, in getBaseUrl.
        if (baseUrlFactory == null)
        {
            throw new IllegalArgumentException("base URL factory may not be null");
        }

        m_baseUrlFactory = baseUrlFactory;
    }

    /**
     * @return new {@link UriConstructor} built around the base URL associated with this factory instance
     */
    protected UriConstructor getBaseUrl()
    {
        // A fresh constructor is taken for each call because appendPath changes the one it is
        // given; sharing one would add the response path after the location path.
        return m_baseUrlFactory.newInstance();
    }

    /** 
     * @return endpoint description
     */
    public abstract String getDescription();

    /**
     * Implement in subclass to return an appropriate Endpoint instance.
     * @param location location
     * @param responseLocation response location
     * @param index endpoint id
     * @param isDefault true if the index is the default endpoint of its kind
     * @param binding Binding URI
     * @return new instance of the concrete endpoint sub-class 
     * produced by this factory
     */
    protected abstract T newInstance(String location, String responseLocation, int index, boolean isDefault, 
        String binding);

    /**
     * @param location location, relative to the base URL
     * @param responseLocation response location, relative to the base URL
     * @param index endpoint id
     * @param isDefault true if the index is the default endpoint of its kind
     * @param binding Binding URI
     * @return new instance of the concrete endpoint sub-class produced by this factory
     */
    public T newMappedInstance(String location, String responseLocation, int index, boolean isDefault, String binding)
    {
        return newInstance(
            (location == null) ? null : getBaseUrl().appendPath(location).toString(),
            (responseLocation == null) ? null : getBaseUrl().appendPath(responseLocation).toString(), 
            index, isDefault, binding);
    }

    /**
     * @param location absolute location URL
     * @param responseLocation absolute response location URL
     * @param index endpoint id
     * @param isDefault true if the index is the default endpoint of its kind
     * @param binding Binding URI
     * @return new instance of the concrete endpoint sub-class produced by this factory
     */
    public T newCustomInstance(String location, String responseLocation, int index, boolean isDefault, String binding)
    {
        // Locations are passed through unchanged, with no base URL applied, so callers must supply
        // absolute URLs.
        return newInstance(location, responseLocation, index, isDefault, binding);
    }
}
