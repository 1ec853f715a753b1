// Replaces outside code: the library's authenticator assurance levels (NIST SP 800-63B), written from its callers.
package internal.atlaslite.jcce.security.nist;

import internal.atlaslite.jcce.xml.XMLEnum;

/**
 * Authenticator assurance levels of NIST SP 800-63B with their reauthentication limits: AAL1
 * at least every 30 days, AAL2 every 12 hours or after 30 minutes of inactivity, AAL3 every 12
 * hours or after 15 minutes of inactivity. NONE sets no limits.
 */
public enum AuthenticatorAssuranceLevel
	implements XMLEnum<AuthenticatorAssuranceLevel>
{
	NONE("none", Long.MAX_VALUE / 60000L, Long.MAX_VALUE / 60000L),
	AAL1("aal1", 30L * 24 * 60, 30L * 24 * 60),
	AAL2("aal2", 12L * 60, 30L),
	AAL3("aal3", 12L * 60, 15L);

	private final String m_xml;
	private final long m_maxSessionAge;
	private final long m_maxSessionInactivity;

	private AuthenticatorAssuranceLevel(String xml, long maxSessionAge, long maxSessionInactivity) {
		m_xml = xml;
		m_maxSessionAge = maxSessionAge;
		m_maxSessionInactivity = maxSessionInactivity;
	}

	/** @return The longest a session may last, in minutes. */
	public long getMaxSessionAge() {
		return m_maxSessionAge;
	}

	/** @return The longest a session may stay unused, in minutes. */
	public long getMaxSessionInactivity() {
		return m_maxSessionInactivity;
	}

	/** @return The XML form. */
	public String toXml() {
		return m_xml;
	}

	/**
	 * @param xml An XML form (case ignored).
	 * @return The level.
	 * @throws IllegalArgumentException If it names no level.
	 */
	public AuthenticatorAssuranceLevel fromXml(String xml) {
		for (AuthenticatorAssuranceLevel level : values()) {
			if (level.m_xml.equalsIgnoreCase(xml == null ? null : xml.trim())) {
				return level;
			}
		}
		throw new IllegalArgumentException("Unknown authenticator assurance level: " + xml);
	}

	/** @return All levels. */
	public AuthenticatorAssuranceLevel[] enumValues() {
		return values();
	}
}
