/*
 * Binds the configuration element named "Scope" to the shared scope definition base, and every
 * constructor only passes its arguments up. Parsing from XML goes through the static factory,
 * whose anonymous subclass reaches the private element constructor.
 */
package internal.osp.oidp.configuration.protocol.oauth2.oic;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.protocol.oauth2.CFGScopeDefinitionBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;Scope&gt;: an OpenID Connect scope and the claims it releases.
 */
public class CFGScope
        extends CFGScopeDefinitionBase
{
    private static final String TAG_NAME = "Scope";

    /**
     * The factory is keyed by the tag name, and its newInstance is the only route from outside
     * this class to the private element constructor.
     */
    private static final XMLBaseFactory<CFGScope> FACTORY = new CFGFactoryBase<CFGScope>(TAG_NAME)
    {
        @Override
        public CFGScope newInstance(Element element)
        {
            return new CFGScope(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGScope> getFactory()
    {
        return FACTORY;
    }

    public CFGScope(String name, int nId)
    {
        super(TAG_NAME, name, nId);
    }

    public CFGScope(CFGScope that)
    {
        super(that);
    }

    private CFGScope(Element element)
    {
        super(element);
    }

}
