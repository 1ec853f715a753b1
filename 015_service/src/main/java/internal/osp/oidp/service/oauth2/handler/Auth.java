/*
 * Serves the OAuth 2.0 authorization endpoint by choosing, on every call, the concrete handler for
 * the request's response_type and forwarding to it. getCommand maps response_type to the
 * authorization code or implicit command. getHandler looks up that command's handler and falls
 * back to the service's generic handler. Each override delegates through parseRequest. Because the
 * choice is repeated on every call, a flag on the thread's request context limits the parse trace
 * to the first parse of a request.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;

import java.util.Map;
import java.util.logging.Level;

public class Auth
	extends RequestHandler
{	
	// ======================================
	// Static Members
	
	private static final String KEY_LOG_AUTH_PARSING = Auth.class.getName() + ".log-grant-parsing";
	
	/**
	 * Maps the command (operation identifier) to a string that specifies
	 * the grant profile name.
	 */
	private static final Map<? extends Integer, ? extends String> COMMAND_TO_LOG =
		CollectionUtil.finalHashMap
		(
			new Map.Entry [] 
			{	CollectionUtil.newEntry(OAuth2Handler.URLCOMMAND_OAUTH_AUTHCODE, "Authorization Code Grant profile"),
				CollectionUtil.newEntry(OAuth2Handler.URLCOMMAND_OAUTH_IMPLICIT, "Implicit Grant profile")	
			}
		);

	// ==========================================
	// Constructors
	
	public Auth()
	{	
	}

	// ==========================================
	// BaseHandler Implementation/Overrides
	
	@Override
	public void handle(OAuth2HandlerContext context)
		throws CoreException
	{	final RequestHandler parsedRequest = parseRequest(context);
		// The handler is looked up again here rather than reused, so it always follows the current
		// response_type.
		parsedRequest.handle(context);
	}
	
	/**
	 * Wraps the chosen handler's endpoint data, renames the endpoint auth, and accepts both GET
	 * and POST.
	 */
	@Override
	EndpointData getEndpointData(OAuth2RequestContext context)
		throws CoreRequestException
	{	final EndpointDataSpecifier endpointSpecifier = 
			new EndpointDataSpecifier(parseRequest(context).getEndpointData(context)).setName("auth");
		return new EndpointData(endpointSpecifier.setAllowedMethods(HttpUtil.HttpMethod.GET, HttpUtil.HttpMethod.POST));
	}
	
	@Override
	boolean isUserRequest(OAuth2RequestContext context)
	{	return parseRequest(context).isUserRequest(context);
	}

	@Override
	boolean requiresAuthenticatedPrincipal(OAuth2RequestContext context)
	{	return parseRequest(context).requiresAuthenticatedPrincipal(context);
	}
	
	@Override
	boolean requiresInterRequestPackage(OAuth2RequestContext context)
	{	return parseRequest(context).requiresInterRequestPackage(context);
	}
	
	/**
	 * Request objects are accepted here regardless of which handler is chosen.
	 */
	@Override
	protected boolean isRequestObjectAllowed(OAuth2RequestContext context)
	{	
		return true;
	}
	
	@Override
	CFGOAuth2Application getApplication(OAuth2RequestContext context)
		throws HandlerException
	{	return parseRequest(context).getApplication(context);
	}
	
	@Override
	protected String getProfileName(OAuth2RequestContext context)
	{	return parseRequest(context).getProfileName(context);
	}

	@Override
	boolean requiresRedirectUriValidation(OAuth2RequestContext context)
	{	return parseRequest(context).requiresRedirectUriValidation(context);
	}
	
	/**
	 * Errors go to the handler picked for this response_type, so the chosen flow decides how the
	 * error is sent back.
	 */
	@Override
	void handleError(OAuth2HandlerContext context, HandlerException e)
	{	final RequestHandler parsedRequest = parseRequest(context);
		parsedRequest.handleError(context, e);
	}

	// ==========================================
	// Public Methods
	
	/**
	 * Based on the OAuth 2.0 Request Context, this will return 
	 * the command that represents the grant type.
	 * @param context Request context
	 * @return -1 if not able to parse the request.
	 */
	static int getCommand(OAuth2RequestContext context)
	{	
		final OSPRequestContext threadLocal = OSPRequestContext.getThreadLocal();
		// A null flag marks the first parse of the request, so its trace is kept; the finally
		// block stores false so later parses clear theirs. Example: the first call reads null,
		// logs and stores false; the second reads false and clears the buffer before closing it.
		Boolean logParsing = threadLocal.getServiceObject(KEY_LOG_AUTH_PARSING, Boolean.class);
		if (logParsing == null)
		{	logParsing = Boolean.TRUE;
		}
		
		final LogMessageBuilder traceBuffer = new LogMessageBuilder(Level.FINER, Level.FINEST, context.getService().getLogging());

		try
		{	traceBuffer.append("Parse OAuth 2.0 response_type:\n");
			// Stays -1 when response_type is absent or is in neither the code nor the token
			// response type set.
			int command = -1;
			final String responseType = OSPRequestContext.getThreadLocal().getParameter("response_type");
			if (StringUtil.isDefined(responseType))
			{	StringUtil.toStringTerse(traceBuffer, "response_type", responseType, 1);
				// Code types are tested first, so a value found in both sets maps to the
				// authorization code command.
				if (TokenRequestHandlerBase.ALL_CODE_RESPONSE_TYPES.contains(responseType))
				{	command = OAuth2Handler.URLCOMMAND_OAUTH_AUTHCODE;
				}
				else if (TokenRequestHandlerBase.ALL_TOKEN_RESPONSE_TYPES.contains(responseType))
				{	command = OAuth2Handler.URLCOMMAND_OAUTH_IMPLICIT;
				}
			}
			if (traceBuffer.isLoggableTerse())
			{	if (command == -1)
				{	traceBuffer.append(StringUtil.getSpaces(1)).append("Parameter response_type was not specified.\n");
				}
				else
				{	String profileName = COMMAND_TO_LOG.get(Integer.valueOf(command));
					// Uses Unknown for a command that has no entry in COMMAND_TO_LOG.
					if (StringUtil.isDefined(profileName) == false)
					{	profileName = "Unknown";
					}
					StringUtil.toString(traceBuffer, "Maps to", profileName, 1);
				}
			}
			return command;
		}
		finally
		{	if (logParsing == false)
			{	traceBuffer.clear();
			}
			// For repeat parses the buffer was cleared just before, so closing it leaves nothing
			// to write.
			traceBuffer.close();
			threadLocal.putServiceObject(KEY_LOG_AUTH_PARSING, Boolean.FALSE);
		}
	}
	
	protected RequestHandler parseRequest(OAuth2RequestContext context)
	{	return getHandler(context);
	}
	
	/**
	 * Returns a handler based on what operation is supposed to be performed.
	 * If it cannot be uniquely identified, then {@link OAuth2Handler#getGenericHandler}
	 * will be called.
	 * @param context Request context
	 * @return Handler based on the operation.
	 */
	protected RequestHandler getHandler(OAuth2RequestContext context)
	{	RequestHandler handler = OAuth2Handler.getHandler(getCommand(context));
		// When OAuth2Handler has no handler for the command, the service's generic handler is
		// used.
		if (handler == null)
		{	handler = OAuth2Handler.getGenericHandler(context.getService());
		}
		return handler;
	}
}
