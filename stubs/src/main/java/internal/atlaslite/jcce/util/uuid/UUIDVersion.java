// Replaces outside code: the library's UUID versions (RFC 4122), written from its callers.
package internal.atlaslite.jcce.util.uuid;

import internal.atlaslite.jcce.xml.XMLEnum;

/**
 * UUID versions; the XML form is the version number.
 */
public enum UUIDVersion
	implements XMLEnum<UUIDVersion>
{
	/** Time and node based. */
	V1("1"),
	/** Random. */
	V4("4");

	private final String m_xml;

	private UUIDVersion(String xml) {
		m_xml = xml;
	}

	/** @return The version number. */
	public String toXml() {
		return m_xml;
	}

	/**
	 * @param xml A version number, with or without a leading 'V'.
	 * @return The version.
	 * @throws IllegalArgumentException If it names no known version.
	 */
	public UUIDVersion fromXml(String xml) {
		String v = xml == null ? "" : xml.trim();
		if (v.startsWith("V") || v.startsWith("v")) {
			v = v.substring(1);
		}
		for (UUIDVersion version : values()) {
			if (version.m_xml.equals(v)) {
				return version;
			}
		}
		throw new IllegalArgumentException("Unknown UUID version: " + xml);
	}

	/** @return All versions. */
	public UUIDVersion[] enumValues() {
		return values();
	}
}
