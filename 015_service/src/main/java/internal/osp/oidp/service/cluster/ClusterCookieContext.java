/*
 * Resolves the authentication session for the current request from its session cookie, falling
 * back to sessions held by other tenants and then to a fresh session. The public entry opens a log
 * builder and calls the private resolver. For each other tenant, tryCrossTenantAuth calls that
 * resolver again with crossTenantOnly set, so the nested call neither searches further tenants nor
 * creates a session. canTryInterTenantAuth decides whether an unauthenticated cookie session is
 * dropped in favour of that search. While another tenant's cookies are examined, a request context
 * for that tenant is built and the caller's context is put back afterwards.
 */
package internal.osp.oidp.service.cluster;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.logging.entry.schema.PreambleFields;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.net.ServletHttpUtil;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPService;
import internal.osp.framework.OSPTenant;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.classes.oauth2.oidc.OpenIdAuthenticationClass;
import internal.osp.oidp.service.principal.InterTenantPrincipal;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;
import internal.osp.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;

public class ClusterCookieContext
{
	/**
	 * Returns the session for req; the log builder is closed whether the call returns or throws.
	 */
	public static NIDPSession resolveSession(NIDPAuthenticationService gas,
	HttpServletRequest req)
	throws CoreRequestException
	{
		try (LogMessageBuilder b = new LogMessageBuilder(Level.FINER,
		Level.FINEST, gas.getLogging())) {
			return resolveSession(gas, req, false, b, 0);
		}
	}


	/**
	 * With crossTenantOnly true, this returns only a session from this tenant's cookie that passes
	 * the checks, or null.
	 */
	private static NIDPSession resolveSession(NIDPAuthenticationService gas,
	HttpServletRequest req, boolean crossTenantOnly, LogMessageBuilder b,
	int depth)
	throws CoreRequestException
	{
		NIDPSession session = null;
		OSPRequestContext ctx = OSPRequestContext.getThreadLocal();

		//--- Try to read the cookie(s) if they exist

		try
		{
			CookieSessionStream css = new CookieSessionStream(gas);
			byte[] buf = css.getPayload();

			if (ArrayUtil.isEmpty(buf) == false)
			{
				// A payload version below 300 is read as a UTF-8 string in the legacy format, and
				// 300 and above as concise XML.
				if (css.getVersion() < 300)
				{
					StringUtil.messageTerse(b, "Legacy session cookie", depth);
					session = new NIDPSession(gas, StringUtil.toUTF8String(buf),
					b, depth);
				}
				else
				{
					session = NIDPSession.fromXmlConcise(gas, buf, b, depth);
				}

				if (session.isAuthenticated(b, depth + 1) == true)
				{
					long now = System.currentTimeMillis();
					long authAge = now - session.getAuthenticatedTime();
					long inactivity = now - session.getLastUsedTime();

					// Max age is compared strictly and the idle timeout inclusively. With a max
					// age of 3600000 ms, a session authenticated exactly 3600000 ms ago is
					// discarded, while one idle for exactly the timeout is kept.
					if (authAge < gas.getDefaultSessionMaxAge() &&
					inactivity <= gas.getDefaultSessionTimeout())
					{
						//--- Session is still valid
					}
					else
					{
						//--- Discard this session
						session = null;
					}
				}
				else if (canTryInterTenantAuth(gas, session, b, depth + 1) ==
				true)
				{
					//--- Discard this session; a new one is created below and
					//--- associated with authenticated principals from other
					//--- tenants
					session = null;
				}
			}
			else
			{
				StringUtil.labelTerse(b, "No session cookies", depth);
			}
		}
		catch (CoreException e)
		{
			// A missing cookie is not an error and falls through as if no session was found. Any
			// other parse failure is logged and rethrown as a request exception.
			if (e instanceof NoSessionCookieException == false)
			{
				if (gas.getLogging().isLoggableSevere() == true)
				{
					StackUtil.logThrowable(b, "Error parsing session cookie", e,
					depth + 1);
				}

				if (e instanceof TamperedSessionCookieException == true)
				{
					//--- Remove the presented cookies so that the next
					//--- request starts in a clean state
					CookieSessionStream.cleanCookies();
				}

				throw new CoreRequestException(e);
			}
		}

		//--- Search for intertenant principals

		boolean blockBonding = false;

		// The cross-tenant search runs only at the top level. It needs this tenant to list other
		// tenant ids, inter-tenant contracts to exist, and the request to carry no Authorization
		// credentials.
		if (session == null &&
		crossTenantOnly == false &&
		CollectionUtil.isEmpty(gas.getTenant().getOtherAuthTenantIds()) == false
		&&
		gas.getAuthenticationManager().anyInterTenantContracts() == true &&
		ServletHttpUtil.getAuthorization(req).hasCredentials() == false)
		{
			StringUtil.labelTerse(b, "Examine other tenant authentications",
			depth);

			session = tryCrossTenantAuth(gas, req, b, depth + 1);

			// blockBonding only suppresses the "Using existing session" message when the session
			// was built from other tenants.
			if (session != null)
			{
				blockBonding = true;
			}
		}

		//--- Create a new session

		if (session == null)
		{
			// Nested cross-tenant calls create nothing here, so they log and return null.
			if (crossTenantOnly == false)
			{
				// A non-user request returns its temporary session right here, so it skips the
				// audit tracking ID and the final session logging below.
				if (OSPRequestContext.getThreadLocal().getEndpoint().
				isUserRequest() == false)
				{
					StringUtil.messageTerse(b,
					"Session will be created because the request is not a " +
					"user request and no cookie accompanied the request",
					depth);

					return new NIDPSession(gas, NIDPSession.SessionType.TEMPORARY, b,
					depth + 2);
				}
				else
				{
					StringUtil.messageTerse(b,
					"Session will be created for this user request " +
					"because no cookie accompanied the request", depth);

					session = new NIDPSession(gas, NIDPSession.SessionType.PERSISTENT, b,
					depth + 2);
				}
			}
		}
		else if (blockBonding == false)
		{
			StringUtil.messageTerse(b, "Using existing session", depth + 1);
		}

		//--- Attach the tracking ID to the audit data bag

		if (ctx != null && session != null)
		{
			ctx.getAuditData().putValue(PreambleFields.FIELD_AUTH_TRACKING,
			session.getAuthTrackingId());
		}

		//--- Log the resolved session

		if (b.isLoggableVerbose())
		{
			StringUtil.toStringVerbose(b, session, depth + 2);
		}
		else
		{
			StringUtil.toStringAbbreviatedTerse(b, "Session", session,
			depth + 2);
		}

		//--- Done
		return session;
	}


	/**
	 * Tenants that cannot be looked up, or whose auth service is not an NIDPAuthenticationService,
	 * are skipped. The local session is created lazily on the first authenticated foreign session,
	 * and each such session adds one inter-tenant principal to it.
	 */
	private static NIDPSession tryCrossTenantAuth(
	NIDPAuthenticationService gas, HttpServletRequest req,
	LogMessageBuilder b, int depth)
	throws CoreRequestException
	{
		//--- Iterate through the tenant ids for foreign, fully-qualified
		//--- session cookies. Return a new session on the local tenant only
		//--- if at least one cross-authenticated identity is found

		NIDPSession session = null;

		for (String tId : gas.getTenant().getOtherAuthTenantIds())
		{
			OSPTenant t = OSPContext.getOSPContext().getTenant(tId);

			if (t != null)
			{
				OSPService gs = t.getAuthService();

				if (gs instanceof NIDPAuthenticationService)
				{
					StringUtil.toStringTerse(b, "Look for session from tenant",
					t.getId(), depth);

					OSPRequestContext ctx =
					OSPRequestContext.getThreadLocal();
					OSPRequestContext ctxT = null;
					NIDPSession sessT = null;

					try
					{
						// The nested resolve runs with no log output at depth 0. Any error it
						// throws is logged here, and that tenant is skipped.
						ctxT = new OSPRequestContext(ctx, t, gs);

						try
						{
							sessT = resolveSession((NIDPAuthenticationService)gs,
							req, true, LogMessageBuilder.NULL_INSTANCE, 0);
						}
						catch (Throwable th)
						{
							StackUtil.logThrowable(b,
							"Unexpected error resolving session for other " +
							"tenant '" + tId + "'.", th, depth + 1);
						}
					}
					finally
					{
						// Whether or not the nested resolve succeeded, the caller's context is
						// restored, or the temporary one is removed when there was no caller
						// context.
						if (ctx != null)
						{
							ctx.restore();
						}
						else if (ctxT != null)
						{
							ctxT.removeThreadLocal();
						}
					}

					if (sessT != null &&
					sessT.isAuthenticated(LogMessageBuilder.NULL_INSTANCE, 0) ==
					true)
					{
						StringUtil.messageTerse(b,
						"Found authenticated session for candidate tenant",
						depth + 1);

						StringUtil.toStringAbbreviatedVerbose(b, "Session",
						sessT, depth + 2);
						StringUtil.toStringAbbreviatedVerbose(b, "Principal",
						sessT.getPrincipal(), depth + 2);

						// The session type follows the current endpoint: persistent for a user
						// request, temporary otherwise.
						if (session == null)
						{
							if (OSPRequestContext.getThreadLocal().
							getEndpoint().isUserRequest() == true)
							{
								session = new NIDPSession(gas,
								NIDPSession.SessionType.PERSISTENT,
								LogMessageBuilder.NULL_INSTANCE, 0);
							}
							else
							{
								session = new NIDPSession(gas,
								NIDPSession.SessionType.TEMPORARY,
								LogMessageBuilder.NULL_INSTANCE, 0);
							}
						}

						session.addInterTenantPrincipal(new InterTenantPrincipal(
						gas, (NIDPAuthenticationService)gs, sessT.getPrincipal(),
						sessT));
					}
				}
			}
		}

		if (session != null)
		{
			StringUtil.labelTerse(b, "Create new, local session", depth);
		}

		return session;
	}


	/**
	 * Returns true only for a GET request with no Authorization credentials, on a session that has
	 * not yet tried inter-tenant principals and is not logging out. Inter-tenant contracts must
	 * also exist, and no contract or outgoing request may be under way.
	 */
	private static boolean canTryInterTenantAuth(
	NIDPAuthenticationService gas, NIDPSession session, LogMessageBuilder b,
	int depth)
	{
		if (session.isTriedInterTenantPrincipals() == true)
		{
			//--- Inter-tenant principals were already tried
			return false;
		}

		if (session.isLogout() == true)
		{
			//--- Session is being logged out
			return false;
		}

		OSPRequestContext ctx = OSPRequestContext.getThreadLocal();

		if (ServletHttpUtil.getAuthorization(ctx.getRequest()).
		hasCredentials() == true)
		{
			//--- Request carries credentials; do not interrupt it to bring
			//--- in foreign accounts
			return false;
		}

		switch (ctx.getRequestType())
		{
			//--- Inter-tenant principals are used only for GET requests

			case GET:
			{
				if (gas.getAuthenticationManager().
				anyInterTenantContracts() == false)
				{
					return false;
				}

				boolean okay = true;
				Iterator<? extends NIDPSessionData>
				iter = session.getSessionData().iterator();

				while (okay == true && iter.hasNext())
				{
					NIDPSessionData sd = iter.next();

					// A contract execution already past its start, or a pending authn request to
					// an IDP, in any session data entry keeps the session from being discarded.
					if ((sd.getContractExecution() != null &&
					sd.getContractExecution().isAtStartOfContract() == false) ||
					sd.getAuthnRequestToIDP() != null)
					{
						okay = false;
					}
				}

				try
				{
					if (okay == true &&
					OpenIdAuthenticationClass.existsAuthnRequest(session,
					gas) == true)
					{

						okay = false;
					}
				}
				catch (CoreInitializationException e)
				{
					StackUtil.logThrowable(b,
					"Unexpected error while determining if any extant, " +
					"outgoing OpenID Connect requests exist", e, depth);
				}

				//--- Done
				return okay;
			}

			default:
			{
				return false;
			}
		}
	}
}
