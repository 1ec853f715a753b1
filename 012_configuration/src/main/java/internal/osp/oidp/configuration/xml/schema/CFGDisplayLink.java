package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import org.w3c.dom.Element;

/**
 * A link shown on a page.
 */
public class CFGDisplayLink
        extends CFGDisplayLinkBase
{
    private static final String TAG_NAME = "DisplayLink";

    private static final XMLBaseFactory<CFGDisplayLink> FACTORY = new CFGFactoryBase<CFGDisplayLink>(TAG_NAME)
    {
        @Override
        public CFGDisplayLink newInstance(Element element)
        {
            return new CFGDisplayLink(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGDisplayLink> getFactory()
    {
        return FACTORY;
    }

    public CFGDisplayLink()
    {
        super(TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGDisplayLink(CFGDisplayLink that)
    {
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGDisplayLink(Element element)
    {
        super(element);
    }

    public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_ONE = new ElementDefStaticChild(TAG_NAME, CFGOConstants.CFGO_NS, Cardinality.ZEROORONE);

    public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_MORE = new ElementDefStaticChild(TAG_NAME, CFGOConstants.CFGO_NS, Cardinality.ZEROORMORE);

    /**
     * Creates a link.
     *
     * @param url the address
     * @param target where the link opens
     * @param displayNameResourceId the ID of the resource string shown as the link's text
     */
    public CFGDisplayLink(String url, LinkTarget target, String displayNameResourceId)
    {
        this();
        setUrl(url);
        setLinkTarget(target);
        setDisplayNameResourceId(displayNameResourceId);
    }

    @Override
    public CFGDisplayLink duplicate()
    {
        return new CFGDisplayLink(this);
    }
}
