/*
 * Gives the accepted-format base its tag name "SAML1AcceptIdFormat", while all state and the alias
 * resolution come from that base. Each constructor only passes its argument up.
 */
package internal.osp.oidp.configuration.protocol.saml1;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.protocol.saml.CFGAcceptIdFormatBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;SAML1AcceptIdFormat&gt;: a name identifier format the identity service accepts from SAML 1.1 identity providers.
 */
public class CFGSAML1AcceptIdFormat
        extends CFGAcceptIdFormatBase
{
    private static final String TAG_NAME = "SAML1AcceptIdFormat";

    /**
     * The anonymous factory is keyed by the tag name and is the only route from outside this class
     * to the private element constructor.
     */
    private static final XMLBaseFactory<CFGSAML1AcceptIdFormat> FACTORY = new CFGFactoryBase<CFGSAML1AcceptIdFormat>(TAG_NAME)
    {
        @Override
        public CFGSAML1AcceptIdFormat newInstance(Element element)
        {
            return new CFGSAML1AcceptIdFormat(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGSAML1AcceptIdFormat> getFactory()
    {
        return FACTORY;
    }

    public CFGSAML1AcceptIdFormat()
    {
        super(TAG_NAME);
    }

    public CFGSAML1AcceptIdFormat(CFGSAML1AcceptIdFormat that)
    {
        super(that);
    }

    private CFGSAML1AcceptIdFormat(Element element)
    {
        super(element);
    }
}
