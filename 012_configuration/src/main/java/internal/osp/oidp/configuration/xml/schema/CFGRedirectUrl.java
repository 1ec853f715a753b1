package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.HasLogoutRedirect;

import org.w3c.dom.Element;

/**
 * An address the browser is sent to at logout.
 */
public class CFGRedirectUrl
        extends CFGLogoutRedirectBase
{
    private static final String TAG_NAME = "RedirectUrl";

    private static final XMLBaseFactory<CFGRedirectUrl> FACTORY = new CFGFactoryBase<CFGRedirectUrl>(TAG_NAME)
    {
        @Override
        public CFGRedirectUrl newInstance(Element element)
        {
            return new CFGRedirectUrl(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGRedirectUrl> getFactory()
    {
        return FACTORY;
    }

    public CFGRedirectUrl()
    {
        super(TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGRedirectUrl(CFGRedirectUrl that)
    {
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGRedirectUrl(Element element)
    {
        super(element);
    }

    /**
     * Creates a redirect to the given address.
     */
    public CFGRedirectUrl(String url)
    {
        this();
        setUrl(url);
    }

    /**
     * Creates a redirect that copies the settings of another one.
     */
    public CFGRedirectUrl(HasLogoutRedirect base)
    {
        super(base, TAG_NAME);
    }

    @Override
    public String getAdapterClassName()
    {
        return "internal.osp.oidp.service.session.RedirectUrlAdapter";
    }
}
