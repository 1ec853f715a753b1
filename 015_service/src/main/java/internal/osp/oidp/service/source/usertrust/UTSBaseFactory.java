package internal.osp.oidp.service.source.usertrust;

import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;

/**
 * <p>
 * The <code>UTSBaseFactory</code> class is an abstract implementation of a factory
 * for specific OIDC-IDP User Trust source configuration class.
 * </p>
 *
 */
abstract public class UTSBaseFactory<T extends XMLBase>
    extends XMLBaseFactoryImpl<T>
{
    /**
     * Creates a new OIDC-IDP User Trust source XMLBase factory.
     * 
     * @param name the XML tag name
     */
    protected UTSBaseFactory( final String name )
    {
        // Every User Trust Source factory puts its element in the shared UTS namespace, so each
        // subclass supplies only the local tag name.
        super( UTSConstants.UTS_NS, name );
    }
}
