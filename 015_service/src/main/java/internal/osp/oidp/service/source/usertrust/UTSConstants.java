package internal.osp.oidp.service.source.usertrust;

import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.NamespacePrefix;
import internal.atlaslite.jcce.xml.w3c.NamespaceURI;

/**
 * Class containing the OIDP User Trust Source constants
 *
 */
public class UTSConstants
{
    /** The OIDP User Trust Source XML namespace prefix */
    private static final NamespacePrefix UTS_NS_PFX_NO_SEMI = NamespacePrefix.get( "oidputs" );

    /** The OIDP User Trust Source XML namespace URI */
    private static final NamespaceURI UTS_NS_URI = NamespaceURI.get( "uri.oidp.xml.uts.04.2014" );

    /** The OIDP User Trust Source XML namespace */
    public static final Namespace UTS_NS = Namespace.get( UTS_NS_URI, UTS_NS_PFX_NO_SEMI );
}
