/*
 * Exchanges an assertion or token sent to the token endpoint for OAuth2 tokens by matching the
 * grant_type parameter to the URI of one of the application's extension-grant contracts. handle
 * first validates the profile. It then resolves the contract and presents the assertion as a
 * bearer Authorization header through BearerTokenRequest. A login against the contract's card then
 * runs inside a temporary session. The thread-local request context is shared state: its request
 * and UI responder are swapped for the login and restored afterwards, and authenticate-account
 * audit events are excluded for that span. Tokens are issued only if the session then holds a
 * principal, and failures raised inside handle go to handleError.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.logging.AuditEventFilterFactory;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.profile.LoginProfile;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletRequestWrapper;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.TreeSet;

/**
 * Handles OAuth2 access token extension grant.
 *
 */
public class ExtensionGrant extends ResourceOwnerHandlerBase
	{
	/** Default constructor. */
	public ExtensionGrant()
		{
		}

	/** Uses endpoint name 'ext-grant' */
	@Override
	protected String getEndpointName()
		{
		return "ext-grant";
		}

	/** Handles an OAuth2 extension grant which includes an assertion. */
	@Override
	public void handle(OAuth2HandlerContext oauth2Context)
		{
		// Every HandlerException built below, and any other Throwable, ends in handleError instead
		// of propagating to the caller.
		try
			{
			// Runs before grant_type is read, so a profile-level rejection takes precedence over
			// parameter errors.
			validateProfile(oauth2Context);

			// Determine grant type
			final String grantType = OSPRequestContext.getThreadLocal()
					.getParameter("grant_type");
			// An absent or undefined grant_type fails with invalid_request and the nogranttype
			// code before any contract lookup or DPoP check.
			if (!StringUtil.isDefined(grantType))
				{
				oauth2Context.getService().getLogging()
						.logTrace(
								"OAuth Extension Grant Profile failure "
										+ "because the grant type parameter is missing or invalid.");
				throw new HandlerException(oauth2Context,
						"Missing grant_type.",
						new LocalizableMessage(oauth2Context.getService(),
								OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
						XdasOutcome.XDAS_OUT_INVALID_INPUT,
						"invalid_request", "nogranttype");
				}
			oauth2Context.getService().getLogging()
					.logTrace("Extension grant type is \"" + grantType + "\".");

			// DPoP required?
			checkDPoPRequired(oauth2Context);

			// Check if grant type is valid
			AuthenticationContract contract = null;
			final CFGOAuth2Application app = oauth2Context.getApplication();
			// The first contract whose URI equals grant_type exactly (case-sensitive
			// String.equals) wins, and ref IDs that resolve to null are skipped; for example,
			// grant_type urn:x:a matches a contract with URI urn:x:a but not one with URN:X:A.
			for (String refId : app.getExtGrantContractRefIds())
				{
				AuthenticationContract candidate = oauth2Context.getService()
						.getConfigurationManager().getAuthenticationContract(refId);
				if (candidate != null && grantType.equals(candidate.getUri()))
					{
					contract = candidate;
					break;
					}
				}
			// No match, including an application whose contract list is empty, yields
			// invgranttype.
			if (null == contract)
				{
				oauth2Context.getService().getLogging()
						.logTrace("OAuth Extension Grant Profile failure "
								+ "because the grant-type is not valid.");
				throw new HandlerException(oauth2Context,
						"The grant_type is invalid.",
						new LocalizableMessage(oauth2Context.getService(),
								OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
						XdasOutcome.XDAS_OUT_INVALID_INPUT,
						"invalid_request", "invgranttype");
				}

			// Obtain grant material (assertion or token)
			String assertion = OSPRequestContext.getThreadLocal().getParameter("token");
			// The token parameter takes precedence, and assertion is read only when token is
			// absent or undefined, so a request carrying both uses token.
			if (!StringUtil.isDefined(assertion))
				assertion = OSPRequestContext.getThreadLocal().getParameter("assertion");
			if (!StringUtil.isDefined(assertion))
				{
				oauth2Context.getService().getLogging().logTrace("OAuth Extension Grant Profile "
						+ "failure because the bearer token is missing.");
				throw new HandlerException(oauth2Context, "The bearer token is missing.",
						new LocalizableMessage(oauth2Context.getService(),
								OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
						XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_request",
						"notoken");
				}

			// Establish temporary session context
			final NIDPSession tempSession = new NIDPSession(oauth2Context.getService(),
					NIDPSession.SessionType.TEMPORARY);
			// The parameter is reassigned, so the login below uses this wrapped context's session,
			// and the catch blocks also receive the wrapped context.
			oauth2Context = new TokenRequestHandlerBase.TempSessionContext(oauth2Context, tempSession);

			// Authenticate user with given bearer token
			final BearerTokenRequest bearerRequest = new BearerTokenRequest(oauth2Context.getRequest(),
					assertion);
			// The current request and UI responder are captured before being replaced so the
			// finally block can restore them; without this, the outer token request would keep
			// seeing the synthetic bearer request.
			final OSPRequestContext threadContext = OSPRequestContext.getThreadLocal();
			final HttpServletRequest savedHttpRequest = threadContext.getRequest();
			final UIResponder savedUIResponder = threadContext.getUIResponder();

			// Suppression starts before the try so that the finally block always lifts it, even
			// when setting the request or logging in throws.
			oauth2Context.getService().getLogging().suppressAudit(AuditEventFilterFactory
					.newExcludeFilter(XdasTaxonomy.XDAS_AE_AUTHENTICATE_ACCOUNT));

			try
				{
				// Code that reads the thread-local request during login now sees Authorization:
				// Bearer followed by the assertion.
				threadContext.setRequest(bearerRequest);
				threadContext.setUIResponder(new UIResponder(threadContext,
						oauth2Context.getService().isDebug()));

				LoginProfile lp = new LoginProfile(oauth2Context.getService(),
						oauth2Context.getSession(), contract.getCard().getId());
				lp.login(null, LoginProfile.ForceAuth.NO, true);
				}
			finally
				{
				// Restores audit, responder and request on every path, in reverse of the order
				// they were changed.
				oauth2Context.getService().getLogging().unsuppressAudit();
				threadContext.setUIResponder(savedUIResponder);
				threadContext.setRequest(savedHttpRequest);
				}

			// Verify authentication
			if (oauth2Context.getSession().getPrincipal() == null)
				throw new HandlerException(oauth2Context, "Invalid bearer token.",
						new LocalizableMessage(oauth2Context.getService(),
								OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_SERVER_PROTOCOL_FORMAT_ERROR),
						XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS, "invalid_request",
						"invtoken");

			// Establish temporary session context with authenticated principal
			oauth2Context = new TokenRequestHandlerBase.TempSessionContext(oauth2Context,
					oauth2Context.getSession());

			// Issue tokens
			setClientAuthenticated(oauth2Context);
			// setClientAuthenticated runs just before this, and both calls work on a context
			// re-wrapped around the session that passed the principal check.
			issueROToken(oauth2Context, true);
			}
		catch (HandlerException he)
			{
			handleError(oauth2Context, he);
			}
		catch (Throwable t)
			{
			// Wraps unexpected failures so they reach the client through the same error path as
			// validation errors.
			handleError(oauth2Context, new HandlerException(oauth2Context, t));
			}
		}

	/** Returns the profile name */
	@Override
	protected String getProfileName(OAuth2RequestContext context)
		{
		return "Extension Grant";
		}

	/** Returns true if any extension grant contracts are configured */
	@Override
	protected boolean isProfileSupported(OAuth2HandlerContext context)
		{
		// True exactly when at least one contract ref ID is listed, even if none of them resolves
		// to a contract.
		return !context.getApplication().getExtGrantContractRefIds().isEmpty();
		}

	/** Returns the audit event description for an access token issuance. */
	@Override
	protected String getAuditEventDescription(OAuth2RequestContext context)
		{
		// Example: grant_type=urn:x:a gives "Issue access token in response to OAuth2 request
		// (grant_type=urn:x:a)", and a missing parameter gives "(grant_type=Unknown)".
		String gtype = OSPRequestContext.getThreadLocal().getParameter("grant_type");
		if (!StringUtil.isDefined(gtype))
			gtype = "Unknown";
		return MessageFormat.format("Issue {1} in response to {0} request ({2})", "OAuth2",
				"access token", MessageFormat.format(EXT_GRANT_TYPE, gtype));
		}

	/** Template for extension grant type parameter */
	private static final String EXT_GRANT_TYPE = "grant_type={0}";

	/**
	 * Request wrapper that presents the given token as a bearer
	 * Authorization header.
	 */
	private static class BearerTokenRequest extends HttpServletRequestWrapper
		{
		/**
		 * The token is prefixed once, so token abc yields the header value "Bearer abc".
		 */
		BearerTokenRequest(HttpServletRequest master, String bearerToken)
			{
			super(master);
			m_header = "Bearer " + bearerToken;
			}

		protected String getAuthHeaderValue()
			{
			return m_header;
			}

		@Override
		public String getHeader(String name)
			{
			// Authorization lookups match case-insensitively and always return the synthetic
			// value, which hides any Authorization header on the wrapped request.
			if ("Authorization".equalsIgnoreCase(name))
				return getAuthHeaderValue();
			return super.getHeader(name);
			}

		@Override
		public Enumeration<String> getHeaderNames()
			{
			// A case-insensitive TreeSet merges the wrapped names with Authorization, so an
			// existing authorization entry in any case is listed once; null names are dropped and
			// the result comes out sorted rather than in request order.
			Collection<String> names = new TreeSet<>(StringUtil.CASE_IGNORE_COMPARATOR);
			Enumeration<?> nameEnum = super.getHeaderNames();
			while (nameEnum.hasMoreElements())
				{
				Object next = nameEnum.nextElement();
				if (next != null)
					names.add(next.toString());
				}
			names.add("Authorization");
			return Collections.enumeration(names);
			}

		@Override
		public Enumeration<String> getHeaders(String name)
			{
			// Yields exactly one value for Authorization and never the wrapped request's values.
			if ("Authorization".equalsIgnoreCase(name))
				return Collections.enumeration(Collections.singleton(getHeader(name)));
			return super.getHeaders(name);
			}

		private final String m_header;
		}
	}
