// Replaces outside code: the library's key store file loader, written from its callers.
package internal.atlaslite.jcce.util;

import internal.atlaslite.jcce.crypto.PasswordHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Locale;

/**
 * What is needed to load a key store file: the file, its password and its type. The password
 * is copied, so the holder it came from may be closed.
 */
public class LoadKeyStoreParams
{
	private final File m_file;
	private final char[] m_password;
	private final String m_type;

	/**
	 * @param file The key store file.
	 * @param password Its password; may be null.
	 * @param type Key store type; inferred from the file name when not given.
	 */
	public LoadKeyStoreParams(File file, PasswordHolder password, String type) {
		m_file = file;
		char[] chars = password == null ? null : password.getPassword();
		m_password = chars == null ? null : chars.clone();
		m_type = StringUtil.isDefined(type) ? type : inferType(file.getName());
	}

	/**
	 * @param fileName A key store file name.
	 * @return PKCS12 for .p12 and .pfx, JKS for .jks, JCEKS for .jceks, else the default type of the runtime.
	 */
	public static String inferType(String fileName) {
		String name = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
		if (name.endsWith(".p12") || name.endsWith(".pfx")) {
			return "PKCS12";
		}
		if (name.endsWith(".jks")) {
			return "JKS";
		}
		if (name.endsWith(".jceks")) {
			return "JCEKS";
		}
		return KeyStore.getDefaultType();
	}

	/**
	 * @return The loaded key store.
	 * @throws KeyStoreException If the file cannot be read or is not a key store of the type.
	 */
	public KeyStore getKeyStore() throws KeyStoreException {
		KeyStore keyStore = KeyStore.getInstance(m_type);
		try (InputStream in = new FileInputStream(m_file)) {
			keyStore.load(in, m_password);
		} catch (IOException | GeneralSecurityException e) {
			throw new KeyStoreException("Cannot load key store " + m_file, e);
		}
		return keyStore;
	}
}
