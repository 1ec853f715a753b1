// Replaces outside code: the library's holder of sensitive octets, written from its callers.
package internal.atlaslite.jcce.security.privacy;

import internal.atlaslite.jcce.crypto.PasswordHolder;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Holds sensitive data (a password, a one-time code) as octets that are handed out only as
 * copies and overwritten when the envelope is closed. Passwords are kept in UTF-8.
 */
public abstract class SensitiveDataEnvelope
	implements AutoCloseable
{
	private final byte[] m_data;

	/**
	 * @param data The octets (copied); null is taken as empty.
	 */
	protected SensitiveDataEnvelope(byte[] data) {
		m_data = data == null ? new byte[0] : data.clone();
	}

	/**
	 * @param password A password; null is taken as empty.
	 */
	protected SensitiveDataEnvelope(CharSequence password) {
		m_data = password == null ? new byte[0] : utf8(CharBuffer.wrap(password));
	}

	/**
	 * @param password A password holder; its password is copied.
	 */
	protected SensitiveDataEnvelope(PasswordHolder password) {
		char[] chars = password == null ? null : password.getPassword();
		m_data = chars == null ? new byte[0] : utf8(CharBuffer.wrap(chars));
	}

	private static byte[] utf8(CharBuffer chars) {
		ByteBuffer bytes = StandardCharsets.UTF_8.encode(chars);
		byte[] result = Arrays.copyOfRange(bytes.array(), bytes.position(), bytes.limit());
		Arrays.fill(bytes.array(), (byte) 0);
		return result;
	}

	/** @return A copy of the data; the caller should clear it after use. */
	public byte[] getData() {
		synchronized (m_data) {
			return m_data.clone();
		}
	}

	/** Overwrites the data with zeros. */
	@Override
	public void close() {
		synchronized (m_data) {
			Arrays.fill(m_data, (byte) 0);
		}
	}
}
