// Replaces outside code: the base-URI builder factory of a URI library, written from its callers.
package internal.atlaslite.jcce.uri;

/**
 * Makes builders that start as a copy of a base URI (or empty).
 */
public class UriConstructorFactoryImpl implements UriConstructorFactory
{
    private final GenericURI m_base;

    public UriConstructorFactoryImpl()
    {
        m_base = new GenericURI();
    }

    public UriConstructorFactoryImpl(String baseUri)
    {
        m_base = new GenericURI(baseUri);
    }

    /** Builders start as a copy of the URI as it is now. */
    public UriConstructorFactoryImpl(GenericURI baseUri)
    {
        m_base = new GenericURI(baseUri);
    }

    @Override
    public GenericURI newInstance()
    {
        return new GenericURI(m_base);
    }

    @Override
    public String toString()
    {
        return m_base.toString();
    }
}
