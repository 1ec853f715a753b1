/*
 * Builds an immutable map, created when first needed, from the DER encoding of each signing and
 * encryption certificate in the key library to its paired private key. The private key alias comes
 * from ThumbprintToPrivateKeyMap.CERT_TO_PRIVATE_MAP.
 */
package internal.osp.oidp.service.oauth2;

import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.jose.KeysByThumbprintSelector;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.LazyAllocator;
import internal.osp.framework.OSPKeys;

import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

class CertificateToPrivateKeyMap extends LazyAllocator<Map<byte[], PrivateKey>> {
	CertificateToPrivateKeyMap(final KeyLibrary keyLibrary) {
		super(new HasAllocate<Map<byte[], PrivateKey>>() {
			@Override
			public Map<byte[], PrivateKey> allocate() {
				Map<byte[], PrivateKey> map = null;
				for (String certAlias : CollectionUtil.aggregate(OSPKeys.SIGNING_CERT_ALIASES, OSPKeys.ENCRYPTION_CERT_ALIASES)) {
					X509Certificate x5c = (X509Certificate) keyLibrary.getCertificate(certAlias);
					// Aliases with no certificate in the library are skipped.
					if (x5c == null) {
						continue;
					}
					try {
						byte[] encoded = x5c.getEncoded();
						if (map == null) {
							// byte[] uses identity equality, so the TreeMap matches keys with
							// THUMBPRINT_COMPARATOR; a freshly encoded array could never hit a
							// HashMap entry.
							map = new TreeMap<>(KeysByThumbprintSelector.THUMBPRINT_COMPARATOR);
						}
						map.put(encoded, (PrivateKey) keyLibrary.getKey(ThumbprintToPrivateKeyMap.CERT_TO_PRIVATE_MAP.get(certAlias)));
					} catch (CertificateEncodingException ce) {
						// Ignore
					}
				}
				// When no certificate was found, callers get an empty map rather than null.
				return map == null ? Collections.<byte[], PrivateKey>emptyMap() : Collections.unmodifiableMap(map);
			}
		});
	}
}
