/*
 * Handles requests at a deprecated combined endpoint. It picks the handler for the matching OAuth
 * 2.0 profile from the grant_type or response_type parameter, then hands every request-handler
 * query to that handler. handle first logs, at INFO, the deprecation and the replacement auth and
 * token paths, then dispatches. getCommand turns the parameters into a command code, and
 * getHandler turns the code into a handler, falling back to the generic handler. Each delegating
 * method parses again, so a flag in the thread-local request context lets only the first parse in
 * that context write its trace.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.uri.UriConstructorFactory;
import internal.atlaslite.jcce.uri.UriConstructorFactoryImpl;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;

import java.util.Map;
import java.util.logging.Level;

/**
 * (Deprecated) Mediate among various grant types.
 */

class Grant extends RequestHandler {    // Deprecated: parse and deflect request.
	/**
	 * Key of a Boolean in the request context that records whether the grant-parsing trace may
	 * still be written. An absent value means this is the first parse.
	 */
	private static final String KEY_LOG_GRANT_PARSING = Grant.class.getName() + ".log-grant-parsing";
	/**
	 * Readable profile labels for the "Maps to" line of the parse trace; a code missing from this
	 * map is logged as "Unknown".
	 */
	private static final Map<? extends Integer, ? extends String> COMMAND_TO_LOG = CollectionUtil.finalHashMap(
			CollectionUtil.newEntry(OAuth2Handler.URLCOMMAND_OAUTH_AUTHCODE, "Authorization Code Grant profile"),
			CollectionUtil.newEntry(OAuth2Handler.URLCOMMAND_OAUTH_IMPLICIT, "Implicit Grant profile"),
			CollectionUtil.newEntry(OAuth2Handler.URLCOMMAND_OAUTH_ROCREDENTIALS,
					"Resource Owner Password Credentials Grant profile"),
			CollectionUtil.newEntry(OAuth2Handler.URLCOMMAND_OAUTH_CCREDENTIALS, "Client Credentials Grant profile"),
			CollectionUtil.newEntry(OAuth2Handler.URLCOMMAND_OAUTH_AUTHCODE_RESOLVE, "Access Token Request profile"),
			CollectionUtil.newEntry(OAuth2Handler.URLCOMMAND_OAUTH_REFRESH, "Refresh Access Token profile"),
			CollectionUtil.newEntry(OAuth2Handler.URLCOMMAND_OAUTH_EXTENSION_GRANT, "Extension Grant profile")
	);

	@Override
	public void handle (
			OAuth2HandlerContext context
	) throws CoreException {
		// The builder is closed when this block ends, before the request is dispatched at the
		// bottom of the method.
		try (LogMessageBuilder buffer = new LogMessageBuilder(Level.INFO, context.getService().getLogging())) {
			@SuppressWarnings ("unused")
			final String uriPath = context.getRequest().getPathInfo();

			StringUtil.messageTerse(buffer, "The " + context.getRequest().getRequestURI() + " endpoint is deprecated",
					0
			);
			// The suggested endpoints are built from the base URL of the interface the request
			// arrived on.
			UriConstructor baseUrlUriCons = OSPRequestContext.getThreadLocal().getRequestInterfaceBaseUrl(
					OSPRequestContext.getThreadLocal().getRequestInterface(),
					1595
			);

			// Appending the protocol id and then clearing scheme, host and port makes the
			// suggested endpoints host-relative paths.
			baseUrlUriCons.appendPathComponent(context.getProtocol().getId());
		baseUrlUriCons.setScheme(null);
		baseUrlUriCons.setHost(null);
		baseUrlUriCons.setPort(0);
		// Each newInstance starts from the same base, so "auth" and "token" become sibling
		// components under the protocol path.
		UriConstructorFactory uriConsFactory =
				new UriConstructorFactoryImpl(baseUrlUriCons.toString());
		UriConstructor authUriCons = uriConsFactory.newInstance();
		authUriCons.appendPathComponent("auth");
		UriConstructor tokenUriCons = uriConsFactory.newInstance();
		tokenUriCons.appendPathComponent("token");
			StringUtil.labelTerse(buffer, "Use instead one of the following endpoints", 1);
		StringUtil.toStringTerse(buffer, "Authorization requests", authUriCons.toString(), 2);
		StringUtil.toStringTerse(buffer, "Token requests", tokenUriCons.toString(), 2);
		}

		// Dispatch happens after the deprecation log; the target handler is worked out again from
		// the request parameters, not cached.
		parseRequest(context).handle(context);
	}

	@Override
	EndpointData getEndpointData (
			OAuth2RequestContext context
	) throws CoreRequestException {
		// Keeps the delegate's endpoint data but renames it "grant", so it is reported under this
		// endpoint.
		return new EndpointData(new EndpointDataSpecifier(parseRequest(context).getEndpointData(context))
				.setName("grant"));
	}

	@Override
	protected boolean isRequestObjectAllowed (
			OAuth2RequestContext context
	) {
		OSPRequestContext osContext = OSPRequestContext.getThreadLocal();
		// Request objects are accepted only on GET; with no thread-local context the answer is
		// false.
		return osContext != null && osContext.getRequestType() == HttpUtil.HttpMethod.GET;
	}

	@Override
	boolean isUserRequest (
			OAuth2RequestContext context
	) {
		// Like the methods below, this parses again on each call, and the logging flag keeps
		// repeated parses quiet.
		return parseRequest(context).isUserRequest(context);
	}

	@Override
	boolean requiresAuthenticatedPrincipal (
			OAuth2RequestContext context
	) {
		return parseRequest(context).requiresAuthenticatedPrincipal(context);
	}

	@Override
	boolean requiresInterRequestPackage (
			OAuth2RequestContext context
	) {
		return parseRequest(context).requiresInterRequestPackage(context);
	}

	@Override
	CFGOAuth2Application getApplication (
			OAuth2RequestContext context
	) throws HandlerException {
		return parseRequest(context).getApplication(context);
	}

	@Override
	protected String getProfileName (
			OAuth2RequestContext context
	) {
		return parseRequest(context).getProfileName(context);
	}

	@Override
	boolean requiresRedirectUriValidation (
			OAuth2RequestContext context
	) {
		return parseRequest(context).requiresRedirectUriValidation(context);
	}

	@Override
	void handleError (
			OAuth2HandlerContext context, HandlerException requestException
	) {
		parseRequest(context).handleError(context, requestException);
	}

	static int getCommand (
			OAuth2RequestContext context
	) {
		// -1 means neither parameter gave a known command, which sends getHandler to the generic
		// handler when the lookup yields null.
		int command = -1;
		OSPRequestContext osContext = OSPRequestContext.getThreadLocal();
		Boolean isLoggable = osContext.getServiceObject(KEY_LOG_GRANT_PARSING, Boolean.class);
		// The flag is absent on the first parse in a request context, which makes that parse
		// loggable.
		if(isLoggable == null) {
			isLoggable = Boolean.TRUE;
		}
		LogMessageBuilder logBuilder = new LogMessageBuilder(Level.FINER, Level.FINEST, context.getService().getLogging());
		try {
			logBuilder.append("Parse OAuth 2.0 response_type or grant_type:\n");
			String grantType = OSPRequestContext.getThreadLocal().getParameter("grant_type");
			// grant_type wins. With grant_type=password and response_type=code, the command is
			// ROCREDENTIALS and response_type is never read.
			if (StringUtil.isDefined(grantType)) {
				StringUtil.toStringTerse(logBuilder, "grant_type", grantType, 1);
				if (grantType.equals("password")) {
					command = OAuth2Handler.URLCOMMAND_OAUTH_ROCREDENTIALS;
				} else if (grantType.equals("client_credentials")) {
					command = OAuth2Handler.URLCOMMAND_OAUTH_CCREDENTIALS;
				} else if (grantType.equals("authorization_code")) {
					command = OAuth2Handler.URLCOMMAND_OAUTH_AUTHCODE_RESOLVE;
				} else if (grantType.equals("refresh_token")) {
					command = OAuth2Handler.URLCOMMAND_OAUTH_REFRESH;
				} else {
					command = OAuth2Handler.URLCOMMAND_OAUTH_EXTENSION_GRANT;
				}
			}
			if (command == -1) {
				String responseType = OSPRequestContext.getThreadLocal().getParameter("response_type");
				if (StringUtil.isDefined(responseType)) {
					StringUtil.toStringTerse(logBuilder, "response_type", responseType, 1);
					// A response_type in neither set leaves the command at -1.
					if (TokenRequestHandlerBase.ALL_CODE_RESPONSE_TYPES.contains(responseType)) {
						command = OAuth2Handler.URLCOMMAND_OAUTH_AUTHCODE;
					} else if (TokenRequestHandlerBase.ALL_TOKEN_RESPONSE_TYPES.contains(responseType)) {
						command = OAuth2Handler.URLCOMMAND_OAUTH_IMPLICIT;
					}
				}
			}
			// The trace text is only built when terse logging is enabled.
			if(logBuilder.isLoggableTerse()) {
				if (command == -1) {
					logBuilder.append(StringUtil.getSpaces(1))
							.append("Neither response_type nor grant_type was specified.\n");
				} else {
					String command_str = COMMAND_TO_LOG.get(command);
					if(!StringUtil.isDefined(command_str)) {
						command_str = "Unknown";
					}
					StringUtil.toString(logBuilder, "Maps to", command_str, 1);
				}
			}
		}finally {
			// On later parses the trace is cleared before close, so nothing is emitted. The flag
			// is set to false even when parsing throws.
			if(!isLoggable) {
				logBuilder.clear();
			}
			logBuilder.close();
			osContext.putServiceObject(KEY_LOG_GRANT_PARSING, Boolean.FALSE);
		}
		return command;
	}

	protected RequestHandler parseRequest (
			OAuth2RequestContext context
	) {
		return getHandler(context);
	}

	protected RequestHandler getHandler (
			OAuth2RequestContext context
	) {
		// When the lookup returns no handler for the command, including -1, the generic handler
		// for the service is used.
		RequestHandler result = OAuth2Handler.getHandler(getCommand(context));
		if (result == null) {
			result = OAuth2Handler.getGenericHandler(context.getService());
		}
		return result;
	}
}
