/*
 * Authenticates an OAuth2 client by the X.509 certificate it presents over TLS, or by one a
 * TLS-terminating reverse proxy passes in a header. handle looks up the application by the
 * preresolved id and dispatches on its configured TLS auth type. The PKI path compares one
 * configured certificate field (a SAN type or the subject DN) with the client's configured subject
 * value. The self-signed path requires issuer equal to subject and an exact match with the first
 * certificate of some key in the client's JWKS. On success both paths may bind tokens to the
 * certificate thumbprint and record the auth method; failures raise HandlerException, mostly
 * invalid_client with HTTP 401.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.interfaces.security.HasPasswords;
import internal.atlaslite.jcce.jose.JOSEKeySelector;
import internal.atlaslite.jcce.jwk.HasJWKeySet;
import internal.atlaslite.jcce.jwk.JWKey;
import internal.atlaslite.jcce.jwk.JWKeySet;
import internal.atlaslite.jcce.jwk.JWKeySetFactory;
import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.util.CertificateUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPTrustUtil;
import internal.osp.framework.configuration.PasswordLoader;
import internal.osp.framework.configuration.schema.CFGOKeyStore;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.util.URLUtil;
import internal.osp.oidp.configuration.protocol.oauth2.CFGKeySet;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyStore;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * Utility class for TLS client authentication.
 */
abstract class ClientTlsAuth {
	
	/**
	 * Together with abstract, the private constructor prevents instances; all work is done through
	 * static methods.
	 */
	private ClientTlsAuth() {}
	
	/**
	 * Handle the TLS certificate
	 * @param context the context
	 * @param id the preresolved client identifier
	 * @return the found application; null
	 * if it is not applicable.
	 * @throws HandlerException if some error occurs
	 */
	static CFGOAuth2Application handle(OAuth2RequestContext context,
										String id) 
										throws HandlerException {
		// An unknown id leaves app null, which is returned unchanged without reading any
		// certificate.
		CFGOAuth2Application app = context.getProtocol().getApplication(id);
		if (app != null) {
			switch (app.getTlsClientAuth().getType()) {
			case TLS_CLIENT_AUTH:
				app = handlePKI(context,app);
				break;
			case SELF_SIGNED_TLS_CLIENT_AUTH:
				app = handleSelfSigned(context,app);
				break;
			// Any other configured type yields null rather than an error, meaning TLS client auth
			// does not apply to this client.
			default:
				app = null;
				break;
			}
		}
		return app;
	}
	
	/*
	 * Handles the case of TLS client auth using a PKI.
	 */
	private static CFGOAuth2Application handlePKI(OAuth2RequestContext context,
													CFGOAuth2Application app)
													throws HandlerException {
		
		// getCert throws instead of returning null, so cert is non-null from here on.
		X509Certificate cert = getCert(context);
		Collection<List<?>> sans;
		try {
			// Each returned entry is a two-element list of the SAN type code and its value, as
			// defined by X509Certificate.
			sans = cert.getSubjectAlternativeNames();
		} catch (CertificateParsingException cpx) {
			throw new HandlerException(
								context,
								"Error obtaining Subject Alternative Name "
								+ "extension from TLS client certificate.",
								new LocalizableMessage(context.getService(),
										OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST), 
								XdasOutcome.XDAS_OUT_INVALID_IDENTITY, 
								"invalid_client", 
								"invclient",
								HttpURLConnection.HTTP_UNAUTHORIZED, 
								cpx);
		}
		// getSubjectAlternativeNames returns null when the certificate has no SAN extension at
		// all; this is rejected unless the configured field is SUBJECT_DN.
		if ((sans == null)
				&& (!"SUBJECT_DN".equals(
						app.getTlsClientAuth().getSubjectValueField().name()))) {
			throw new HandlerException(
							context,
							"TLS client certificate has no Subject "
							+ "Alternative Name extension.",
							new LocalizableMessage(context.getService(),
									OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST), 
							XdasOutcome.XDAS_OUT_INVALID_IDENTITY, 
							"invalid_client", 
							"invclient",
							HttpURLConnection.HTTP_UNAUTHORIZED);	
		}
		
		
		/*
		 * Collect the certificate values for the configured field and
		 * compare them with the configured client subject value.
		 */
		String value = app.getTlsClientAuth().getSubjectValue();
		// For SUBJECT_DN, sans may still be null, but that branch never reads it; every SAN branch
		// runs only with a non-null sans because of the check above.
		Collection<String> sanValues;
		switch (app.getTlsClientAuth().getSubjectValueField()) {
		case SAN_DNS:
			sanValues = CertificateUtil.getSAN(
							CertificateUtil.SubjectAltNameType.DNS_NAME, sans);
			break;
		case SAN_EMAIL:
			sanValues = CertificateUtil.getSAN(
							CertificateUtil.SubjectAltNameType.RFC_822_NAME, 
							sans);
			break;
		case SAN_IP:
			sanValues = CertificateUtil.getSAN(
							CertificateUtil.SubjectAltNameType.IP_ADDRESS, 
							sans);
			break;
		case SAN_URI:
			sanValues = CertificateUtil.getSAN(
							CertificateUtil.SubjectAltNameType.URI, 
							sans);
			break;			
		case SUBJECT_DN:
			// CANONICAL form normalizes the DN, lowercasing values and collapsing spacing, so the
			// configured value is compared against that form rather than the text as encoded.
			sanValues = Collections.singleton(
							cert.getSubjectX500Principal().getName(
														X500Principal.CANONICAL));
			break;
		// Only a field not listed above reaches here; it is treated as server misconfiguration
		// (500) rather than a client error.
		default:
			throw new HandlerException(
					context, 
					"Configuration error: '" + 
						app.getTlsClientAuth().getSubjectValueField()
							+ "' is not allowed.", 
							new LocalizableMessage(context.getService(),
									OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_SERVER_PROTOCOL_FORMAT_ERROR),
							XdasOutcome.XDAS_OUT_SERVICE_ERROR, 
							"server_error", 
							"intdata",
							HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
		// Empty means the certificate has SANs but none of the configured type, e.g. only DNS
		// names while SAN_EMAIL is configured.
		if (CollectionUtil.isEmpty(sanValues)) {
			throw new HandlerException(
						context,
						"TLS client certificate has no Subject Alternative "
						+ "Name value corresponding to the configured SAN type "
						+ "to use.",
						new LocalizableMessage(context.getService(),
								OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST), 
						XdasOutcome.XDAS_OUT_INVALID_IDENTITY, 
						"invalid_client", 
						"invclient",
						HttpURLConnection.HTTP_UNAUTHORIZED);
		}	
		
		// The comparator comes from the configured field, so matching rules can differ per field;
		// one equal value among several SANs is enough to accept.
		boolean match = false;
		Comparator<String> comp = 
			app.getTlsClientAuth().getSubjectValueField().getComparator();
		for (String sanValue : sanValues) {
			if (comp.compare(value,sanValue) == 0) {
				match = true;
				break;
			}
		}
		if (!match) {
			throw new HandlerException(
							context,
							"TLS client certificate Subject Alternative Name "
							+ "(SAN) values does not match the configured "
							+ "client subject value.",
							new LocalizableMessage(context.getService(),
									OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST), 
							XdasOutcome.XDAS_OUT_INVALID_IDENTITY, 
							"invalid_client", 
							"invclient",
							HttpURLConnection.HTTP_UNAUTHORIZED);			
		}
		
		// Binding and recording the auth method happen only after a successful match, so a
		// rejected certificate never leaves a cnf on the context.
		bind(context,app,cert);
		RequestHandler.putClientAuthMethod(context, 
				"tls_client_auth");				
		return app;
	}
	
	/*
	 * Handles the case of self-signed TLS client auth using the client's
	 * configured key set.
	 */
	private static CFGOAuth2Application handleSelfSigned(OAuth2RequestContext context,
														CFGOAuth2Application app)
														throws HandlerException {		
		
		// Self-signed is judged only by equal subject and issuer names here; acceptance itself
		// rests on the exact certificate match against the JWKS below.
		X509Certificate cert = getCert(context);		
		X500Principal subject = cert.getSubjectX500Principal();
		X500Principal issuer = cert.getIssuerX500Principal();
		if ((subject == null)
				|| (issuer == null)
				|| (!subject.equals(issuer))) {
			throw new HandlerException(
								context, 						
								"Client is configured for " 
								+ "self_signed_tls_client_auth"
								+ "; presented certificate is not self-signed.",
								new LocalizableMessage(context.getService(),
										OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST), 
								XdasOutcome.XDAS_OUT_INVALID_IDENTITY, 
								"invalid_client", 
								"invclient",
								HttpURLConnection.HTTP_UNAUTHORIZED);
		}
		
		// A disabled or empty key set is reported as client misconfiguration with the invconfig
		// code.
		if ((!app.getKeySet().isEnabled()) 
				|| app.getKeySet().isEmpty()) {
			throw new HandlerException(
						context, 
						"Client is configured for " 
						+ "self_signed_tls_client_auth"
						+ "; there is no JWKS or JWKS URI configured for the"
						+ " client.",
						new LocalizableMessage(context.getService(),
								OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST), 
						XdasOutcome.XDAS_OUT_INVALID_IDENTITY, 
						"invalid_client", 
						"invconfig",
						HttpURLConnection.HTTP_UNAUTHORIZED);
		}
		
		JWKeySet keys = null;
		HasJWKeySet theJwkSet = null;
		// times is the number of passes over the keys: 1 normally, 2 when the JWKS URI source can
		// refresh.
		int times = 1;
		// Key sources are tried in order: JWKS URI, inline JWKS, then a set built from the
		// client's keystore.
		if (StringUtil.isDefined(app.getKeySet().getJWKSUri())) {
			JOSEKeySelector selector = 
				context.getProtocol().getJwksUriKeySelector(
										app.getKeySet().getJWKSUri());
			// The selector must expose its key set through HasJWKeySet; without that the keys
			// cannot be listed, which is a server-side error (500).
			if ((selector == null)
					|| (!(selector instanceof HasJWKeySet))) {
				throw new HandlerException(
							context, 
							"Unable to obtain JWKS from internal data.", 
							new LocalizableMessage(context.getService(),
									OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR),
							XdasOutcome.XDAS_OUT_SERVICE_ERROR, 
							"server_error", 
							"intdata",
							HttpURLConnection.HTTP_INTERNAL_ERROR);
			}
			theJwkSet = (HasJWKeySet)selector;
			// Throwable is caught so any failure fetching the remote keys becomes invalid_client
			// with 401.
			try {
				keys = theJwkSet.getJwks();
			} catch (Throwable t) {
				throw new HandlerException(
							context, 
							"Unable to obtain JWKS from configured URI.", 
							new LocalizableMessage(context.getService(),
									OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR),
							XdasOutcome.XDAS_OUT_INVALID_IDENTITY, 
							"invalid_client", 
							"exception",
							HttpURLConnection.HTTP_UNAUTHORIZED, 
							t);
			}
			if (theJwkSet.isJwksRefreshable()) {
				times++;
			}
		
		} else if (app.getKeySet().getJWKS() != null) {
			keys = app.getKeySet().getJWKS();
		
		} else {
			// The keystore-built set is stored per client id on the protocol object, so later
			// requests for the same client reuse it without reloading the keystore.
			keys = context.getProtocol().getClientTlsKeySet(app.getClientId());
			if (keys == null) {
				keys = constructKeySet(context,app.getKeySet());
				context.getProtocol().putClientTlsKeySet(
						app.getClientId(), keys);						
			}			
		}
		// Reached when the chosen source produced no key set, e.g. a JWKS URI selector returning
		// null.
		if (keys == null) {
			throw new HandlerException(
						context, 
						"No client JWKS available.", 
						new LocalizableMessage(context.getService(),
								OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_SERVER_PROTOCOL_FORMAT_ERROR),
						XdasOutcome.XDAS_OUT_INVALID_IDENTITY, 
						"invalid_client", 
						"invconfig",
						HttpURLConnection.HTTP_UNAUTHORIZED);
		}
		
		/*
		 * Iterate, and if we don't find a match, only then refresh.
		 * One pass is made, or two with a refresh in between if the
		 * JWKS URI supports refresh.
		 */
		for (int i=0; i<times; i++) {
			// Only the first certificate of each key's chain is compared, using
			// X509Certificate.equals, which compares encoded forms, so the presented certificate
			// must be identical; keys without a chain are skipped.
			for (JWKey jwk : keys.getKeys()) {
				X509Certificate jwkCert = 
					CollectionUtil.getFirst(jwk.getCertChain());
				if ((jwkCert != null)				
						&& cert.equals(jwkCert)) {
					bind(context,app,cert);
					RequestHandler.putClientAuthMethod(context, 
							"self_signed_tls_client_auth");				
					return app;
				}
			}
			// Refresh happens only between passes: with times 2, a miss on pass 0 refreshes (1 <
			// 2), a miss on pass 1 does not; if refreshJwks returns false the loop ends at once.
			if (((i+1) < times) 
					&& (theJwkSet != null)
					&& (theJwkSet.isJwksRefreshable())) {
				try {
					if (theJwkSet.refreshJwks()) {
						keys = theJwkSet.getJwks();
					} else {
						break;
					}
				} catch (UnsupportedOperationException | IOException | HttpException x) {
					throw new HandlerException(
								context,
								"Error attempting to refresh client JWKS.",
								new LocalizableMessage(context.getService(),
										OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST), 
								XdasOutcome.XDAS_OUT_INVALID_IDENTITY, 
								"invalid_client", 
								"invclient",
								HttpURLConnection.HTTP_UNAUTHORIZED, 
								x);
				}
			}
		}
		// Reached after every pass failed to find the presented certificate.
		throw new HandlerException(
						context, 
						"Presented certificate does not match any certificate "
						+ "in configured JWKS.",
						new LocalizableMessage(context.getService(),
								OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST), 
						XdasOutcome.XDAS_OUT_INVALID_IDENTITY, 
						"invalid_client", 
						"invclient",
						HttpURLConnection.HTTP_UNAUTHORIZED);		
	}
	
	/*
	 * Get a certificate from the request.
	 */
	private static X509Certificate getCert(OAuth2RequestContext context) throws HandlerException {
		
		// The header name stays null unless the request arrived on an interface marked as a
		// reverse proxy with proxied TLS, so a header-supplied certificate is only requested on
		// such interfaces.
		String certHeaderName = null;
		CFGOHTTPInterface iface = 
			OSPRequestContext.getThreadLocal().getRequestInterface();
		if ((iface != null)
				&& (iface.isReverseProxy())
				&& (iface.isProxyTLS())) {
			certHeaderName = context.getProtocol().getTlsClientAuth().getCertHeaderName();
		}
		X509Certificate[] certs;

		try {
			certs = URLUtil.getTLSClientCertificates(context.getRequest(),
												certHeaderName);
			// A missing certificate is turned into CoreRequestException so it goes through the
			// same catch and yields the same 401 as a malformed one.
			if (certs == null) {
				throw new CoreRequestException("No TLS client certificate",
						XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT);
			}
			
		} catch (CoreRequestException crx) {
			throw new HandlerException(
							context,
							"Error getting client TLS certificate.",
							new LocalizableMessage(context.getService(),
									OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST), 
							XdasOutcome.XDAS_OUT_INVALID_IDENTITY, 
							"invalid_client", 
							"invclient",
							HttpURLConnection.HTTP_UNAUTHORIZED, 
							crx);
		}
		// The first array element is taken as the client's own certificate; the rest of the chain
		// is not examined here.
		return certs[0];		
	}
	
	/*
	 * Bind the certificate.
	 */
	private static void bind(OAuth2RequestContext context,
							CFGOAuth2Application app,
							X509Certificate cert) {
		// Only with token binding configured: the cnf carries x5t#S256, the base64url SHA-256
		// thumbprint of the certificate, the confirmation method of RFC 8705.
		if (app.getTlsClientAuth().isBindTokens()) {
			RequestHandler.putCnf(context,
					new TokenConfirmationMethod(
							"x5t#S256",
							Base64Url.encode(
								CertificateUtil.getSha256Thumbprint(cert))));
			}
	}
	
	/*
	 * Construct a keyset from a CFGKeySet
	 */
	private static JWKeySet constructKeySet(OAuth2RequestContext context,
											CFGKeySet keySet)
											throws HandlerException {
		// A TLS_TRUST keystore is preferred; the TLS keystore is the fallback.
		CFGOKeyStore ksDef = 
			keySet.getKeyStore(CFGOKeyStore.KeyStoreUse.TLS_TRUST);
		if (ksDef == null) {
			ksDef = 
				keySet.getKeyStore(CFGOKeyStore.KeyStoreUse.TLS);
		}
		if (ksDef == null) {
			throw new HandlerException(
						context, 
						"Client is configured for " 
						+ "self_signed_tls_client_auth"
						+ "; there is no TLS keystore configured.",
						new LocalizableMessage(context.getService(),
								OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST), 
						XdasOutcome.XDAS_OUT_INVALID_IDENTITY, 
						"invalid_client", 
						"invconfig",
						HttpURLConnection.HTTP_UNAUTHORIZED);
		}

		// Final copies are needed because the anonymous HasPasswords below captures them.
		final CFGOKeyStore ksDefFinal = ksDef;
		final PasswordLoader pl = context.getService().getTenant().getPasswordLoader();
		try {
			KeyStore ks = KeyStore.getInstance(ksDefFinal.getType());
			// try-with-resources closes the stream and the password holder even when loading
			// fails.
			try (InputStream is = new BufferedInputStream(
										new FileInputStream(
												ksDefFinal.getKeyStore()));
					PasswordHolder passwd = OSPTrustUtil.getPassword(
												ksDefFinal.getKeyStorePassword(),
												pl)) {
				ks.load(is, passwd.getPassword());
			}
			// The anonymous HasPasswords returns a key password only for the configured key pair
			// alias, compared with StringUtil.areReferencesEqual; other aliases get null.
			return JWKeySetFactory.getInstance().newInstance(ks, 
					new HasPasswords() {
						public char[] getPassword(String alias) {	
							if (StringUtil.areReferencesEqual(
											alias, 
											ksDefFinal.getKeyPairAlias())) {
								return OSPTrustUtil.getPassword(
													ksDefFinal.getKeyPairPassword(), 
													pl).getPassword();		
							}
							return null;
						}			
					},
					null);

		} catch (Throwable t) {
			// Any failure here, such as a missing file, wrong store type or bad password, is
			// reported as server_error with 500.
			throw new HandlerException(
						context, 
						"Error constructing JWKS from keystore.", 
						new LocalizableMessage(context.getService(),
								OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_SERVER_PROTOCOL_FORMAT_ERROR),
						XdasOutcome.XDAS_OUT_INVALID_IDENTITY, 
						"server_error", 
						"exception",
						HttpURLConnection.HTTP_INTERNAL_ERROR, 
						t);
		}
	}
}
