/*
 * Configures a KerberosTokenAuthentication element that has no settings of its own: the factory
 * and constructors only pass through to CFGContractExecutableBase, and getJavaClass names the
 * implementing class. Validation, writing and string building are therefore all inherited
 * unchanged.
 */
package internal.osp.oidp.configuration.auth.spnego;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.xml.schema.CFGContractExecutableBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.Collections;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;KerberosTokenAuthentication&gt;.
 */
public class CFGKerberosTokenAuthentication
        extends CFGContractExecutableBase
{
    private static final String TAG_NAME = "KerberosTokenAuthentication";

    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.authentication.classes.spnego.KerberosTokenClass";

    /**
     * Maps the KerberosTokenAuthentication tag to the private element constructor, its only
     * caller.
     */
    private static final XMLBaseFactory<CFGKerberosTokenAuthentication> FACTORY = new CFGFactoryBase<CFGKerberosTokenAuthentication>(TAG_NAME)
    {
        @Override
        public CFGKerberosTokenAuthentication newInstance(Element element)
        {
            return new CFGKerberosTokenAuthentication(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGKerberosTokenAuthentication> getFactory()
    {
        return FACTORY;
    }

    public CFGKerberosTokenAuthentication(String id, String displayName)
    {
        super(id, displayName, Collections.emptyList(), TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGKerberosTokenAuthentication(CFGKerberosTokenAuthentication that)
    {
        // There are no fields here, so copying is left entirely to the parent.
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGKerberosTokenAuthentication(Element element)
    {
        // Passes the same empty list as the public constructor.
        super(element, Collections.emptyList());
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        // Returns the class name as a string; nothing here loads it.
        return IMPLEMENTATION_CLASS;
    }
}
