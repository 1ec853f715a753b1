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
	 * @param xml An XML form (case ignored), may be null.
	 * @return The value, or this value when it is none of the forms.
	 */
	public TernaryValue fromXml(String xml) {
		for (TernaryValue value : values()) {
			if (value.m_xml.equalsIgnoreCase(xml == null ? null : xml.trim())) {
				return value;
			}
		}
		return this;
	}

	/** @return All values. */
	public TernaryValue[] enumValues() {
		return values();
	}
}
