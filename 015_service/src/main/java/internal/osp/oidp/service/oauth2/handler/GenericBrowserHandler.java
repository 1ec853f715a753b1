/*
 * Rejects every browser authorization request it receives. handle always raises a HandlerException
 * for a missing or unsupported response_type and passes it to handleError. The other overrides fix
 * its behaviour: no valid response types, no token issuance, redirect URI validation required, no
 * authenticated principal required, and a non-fragment response. Audit names switch on whether
 * scope contains openid, and the endpoint name is the last path element.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

/**
 * Placeholder handler for undefined or unsupported OAuth answer/fragment
 * response types which issues an appropriate error.
 * 
 */
class GenericBrowserHandler extends BrowserHandlerBase
	{
	@Override
	void handle(OAuth2HandlerContext oauth2Context) throws CoreException
		{
		try
			{
			// Always rejected: the response type is either missing or unsupported
			if (!StringUtil.isDefined(oauth2Context.getResponseType()))
				{
				// An undefined response type maps to invalid_request with the noresptype code and
				// an insufficient-input outcome.
				throw new HandlerException(oauth2Context, "Missing response_type parameter",
						new LocalizableMessage(oauth2Context.getService(),
								OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
						XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT, "invalid_request",
						"noresptype");
				}
			else
				{
				// Any defined value is echoed in the message and maps to unsupported_response_type
				// with the invresptype code.
				throw new HandlerException(oauth2Context,
						"Unsupported response_type: " + oauth2Context.getResponseType(),
						new LocalizableMessage(oauth2Context.getService(),
								OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
						XdasOutcome.XDAS_OUT_INVALID_INPUT, "unsupported_response_type",
						"invresptype");
				}
			}
		catch (HandlerException he)
			{
			handleError(oauth2Context, he);
			}
		catch (Throwable t)
			{
			// Any other Throwable raised in the try is replaced by a generic CoreRequestException
			// without the original cause.
			throw new CoreRequestException("Invalid request", XdasOutcome.XDAS_OUT_INVALID_INPUT);
			}
		}

	@Override
	protected Collection<? extends String> getValidResponseTypes(OAuth2HandlerContext context)
		{
		// Empty, so no response type is treated as valid for this handler.
		return Collections.emptyList();
		}

	@Override
	protected TokenMaterials issueAuthMaterials(OAuth2HandlerContext context, byte[] grantedIDs)
			throws Exception
		{
		// Throws unconditionally; handle in this class never calls it.
		throw new IllegalStateException("Generic browser handler cannot issue tokens.");
		}

	@Override
	boolean requiresRedirectUriValidation(OAuth2RequestContext context)
		{
		// Redirect URI validation stays required, although no authenticated principal is.
		return true;
		}

	@Override
	boolean requiresAuthenticatedPrincipal(OAuth2RequestContext context)
		{
		return false;
		}

	@Override
	protected boolean isResponseFragment(OAuth2RequestContext context)
		{
		// Reports a non-fragment response.
		return false;
		}

	@Override
	protected boolean isProfileSupported(OAuth2HandlerContext context)
		{
		// Never reports the profile as supported.
		return false;
		}

	/** Returns the profile name */
	@Override
	protected String getProfileName(OAuth2RequestContext context)
		{
		return "Generic (error) handler for browser authentication requests";
		}

	@Override
	protected String getAuditEventName(OAuth2RequestContext context)
		{
		final String scope = OSPRequestContext.getThreadLocal().getParameter("scope");
		// This is a substring test: a scope such as "openid email" selects OpenIDRequest, while a
		// null or unrelated scope selects OAuth2Request.
		if (scope != null && scope.contains("openid"))
			return "OpenIDRequest";
		else
			return "OAuth2Request";
		}

	@Override
	protected String getAuditEventDescription(OAuth2RequestContext context)
		{
		final String scope = OSPRequestContext.getThreadLocal().getParameter("scope");
		// Uses the same scope test as the event name, so the name and the description always
		// agree.
		if (scope != null && scope.contains("openid"))
			return "Invalid OpenID Connect request.";
		else
			return "Invalid OAuth 2.0 request.";
		}

	@Override
	protected String getEndpointName()
		{
		final List<String> path = OSPRequestContext.getThreadLocal().getPath();
		// The body returns on the first iteration, so a path [a, b] yields b, and an empty path
		// yields unknown.
		for (ListIterator<String> it = path.listIterator(path.size()); it.hasPrevious();)
			{
			return it.previous();
			}
		return "unknown";
		}
	}
