// Replaces outside code: the library's User-Agent reader, written from its callers.
package internal.atlaslite.jcce.browser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a User-Agent header tells about the browser: its kind, version and operating system.
 */
public class Browser
{
	/** Kinds of browsers. */
	public enum BrowserType
	{
		EDGE, OPERA, CHROME, FIREFOX, SAFARI, INTERNET_EXPLORER, UC_BROWSER, UNKNOWN;
	}

	/** Kinds of operating systems. */
	public enum OperatingSystemType
	{
		WINDOWS, IOS, MAC_OS, ANDROID, CHROME_OS, LINUX, UNKNOWN;
	}

	private static final Pattern IOS_VERSION = Pattern.compile("\\(i(?:Phone|Pad|Pod)[^)]*OS (\\d+)[_.]");
	private static final Pattern MAC_VERSION = Pattern.compile("Mac OS X (\\d+)[_.](\\d+)");
	private static final Pattern UC_VERSION = Pattern.compile("UCBrowser/(\\d+)\\.(\\d+)\\.(\\d+)");

	private final String m_userAgent;
	private final BrowserType m_type;
	private final OperatingSystemType m_os;
	private final int m_major;
	private final int m_minor;

	/**
	 * @param userAgent The User-Agent header; may be null.
	 */
	public Browser(String userAgent) {
		m_userAgent = userAgent == null ? "" : userAgent;
		String ua = m_userAgent;
		String versionToken;
		if (ua.contains("Edg/") || ua.contains("Edge/") || ua.contains("EdgA/") || ua.contains("EdgiOS/")) {
			m_type = BrowserType.EDGE;
			versionToken = ua.contains("Edge/") ? "Edge/" : ua.contains("EdgA/") ? "EdgA/" : ua.contains("EdgiOS/") ? "EdgiOS/" : "Edg/";
		} else if (ua.contains("OPR/") || ua.contains("Opera")) {
			m_type = BrowserType.OPERA;
			versionToken = ua.contains("OPR/") ? "OPR/" : "Version/";
		} else if (ua.contains("UCBrowser/")) {
			m_type = BrowserType.UC_BROWSER;
			versionToken = "UCBrowser/";
		} else if (ua.contains("Firefox/") || ua.contains("FxiOS/")) {
			m_type = BrowserType.FIREFOX;
			versionToken = ua.contains("FxiOS/") ? "FxiOS/" : "Firefox/";
		} else if (ua.contains("Chrome/") || ua.contains("CriOS/") || ua.contains("Chromium/")) {
			m_type = BrowserType.CHROME;
			versionToken = ua.contains("CriOS/") ? "CriOS/" : ua.contains("Chromium/") ? "Chromium/" : "Chrome/";
		} else if (ua.contains("Safari/") && ua.contains("Version/")) {
			m_type = BrowserType.SAFARI;
			versionToken = "Version/";
		} else if (ua.contains("MSIE ") || ua.contains("Trident/")) {
			m_type = BrowserType.INTERNET_EXPLORER;
			versionToken = ua.contains("MSIE ") ? "MSIE " : "rv:";
		} else {
			m_type = BrowserType.UNKNOWN;
			versionToken = null;
		}
		int[] version = versionToken == null ? new int[] {0, 0} : readVersion(ua, versionToken);
		m_major = version[0];
		m_minor = version[1];

		if (ua.contains("iPhone") || ua.contains("iPad") || ua.contains("iPod")) {
			m_os = OperatingSystemType.IOS;
		} else if (ua.contains("Android")) {
			m_os = OperatingSystemType.ANDROID;
		} else if (ua.contains("Windows")) {
			m_os = OperatingSystemType.WINDOWS;
		} else if (ua.contains("CrOS")) {
			m_os = OperatingSystemType.CHROME_OS;
		} else if (ua.contains("Mac OS X") || ua.contains("Macintosh")) {
			m_os = OperatingSystemType.MAC_OS;
		} else if (ua.contains("Linux") || ua.contains("X11")) {
			m_os = OperatingSystemType.LINUX;
		} else {
			m_os = OperatingSystemType.UNKNOWN;
		}
	}

	private static int[] readVersion(String ua, String token) {
		int at = ua.indexOf(token);
		int[] result = {0, 0};
		if (at < 0) {
			return result;
		}
		int i = at + token.length();
		for (int part = 0; part < 2; part++) {
			int start = i;
			while (i < ua.length() && Character.isDigit(ua.charAt(i))) {
				i++;
			}
			if (i == start) {
				break;
			}
			result[part] = Integer.parseInt(ua.substring(start, Math.min(i, start + 9)));
			if (i >= ua.length() || ua.charAt(i) != '.') {
				break;
			}
			i++;
		}
		return result;
	}

	/** @return Whether the client is a web browser (a known browser, or an agent that presents itself as "Mozilla/"). */
	public boolean isBrowser() {
		return m_type != BrowserType.UNKNOWN || m_userAgent.startsWith("Mozilla/");
	}

	/** @return The kind of browser. */
	public BrowserType getBrowserType() {
		return m_type;
	}

	/** @return The operating system. */
	public OperatingSystemType getOperatingSystemType() {
		return m_os;
	}

	/** @return The major version of the browser; 0 when unknown. */
	public int getBrowserMajorVersion() {
		return m_major;
	}

	/** @return The minor version of the browser; 0 when unknown. */
	public int getBrowserMinorVersion() {
		return m_minor;
	}

	/**
	 * Tells browsers that reject or misread cookies with SameSite=None: all browsers on iOS 12,
	 * Safari and embedded browsers on macOS 10.14, Chrome (Chromium) 51 to 66 and UC Browser
	 * before 12.13.2.
	 *
	 * @return Whether SameSite=None must not be sent to this browser.
	 */
	public boolean isDoNotSendSameSiteNone() {
		Matcher ios = IOS_VERSION.matcher(m_userAgent);
		if (ios.find() && "12".equals(ios.group(1))) {
			return true;
		}
		Matcher mac = MAC_VERSION.matcher(m_userAgent);
		if (mac.find() && "10".equals(mac.group(1)) && "14".equals(mac.group(2))
				&& (m_type == BrowserType.SAFARI || m_type == BrowserType.UNKNOWN && m_userAgent.contains("AppleWebKit/"))) {
			return true;
		}
		if (m_type == BrowserType.CHROME && m_major >= 51 && m_major <= 66) {
			return true;
		}
		if (m_type == BrowserType.UC_BROWSER) {
			Matcher uc = UC_VERSION.matcher(m_userAgent);
			if (uc.find()) {
				int major = Integer.parseInt(uc.group(1));
				int minor = Integer.parseInt(uc.group(2));
				int build = Integer.parseInt(uc.group(3));
				return major < 12 || major == 12 && (minor < 13 || minor == 13 && build < 2);
			}
		}
		return false;
	}
}
