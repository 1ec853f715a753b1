/*
 * Defines the AuthGrant element as a scope definition: every constructor only passes its arguments
 * to CFGScopeDefinitionBase, adding this tag name when built from a name and nId, so all
 * attributes are read, copied and written by the base class.
 */
package internal.osp.oidp.configuration.protocol.oauth2;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;AuthGrant&gt;: an OAuth 2 authorization grant (scope) that a client may request.
 */
public class CFGAuthGrant
        extends CFGScopeDefinitionBase
{
    private static final String TAG_NAME = "AuthGrant";

    /**
     * Builds each parsed AuthGrant element through the private element constructor.
     */
    private static final XMLBaseFactory<CFGAuthGrant> FACTORY = new CFGFactoryBase<CFGAuthGrant>(TAG_NAME)
    {
        @Override
        public CFGAuthGrant newInstance(Element element)
        {
            return new CFGAuthGrant(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGAuthGrant> getFactory()
    {
        return FACTORY;
    }

    public CFGAuthGrant(String name, int nId)
    {
        super(TAG_NAME, name, nId);
    }

    public CFGAuthGrant(CFGAuthGrant that)
    {
        super(that);
    }

    private CFGAuthGrant(Element element)
    {
        super(element);
    }

}
