/*
 * Builds, on first use, a read-only map from each known certificate's encoding to its public key.
 * The allocate callback given to LazyAllocator gathers certificates from three sources, in this
 * order: the server's signing and encryption aliases in the key library, each application's
 * enabled key stores, and each application's JWKS. The key is the full DER encoding from
 * getEncoded, not a digest. Because byte arrays have no natural order, the TreeMap relies on
 * THUMBPRINT_COMPARATOR. A later certificate whose key compares equal replaces the earlier entry,
 * and the result is empty but never null when nothing is found.
 */
package internal.osp.oidp.service.oauth2;

import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.jose.KeysByThumbprintSelector;
import internal.atlaslite.jcce.jwk.JWKey;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.LazyAllocator;
import internal.osp.framework.OSPKeys;
import internal.osp.framework.configuration.schema.CFGOKeyStore;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;

import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

class CertificateToPublicKeyMap extends LazyAllocator<Map<byte[], PublicKey>>
{
	CertificateToPublicKeyMap(final OAuth2Protocol protocol, final KeyLibrary keyLibrary)
	{
		super(new LazyAllocator.HasAllocate<Map<byte[], PublicKey>>()
		{
			@Override
			public Map<byte[], PublicKey> allocate()
			{
				// The map stays null until a certificate actually encodes, so a run that finds
				// nothing returns the shared empty map instead of an empty TreeMap.
				Map<byte[], PublicKey> certificateToPublicKey = null;
				// Collect all of our keys first
				for (final String alias : CollectionUtil.aggregate(OSPKeys.SIGNING_CERT_ALIASES,
						OSPKeys.ENCRYPTION_CERT_ALIASES))
				{
					final X509Certificate certificate = (X509Certificate) keyLibrary
							.getCertificate(alias);
					// An alias with no certificate in the library is skipped rather than treated
					// as an error.
					if (certificate == null)
					{
						continue;
					}

					try
					{
						final byte[] thumbprint = certificate.getEncoded();
						if (certificateToPublicKey == null)
						{
							certificateToPublicKey = new TreeMap<byte[], PublicKey>(
									KeysByThumbprintSelector.THUMBPRINT_COMPARATOR);
						}

						certificateToPublicKey.put(thumbprint, certificate.getPublicKey());
					}
					catch (CertificateEncodingException e) // CHECKSTYLE:SUPPRESS
					{
						// Certificates that cannot be encoded are skipped
					}
				}
				// Collect the application keys
					for(CFGOAuth2Application enabledApp : protocol.getApplications())
					{
						// Only enabled key stores contribute, and each is looked up through the
						// client public key alias derived from its key pair alias.
						Iterable<? extends CFGOKeyStore> keyStores = enabledApp.getKeySet().getEnabledKeyStores();
						for(CFGOKeyStore keyStore : keyStores)
						{
							final String publicAlias = protocol.getClientPublicKeyAlias(enabledApp, keyStore.getKeyPairAlias(), null);
							final X509Certificate certificate = (X509Certificate) keyLibrary
									.getCertificate(publicAlias);
							if (certificate == null)
							{
								continue;
							}

							try
							{
								final byte[] thumbprint = certificate.getEncoded();
								if (certificateToPublicKey == null)
								{
									certificateToPublicKey = new TreeMap<byte[], PublicKey>(
											KeysByThumbprintSelector.THUMBPRINT_COMPARATOR);
								}

								certificateToPublicKey.put(thumbprint, certificate.getPublicKey());
							}
							catch (CertificateEncodingException e) // CHECKSTYLE:SUPPRESS
							{
								// Certificates that cannot be encoded are skipped
							}
						}
						// A null JWKS means the application contributes key store certificates
						// only.
						if(enabledApp.getKeySet().getJWKS() != null)
						{
							Collection<? extends JWKey> certificates = enabledApp.getKeySet().getJWKS().getKeys();
							for (JWKey jwk : certificates) 
							{
								// Only keys that yield a public key are considered.
								if (jwk.getPublicKey() != null) // for certificate only
								{

									// Only the first certificate of the chain is mapped, and a key
									// without a chain adds nothing.
									X509Certificate javaCert = CollectionUtil.getFirst(jwk.getCertChain());
									if(javaCert != null)
									{

										try
										{
											final byte[] thumbprint = javaCert.getEncoded();
											if (certificateToPublicKey == null)
											{
												certificateToPublicKey = new TreeMap<byte[], PublicKey>(
														KeysByThumbprintSelector.THUMBPRINT_COMPARATOR);
											}

											certificateToPublicKey.put(thumbprint, javaCert.getPublicKey());
										}
										catch (CertificateEncodingException e) 
										{
											// Certificates that cannot be encoded are skipped
										}
									}
								}
							}	
						}
					}

				// The unmodifiable wrapper stops callers from altering the cached map shared by
				// every later lookup.
				return certificateToPublicKey != null ? Collections
						.unmodifiableMap(certificateToPublicKey) : Collections
						.<byte[], PublicKey> emptyMap();
			}
		});
	}
}
