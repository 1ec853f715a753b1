/*
 * Serves a GET test endpoint that takes a Bearer access token from the Authorization header and
 * reads its issuer and first audience without checking the token. If the issuer lies under a
 * tenant's HTTP interface, an OAuth2 client for that issuer validates the token, and the token's
 * claims are returned as indented JSON. The handler relies on the thread-local request context for
 * headers, tenant logging and the response. TrustAllManager supplies the TLS trust decisions for
 * the client's socket factory. RequestData lets the client read the current request's headers and
 * TLS client certificates.
 */
package internal.osp.framework.test;

import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.jose.NullKeySelector;
import internal.atlaslite.jcce.jose.SingleAlgValidator;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.json.JSONSerializer;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwt.GenericSignedJWTFactory;
import internal.atlaslite.jcce.jwt.HasHttpRequestData;
import internal.atlaslite.jcce.jwt.SignedJWT;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.oauth2.client.OAuth2Client;
import internal.atlaslite.jcce.oauth2.discovery.ProviderMetadataValidationException;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.common.net.ServletHttpUtil;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.UIResponder;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.RequestEndpointImpl;
import internal.osp.framework.logging.OSPCommonLogger;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.util.URLUtil;
import internal.osp.framework.util.net.client.OSP_SSLSocketFactory;

import java.io.IOException;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Registered under the name in NAME, with no required authorization and GET as the only allowed
 * method.
 */
class TestValidateOAuth2AccessToken
extends RequestEndpointImpl
{
	/** Endpoint description. */
	private static final String DESCRIPTION = "Validate an access token using the JCCE OAuth2 client.";

	/** Endpoint name. */
	private static final String NAME = "atvalidate";

	/** Endpoint data object. */
	private static final EndpointData ENDPOINT = new EndpointData(
		new EndpointDataSpecifier()
			.setName(NAME)
			.setTaxonomy(XdasTaxonomy.XDAS_AE_QUERY_ACCOUNT)
			.setEventName("TestValidateOAuth2AccessToken")
			.setEventDescription(DESCRIPTION)
			.setRequiredAuthorization(null) // no explicit auth check
			.setAllowedMethods(HttpUtil.HttpMethod.GET)
	);

	/**
	 * System property naming the request header that RequestData passes on when it asks for TLS
	 * client certificates; it is read on every call, so it can change at runtime.
	 */
	static final String PROP_RP_CERT_HEADER = "internal.osp.framework.test.TestValidateOAuth2AccessToken.cert-header-name";

	@Override
	public EndpointData getEndpointData() {
		return ENDPOINT;
	}

	@Override
	public void handle() throws CoreRequestException {
		OSPRequestContext orc = OSPRequestContext.getThreadLocal();

		String strScheme = null, strToken = null;
		// Only a Bearer scheme, matched case-insensitively, sets both strScheme and strToken; any
		// other or missing header leaves them null and leads to the 401 challenge at the end.
		String strValue = orc.getHeader("Authorization");
		if (StringUtil.isDefined(strValue)) {
			HttpUtil.HttpAuthorization httpAuthorization = HttpUtil.newAuthorization(strValue);
			if (httpAuthorization.hasCredentials()) {
				Map.Entry<String, String> credentials = httpAuthorization.parseCredentials();
				if ("Bearer".equalsIgnoreCase(credentials.getKey())) {
					strScheme = credentials.getKey();
					strToken = credentials.getValue();
				}
			}
		}

		if ((null != strScheme) && (null != strToken)) {
			OSPCommonLogger log = OSPLogging.getLogger();
			// Log to the tenant's logger when the request belongs to a tenant, otherwise to the
			// global logger.
			if (orc.tenantExists()) {
				log = orc.getTenant().getLogging();
			}
			
			try (LogMessageBuilder sb = new LogMessageBuilder(Level.FINER, Level.FINEST, log)) {

				StringUtil.labelTerse(sb, "Processing test endpoint validate OAuth2 access token", 0);

				// Examine the token without verifying. Just extract the issuer
				// and audience claims.
				GenericSignedJWTFactory fac = GenericSignedJWTFactory.getNewInstance();
				// All checks are off, so this parse only decodes the claims; trust in the token
				// comes later from the OAuth2 client call.
				fac.setValidate(false);
				fac.setVerify(false);
				fac.setVerifyKeyPossession(false);

				final SignedJWT gsjwt;
				try {
					gsjwt = fac.newInstance(
							strToken,
							new SingleAlgValidator("RS256"),
							NullKeySelector.INSTANCE);
				} catch (Throwable t) {
					StackUtil.logThrowable(sb, "Unexpected error examining JWT.", t, 1);
					// Any parse failure, including a token that is not a JWT, ends the request
					// with 400.
					UIResponder.errorResponse("Unexpected error examining JWT.", 400);
					return;
				}

				// Only the first audience is used as the client identifier.
				String strIssuer = gsjwt.getClaims().getIssuer();
				String strAudience = CollectionUtil.getFirst(gsjwt.getClaims().getAudience());

				StringUtil.toStringTerse(sb, "Issuer", null != strIssuer ? strIssuer : "<none>", 1);
				StringUtil.toStringTerse(sb, "Client identifier", null != strAudience ? strAudience : "<none>", 1);

				// The issuer must pass isTenantIssuer before it is used to build a client, so this
				// endpoint only fetches metadata and keys from this server's own tenants.
				if (!StringUtil.isDefined(strIssuer) || !StringUtil.isDefined(strAudience) || !isTenantIssuer(strIssuer)) {
					StringUtil.messageTerse(sb, "Token has no issuer of a tenant of this server or has no audience", 1);
					UIResponder.errorResponse("Bad token.", 400);
					return;
				}

				// Create OAuth2 client object using the extracted issuer.
				final OAuth2Client c;
				{
					// Create a factory that validates server certificates
					// against the platform's default trust store.
					final OSP_SSLSocketFactory f;
					try {
						// The socket factory is built without its own logging; a failure here is a
						// server-side fault, hence 500 rather than 400.
						f = OSP_SSLSocketFactory.newInstance(
								new TrustAllManager(),
								LogMessageBuilder.NULL_INSTANCE,
								0);
					} catch (CoreInitializationException cie) {
						StackUtil.logThrowable(sb, "Unexpected error creating SSL socket factory", cie, 1);
						UIResponder.errorResponse("Unexpected error creating SSL socket factory.", 500);
						return;
					}
					c = new OAuth2Client(strIssuer);
					c.setSocketFactory(f);
				}

				try {
					// The returned attributes are not used; returning normally is what lets the
					// claims decoded earlier be sent back, and any listed validation, parse,
					// metadata or network error becomes 401.
					c.getAttrs(
							strToken,
							null,
							new RequestData(sb, 1),
							sb, 1);
				} catch (JWValidationException | JSONParseException
						| ProviderMetadataValidationException | IOException
						| HttpException e) {
					StackUtil.logThrowable(sb, "Error validating token", e, 1);
					UIResponder.errorResponse("Bad token.", 401);
					return;
				}

				StringWriter sw = new StringWriter();
				JSONSerializer js = new JSONSerializer(sw);
				// Output is pretty-printed with two-space indentation.
				js.setIndent(true);
				js.setWhitespace("  ");

				try {
					gsjwt.getClaims().toJson(js);
					sw.flush();
					UIResponder.jsonResponse(sw.toString(), 200);
				} catch (Throwable t) {
					StackUtil.logThrowable(sb, "Error serializing token claims", t, 1);
					UIResponder.errorResponse("Unexpected error serializing token claims.", 500);
				}
			}
		} else {
			// Without a usable Bearer token, the response carries a Bearer WWW-Authenticate
			// challenge with status 401 and no body.
			ServletHttpUtil.addAuthenticate(orc.getResponse(), "Bearer");
			orc.getResponse().setStatus(401);
		}
	}

	/**
	 * Tells whether an issuer lies under the base URL of an HTTP interface of one of the
	 * tenants, the only issuers whose metadata and keys the test endpoints fetch.
	 */
	static boolean isTenantIssuer(String strIssuer) {
		for (OSPTenant tenant : OSPContext.getOSPContext().getTenants()) {
			for (String strBaseUrl : tenant.getInterfaceDescriptions()) {
				if (strIssuer.startsWith(strBaseUrl + "/")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A trust manager that delegates to the platform's default trust manager.
	 */
	static class TrustAllManager
	implements X509TrustManager
	{
		/** {@inheritDoc} */
		@Override
		public void checkClientTrusted(X509Certificate[] xca,
				String strAuthType) throws CertificateException {
			// Each check builds a fresh default trust manager and delegates to it; a failure to
			// obtain one surfaces as CertificateException.
			defaultTrustManager().checkClientTrusted(xca, strAuthType);
		}

		/** {@inheritDoc} */
		@Override
		public void checkServerTrusted(X509Certificate[] xca,
				String strAuthType) throws CertificateException {
			defaultTrustManager().checkServerTrusted(xca, strAuthType);
		}

		/** {@inheritDoc} */
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			try {
				return defaultTrustManager().getAcceptedIssuers();
			} catch (CertificateException ce) {
				// The interface cannot throw here, so a missing default trust manager is reported
				// as trusting no issuers.
				return new X509Certificate[0];
			}
		}

		private static X509TrustManager defaultTrustManager() throws CertificateException {
			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(
						TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory use the JVM's default trust store.
				tmf.init((KeyStore) null);
				// The first X509TrustManager found is used; if there is none, the exception below
				// is thrown.
				for (TrustManager tm : tmf.getTrustManagers()) {
					if (tm instanceof X509TrustManager) {
						return (X509TrustManager) tm;
					}
				}
			} catch (GeneralSecurityException gse) {
				throw new CertificateException(gse);
			}
			throw new CertificateException("No default X509 trust manager available.");
		}
	}

	/**
	 * Request header retrieval.
	 */
	static class RequestData
	implements HasHttpRequestData
	{
		/**
		 * Log builder and indent level for reporting certificate lookup errors in the same log
		 * message as the handler.
		 */
		private final LogMessageBuilder m_sb;
		private final int m_indent;

		RequestData(LogMessageBuilder sb, int indent) {
			m_sb = sb;
			m_indent = indent;
		}

		/** {@inheritDoc} */
		@Override
		public Collection<? extends String> getHeaderValues(String strName) {
			// Reads the headers of the current thread's request, so this object is only meaningful
			// while handle runs on that thread.
			return OSPRequestContext.getThreadLocal().getHeaders(strName);
		}

		/** {@inheritDoc} */
		@Override
		public Collection<? extends X509Certificate> getTlsClientCerts() {
			final String strHeader = System.getProperty(PROP_RP_CERT_HEADER);
			try {
				final X509Certificate[] xca = URLUtil.getTLSClientCertificates(
						OSPRequestContext.getThreadLocal().getRequest(),
						strHeader);
				// Both an empty and a null result are returned as null, so callers see no
				// certificates the same way in either case.
				if (ArrayUtil.isEmpty(xca)) {
					return null;
				}
				return Arrays.asList(xca);
			} catch (CoreRequestException cre) {
				// A lookup error is logged and treated as no certificates instead of failing
				// validation.
				StackUtil.logThrowable(m_sb, "Error getting TLS client certs", cre, m_indent);
				return null;
			}
		}
	}
}
