/*
 * Models the SignInHelp configuration element in the CFGO namespace as a display link. A single
 * shared factory parses an element into an instance through the private element constructor, and
 * duplicate copies an instance through the copy constructor. The two element definitions let a
 * parent schema declare the element either as optional and single or as repeatable.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import org.w3c.dom.Element;

/**
 * The "help with signing in" link shown on a login page.
 */
public class CFGSignInHelp
        extends CFGDisplayLinkBase
{
    /**
     * The one tag name used by the factory, the no-argument constructor and both element
     * definitions, so they cannot disagree.
     */
    private static final String TAG_NAME = "SignInHelp";

    /**
     * A single factory instance is shared by all callers; it is keyed on the tag name and hands
     * each element to the private constructor.
     */
    private static final XMLBaseFactory<CFGSignInHelp> FACTORY = new CFGFactoryBase<CFGSignInHelp>(TAG_NAME)
    {
        @Override
        public CFGSignInHelp newInstance(Element element)
        {
            return new CFGSignInHelp(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGSignInHelp> getFactory()
    {
        return FACTORY;
    }

    public CFGSignInHelp()
    {
        super(TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGSignInHelp(CFGSignInHelp that)
    {
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGSignInHelp(Element element)
    {
        super(element);
    }

    /**
     * For parents that allow the element at most once.
     */
    public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_ONE = new ElementDefStaticChild(TAG_NAME, CFGOConstants.CFGO_NS, Cardinality.ZEROORONE);

    /**
     * For parents that allow the element any number of times.
     */
    public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_MORE = new ElementDefStaticChild(TAG_NAME, CFGOConstants.CFGO_NS, Cardinality.ZEROORMORE);

    @Override
    public CFGSignInHelp duplicate()
    {
        // Going through the copy constructor keeps the copy's runtime type as CFGSignInHelp.
        return new CFGSignInHelp(this);
    }
}
