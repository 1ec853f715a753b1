// Replaces outside code: the library's helpers that make user supplied text safe for HTML, written from its callers.
package internal.atlaslite.jcce.util;

import java.util.regex.Pattern;

/**
 * Makes user supplied values safe to put into HTML pages.
 */
public final class HtmlUtil
{
	private static final Pattern HEX_COLOR = Pattern.compile("#?([0-9a-fA-F]{3}|[0-9a-fA-F]{4}|[0-9a-fA-F]{6}|[0-9a-fA-F]{8})");
	private static final Pattern FUNCTION_COLOR = Pattern.compile("(rgb|rgba|hsl|hsla)\\(\\s*[0-9.%]+\\s*(,\\s*[0-9.%]+\\s*){2,3}\\)", Pattern.CASE_INSENSITIVE);
	private static final Pattern NAMED_COLOR = Pattern.compile("[a-zA-Z]{3,30}");

	private HtmlUtil() {
	}

	/**
	 * @param color A CSS color: hex digits (with or without '#'), an rgb/rgba/hsl/hsla function or a name.
	 * @return The color ('#' added to hex digits), or null when it is not one of these forms.
	 */
	public static String fixColor(String color) {
		if (color == null) {
			return null;
		}
		String c = color.trim();
		if (HEX_COLOR.matcher(c).matches()) {
			return c.startsWith("#") ? c : "#" + c;
		}
		if (FUNCTION_COLOR.matcher(c).matches() || NAMED_COLOR.matcher(c).matches()) {
			return c;
		}
		return null;
	}

	/**
	 * Escapes the HTML special characters of a text, then turns each allowed tag (such as
	 * "[br]") into its HTML replacement.
	 *
	 * @param value The text.
	 * @param tags Allowed tags.
	 * @param replacements HTML of each tag.
	 * @return HTML that shows the text, with the tags applied.
	 */
	public static String fixTaggedString(String value, String[] tags, String[] replacements) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return StringUtil.replaceSubStrings(sb.toString(), tags, replacements);
	}
}
