/*
 * Decides whether a JOSE algorithm named in an OAuth2 token may be used by checking that this
 * server holds a key that fits it. Each algorithm family is checked against its own key source:
 * signing certificate chains, decryption keys, or the secret of the client named in the header.
 * 'dir' is always accepted, and content encryption needs only a supported mapping.
 */
package internal.osp.oidp.service.oauth2.token.jwt;

import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.jose.JOSEAlgValidator;
import internal.atlaslite.jcce.jose.JOSEHeader;
import internal.atlaslite.jcce.jwa.JWA;
import internal.osp.framework.OSPKeys;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Client;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.ContentEncryptionAlgorithm;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.KeyManagementAlgorithm;
import internal.osp.oidp.service.oauth2.OAuth2Protocol;
import internal.osp.oidp.service.oauth2.token.OAuth2Token;

import java.security.Key;
import java.security.cert.X509Certificate;

public class OAuth2TokenAlgValidator extends OAuth2JOSEBase implements JOSEAlgValidator {

	public OAuth2TokenAlgValidator(OAuth2Protocol protocol, KeyLibrary keys, OAuth2Token.Type expectedType, JOSEHeader protectedHeader) {
		super(protocol, keys, expectedType, protectedHeader);
	}
	
	@Override
	public boolean validateAlgorithm(String alg) {
		if ("dir".equals(alg))
			return true;
		if (JWA.isSignatureAlgorithm(alg)) {
			// Only asymmetric signature algorithms can pass; a symmetric one falls through to
			// false. A chain passes when the public key of its first certificate fits the
			// algorithm.
			if (JWA.isAsymmetricKeyAlgorithm(alg)) {
				for (String alias : OSPKeys.SIGNING_CHAIN_ALIASES) {
					final X509Certificate[] chain = getKeys().getCertificateChain(alias);
					if (chain != null && JWA.isKeyFor(alg, chain[0].getPublicKey())) {
						return true;
					}
				}
			}
		} else if (JWA.isKeyWrappingAlgorithm(alg)) {
			if (JWA.isAsymmetricKeyAlgorithm(alg)) {
				for (String alias : OSPKeys.DECRYPTION_KEY_ALIASES) {
					//	Only the first alias is checked.
					final Key key = getKeys().getKey(alias);
					if (key != null && JWA.isKeyFor(alg, key))
						return true;
					break;
				}
			} else {
				// Symmetric key wrapping needs a non-public client named by the header key id, and
				// the algorithm must map to a supported KeyManagementAlgorithm other than NONE.
				// The result then depends only on that client's secret key.
				final CFGOAuth2Application client = getClient();
				if (client != null && client.getClientType() != CFGOAuth2Client.ClientType.PUBLIC) {
					final KeyManagementAlgorithm ctype = KeyManagementAlgorithm.NONE.fromXml(alg);
					if (ctype != KeyManagementAlgorithm.NONE && ctype.isSupported()) {
						final String secretKeyAlias = getProtocol().getClientSecretKeyAlias(client, ctype);
						final Key key = getKeys().getKey(secretKeyAlias);
						return key != null && JWA.isKeyFor(alg, key);
					}
				}
			}
		} else if (JWA.isKeyAgreementAlgorithm(alg)) {
			// Unlike asymmetric key wrapping, every decryption alias is tried here.
			for (String alias : OSPKeys.DECRYPTION_KEY_ALIASES) {
				final Key key = getKeys().getKey(alias);
				if (key != null && JWA.isKeyFor(alg, key))
					return true;
			}
		} else if (JWA.isContentEncryptionAlgorithm(alg)) {
			final ContentEncryptionAlgorithm ctype = ContentEncryptionAlgorithm.DEFAULT.fromXml(alg);
			return ctype != ContentEncryptionAlgorithm.DEFAULT && ctype.isSupported();
		}
		return false;
	}
}
