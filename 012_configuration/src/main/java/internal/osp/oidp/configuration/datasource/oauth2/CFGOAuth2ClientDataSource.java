package internal.osp.oidp.configuration.datasource.oauth2;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.datasource.CFGDataSourceBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;OAuth2ClientDataSource&gt;.
 */
public class CFGOAuth2ClientDataSource
        extends CFGDataSourceBase
{
    private static final String TAG_NAME = "OAuth2ClientDataSource";

    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.source.oauth2.OAuth2ClientDataSource";

    /**
     * Uses CFGFactoryBase rather than the annotated-attribute factory used by the other sources
     * here.
     */
    private static final XMLBaseFactory<CFGOAuth2ClientDataSource> FACTORY = new CFGFactoryBase<CFGOAuth2ClientDataSource>(TAG_NAME)
    {
        @Override
        public CFGOAuth2ClientDataSource newInstance(Element element)
        {
            return new CFGOAuth2ClientDataSource(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGOAuth2ClientDataSource> getFactory()
    {
        return FACTORY;
    }

    /**
     * Extends CFGDataSourceBase directly. Unlike the sources built on CFGOAuth2DataSourceBase, it
     * carries no client id, secret, URLs, attribute schemas or HTTP headers.
     */
    public CFGOAuth2ClientDataSource(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGOAuth2ClientDataSource(CFGOAuth2ClientDataSource that)
    {
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGOAuth2ClientDataSource(Element element)
    {
        super(element);
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        // The implementation is named by a string and resolved elsewhere.
        return IMPLEMENTATION_CLASS;
    }
}
