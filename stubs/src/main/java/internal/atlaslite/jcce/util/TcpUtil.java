// Replaces outside code: the library's TCP port helpers, written from its callers.
package internal.atlaslite.jcce.util;

import java.util.Locale;

/**
 * Default ports of schemes.
 */
public final class TcpUtil
{
	private TcpUtil() {
	}

	/**
	 * @param scheme A scheme such as "https", or a protocol such as "HTTP/1.1".
	 * @return Its default port, or -1 when it has none known.
	 */
	private static int getDefaultPort(String scheme) {
		if (scheme == null) {
			return -1;
		}
		String name = scheme.trim().toLowerCase(Locale.ROOT);
		int slash = name.indexOf('/');
		if (slash >= 0) {
			name = name.substring(0, slash);
		}
		switch (name) {
		case "http":
		case "ws":
			return 80;
		case "https":
		case "wss":
			return 443;
		case "ldap":
			return 389;
		case "ldaps":
			return 636;
		case "ftp":
			return 21;
		case "smtp":
			return 25;
		default:
			return -1;
		}
	}

	/**
	 * @param scheme Scheme of the address.
	 * @param port Port of the address; 0 or less when none is given.
	 * @return The port, or the default port of the scheme when none is given.
	 */
	public static int getPort(String scheme, int port) {
		return port > 0 ? port : getDefaultPort(scheme);
	}

	/** @return Whether the port is the default port of the scheme (or none is given). */
	public static boolean isDefaultPort(String scheme, int port) {
		return port <= 0 || port == getDefaultPort(scheme);
	}
}
