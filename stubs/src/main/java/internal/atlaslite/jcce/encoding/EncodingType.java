// Replaces outside code: the library's encoding of text values, written from its callers.
package internal.atlaslite.jcce.encoding;

import internal.atlaslite.jcce.xml.HasFromOrdinal;
import internal.atlaslite.jcce.xml.XMLEnum;

/**
 * How a value is encoded in its text form. The XML form is the lower case name.
 */
public enum EncodingType
	implements XMLEnum<EncodingType>, HasFromOrdinal<EncodingType>
{
	NONE("none"),
	BASE64("base64"),
	BASE64URL("base64url"),
	URL("url"),
	HEX("hex"),
	JSON("json"),
	XML("xml");

	private final String m_xml;

	private EncodingType(String xml) {
		m_xml = xml;
	}

	/**
	 * Parses an XML value (case is ignored).
	 *
	 * @param xml The XML value.
	 * @return The matching constant.
	 * @throws IllegalArgumentException If no constant matches.
	 */
	public EncodingType fromXml(String xml) {
		for (EncodingType type : values()) {
			if (type.m_xml.equalsIgnoreCase(xml)) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown encoding: " + xml);
	}

	/** @return The XML value. */
	public String toXml() {
		return m_xml;
	}

	/** @return The constant with the ordinal, or this one when it is out of range. */
	@Override
	public EncodingType fromOrdinal(int ordinal) {
		EncodingType[] all = values();
		return (ordinal >= 0 && ordinal < all.length) ? all[ordinal] : this;
	}

	/** @return All constants. */
	public EncodingType[] enumValues() {
		return values();
	}
}
