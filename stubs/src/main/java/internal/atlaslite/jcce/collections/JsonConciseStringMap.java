// Replaces outside code: the library's string map read from JSON with atomized strings, written from its callers.
package internal.atlaslite.jcce.collections;

import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.util.AtomizedStrings;

/**
 * A {@link JsonStringMap} whose JSON form may hold atoms of well-known strings in place of names
 * and values.
 */
public class JsonConciseStringMap
	extends JsonStringMap
{
	private static final long serialVersionUID = 1L;

	private final transient AtomizedStrings m_atoms;

	/**
	 * @param atoms Table of atoms.
	 */
	public JsonConciseStringMap(AtomizedStrings atoms) {
		m_atoms = atoms;
	}

	/**
	 * @param json The JSON form.
	 * @param atoms Table of atoms.
	 * @return The map.
	 * @throws JSONParseException If the text is not such JSON.
	 */
	public static JsonConciseStringMap fromJson(String json, AtomizedStrings atoms) throws JSONParseException {
		JsonConciseStringMap result = new JsonConciseStringMap(atoms);
		result.read(json);
		return result;
	}

	@Override
	protected String encode(String value) {
		return m_atoms == null ? value : m_atoms.toAtom(value);
	}

	@Override
	protected String decode(String value) {
		return m_atoms == null ? value : m_atoms.fromAtom(value);
	}
}
