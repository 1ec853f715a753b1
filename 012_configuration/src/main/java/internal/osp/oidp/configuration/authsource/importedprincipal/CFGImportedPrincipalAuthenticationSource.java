/*
 * Configuration for the imported-principal authentication source. It adds no settings of its own,
 * so reading, copying, writing and validation all come from CFGAuthSourceBase; it only fixes the
 * element name and the name of the implementing class.
 */
package internal.osp.oidp.configuration.authsource.importedprincipal;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.authsource.CFGAuthSourceBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import org.w3c.dom.Element;

/**
 * Configuration element &lt;ImportedPrincipalAuthenticationSource&gt;.
 */
public class CFGImportedPrincipalAuthenticationSource
        extends CFGAuthSourceBase
{
    private static final String TAG_NAME = "ImportedPrincipalAuthenticationSource";

    /**
     * Only getJavaClass returns this name; this class neither loads nor checks it.
     */
    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.source.importedprincipal.ImportedPrincipalAuthenticationSource";

    private static final XMLBaseFactory<CFGImportedPrincipalAuthenticationSource> FACTORY = new CFGFactoryBase<CFGImportedPrincipalAuthenticationSource>(TAG_NAME)
    {
        @Override
        public CFGImportedPrincipalAuthenticationSource newInstance(Element element)
        {
            // The factory is the only way to build an instance from an element, because that
            // constructor is private.
            return new CFGImportedPrincipalAuthenticationSource(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGImportedPrincipalAuthenticationSource> getFactory()
    {
        return FACTORY;
    }

    public CFGImportedPrincipalAuthenticationSource(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGImportedPrincipalAuthenticationSource(CFGImportedPrincipalAuthenticationSource that)
    {
        // This class has no fields of its own, so the base class copy constructor copies
        // everything.
        super(that);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGImportedPrincipalAuthenticationSource(Element element)
    {
        super(element);
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        return IMPLEMENTATION_CLASS;
    }
}
