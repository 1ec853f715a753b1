// Replaces outside code: the library's table of well-known strings written as short atoms, written from its callers.
package internal.atlaslite.jcce.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A table of well-known strings (class names, identifiers, URIs), each with a number given in
 * the order of registration, so that concise forms can write a short atom instead of the
 * string. Every node must register the same strings in the same order.
 * <p>
 * An atom is '~' followed by the number in base 36. A string that is not registered is written
 * as it is, with a leading '~' doubled so that it cannot be taken for an atom.
 */
public class AtomizedStrings
{
	/** First character of an atom. */
	static final char MARKER = '~';

	private final Map<String, Integer> m_atoms = new HashMap<>();
	private final Map<Integer, String> m_strings = new HashMap<>();
	private int m_nextAtom;

	/**
	 * Gives the string the next number, unless it has one already.
	 *
	 * @param value The string.
	 * @return Its number.
	 */
	public synchronized int register(String value) {
		Integer atom = m_atoms.get(value);
		if (atom == null) {
			atom = m_nextAtom++;
			m_atoms.put(value, atom);
			m_strings.put(atom, value);
		}
		return atom;
	}

	/** Leaves <code>count</code> numbers unused. */
	public synchronized void skip(int count) {
		if (count < 0) {
			throw new IllegalArgumentException("Negative count: " + count);
		}
		m_nextAtom += count;
	}

	/** @return The number the next registered string gets. */
	public synchronized int getNextAtom() {
		return m_nextAtom;
	}

	/**
	 * @param atom The number the next registered string gets.
	 * @throws IllegalArgumentException If it lies before numbers already given.
	 */
	public synchronized void setNextAtom(int atom) {
		if (atom < m_nextAtom) {
			throw new IllegalArgumentException("Atom " + atom + " is already in use (next is " + m_nextAtom + ")");
		}
		m_nextAtom = atom;
	}

	/** @return The atom of a registered string, else the string (a leading '~' doubled); null for null. */
	public synchronized String toAtom(String value) {
		if (value == null) {
			return null;
		}
		Integer atom = m_atoms.get(value);
		if (atom != null) {
			return MARKER + Integer.toString(atom, Character.MAX_RADIX);
		}
		return !value.isEmpty() && value.charAt(0) == MARKER ? MARKER + value : value;
	}

	/**
	 * @return The string of an atom, or the text itself (a leading "~~" read as '~'); null for null.
	 * @throws IllegalArgumentException If the atom is not registered.
	 */
	public synchronized String fromAtom(String atom) {
		if (atom == null || atom.isEmpty() || atom.charAt(0) != MARKER) {
			return atom;
		}
		if (atom.length() > 1 && atom.charAt(1) == MARKER) {
			return atom.substring(1);
		}
		String value = null;
		try {
			value = m_strings.get(Integer.valueOf(atom.substring(1), Character.MAX_RADIX));
		} catch (NumberFormatException e) {
			// not an atom number
		}
		if (value == null) {
			throw new IllegalArgumentException("Unknown atom: " + atom);
		}
		return value;
	}

	/** @return The atoms of the strings, in their order. */
	public Collection<String> toAtoms(Collection<? extends String> values) {
		List<String> result = new ArrayList<>(values.size());
		for (String value : values) {
			result.add(toAtom(value));
		}
		return result;
	}

	/** @return The strings of the atoms, in their order. */
	public Collection<String> fromAtoms(Collection<? extends String> atoms) {
		List<String> result = new ArrayList<>(atoms.size());
		for (String atom : atoms) {
			result.add(fromAtom(atom));
		}
		return result;
	}

	/**
	 * Appends an "atom = string" line for each registered string, in the order of the atoms.
	 *
	 * @param sb Builder to append to.
	 * @param indent Indent level.
	 */
	public synchronized void dumpAtoms(StringBuilder sb, int indent) {
		for (Map.Entry<Integer, String> entry : new java.util.TreeMap<>(m_strings).entrySet()) {
			sb.append(StringUtil.getSpaces(indent)).append(MARKER).append(Integer.toString(entry.getKey(), Character.MAX_RADIX))
				.append(" = ").append(entry.getValue()).append('\n');
		}
	}

	/** @return The registered strings. */
	synchronized Collection<String> registered() {
		return new ArrayList<>(m_atoms.keySet());
	}
}
