// Replaces outside code: the library's three-state boolean, written from its callers.
package internal.atlaslite.jcce.enumerations;

import internal.atlaslite.jcce.xml.XMLEnum;

/**
 * A boolean that may also be undefined. The XML forms are "true", "false" and "undefined".
 */
public enum TernaryValue
	implements XMLEnum<TernaryValue>
{
	TRUE("true"),
	FALSE("false"),
	UNDEFINED("undefined");

	private final String m_xml;

	private TernaryValue(String xml) {
		m_xml = xml;
	}

	/** @return The XML form. */
	public String toXml() {
		return m_xml;
	}

	/**
	 * @param xml An XML form (case ignored).
	 * @return The value.
	 * @throws IllegalArgumentException If it is none of the forms.
	 */
	public TernaryValue fromXml(String xml) {
		for (TernaryValue value : values()) {
			if (value.m_xml.equalsIgnoreCase(xml == null ? null : xml.trim())) {
				return value;
			}
		}
		throw new IllegalArgumentException("Not a ternary value: " + xml);
	}

	/** @return All values. */
	public TernaryValue[] enumValues() {
		return values();
	}
}
