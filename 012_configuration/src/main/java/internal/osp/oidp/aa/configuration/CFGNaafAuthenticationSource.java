package internal.osp.oidp.aa.configuration;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.authsource.CFGAuthSourceBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import org.w3c.dom.Element;

/**
 * Definition of a NAAF-based authentication source.
 */
public class CFGNaafAuthenticationSource
        extends CFGAuthSourceBase
{
    /**
     * The XML element (tag) name for this element.
     */
    private static final String TAG_NAME = "NaafAuthenticationSource";

    /**
     * The implementation class associated with this configuration class.
     */
    private static final String IMPLEMENTATION_CLASS =
            "internal.osp.oidp.aa.NaafAuthenticationSource";

    /**
     * The factory used to construct instances of this class by parsing the
     * XML configuration.
     */
    private static final XMLBaseFactory<CFGNaafAuthenticationSource> FACTORY =
            new CFGFactoryBase<CFGNaafAuthenticationSource>(TAG_NAME)
            {
                @Override
                public CFGNaafAuthenticationSource newInstance(Element element)
                {
                    // Only this factory can reach the private element constructor, so XML parsing
                    // goes through the factory rather than through a public constructor.
                    return new CFGNaafAuthenticationSource(element);
                }
            };

    /**
     * Retrieves the factory used to construct instances of this class.
     */
    public static XMLBaseFactory<CFGNaafAuthenticationSource> getFactory()
    {
        return FACTORY;
    }

    /**
     * Constructs a new empty instance.
     *
     * @param id the ID
     * @param name the name
     */
    public CFGNaafAuthenticationSource(String id, String name)
    {
        // The tag name is fixed here, so every instance serializes under the same element name
        // that the factory parses.
        super(id, name, TAG_NAME);
    }

    /**
     * Constructs an instance by copying another.
     *
     * @param original the original instance
     */
    public CFGNaafAuthenticationSource(CFGNaafAuthenticationSource original)
    {
        super(original);
    }

    /**
     * Constructs an instance using the given XML tree.
     *
     * @param node the root of the XML tree
     */
    private CFGNaafAuthenticationSource(Element node)
    {
        super(node);
    }

    /**
     * Retrieves the Java class that implements functionality associated with
     * this configuration class.
     *
     * @return the fully qualified class name
     */
    public String getJavaClass()
    {
        // The class is named as a string rather than by class literal, so this configuration class
        // does not need the implementation class at compile time.
        return IMPLEMENTATION_CLASS;
    }
}
