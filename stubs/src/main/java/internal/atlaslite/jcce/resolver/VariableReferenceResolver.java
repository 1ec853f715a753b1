// Replaces outside code: the library's resolver of $variable$ references in texts, written from its callers.
package internal.atlaslite.jcce.resolver;

import java.util.Properties;

/**
 * Texts may refer to properties as <code>$name$</code> (a name of letters, digits, '.', '-' and
 * '_'); <code>$$</code> stands for a literal '$'.
 */
public final class VariableReferenceResolver
{
	private VariableReferenceResolver() {
	}

	private static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_';
	}

	/** @return The end index of the name of a reference starting at <code>start</code> (a '$'), or -1 when there is none. */
	private static int referenceEnd(String value, int start) {
		int i = start + 1;
		while (i < value.length() && isNameChar(value.charAt(i))) {
			i++;
		}
		return i > start + 1 && i < value.length() && value.charAt(i) == '$' ? i : -1;
	}

	/** @return Whether the text holds a reference. */
	public static boolean anyReferences(String value) {
		if (value == null) {
			return false;
		}
		for (int i = 0; i < value.length(); i++) {
			if (value.charAt(i) == '$') {
				if (i + 1 < value.length() && value.charAt(i + 1) == '$') {
					i++;
				} else if (referenceEnd(value, i) > 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Replaces each reference by the value of its property; references to missing properties are
	 * kept as they are, and <code>$$</code> becomes '$'.
	 *
	 * @param value The text; may be null.
	 * @param properties The properties; may be null.
	 * @return The resolved text.
	 */
	public static String resolveReferences(String value, Properties properties) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '$') {
				if (i + 1 < value.length() && value.charAt(i + 1) == '$') {
					sb.append('$');
					i++;
					continue;
				}
				int end = referenceEnd(value, i);
				if (end > 0) {
					String name = value.substring(i + 1, end);
					String replacement = properties == null ? null : properties.getProperty(name);
					sb.append(replacement != null ? replacement : value.substring(i, end + 1));
					i = end;
					continue;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/** @return The text with each '$' doubled, so that it holds no references. */
	public static String escapeReferences(String value) {
		return value == null ? null : value.replace("$", "$$");
	}
}
