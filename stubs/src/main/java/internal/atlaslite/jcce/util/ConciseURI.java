// Replaces outside code: the library's short form of URIs through atomized strings, written from its callers.
package internal.atlaslite.jcce.util;

/**
 * Writes URIs shortly: a registered URI becomes its atom; a URI that starts with a registered
 * one (a base URL) becomes the atom of that base, '+', and the rest. Any other URI is written
 * as {@link AtomizedStrings#toAtom(String)} writes it. Without a table the URI is left as it is.
 */
public final class ConciseURI
{
	private static final char SEPARATOR = '+';

	private ConciseURI() {
	}

	/**
	 * @param strings Table of atoms; may be null.
	 * @param uri The URI; may be null.
	 * @return The short form.
	 */
	public static String toAtomized(AtomizedStrings strings, String uri) {
		if (strings == null || uri == null) {
			return uri;
		}
		String whole = strings.toAtom(uri);
		if (!whole.equals(uri) && whole.charAt(0) == AtomizedStrings.MARKER && whole.charAt(1) != AtomizedStrings.MARKER) {
			return whole;
		}
		String base = null;
		for (String candidate : strings.registered()) {
			if (!candidate.isEmpty() && uri.startsWith(candidate) && (base == null || candidate.length() > base.length())) {
				base = candidate;
			}
		}
		if (base != null) {
			return strings.toAtom(base) + SEPARATOR + uri.substring(base.length());
		}
		return whole;
	}

	/**
	 * @param strings Table of atoms; may be null.
	 * @param value A short form; may be null.
	 * @return The URI.
	 */
	public static String fromAtomized(AtomizedStrings strings, String value) {
		if (strings == null || value == null || value.length() < 2 || value.charAt(0) != AtomizedStrings.MARKER
				|| value.charAt(1) == AtomizedStrings.MARKER) {
			return strings == null ? value : strings.fromAtom(value);
		}
		int separator = value.indexOf(SEPARATOR);
		if (separator < 0) {
			return strings.fromAtom(value);
		}
		return strings.fromAtom(value.substring(0, separator)) + value.substring(separator + 1);
	}
}
