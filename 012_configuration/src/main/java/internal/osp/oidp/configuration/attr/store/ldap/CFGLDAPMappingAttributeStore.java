/*
 * Binds the LDAP mapping attribute data, with search filter, expression and search contexts, to
 * the LDAPMappingAttributeStore element. It also names the service class that performs the store,
 * and adds no settings beyond those it inherits.
 */
package internal.osp.oidp.configuration.attr.store.ldap;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.attr.mapping.ldap.CFGLDAPMappingAttrDataBase;
import internal.osp.oidp.configuration.attr.store.CFGAttrStore;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;LDAPMappingAttributeStore&gt;.
 */
public class CFGLDAPMappingAttributeStore
        extends CFGLDAPMappingAttrDataBase
        implements CFGAttrStore
{
    /**
     * Element name used for parsing through the factory and for writing instances from the public
     * constructor.
     */
    private static final String TAG_NAME = "LDAPMappingAttributeStore";

    /**
     * Class name as text only; getJavaClass hands it out unchanged.
     */
    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.attributes.ldap.LDAPMappingAttributeStore";

    /**
     * Single factory for this element; it is the only outside way to reach the private element
     * constructor.
     */
    private static final XMLBaseFactory<CFGLDAPMappingAttributeStore> FACTORY = new CFGFactoryBase<CFGLDAPMappingAttributeStore>(TAG_NAME)
    {
        @Override
        public CFGLDAPMappingAttributeStore newInstance(Element element)
        {
            return new CFGLDAPMappingAttributeStore(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGLDAPMappingAttributeStore> getFactory()
    {
        return FACTORY;
    }

    /**
     * Builds an enabled store with an empty context list and no filter, expression, mapping or
     * data source reference.
     */
    public CFGLDAPMappingAttributeStore(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGLDAPMappingAttributeStore(CFGLDAPMappingAttributeStore that)
    {
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGLDAPMappingAttributeStore(Element element)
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
