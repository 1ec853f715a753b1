package internal.osp.oidp.service.authentication.classes.oauth2;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;
import internal.atlaslite.jcce.json.JSONUtils;
import internal.atlaslite.jcce.json.tree.JSONNode;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.ContentWriter;
import internal.atlaslite.jcce.net.HttpRequest;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.net.ResponseReader;
import internal.atlaslite.jcce.net.content.StringResponseReader;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.RandomUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.util.NameValuePair;
import internal.osp.framework.util.NameValuePairsEncoded;
import internal.osp.framework.util.net.client.OSP_SSLSocketFactory;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.auth.oauth2.CFGOAuth2Authentication;
import internal.osp.oidp.configuration.protocol.oauth2.OAuth2Constants;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.authentication.classes.ContractExecutableBase;
import internal.osp.oidp.service.logging.NIDPLogging;
import internal.osp.oidp.service.message.NIDPError;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.source.AuthenticationSourceReference;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.oauth2.IOAuth2AuthenticationSource;
import internal.osp.oidp.service.source.oauth2.OAuth2ObjectIdentifier;
import internal.osp.oidp.service.source.oauth2.OAuth2Principal;

import java.util.Collection;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;

/**
 * OAuth2 Authentication Class implementation.
 */
public class OAuth2AuthenticationClass extends ContractExecutableBase<CFGOAuth2Authentication, AuthClassContext>
{	
	/**
	 * Attribute representing the access token that is retrieved. 
	 * Example: /Meta/Attributes/Source-Attributes{$accessToken}
	 */
	public static final String WELL_KNOWN_ATTRIBUTE_ACCESSTOKEN = "{$accessToken}";
	
	/**
	 * Attribute representing the expiration date of the access token that is retrieved. 
	 * Example: /Meta/Attributes/Source-Attributes{$accessTokenExpires}
	 */
	public static final String WELL_KNOWN_ATTRIBUTE_ACCESSTOKEN_EXPIRES = "{$accessTokenExpires}";
	
	/**
	 * Attribute representing the creation date of the access token that is retrieved. 
	 * Example: /Meta/Attributes/Source-Attributes{$accessTokenCreated}
	 */
	public static final String WELL_KNOWN_ATTRIBUTE_ACCESSTOKEN_CREATED = "{$accessTokenCreated}";
	
	/** Name of step parameter used in OAuth2 flow to track state in UI redirects. */
	private static final String OAUTH_REQUEST_PARAM_STEP = "step";
	
	/** Value of step parameter used in OAuth2 flow to track get authentication code step. */
	private static final String STEP_GETCODE_REQUEST = "stepGetCode";
	
	/** Value of step parameter used in OAuth2 flow to track get access token step. */
	private static final String STEP_GETCODE_RESPONSE = "stepGetToken";
	
	/** Name of the state parameter that carries the nonce of the session that sent the request. */
	private static final String OAUTH_REQUEST_PARAM_NONCE = "nc";
	
	/** Prefix of the session data key, before the configuration id, that keeps the nonce between the steps. */
	private static final String SESSION_KEY_NONCE = "oauth2.nonce.";
	
	private IOAuth2AuthenticationSource m_authenticationSource;
	
	/**
	 * Initializes a new instance of the OAuth2AuthenticationClass class.
	 * 
	 * @param authentication The configuration for the OAuth2 authentication. 
	 * @param service The authentication service.
	 * @param machineProperties Machine specific properties
	 * @param sources The assigned authentication sources.
	 */
	public OAuth2AuthenticationClass(
		CFGOAuth2Authentication authentication,
		NIDPAuthenticationService service,
		Properties machineProperties,
		Collection<? extends AuthenticationSourceReference> sources)
	{
		super(authentication, service, machineProperties, sources);
		
		AuthenticationSourceReference firstSource = getFirstAuthenticationSource();
		if(null != firstSource)
		{
			IAuthenticationSource source = firstSource.getAuthenticationSource();
			if(source instanceof IOAuth2AuthenticationSource)
			{
				m_authenticationSource = (IOAuth2AuthenticationSource)source;
			}
		}
	}
	
	/**
	 * Get the class type.
	 * @return The class type.
	 */
	public static AuthClassType getType()
	{
		return AuthClassType.PASSWORD;
	}

	/**
	 * Creates the context class for this method. This returns the context passed in
	 * because the authentication methods use it as-is.
	 * 
	 * @param context The base context obtained from the contract executable invoker.
	 */
	@Override
	protected AuthClassContext createClassContext(AuthClassContext context)
	{
		return context;
	}
	
	/**
	 * Performs the OAuth2 authentication.
	 * 
	 * @param context The class context to perform the validation.
	 */
	@Override
	protected AuthState doAuthenticate(AuthClassContext context)
	{
		NIDPLogging logger = context.getService().getLogging();
		Locale locale = OSPRequestContext.getThreadLocal().getLocale();
		
		// Add the target value back onto the return URL (if it was in the original request).
		// This URL will be used as one of the redirect_url parameters for our OAuth2 request.
		UriConstructor currentRequestUrl = new GenericURI((context.getReturnUrl() != null) ?
			context.getReturnUrl() : context.getRequest().getRequestURL().toString());
		if ((context.getAuthnRequest() != null) && (context.getAuthnRequest().getTarget() != null))
			currentRequestUrl.setQueryItem("target", 
				new String[] {context.getAuthnRequest().getTarget()});

		// Clear any redirect left from a previous step.
		context.setRedirect(null);
		
		// Get the current step.
		String step = STEP_GETCODE_REQUEST;
		String stateNonce = null;
		String stateParamValue = context.getRequest().getParameter("state");
		if (null != stateParamValue && 0 != stateParamValue.length())
		{
			NameValuePairsEncoded stateParams =
				new NameValuePairsEncoded(
					OAuth2Constants.ENCODING_OUTER, OAuth2Constants.ENCODING_INNER, "&", stateParamValue);
			NameValuePair stepNvp = stateParams.get(OAUTH_REQUEST_PARAM_STEP);
			if (null != stepNvp)
				step = stepNvp.getValue();
			NameValuePair nonceNvp = stateParams.get(OAUTH_REQUEST_PARAM_NONCE);
			if (null != nonceNvp)
				stateNonce = nonceNvp.getValue();
		}
		
		if (step.equals(STEP_GETCODE_REQUEST))
		{
			// STEP 1: The initial request.
			//  In this step we ask the OAuth2 server for an authorization code.

			// This redirect url is used to go to IDP UI as well as to talk to the access token server.
			UriConstructor redirectUrl = currentRequestUrl;

			NameValuePairsEncoded params =
				new NameValuePairsEncoded(
					OAuth2Constants.ENCODING_OUTER, OAuth2Constants.ENCODING_INNER, "&");
			params.add(new NameValuePair(OAUTH_REQUEST_PARAM_STEP, STEP_GETCODE_RESPONSE));
			// A random nonce, kept in the session, binds the provider's answer to this session.
			String nonce = Base64Util.encode(RandomUtil.generateRandomByteArray(32));
			context.getSessionData().putGeneralData(SESSION_KEY_NONCE + getConfig().getId(), nonce);
			params.add(new NameValuePair(OAUTH_REQUEST_PARAM_NONCE, nonce));
			
			if(getConfig().isUseLandingPage())
			{
				// If redirection by landing pad is required,
				// then we set the final requestor URL as a parameter
				// and point our callback URL to the landing pad
				params.add(new NameValuePair("redirect_uri", currentRequestUrl.toString()));
				redirectUrl = OSPRequestContext.getThreadLocal().getRequestInterfaceBaseUrl(1595);
				redirectUrl.appendPathComponent("oauth2").appendPathComponent("landingpad");
			}
			
			// This URL is the OAuth2 URL we will go to for authentication, to request authorization of this
			// application to access the user's profile.
			UriConstructor remoteUrl = m_authenticationSource.buildGetAuthCodeUrl(getConfig().getScopeValues());
			remoteUrl.setQueryItem("state", new String[] {params.toString()});
			remoteUrl.setQueryItem("redirect_uri", new String[] {redirectUrl.toString()});
			String redirect = remoteUrl.toString();
			context.setRedirect(redirect);
			context.getService().getLogging().logFiner("Authorization Code Grant URL: " + redirect);
			// Continue to redirect to OAuth authorization server.
			return AuthState.SHOW_PAGE;
		}
		else if (step.equals(STEP_GETCODE_RESPONSE))
		{
			// STEP 2: Return from talking to OAuth2 server for authentication and authorization.
			//	 We make a server-to-server call to get an access token.

			// STEP 2.1: Get the authorization code or the error returned by the OAuth2 server.
			String authCode = context.getRequest().getParameter("code");
			String error = context.getRequest().getParameter("error");
			// Only the answer to the request that this session sent is taken: its state carries the
			// nonce that step 1 kept in the session, which serves once.
			String nonce = context.getSessionData().removeGeneralData(SESSION_KEY_NONCE + getConfig().getId());
			if (null == nonce || !nonce.equals(stateNonce))
			{
				context.setFailure(XdasOutcome.XDAS_OUT_FAILURE);
				
				LoggableMessage message = 
					new LoggableMessageBuilder("OAuth2 state does not carry the nonce of this session.").level(Level.WARNING).build();
				LocalizableMessage localizedMessage = new LocalizableMessage(
					context.getService(), 
					OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR,
					locale);
				
				context.getSession().setMessage(new NIDPError(context.getService(), new CoreException(localizedMessage, message)));
				context.addMessages(localizedMessage, message);
			}
			else if(null != authCode)
			{
				// Note: OAuth2 server will have redirected to this with access code, or
				//       sent us an appropriate error message.
				StringBuilder logBuffer = new StringBuilder(256);
				String failureXdasAction = null;
				try
				{
					// This redirect url is used to to talk to the access token server.
					UriConstructor redirectUrl = currentRequestUrl;
					if(getConfig().isUseLandingPage())
					{
						redirectUrl = OSPRequestContext.getThreadLocal().getRequestInterfaceBaseUrl(1595);
						redirectUrl.appendPathComponent("oauth2").appendPathComponent("landingpad");
					}
					
					// Now that we have the auth code, use it to
					// call the OAuth server and request an access token.
					AccessToken authToken = requestAccessToken(context, authCode, redirectUrl.toString());
					if(null != authToken && null != authToken.getToken())
					{
						OAuth2ObjectIdentifier id = new OAuth2ObjectIdentifier(authToken.getToken());
						OAuth2Principal principal = (OAuth2Principal)m_authenticationSource.getPrincipal(context.getSession(), id);
						context.setPrincipal(principal);
						
						// adding the target parameter
						if(StringUtil.isDefined(getConfig().getTarget()))
						{
							context.getSessionData().pushTarget(getConfig().getTarget());
						}
						
						return AuthState.AUTHENTICATED;
					}
					else if(null != authToken && authToken.getError() != null)
					{
						// if there was something wrong with the request we get back the error information
						StringBuilder errorMessage = new StringBuilder(512);
						if(null != authToken.getError())
						{
							StringUtil.label(errorMessage, "OAuth2 Error reported by remote OAuth2 Server", 0);
							StringUtil.toString(errorMessage, "Error", authToken.getError(), 1);
							StringUtil.toString(errorMessage, "Description", authToken.getErrorDescription(), 1);
							StringUtil.toString(errorMessage, "URI", authToken.getErrorUri(), 1);
						}
						else
						{
							errorMessage.append("Invalid OAuth2 Get Acess Token Response. No access token value and no error details were returned.");
						}
						context.setFailure(XdasOutcome.XDAS_OUT_FAILURE);
						
						LoggableMessage message = 
							new LoggableMessageBuilder(errorMessage.toString()).level(Level.SEVERE).build();
						LocalizableMessage localizedMessage = new LocalizableMessage(
							context.getService(), 
							OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR,
							locale);

						context.getSession().setMessage(new NIDPError(context.getService(), new CoreException(localizedMessage, message)));
						context.addMessages(localizedMessage, message);
					}
				}
				catch(Throwable ex)
				{
					context.setFailure(XdasOutcome.XDAS_OUT_FAILURE);
					
					LocalizableMessage localizedMessage = new LocalizableMessage(
						context.getService(), 
						OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR, 
						locale);
					LoggableMessage message = 
						new LoggableMessageBuilder("Error on OAuth2 Get Access Token request or Get Public Profile request to OAuth2 server.").level(Level.SEVERE).build();
					CoreException ce = new CoreException(localizedMessage, message, ex);
					context.getSession().setMessage(new NIDPError(context.getService(), ce));
					context.addMessages(localizedMessage, message);
				}
				finally
				{
					// Log details if any were collected.
					if (logger.isLoggableTrace() && 0 != logBuffer.length())
					{
						logger.logTrace(logBuffer.toString());
					}
					context.auditFailedAuthentication(this, failureXdasAction);
				}
			}
			else if (null != error)
			{
				// OAuth2 server returned an error response.
				String errorReason = context.getRequest().getParameter("error_reason");
				String errorDescription = context.getRequest().getParameter("error_description");
				StringBuilder errorMessage = new StringBuilder(512);
				StringUtil.label(errorMessage, "OAuth2 Error reported by remote OAuth2 Server", 0);
				StringUtil.toString(errorMessage, "Error", errorReason, 1);
				StringUtil.toString(errorMessage, "Description", errorDescription, 1);
				context.setFailure(XdasOutcome.XDAS_OUT_FAILURE);
				
				LoggableMessage message = 
					new LoggableMessageBuilder(errorMessage.toString()).level(Level.SEVERE).build();
				LocalizableMessage localizedMessage = new LocalizableMessage(
					context.getService(), 
					OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR,
					locale);
				
				context.getSession().setMessage(new NIDPError(context.getService(), new CoreException(localizedMessage, message)));
				context.addMessages(localizedMessage, message);
			}
		}

		// the pass though condition
		return AuthState.NOT_AUTHENTICATED;
	}

	/*
	 * Request access token from OAuth2 server.
	 */
	private AccessToken requestAccessToken(AuthClassContext context, String authCode, String redirectUrl)
		throws Exception
	{
		NIDPLogging logger = context.getService().getLogging();
		
		try
		(
			LogMessageBuilder logDetails = new LogMessageBuilder(Level.FINER, Level.FINEST, logger)
		)
		{	
			logDetails.append("Request OAuth 2.0 access token:\n");
			
			Object jsonEntity = null;
			ContentWriter confirmBody = m_authenticationSource.buildResolveAuthCodeContent(authCode, redirectUrl);
			
			// build the URL to the OAuth2 Server to retrieve the OAuth2 token
			// via https server to server back channel
			String getAccessToken = null;
			String httpsRedirectResponse = null;	
			HttpRequest httpsRequest = null;
			try
			{
				getAccessToken = m_authenticationSource.buildResolveAuthCodeUrl().toString();				
				httpsRequest =
					new HttpRequest(
						HttpUtil.HttpMethod.POST,
						getAccessToken,
						(ResponseReader)new StringResponseReader(),
						confirmBody,
						null,
						null,
						OSP_SSLSocketFactory.getInstance(),
						null);
				httpsRequest.setLogMessageBuilder(logDetails);
				httpsRequest.setLogIndentLevel(1);
				httpsRedirectResponse = (String)httpsRequest.issue();
			}
			catch(Exception ex)
			{				
				String errorMessage = "Exception on OAuth2 Get Access Token request to OAuth2 server";
				StackUtil.logThrowable(logDetails, errorMessage, ex, 1);
				throw new CoreException(errorMessage, ex);
			}

			// Figure out the returned content type.
			String returnedContentType = httpsRequest.getResponseHeader("Content-Type");
			if (logDetails.isLoggableTerse())
			{
				StringUtil.toStringTerse(
					logDetails, "Returned content type is", returnedContentType, 1);
				StringUtil.toStringVerbose(
					logDetails, "OAuth2 Get Access Token response length", 
					String.valueOf(null != httpsRedirectResponse ? httpsRedirectResponse.length() : 0), 1);
			}
			MediaType mediaType = MediaType.fromString(returnedContentType, MediaType.TEXT_PLAIN);
			
			//  If the content type couldn't be determined, try to detect it from the response data.
			//   Start by trying to parse as JSON, then as key value pairs.
			if (mediaType == MediaType.TEXT_PLAIN || mediaType == MediaType.TEXT_HTML)
			{
				try
				{
					jsonEntity = JSONUtils.parseToNode(httpsRedirectResponse);
					mediaType = MediaType.APPLICATION_JSON;
				}
				catch (Throwable ex)
				{
					logDetails.append(StringUtil.getIndent(1))
						.append("Response data could not be parsed as JSON: ").append(ex.toString()).append('\n');
					StringTokenizer t = new StringTokenizer(httpsRedirectResponse, "&", false);
					int nStrings = t.countTokens();
					if (0 != nStrings)
					{
						boolean isKeyValuePairs = true;
						for (int i = 0; i < nStrings; i++)
						{
							String token = t.nextToken();
							StringTokenizer t2 = new StringTokenizer(token, "=", false);
							if (2 != t2.countTokens())
								isKeyValuePairs = false;
						}
						if (isKeyValuePairs)
							mediaType = MediaType.APPLICATION_FORM_URLENCODED;
					}
				}
				StringUtil.toStringTerse(logDetails, 
					"Calculated response media-type from plain text or HTML", 
					mediaType.toContentType(), 2);
			}				
			
			// Process the results and extract access token, expiration, or an error response.
			String access_token = null;
			long expirationTime = 0;
			String error = null;
			String errorDescription = null;
			String errorUri = null;
			if (mediaType.getType() == MediaType.Type.JSON)
			{
				JSONNode node;
				if (null != jsonEntity)
					node = (JSONNode)jsonEntity;
				else
					node = JSONUtils.parseToNode(httpsRedirectResponse);
				
				//	- Extract the access token returned by the server.
				JSONNode access_token_node =
					node.getNode(new Object[] {"access_token"});
				if (null != access_token_node && (access_token_node.isString()))
					access_token = access_token_node.getString();
					
				JSONNode access_token_expires_node =
					node.getNode(new Object[] {"expires_in"});
				if (null != access_token_expires_node)
				{
					String expiresVal = null;
					if (access_token_expires_node.isString())
						expiresVal = access_token_expires_node.getString();
					else if (access_token_expires_node.isNumber())
						expiresVal = access_token_expires_node.getNumber();
					if (null != expiresVal)
					{
						int expiresInSeconds = Integer.parseInt(expiresVal);
						expirationTime = System.currentTimeMillis() + ((long)expiresInSeconds * 1000L);
					}
				}
				
				JSONNode errorNode =
						node.getNode(new Object[] {"error"});
					if (null != errorNode && (errorNode.isString()))
						error = errorNode.getString();
					
				JSONNode errorDescriptionNode =
						node.getNode(new Object[] {"error_description"});
					if (null != errorDescriptionNode && (errorDescriptionNode.isString()))
						errorDescription = errorDescriptionNode.getString();
					
				JSONNode errorUriNode =
						node.getNode(new Object[] {"error_uri"});
					if (null != errorUriNode && (errorUriNode.isString()))
						errorUri = errorUriNode.getString();
			}
			else if (mediaType == MediaType.APPLICATION_FORM_URLENCODED) 
			{
				StringTokenizer t = new StringTokenizer(httpsRedirectResponse, "&", false);
				int nPairs = t.countTokens();
				for (int i = 0; i < nPairs; i++)
				{
					String pair = t.nextToken();
					StringTokenizer t2 = new StringTokenizer(pair, "=", false);
					if (2 == t2.countTokens())
					{
						String name = t2.nextToken();
						String value = t2.nextToken();
						if (name.equalsIgnoreCase("access_token"))
						{
							access_token = value;
						}
						else if (name.equalsIgnoreCase("expires_in"))
						{
							int expiresInSeconds = Integer.parseInt(value);
							expirationTime = System.currentTimeMillis() + ((long)expiresInSeconds * 1000L);
						}
						else if(name.equalsIgnoreCase("error"))
						{
							error = value;
						}
						else if(name.equalsIgnoreCase("error_description"))
						{
							errorDescription = value;
						}
						else if(name.equalsIgnoreCase("error_uri"))
						{
							errorUri = value;
						}
					}
				}
			}
			AccessToken response = new AccessToken(access_token, expirationTime, error, errorDescription, errorUri);
			
			if (logDetails.isLoggableTerse())
			{	
				logDetails	
					.append(StringUtil.getIndent(1))
					.append("Auth2 Get Access Token request results:\n");			
				// the token value itself is kept out of the log
				StringUtil.toStringTerse(logDetails, "Access token", null != response.getToken() ? "********" : null, 2);
				StringUtil.toStringTerse(logDetails, "Expires", response.getExpiration(), 2);
				StringUtil.toStringTerse(logDetails, "Error", response.getError(), 2);
				StringUtil.toStringTerse(logDetails, "Error Description", response.getErrorDescription(), 2);
				StringUtil.toStringTerse(logDetails, "Error URI", response.getErrorUri(), 2);
			}		
			return response;
		}
	}
	
	private static class AccessToken
	{
		private final String token;
		private final long expiration;
		private final String error;
		private final String errorDescription;
		private final String errorUri;

		AccessToken(String token, long expiration, String error, String errorDescription, String errorUri)
		{
			this.token = token;
			this.expiration = expiration;
			this.error = error;
			this.errorDescription = errorDescription;
			this.errorUri = errorUri;
		}

		protected String getToken()
		{
			return token;
		}

		protected long getExpiration()
		{
			return expiration;
		}
		
		protected String getError()
		{
			return error;
		}
		
		protected String getErrorDescription()
		{
			return errorDescription;		
		}
		
		protected String getErrorUri()
		{
			return errorUri;
		}
	}	
}
