// Replaces outside code: the library's reversible obfuscation of short strings, written from its callers.
package internal.atlaslite.jcce.encoding;

import internal.atlaslite.jcce.util.HexUtil;

import java.nio.charset.StandardCharsets;

/**
 * A string together with an obfuscated form of it. The obfuscated form hides the text from a
 * casual reader (it is not encryption): the UTF-8 octets are mixed with a fixed key stream and
 * written as lower case hex, so it holds only the characters 0-9 and a-f.
 */
public final class ObfuscatedString
{
	private static final byte[] KEY = "w9#Lq2!xV7pZ@e4K".getBytes(StandardCharsets.US_ASCII);

	private final String m_clearText;
	private final String m_cipherText;

	private ObfuscatedString(String clearText, String cipherText) {
		m_clearText = clearText;
		m_cipherText = cipherText;
	}

	/**
	 * @param clearText The text.
	 * @return The pair for the text.
	 */
	public static ObfuscatedString fromClearText(String clearText) {
		return new ObfuscatedString(clearText, HexUtil.bytesToHex(mix(clearText.getBytes(StandardCharsets.UTF_8))));
	}

	/**
	 * @param cipherText An obfuscated form.
	 * @return The pair for the form.
	 * @throws IllegalArgumentException If the form is not one made by this class.
	 */
	public static ObfuscatedString fromCipherText(String cipherText) {
		if (cipherText == null || cipherText.length() % 2 != 0) {
			throw new IllegalArgumentException("Not an obfuscated string: " + cipherText);
		}
		for (int i = 0; i < cipherText.length(); i++) {
			if (!HexUtil.isHexChar(cipherText.charAt(i))) {
				throw new IllegalArgumentException("Not an obfuscated string: " + cipherText);
			}
		}
		return new ObfuscatedString(new String(mix(HexUtil.hexToBytes(cipherText)), StandardCharsets.UTF_8), cipherText);
	}

	/** @return The text. */
	public String getClearText() {
		return m_clearText;
	}

	/** @return The obfuscated form. */
	public String getCipherText() {
		return m_cipherText;
	}

	private static byte[] mix(byte[] data) {
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			result[i] = (byte) (data[i] ^ KEY[i % KEY.length] ^ (i * 31));
		}
		return result;
	}
}
