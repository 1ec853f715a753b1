/*
 * Supplies the keys needed to verify or decrypt an OAuth2 token. Public keys are found only by key
 * id and only for signature algorithms. Private keys are found by key id, certificate thumbprint,
 * certificate or public key through protocol lookups. Symmetric keys come only from the secret of
 * the non-public client named in the protected header. Each returned key is first checked to fit
 * the requested algorithm, and any miss gives null.
 */
package internal.osp.oidp.service.oauth2.token.jwt;

import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.jose.JOSEHeader;
import internal.atlaslite.jcce.jose.JOSEKeySelector;
import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPKeys;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Client;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.ContentEncryptionAlgorithm;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.KeyManagementAlgorithm;
import internal.osp.oidp.service.oauth2.OAuth2Protocol;
import internal.osp.oidp.service.oauth2.token.OAuth2Token;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.crypto.SecretKey;

public class OAuth2TokenKeySelector extends OAuth2JOSEBase implements JOSEKeySelector {

	public OAuth2TokenKeySelector(OAuth2Protocol protocol, KeyLibrary keys, OAuth2Token.Type expectedType, JOSEHeader protectedHeader) {
		super(protocol, keys, expectedType, protectedHeader);
	}
	
	/** Keys are only looked up by key id. **/
	public PublicKey getPublicKey(String alg) {
		return null;
	}
	
	/**
	 * The key id is turned into a signing alias. Only aliases in the signing certificate set are
	 * used, and the certificate's public key must fit alg.
	 */
	@Override
	public PublicKey getPublicKey(String alg, String kid) {
		if (JWA.isSignatureAlgorithm(alg)) {
			final String alias = getProtocol().getAliasFromSigningKeyId(kid);
			if (OSPKeys.SIGNING_CERT_ALIASES.contains(alias)) {
				final X509Certificate cert = (X509Certificate)getKeys().getCertificate(alias);
				if (cert != null) {
					final PublicKey k = cert.getPublicKey();
					if (JWA.isKeyFor(alg, k))
						return k;
				}
			}
		}
		return null;
	}

	/**
	 * Keys named by thumbprint, certificate or embedded key are never used for verification, so
	 * these overloads return null.
	 */
	@Override
	public PublicKey getPublicKey(String alg, byte[] kx5t256) {
		return null;
	}

	@Override
	public PublicKey getPublicKey(String alg, X509Certificate x5c) {
		return null;
	}

	@Override
	public PublicKey getPublicKey(String alg, PublicKey key) {
		return null;
	}
	
	public PrivateKey getPrivateKey(String alg) {
		return null;
	}
	
	public PrivateKey getPrivateKey(String alg, String kid) {
		if (JWA.isKeyWrappingAlgorithm(alg) || JWA.isKeyAgreementAlgorithm(alg)) {
			final String alias = getProtocol().getAliasFromEncryptionKeyId(kid);
			if (OSPKeys.ENCRYPTION_CERT_ALIASES.contains(alias)) {
				// An alias of internal.osp.framework.enc-cert reads the key at
				// internal.osp.framework.enc-pk; any other encryption certificate alias reads
				// internal.osp.framework.enc-pk-aged.
				final String pkAlias;
				if ("internal.osp.framework.enc-cert".equals(alias))
					pkAlias = "internal.osp.framework.enc-pk";
				else
					pkAlias = "internal.osp.framework.enc-pk-aged";
				final PrivateKey k = (PrivateKey)getKeys().getKey(pkAlias);
				return k != null && JWA.isKeyFor(alg, k) ? k : null;
			}
		}
		return null;
	}

	public PrivateKey getPrivateKey(String alg, byte[] kx5t256) {
		// Looks the thumbprint bytes up in the protocol's thumbprint map; a key that is found but
		// doesn't fit alg is dropped.
		final PrivateKey privateKey = (PrivateKey)getProtocol().getThumbprintToPrivateKeyMap().get(kx5t256);
		return privateKey != null && JWA.isKeyFor(alg, privateKey) ? privateKey : null;
	}
	
	public PrivateKey getPrivateKey(String alg, X509Certificate x5c) {
		try {	
			// The certificate's encoded bytes are the lookup key; if the certificate can't be
			// encoded, the method returns null instead of throwing.
			final byte[] x5cBytes = x5c.getEncoded();
			final PrivateKey k = (PrivateKey)getProtocol().getCertificateToPrivateKeyMap().get(x5cBytes);
			return k != null && JWA.isKeyFor(alg, k) ? k : null;
		} catch (CertificateEncodingException e) {
			return null;
		}	
	}

	public PrivateKey getPrivateKey(String alg, PublicKey key) {
		// Key.getEncoded returns null for a key with no encoding, which leads to a null result
		// here.
		final byte[] spki = key.getEncoded();
		if (spki != null) { 
			final PrivateKey k = (PrivateKey)getProtocol().getPublicKeyDerToPrivateKeyMap().get(spki);
			return k != null && JWA.isKeyFor(alg, k) ? k : null;
		}
		return null;
	}

	public SecretKey getSymmetricKey(String alg) {
		//	We use key ids to find the secret key so caller must identify client.
		return null;
	}

	public SecretKey getSymmetricKey(String alg, String kid) {
		// Signature algorithms never get a symmetric key from this selector.
		if (JWA.isSignatureAlgorithm(alg))
			return null;
		final CFGOAuth2Application client = getClient();
		// The client comes from the header key id, must not be public, and its client id must
		// equal kid. The alias then depends on whether alg is a key wrapping or a content
		// encryption algorithm.
		if (client != null && client.getClientType() != CFGOAuth2Client.ClientType.PUBLIC && client.getClientId().equals(kid)) {
			String secretKeyAlias = null;
			if (JWA.isKeyWrappingAlgorithm(alg)) {
				final KeyManagementAlgorithm ctype = KeyManagementAlgorithm.NONE.fromXml(alg);
				if (ctype != KeyManagementAlgorithm.NONE && ctype.isSupported())
					secretKeyAlias = getProtocol().getClientSecretKeyAlias(client, ctype);
			} else if (JWA.isContentEncryptionAlgorithm(alg)) {
				final ContentEncryptionAlgorithm ctype = ContentEncryptionAlgorithm.DEFAULT.fromXml(alg);
				if (ctype != ContentEncryptionAlgorithm.DEFAULT && ctype.isSupported())
					secretKeyAlias = getProtocol().getClientSecretKeyAlias(client, ctype);
			}
			// An algorithm in neither family, or an unsupported one, leaves the alias null, so the
			// method returns null.
			if (StringUtil.isDefined(secretKeyAlias)) {
				final Key key = getKeys().getKey(secretKeyAlias);
				return key != null && JWA.isKeyFor(alg, key) ? (SecretKey)key : null;
			}
		}
		return null;
	}

}
