/*
 * Binds the LDAP mapping attribute data, with its search filter, expression and search contexts,
 * to the LDAPMappingAttributeSink element. It also names the service class that carries out the
 * sink, and adds no settings of its own.
 */
package internal.osp.oidp.configuration.attr.sink.ldap;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.attr.mapping.ldap.CFGLDAPMappingAttrDataBase;
import internal.osp.oidp.configuration.attr.sink.CFGAttrSink;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;LDAPMappingAttributeSink&gt;.
 */
public class CFGLDAPMappingAttributeSink
        extends CFGLDAPMappingAttrDataBase
        implements CFGAttrSink
{
    /**
     * Used by the factory to match elements and by the public constructor, so parsed and
     * hand-built instances write the same element name.
     */
    private static final String TAG_NAME = "LDAPMappingAttributeSink";

    /**
     * Only a class name string; nothing in this class loads or checks it.
     */
    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.attributes.ldap.LDAPMappingAttributeSink";

    /**
     * One shared factory; its newInstance is the only outside route to the private element
     * constructor.
     */
    private static final XMLBaseFactory<CFGLDAPMappingAttributeSink> FACTORY = new CFGFactoryBase<CFGLDAPMappingAttributeSink>(TAG_NAME)
    {
        @Override
        public CFGLDAPMappingAttributeSink newInstance(Element element)
        {
            return new CFGLDAPMappingAttributeSink(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGLDAPMappingAttributeSink> getFactory()
    {
        return FACTORY;
    }

    /**
     * Builds a sink that is enabled, with no data source reference, mapping, filter, expression or
     * search contexts.
     */
    public CFGLDAPMappingAttributeSink(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGLDAPMappingAttributeSink(CFGLDAPMappingAttributeSink that)
    {
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGLDAPMappingAttributeSink(Element element)
    {
        super(element);
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        // The same constant for every instance, whatever the configuration holds.
        return IMPLEMENTATION_CLASS;
    }
}
