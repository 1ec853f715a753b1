// Replaces outside code: the library's string identifier with an age, written from its callers.
package internal.atlaslite.jcce.collections;

/**
 * An identifier of an object together with the time the object appeared.
 */
public class AgedObjectString
{
	private final String m_id;
	private final long m_created;

	/**
	 * @param id The identifier.
	 * @param created When the object appeared, in milliseconds since 1970.
	 */
	public AgedObjectString(String id, long created) {
		m_id = id;
		m_created = created;
	}

	/** @return The identifier. */
	public String getId() {
		return m_id;
	}

	/** @return Milliseconds since the object appeared. */
	public long getAge() {
		return System.currentTimeMillis() - m_created;
	}
}
