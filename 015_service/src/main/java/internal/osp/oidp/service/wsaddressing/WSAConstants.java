/*
 * Holds the WS-Addressing namespace prefix and two namespace URIs. WSA_NS_URI selects the 1.0 URI,
 * and WSA_NS combines it with the prefix for the schema classes in this package.
 */
package internal.osp.oidp.service.wsaddressing;

import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.NamespacePrefix;
import internal.atlaslite.jcce.xml.w3c.NamespaceURI;

public class WSAConstants
{
	public static final NamespacePrefix WSA_NS_PFX_NO_SEMI = NamespacePrefix.get("wsa");
	/**
	 * Holds the prefix text followed by a colon, for use where a qualified-name prefix string is
	 * needed.
	 */
	public static final String WSA_NS_PFX = WSA_NS_PFX_NO_SEMI + ":";
	public static final NamespaceURI WSA_NS_URI_0_1 = NamespaceURI.get("http://schemas.xmlsoap.org/ws/2004/08/addressing");
	public static final NamespaceURI WSA_NS_URI_1_0 = NamespaceURI.get("http://www.w3.org/2005/08/addressing");
	public static final NamespaceURI WSA_NS_URI = WSA_NS_URI_1_0;
	public static final Namespace WSA_NS = Namespace.get(WSA_NS_URI, WSA_NS_PFX_NO_SEMI);
}
