/*
 * Defines namespace and local-name constants for WS-Security. The secext namespace (prefix wsse)
 * covers Security, UsernameToken, Username and Password. The utility namespace (prefix wsu) covers
 * Timestamp, Created and Expires. XML Encryption uses prefix enc. The raw URIs and prefixes stay
 * private, so callers work only with the combined Namespace objects.
 */
package internal.osp.oidp.service.wsse;

import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.NamespacePrefix;
import internal.atlaslite.jcce.xml.w3c.NamespaceURI;

public class WSSEConstants
{
    private static final NamespaceURI WS_SECURITY_URI = NamespaceURI
            .get("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");

    private static final NamespacePrefix WS_SECURITY_NS_PREFIX = NamespacePrefix.get("wsse");

    /**
     * UsernameToken uses this combined namespace to find its element and to read and write its
     * children.
     */
    public static final Namespace WS_SECURITY_NS = Namespace.get(WS_SECURITY_URI, WS_SECURITY_NS_PREFIX);

    public static final String WS_SECURITY_SECURITY = "Security";

    public static final String WS_SECURITY_USERNAMETOKEN = "UsernameToken";

    public static final String WS_SECURITY_USERNAME = "Username";

    public static final String WS_SECURITY_PASSWORD = "Password";

    private static final NamespaceURI WS_SECURITY_UTIL_URI = NamespaceURI
            .get("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");

    private static final NamespacePrefix WS_SECURITY_UTIL_NS_PREFIX = NamespacePrefix.get("wsu");

    /**
     * WSSEUCreated and WSSEUExpires are read and written under this namespace.
     */
    public static final Namespace WS_SECURITY_UTIL_NS = Namespace.get(WS_SECURITY_UTIL_URI,
            WS_SECURITY_UTIL_NS_PREFIX);

    public static final String WS_SECURITY_UTIL_TIMESTAMP = "Timestamp";

    public static final String WS_SECURITY_UTIL_CREATED = "Created";

    public static final String WS_SECURITY_UTIL_EXPIRES = "Expires";

    private static final NamespacePrefix XML_ENC_NS_PREFIX = NamespacePrefix.get("enc");

    private static final NamespaceURI XML_ENC_NS_URI = NamespaceURI.get("http://www.w3.org/2001/04/xmlenc#");

    public static final Namespace XML_ENC_NS = Namespace.get(XML_ENC_NS_URI, XML_ENC_NS_PREFIX);

}
