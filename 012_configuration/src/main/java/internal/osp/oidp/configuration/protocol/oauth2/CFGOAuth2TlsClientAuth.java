package internal.osp.oidp.configuration.protocol.oauth2;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;TlsClientAuth&gt;: how one client authenticates with a TLS client certificate.
 */
public class CFGOAuth2TlsClientAuth
        extends CFGOAuth2TlsClientAuthBase
{
    private static final String TAG_NAME = "TlsClientAuth";

    private static final XMLBaseFactory<CFGOAuth2TlsClientAuth> FACTORY = new CFGFactoryBase<CFGOAuth2TlsClientAuth>(TAG_NAME)
    {
        @Override
        public CFGOAuth2TlsClientAuth newInstance(Element element)
        {
            return new CFGOAuth2TlsClientAuth(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGOAuth2TlsClientAuth> getFactory()
    {
        return FACTORY;
    }

    public CFGOAuth2TlsClientAuth()
    {
        super(TAG_NAME);
    }

    public CFGOAuth2TlsClientAuth(CFGOAuth2TlsClientAuth that)
    {
        super(that);
    }

    private CFGOAuth2TlsClientAuth(Element element)
    {
        super(element);
    }

}
