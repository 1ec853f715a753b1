/*
 * Holds the WS-Policy namespace as a bare prefix, a colon-suffixed prefix, a URI, and the combined
 * Namespace that AppliesTo is bound to.
 */
package internal.osp.oidp.service.wspolicy;

import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.NamespacePrefix;
import internal.atlaslite.jcce.xml.w3c.NamespaceURI;

public class WSPConstants
{
    public static final NamespacePrefix WSP_NS_PFX_NO_SEMI = NamespacePrefix.get("wsp");

    /**
     * String concatenation uses the prefix object's toString, then appends a colon for building
     * qualified names.
     */
    public static final String WSP_NS_PFX = WSP_NS_PFX_NO_SEMI + ":";

    public static final NamespaceURI WSP_NS_URI = NamespaceURI.get("http://schemas.xmlsoap.org/ws/2004/09/policy");

    public static final Namespace WSP_NS = Namespace.get(WSP_NS_URI, WSP_NS_PFX_NO_SEMI);
}
