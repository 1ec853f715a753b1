/*
 * Binds the LDAP mapping attribute data, with search filter, expression and search contexts, to
 * the LDAPMappingAttributeSource element. It also names the service class that reads the
 * attributes, and adds no settings beyond those it inherits.
 */
package internal.osp.oidp.configuration.attr.source.ldap;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.attr.mapping.ldap.CFGLDAPMappingAttrDataBase;
import internal.osp.oidp.configuration.attr.source.CFGAttrSource;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;LDAPMappingAttributeSource&gt;.
 */
public class CFGLDAPMappingAttributeSource
        extends CFGLDAPMappingAttrDataBase
        implements CFGAttrSource
{
    /**
     * Element name matched by the factory and written by instances made through the public
     * constructor.
     */
    private static final String TAG_NAME = "LDAPMappingAttributeSource";

    /**
     * Class name kept as text; getJavaClass returns it as is.
     */
    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.attributes.ldap.LDAPMappingAttributeSource";

    /**
     * The one factory for this element; because the element constructor is private, parsing must
     * use it.
     */
    private static final XMLBaseFactory<CFGLDAPMappingAttributeSource> FACTORY = new CFGFactoryBase<CFGLDAPMappingAttributeSource>(TAG_NAME)
    {
        @Override
        public CFGLDAPMappingAttributeSource newInstance(Element element)
        {
            return new CFGLDAPMappingAttributeSource(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGLDAPMappingAttributeSource> getFactory()
    {
        return FACTORY;
    }

    /**
     * Builds an enabled source with an empty list of search contexts and no filter, expression,
     * mapping or data source reference.
     */
    public CFGLDAPMappingAttributeSource(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGLDAPMappingAttributeSource(CFGLDAPMappingAttributeSource that)
    {
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGLDAPMappingAttributeSource(Element element)
    {
        super(element);
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        // A constant, so it does not change with the configured settings.
        return IMPLEMENTATION_CLASS;
    }
}
