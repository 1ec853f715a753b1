// Replaces outside code: the library's UUID generator (RFC 4122), written from its callers.
package internal.atlaslite.jcce.util.uuid;

import internal.atlaslite.jcce.exception.CoreLimitExceededException;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.UUID;

/**
 * Makes UUIDs as 16 octets. Version 4 UUIDs are random; version 1 UUIDs are made of the time,
 * a clock sequence and a random node address (RFC 4122 section 4.5), up to 10000 in one
 * millisecond.
 */
public final class UUIDFactory
{
	/** 100 ns intervals between 1582-10-15 and 1970-01-01. */
	private static final long GREGORIAN_OFFSET = 0x01B21DD213814000L;

	private static final SecureRandom RANDOM = new SecureRandom();

	private static final UUIDFactory V1 = new UUIDFactory(UUIDVersion.V1);
	private static final UUIDFactory V4 = new UUIDFactory(UUIDVersion.V4);

	private final UUIDVersion m_version;
	private final byte[] m_node = new byte[6];
	private final int m_clockSequence;
	private long m_lastMillis;
	private int m_countInMillis;

	private UUIDFactory(UUIDVersion version) {
		m_version = version;
		RANDOM.nextBytes(m_node);
		m_node[0] |= 0x01;
		m_clockSequence = RANDOM.nextInt(0x4000);
	}

	/** @return The factory of a version. */
	public static UUIDFactory getInstance(UUIDVersion version) {
		return version == UUIDVersion.V1 ? V1 : V4;
	}

	/** @return Whether the version keeps state between UUIDs (the clock sequence of version 1). */
	public static boolean doesVersionRequireState(UUIDVersion version) {
		return version == UUIDVersion.V1;
	}

	/**
	 * @param address An IEEE 802 MAC address.
	 * @throws IllegalArgumentException If it is not six octets.
	 */
	public static void validateHardwareAddress(byte[] address) {
		if (address == null || address.length != 6) {
			throw new IllegalArgumentException("A hardware address must be 6 octets, not " + (address == null ? 0 : address.length));
		}
	}

	/** @return A random UUID in its text form. */
	public static String newRandomUUID() {
		return UUID.randomUUID().toString();
	}

	/** @return The UUID of 16 octets. */
	public static UUID toJava(byte[] octets) {
		if (octets == null || octets.length != 16) {
			throw new IllegalArgumentException("A UUID must be 16 octets");
		}
		ByteBuffer buffer = ByteBuffer.wrap(octets);
		return new UUID(buffer.getLong(), buffer.getLong());
	}

	/** @return The 16 octets of a UUID. */
	public static byte[] fromJava(UUID uuid) {
		return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
	}

	/**
	 * @return A new UUID of this factory's version.
	 * @throws CoreLimitExceededException If more version 1 UUIDs were asked for in one millisecond than the clock can tell apart.
	 */
	public byte[] newUUID() throws CoreLimitExceededException {
		if (m_version == UUIDVersion.V4) {
			return fromJava(UUID.randomUUID());
		}
		long millis = System.currentTimeMillis();
		int count;
		synchronized (this) {
			if (millis > m_lastMillis) {
				m_lastMillis = millis;
				m_countInMillis = 0;
			} else if (m_countInMillis >= 10000) {
				throw new CoreLimitExceededException("Too many version 1 UUIDs requested in one millisecond");
			} else {
				millis = m_lastMillis;
			}
			count = m_countInMillis++;
		}
		long time = millis * 10000L + count + GREGORIAN_OFFSET;
		long msb = ((time & 0xFFFFFFFFL) << 32) | (((time >>> 32) & 0xFFFFL) << 16) | 0x1000L | ((time >>> 48) & 0x0FFFL);
		long node = 0;
		for (byte b : m_node) {
			node = (node << 8) | (b & 0xff);
		}
		long lsb = (((long) (0x8000 | m_clockSequence)) << 48) | node;
		return fromJava(new UUID(msb, lsb));
	}
}
