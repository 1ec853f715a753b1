package internal.osp.oidp.service.source.oauth2.oidc;

import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.exception.CoreCommunicationException;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.identity.IdentityDataClassifier;
import internal.atlaslite.jcce.identity.IdentityDataSubtype;
import internal.atlaslite.jcce.identity.IdentityDataType;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWInvalidFieldValueException;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.oauth2.client.OpenIdConnectClient;
import internal.atlaslite.jcce.oauth2.discovery.ProviderMetadataValidationException;
import internal.atlaslite.jcce.oauth2.oic.OpenIdConnectClaims;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.util.net.client.OSP_SSLSocketFactory;
import internal.osp.oidp.configuration.HasLogoutRedirect;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2AttributeSchemaEntry;
import internal.osp.oidp.configuration.datasource.oauth2.oidc.CFGOpenIdDataSource;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.classes.oauth2.oidc.OpenIdLogoutRedirect;
import internal.osp.oidp.service.source.oauth2.OAuth2DataSourceBase;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Data source of an OpenID Connect provider: reads the attributes (claims) of a user through the
 * provider's APIs with the user's access token, and holds the OpenID Connect client that talks to
 * the provider (metadata discovery, token requests, ID token validation).
 */
public class OpenIdDataSource extends OAuth2DataSourceBase<CFGOpenIdDataSource>
{
	/** Query parameter of the end session endpoint that carries the return address. */
	private static final String POST_LOGOUT_REDIRECT_URI = "post_logout_redirect_uri";

	/**
	 * Used to pick the schema attribute that holds the user's picture URL.
	 */
	private static final IdentityDataClassifier IMAGE_URI_CLASSIFIER =
			new IdentityDataClassifier(IdentityDataType.IMAGE, IdentityDataSubtype.IMAGE_URI);

	private final OpenIdConnectClient m_client;

	private final String m_pictureUrlAttrName;

	/**
	 * Create an OpenIdDataSource
	 *
	 * @param src the configuration representation
	 * @param service The NIDPAuthenticationService instance being used.
	 * @param attributes attributes to attribute the source with
	 *
	 * @throws CoreException
	 */
	public OpenIdDataSource(CFGOpenIdDataSource src, NIDPAuthenticationService service, Properties attributes) throws CoreException {

		// Must run first: getIssuer, getClientId and getSchema below read the configuration and
		// schema that the base class holds.
		super(src, service, attributes);

		m_client = new OpenIdConnectClient(getIssuer());
		m_client.setClientId(getClientId());
		// The password holder is closed as soon as its secret has been handed to the client, even
		// if setClientSecret throws.
		try (PasswordHolder secret = getClientSecret()) {
			m_client.setClientSecret(secret.getPassword());
		}
		// All of the client's connections to the provider go through the OSP_SSLSocketFactory
		// instance.
		m_client.setSocketFactory(OSP_SSLSocketFactory.getInstance());

		// Takes the first schema attribute classed as an image URI, or none.
		m_pictureUrlAttrName = CollectionUtil.getFirst(getSchema().getAttributes(IMAGE_URI_CLASSIFIER));
	}

	@Override
	public String getScopeSeparator() {

		// from the configuration
		if (getConfig().getScopeSeparator() != null) {
			// Only a null separator falls back to the default. An empty configured string is
			// returned as it is.
			return getConfig().getScopeSeparator();
		}

		// default
		return super.getScopeSeparator();
	}

	@Override
	public String getPictureUrlAttrName() {
		return m_pictureUrlAttrName;
	}

	/**
	 * @return the issuer identifier of the OpenID provider
	 */
	public String getIssuer() {
		return getConfig().getIssuer();
	}

	/**
	 * @return the client that talks to the OpenID provider
	 */
	public OpenIdConnectClient getClient() {
		return m_client;
	}

	/**
	 * Get the scope that gives access to a claim.
	 *
	 * @param claimName native name of the claim
	 * @return the first scope configured for the claim, or <code>null</code> if none
	 */
	public String getScopeForClaim(String claimName) {

		// Entries are tried in the order the schema gives them. The first one with a defined scope
		// wins, and entries with an empty scope are skipped.
		for (CFGOAuth2AttributeSchemaEntry entry : getSchemaFromNativeName(claimName)) {
			if (StringUtil.isDefined(entry.getScope())) {
				return entry.getScope();
			}
		}
		return null;
	}

	/**
	 * Get the logout redirect to the provider's end session endpoint.
	 *
	 * @return the redirect, or <code>null</code> if the provider publishes no end session endpoint
	 */
	public HasLogoutRedirect getEndSessionEndpoint() throws ProviderMetadataValidationException, IOException, HttpException {

		// Reading the provider metadata can fail with the IO, HTTP and metadata errors declared
		// here. They reach the caller unchanged.
		String endpoint = getClient().getProviderMd().getEndSessionEndpoint();
		// Without an end session endpoint, the caller gets no redirect at all rather than one with
		// an empty URL.
		if (!StringUtil.isDefined(endpoint)) {
			return null;
		}
		OpenIdLogoutRedirect redirect = new OpenIdLogoutRedirect();
		redirect.setUrl(endpoint);
		// The caller's return address goes in this query parameter of the end session request.
		redirect.setReturnParamName(POST_LOGOUT_REDIRECT_URI);
		return redirect;
	}

	/**
	 * Validate an ID token issued to this client: signature, issuer, audience and time window, and
	 * that it carries the expected nonce.
	 *
	 * @param idToken the ID token
	 * @param nonceDigest the nonce value sent with the authentication request; <code>null</code> for no check
	 * @return the token's claims
	 * @throws JWValidationException if the token is not valid
	 * @throws CoreException if the provider's metadata or keys cannot be obtained
	 */
	public OpenIdConnectClaims validateIdToken(String idToken, String nonceDigest) throws JWValidationException, CoreException {

		// The log builder is closed when the block ends, whether it returns or throws.
		try (LogMessageBuilder logMsg = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging())) {
			StringUtil.labelTerse(logMsg, "Validate ID token", 0);
			// The token's audience is checked against this client's id.
			OpenIdConnectClaims claims = getClient().getClaims(idToken, getClientId(), null, logMsg, 1);
			// With an expected nonce, a token that has no nonce also fails, because equals(null)
			// is false.
			if (nonceDigest != null && !nonceDigest.equals(claims.getNonce())) {
				StringUtil.messageTerse(logMsg, "Nonce does not match", 1);
				throw new JWInvalidFieldValueException("nonce", "Nonce does not match the authentication request");
			}
			return claims;
		}
		catch (JSONParseException | ProviderMetadataValidationException | IOException | HttpException e) {
			// Communication and parse failures are wrapped with the issuer's name. Validation
			// failures, including the nonce mismatch, pass through as they are.
			throw new CoreCommunicationException("Error validating ID token of provider '"+getIssuer()+"'", e);
		}
	}
}
