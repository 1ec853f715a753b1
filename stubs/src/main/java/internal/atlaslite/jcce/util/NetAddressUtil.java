// Replaces outside code: the library's IP address text tests, written from its callers.
package internal.atlaslite.jcce.util;

import java.util.regex.Pattern;

/**
 * Tests whether texts are IP address literals (no name lookups).
 */
public final class NetAddressUtil
{
	private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

	private NetAddressUtil() {
	}

	/** @return Whether the text is a dotted IPv4 address. */
	public static boolean isIPv4(String value) {
		return value != null && IPV4.matcher(value.trim()).matches();
	}

	/** @return Whether the text is an IPv6 address (RFC 4291 text forms, optionally in brackets or with a zone). */
	public static boolean isIPv6(String value) {
		if (value == null) {
			return false;
		}
		String v = value.trim();
		if (v.startsWith("[") && v.endsWith("]")) {
			v = v.substring(1, v.length() - 1);
		}
		int zone = v.indexOf('%');
		if (zone >= 0) {
			v = v.substring(0, zone);
		}
		if (v.isEmpty() || v.indexOf(':') < 0) {
			return false;
		}
		int groupsWanted = 8;
		int lastColon = v.lastIndexOf(':');
		String tail = v.substring(lastColon + 1);
		if (tail.indexOf('.') >= 0) {
			if (!isIPv4(tail)) {
				return false;
			}
			v = v.substring(0, lastColon + 1) + "0";
			groupsWanted = 7;
		}
		int doubleColon = v.indexOf("::");
		if (doubleColon >= 0 && v.indexOf("::", doubleColon + 1) >= 0) {
			return false;
		}
		String[] groups = v.split(":", -1);
		int count = 0;
		for (int i = 0; i < groups.length; i++) {
			String g = groups[i];
			if (g.isEmpty()) {
				boolean inDouble = doubleColon >= 0;
				if (!inDouble) {
					return false;
				}
				continue;
			}
			if (g.length() > 4) {
				return false;
			}
			for (int k = 0; k < g.length(); k++) {
				if (Character.digit(g.charAt(k), 16) < 0) {
					return false;
				}
			}
			count++;
		}
		return doubleColon >= 0 ? count < groupsWanted : count == groupsWanted;
	}
}
