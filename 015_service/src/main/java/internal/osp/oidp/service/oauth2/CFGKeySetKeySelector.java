/*
 * Turns a configured key set into a JOSE key selector by choosing one backing selector at
 * construction and wrapping it. An inline JWKS takes precedence, then a JWKS URI resolved through
 * the OAuth 2.0 protocol descriptor, and otherwise a selector over the key set's enabled key
 * stores. The key-store selector answers lookups by alias, thumbprint, certificate or public key,
 * falling back to the default signing or encrypting alias when none is given. Every result passes
 * JWA.isKeyFor, so a key unsuited to the algorithm yields null. The URI and key-store cases throw
 * IllegalStateException when the service has no OAuth 2.0 protocol descriptor.
 */
package internal.osp.oidp.service.oauth2;

import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.jose.JOSEKeySelector;
import internal.atlaslite.jcce.jose.JOSEKeySelectorWrapper;
import internal.atlaslite.jcce.jose.JWKeySetSelector;
import internal.atlaslite.jcce.jwa.JWA;
import internal.osp.framework.configuration.schema.CFGOKeyStore;
import internal.osp.oidp.configuration.protocol.oauth2.CFGKeySet;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.crypto.SecretKey;

public class CFGKeySetKeySelector extends JOSEKeySelectorWrapper {

	/**
	 * The static getSelector runs before super, so any exception it throws aborts construction and
	 * no wrapper is created.
	 */
	public CFGKeySetKeySelector(NIDPAuthenticationService nas, CFGKeySet keySet) throws GeneralSecurityException, IOException {
		super(getSelector(nas, keySet));
	}

	private static JOSEKeySelector getSelector(NIDPAuthenticationService nas, CFGKeySet keySet) throws GeneralSecurityException, IOException {
		// A disabled key set is rejected before any key source is examined, even if it holds a
		// JWKS.
		if (!keySet.isEnabled()) {
			throw new IllegalArgumentException("Key set must be enabled");
		}
		
		// If both an inline JWKS and a URI are configured, the inline JWKS is used and the URI is
		// ignored.
		if (keySet.getJWKS() != null) {
			return new JWKeySetSelector(keySet.getJWKS());
		} else if (keySet.getJWKSUri() != null) {
			OAuth2Protocol p = (OAuth2Protocol)nas.getDescriptor(OAuth2Protocol.getProtocolId());
			if (p == null) {
				throw new IllegalStateException("Reading a JWKS from a URI requires enabling the OAuth 2.0 protocol");
			}
			// Fetching and selecting keys from the URI is handed to the protocol descriptor.
			return p.getJwksUriKeySelector(keySet.getJWKSUri());
		} else {
			return new KeyStoreSelector(nas, keySet);
		}
	}

	/**
	 * Key-store backed selector; the lookup maps built in its constructor all share one key
	 * library.
	 */
	private static class KeyStoreSelector implements JOSEKeySelector {

		private final KeyLibrary m_keyLibrary;
		private final String m_defaultSigningKeyAlias;
		private final String m_defaultEncryptingKeyAlias;
		private final CertificateToPrivateKeyMap m_certToPrivateKey;
		private final CertificateToPublicKeyMap m_certToPublicKey;
		private final PublicKeyDerToPrivateKeyMap m_publicDerToPrivateKey;
		private final PublicKeyDerToPublicKeyMap m_publicDerToPublicKey;
		private final ThumbprintToPrivateKeyMap m_thumbprintToPrivateKey;
		private final ThumbprintToPublicKeyMap m_thumbPrintToPublicKey;
		
		KeyStoreSelector(NIDPAuthenticationService nas, CFGKeySet keySet) throws GeneralSecurityException, IOException {
			// The descriptor is checked first because the three public-key maps below need it.
			OAuth2Protocol p = (OAuth2Protocol)nas.getDescriptor(OAuth2Protocol.getProtocolId());
			if (p == null) {
				throw new IllegalStateException("This class may only be used in conjunction with the OAuth2 protocol");
			}

			// Key store passwords come from the tenant's password loader.
			m_keyLibrary = new KeyStoresKeyLibrary(keySet.getEnabledKeyStores(), nas.getTenant().getPasswordLoader());
			
			String preferredSigningKey = null;
			String preferredEncryptingKey = null;
			
			// An alias stays null when the key set has no store for that use; the single-argument
			// lookups then pass a null alias to the key library.
			CFGOKeyStore signingKeyStore = keySet.getKeyStore(CFGOKeyStore.KeyStoreUse.SIGNING);
			if (signingKeyStore != null) {
				preferredSigningKey = signingKeyStore.getKeyPairAlias();
			}

			CFGOKeyStore encryptingKeyStore = keySet.getKeyStore(CFGOKeyStore.KeyStoreUse.ENCRYPTING);
			if (encryptingKeyStore != null) {
				preferredEncryptingKey = encryptingKeyStore.getKeyPairAlias();
			}
			
			m_defaultSigningKeyAlias = preferredSigningKey;
			m_defaultEncryptingKeyAlias = preferredEncryptingKey;
			
			// The six maps are keyed by certificate encoding, public key DER or thumbprint; their
			// get() supplies the map used by the matching lookup method below.
			m_certToPrivateKey = new CertificateToPrivateKeyMap(m_keyLibrary);
			m_certToPublicKey = new CertificateToPublicKeyMap(p, m_keyLibrary);
			m_publicDerToPrivateKey = new PublicKeyDerToPrivateKeyMap(m_keyLibrary);
			m_publicDerToPublicKey = new PublicKeyDerToPublicKeyMap(p, m_keyLibrary);
			m_thumbprintToPrivateKey = new ThumbprintToPrivateKeyMap(m_keyLibrary);
			m_thumbPrintToPublicKey = new ThumbprintToPublicKeyMap(p, m_keyLibrary);
		}
		
		protected KeyLibrary getKeyLibrary() {
			return m_keyLibrary;
		}
		
		public PublicKey getPublicKey(String algorithm) {
			// Signature algorithms use the default signing alias and all others use the default
			// encrypting alias, e.g. "RS256" reads from the signing store and "RSA-OAEP" from the
			// encrypting store.
			if (JWA.isSignatureAlgorithm(algorithm)) {
				return getPublicKey(algorithm, m_defaultSigningKeyAlias);
			}
			return getPublicKey(algorithm, m_defaultEncryptingKeyAlias);
		}

		@Override
		public PublicKey getPublicKey(String algorithm, String alias) {
			// The key comes from the alias's certificate, so an alias with no certificate yields
			// null.
			Certificate cert = getKeyLibrary().getCertificate(alias);
			if (cert != null) {
				PublicKey publicKey = cert.getPublicKey();
				if (JWA.isKeyFor(algorithm, publicKey)) {
					return publicKey;
				}
			}
			return null;
		}

		@Override
		public PublicKey getPublicKey(String algorithm, byte[] thumbprint) {
			// Lookups by thumbprint, certificate or public key read a prebuilt map, then check
			// that the key suits the algorithm.
			PublicKey publicKey = m_thumbPrintToPublicKey.get().get(thumbprint);
			if (publicKey != null && JWA.isKeyFor(algorithm, publicKey)) {
				return publicKey;
			}
			return null;
		}

		@Override
		public PublicKey getPublicKey(String algorithm, X509Certificate x5c) {
			byte [] encoded;
			try {
				// A certificate that cannot be encoded cannot be used as a map key, so it is
				// treated as not found.
				encoded = x5c.getEncoded();
			} catch (CertificateEncodingException ce) {
				return null;
			}
			PublicKey publicKey = m_certToPublicKey.get().get(encoded);
			if (publicKey != null && JWA.isKeyFor(algorithm, publicKey)) {
				return publicKey;
			}
			return null;
		}

		@Override
		public PublicKey getPublicKey(String algorithm, PublicKey publicKey) {
			// The caller's key is used only to find the stored key by its DER encoding; the stored
			// key is returned, and a key with no encoding yields null.
			byte[] encoded = publicKey.getEncoded();
			PublicKey key = null;
			if (encoded != null) {
				key = m_publicDerToPublicKey.get().get(encoded);
				if (key != null && JWA.isKeyFor(algorithm, key)) {
					return key;
				}
			}
			return null;
		}

		public PrivateKey getPrivateKey(String algorithm) {
			if (JWA.isSignatureAlgorithm(algorithm)) {
				return getPrivateKey(algorithm, m_defaultSigningKeyAlias);
			}
			return getPrivateKey(algorithm, m_defaultEncryptingKeyAlias);
		}

		public PrivateKey getPrivateKey(String algorithm, String alias) {
			Key key = getKeyLibrary().getKey(alias);
			// The instanceof check keeps an alias that names a secret key, or no key, from being
			// returned as a private key.
			if (key instanceof PrivateKey && JWA.isKeyFor(algorithm, key)) {
				return (PrivateKey) key;
			}
			return null;
		}

		public PrivateKey getPrivateKey(String algorithm, byte[] thumbprint) {
			PrivateKey privateKey = m_thumbprintToPrivateKey.get().get(thumbprint);
			if (privateKey != null && JWA.isKeyFor(algorithm, privateKey)) {
				return privateKey;
			}
			return null;
		}

		public PrivateKey getPrivateKey(String algorithm, X509Certificate x5c) {
			byte [] encoded;
			try {
				encoded = x5c.getEncoded();
			} catch (CertificateEncodingException ce) {
				return null;
			}
			PrivateKey privateKey = m_certToPrivateKey.get().get(encoded);
			if (privateKey != null && JWA.isKeyFor(algorithm, privateKey)) {
				return privateKey;
			}
			return null;
		}

		public PrivateKey getPrivateKey(String algorithm, PublicKey publicKey) {
			byte[] encoded = publicKey.getEncoded();
			PrivateKey key = null;
			if (encoded != null) {
				key = m_publicDerToPrivateKey.get().get(encoded);
				if (key != null && JWA.isKeyFor(algorithm, key)) {
					return key;
				}
			}
			return null;
		}

		/**
		 * No default symmetric key exists, so only the alias overload can return one.
		 */
		public SecretKey getSymmetricKey(String algorithm) {
			return null;
		}

		public SecretKey getSymmetricKey(String algorithm, String alias) {
			Key key = getKeyLibrary().getKey(alias);
			if (key instanceof SecretKey && JWA.isKeyFor(algorithm, key)) {
				return (SecretKey) key;
			}
			return null;
		}
	}
}
