package internal.osp.oidp.configuration.protocol.oauth2;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;
import internal.osp.oidp.configuration.xml.schema.CFGUrlListBase;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;RedirectUrlList&gt;: the redirect URIs registered for a client, as URLs and as URL patterns.
 */
public class CFGRedirectUrlList
        extends CFGUrlListBase
{
    private static final String TAG_NAME = "RedirectUrlList";

    private static final XMLBaseFactory<CFGRedirectUrlList> FACTORY = new CFGFactoryBase<CFGRedirectUrlList>(TAG_NAME)
    {
        @Override
        public CFGRedirectUrlList newInstance(Element element)
        {
            return new CFGRedirectUrlList(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGRedirectUrlList> getFactory()
    {
        return FACTORY;
    }

    public CFGRedirectUrlList()
    {
        super(TAG_NAME);
    }

    public CFGRedirectUrlList(CFGRedirectUrlList that)
    {
        super(that);
    }

    private CFGRedirectUrlList(Element element)
    {
        super(element);
    }

    /**
     * Indicates whether exactly one redirect URI is registered (and no pattern), so that a request
     * may leave it out.
     */
    public boolean isSingleRedirectUri()
    {
        // Disabled URLs do not count. Two URLs with one of them disabled still count as single, as
        // long as no enabled pattern exists. Any enabled pattern gives false, because it may match
        // many URIs.
        return 1 == getEnabledUrls().size() && getEnabledUrlParts().isEmpty();
    }
}
