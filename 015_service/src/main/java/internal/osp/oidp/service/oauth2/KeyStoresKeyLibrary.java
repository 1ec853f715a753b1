/*
 * Loads every configured key store once, in the constructor, into two alias maps: one for keys and
 * one for certificate chains. After that it only serves lookups, and addKey is refused. FIPS mode
 * applies only when FipsUtil reports it and no password loader is passed. In that mode, a single
 * FIPS password opens every store and every entry; otherwise each store's own store and key pair
 * passwords are resolved through OSPTrustUtil. Aliases compare without regard to case, so an alias
 * in a later store replaces one with the same name from an earlier store.
 */
package internal.osp.oidp.service.oauth2;

import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.crypto.fips.FipsUtil;
import internal.osp.framework.FipsTrustImpl;
import internal.osp.framework.OSPTrustUtil;
import internal.osp.framework.configuration.PasswordLoader;
import internal.osp.framework.configuration.schema.CFGOKeyStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import javax.security.auth.DestroyFailedException;

public class KeyStoresKeyLibrary implements KeyLibrary
{
	/**
	 * Holds private keys from key pair entries and secret keys, keyed by alias ignoring case.
	 */
	private final Map<String, Key>					m_keys			= new TreeMap<String, Key>(StringUtil.CS_CASE_IGNORE_COMPARATOR);
	/**
	 * Private key entries store their whole chain, while trusted certificate entries store a
	 * one-element array.
	 */
	private final Map<String, X509Certificate[]>	m_certChains	= new TreeMap<String, X509Certificate[]>(StringUtil.CS_CASE_IGNORE_COMPARATOR);

	public KeyStoresKeyLibrary(final Iterable<? extends CFGOKeyStore> keyStores,
			final PasswordLoader keyPairPasswordLoader) throws GeneralSecurityException, IOException
	{
		PasswordHolder fipsKeyPassword = null;
		// Passing a password loader forces the regular path even when FIPS mode is on.
		boolean isFips = FipsUtil.getInstance().isFipsMode() && keyPairPasswordLoader == null;
		try
		{
			if (isFips)
			{
				// Fetched once for all stores and closed in the outer finally block.
				fipsKeyPassword = FipsTrustImpl.getFipsPassword();
			}

			for (final CFGOKeyStore keyStore : keyStores)
			{
				final KeyStore store;
				if (isFips)
				{
					final char[] kspwd = fipsKeyPassword.getPassword();

					store = FipsUtil.getInstance().getFipsKeyStore(new File(keyStore.getKeyStore()), kspwd);
				}
				else
				{
					store = KeyStore.getInstance(keyStore.getType());
					// The try-with-resources block closes both the stream and the store password
					// holder as soon as loading finishes, even if load throws.
					try (final InputStream inputStream = new BufferedInputStream(new FileInputStream(keyStore.getKeyStore()));
							final PasswordHolder ksPwd = OSPTrustUtil.getPassword(keyStore.getKeyStorePassword(), keyPairPasswordLoader);)
					{
						store.load(inputStream, ksPwd.getPassword());
					}

				}

				final KeyStore.PasswordProtection passwordProtection;

				if (isFips)
				{
					// A copy of the FIPS password is handed to the protection object, which is
					// destroyed after this store is read.
					final char[] protectionPassword = Arrays.copyOf(fipsKeyPassword.getPassword(), fipsKeyPassword.getPassword().length);
					passwordProtection = new KeyStore.PasswordProtection(protectionPassword);
				}
				else
				{
					passwordProtection = new KeyStore.PasswordProtection(OSPTrustUtil.getPassword(keyStore.getKeyPairPassword(),
							keyPairPasswordLoader).getPassword());
				}

				try
				{
					// The entry type decides the handling; entries of any other kind are ignored.
					for (final String alias : Collections.list(store.aliases()))
					{
						if (store.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class))
						{
							final KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) store.getEntry(alias, passwordProtection);

							m_keys.put(alias, keyEntry.getPrivateKey());

							// Every chain element is cast to X509Certificate, so a chain holding
							// another certificate type throws ClassCastException.
							final X509Certificate[] x509Chain = new X509Certificate[keyEntry.getCertificateChain().length];
							for (int i = 0; i < keyEntry.getCertificateChain().length; i++)
							{
								x509Chain[i] = (X509Certificate) keyEntry.getCertificateChain()[i];
							}
							m_certChains.put(alias, x509Chain);
						}
						else if (store.entryInstanceOf(alias, KeyStore.TrustedCertificateEntry.class))
						{
							// Trusted certificate entries carry no password, so null protection is
							// passed.
							final KeyStore.TrustedCertificateEntry trustPairEntry = (KeyStore.TrustedCertificateEntry) store.getEntry(alias, null);

							m_certChains.put(alias,
									new X509Certificate[]
									{
										(X509Certificate) trustPairEntry.getTrustedCertificate()
									});
						}
						else if (store.entryInstanceOf(alias, KeyStore.SecretKeyEntry.class))
						{
							final KeyStore.SecretKeyEntry keyEntry = (KeyStore.SecretKeyEntry) store.getEntry(alias, passwordProtection);
							m_keys.put(alias, keyEntry.getSecretKey());
						}
					}
				}
				finally
				{
					try
					{
						// Clears the protection password after each store, whether or not reading
						// its entries succeeded.
						passwordProtection.destroy();
					}
					catch (DestroyFailedException ignore)
					{ // NOSONAR ignore destroy failure
					}
				}
			}
		}
		finally
		{
			// Remains null outside FIPS mode or if fetching the password failed.
			if (fipsKeyPassword != null)
			{
				fipsKeyPassword.close();
			}
		}
	}

	@Override
	public Key getKey(final String alias)
	{
		return m_keys.get(alias);
	}

	@Override
	public void addKey(final Key key, final String alias)
	{
		throw new UnsupportedOperationException("Adding keys not supported in this implementation");
	}

	@Override
	public Certificate getCertificate(final String alias)
	{
		final Certificate[] x509Chain = m_certChains.get(alias);
		// Returns the first chain element, or null when the alias is unknown or its chain is
		// empty.
		return !ArrayUtil.isEmpty(x509Chain) ? x509Chain[0] : null;
	}

	@Override
	public X509Certificate[] getCertificateChain(final String alias)
	{
		// Returns null for an unknown alias.
		return m_certChains.get(alias);
	}

	@Override
	public boolean containsAlias(final String alias)
	{
		// True when the alias is known as a key, as a certificate chain, or both, ignoring case.
		return m_keys.containsKey(alias) || m_certChains.containsKey(alias);
	}

	public Iterable<String> aliases()
	{
		// A new set is built on each call; an alias in both maps, as a private key entry's is,
		// appears once.
		final Collection<String> allAliases = new HashSet<String>(
				CollectionUtil.getHashInitialCapacity(m_keys.keySet().size() + m_certChains.keySet().size()));
		allAliases.addAll(m_keys.keySet());
		allAliases.addAll(m_certChains.keySet());
		return allAliases;
	}

}
