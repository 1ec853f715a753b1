/*
 * Runs a session's logout as a chain of browser redirects and then shows an optional landing page.
 * logout(), processRequest() and processResponse() start the session logout through
 * logoutSessions(), which calls handleRedirectLogouts() to send the browser to each redirect URL
 * in turn. Each return URL carries a "logout-n" count, and that count indexes into the list
 * getLogoutRedirects() rebuilds on every request, so the list must come out in the same order each
 * time. checkLandingPage() stores a session markup flag before the redirects, and
 * showLandingPage() reads and clears that flag once areRedirectsCompleted() reports the chain is
 * done.
 */
package internal.osp.oidp.service.profile;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.expressions.select.SelectExpression;
import internal.atlaslite.jcce.expressions.select.eval.EmptyEvaluationObject;
import internal.atlaslite.jcce.expressions.select.eval.EvaluationObject;
import internal.atlaslite.jcce.expressions.select.eval.EvaluationSchema;
import internal.atlaslite.jcce.expressions.select.eval.EvaluationTarget;
import internal.atlaslite.jcce.expressions.select.eval.ExpressionEvaluationException;
import internal.atlaslite.jcce.expressions.select.eval.ExpressionEvaluator;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.util.TcpUtil;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.PageToShow;
import internal.osp.framework.UIResponder;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.util.NameValuePair;
import internal.osp.oidp.configuration.HasLogoutRedirect;
import internal.osp.oidp.configuration.xml.schema.CFGDisplayLinkBase;
import internal.osp.oidp.configuration.xml.schema.CFGLandingPage;
import internal.osp.oidp.configuration.xml.schema.CFGLogout;
import internal.osp.oidp.configuration.xml.schema.CFGRedirectUrl;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.message.NIDPLogoutMessage;
import internal.osp.oidp.service.policy.PrincipalEvaluationObject;
import internal.osp.oidp.service.policy.RequestSourceObject;
import internal.osp.oidp.service.policy.RequestSourceObjectProperties;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.protocol.protocol.LogoutRequest;
import internal.osp.oidp.service.session.InterTenantAuthentication;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.authentication.NIDPAuthnContext;
import internal.osp.oidp.service.session.authentication.NIDPLocalAuthentication;
import internal.osp.oidp.service.session.authentication.TrustedProviderAuthentication;
import internal.osp.oidp.service.ui.DisplayLink;
import internal.osp.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

public class LogoutProfile extends Profile {
	
	/**
	 * Request parameter whose boolean value makes doConfirmationResponse() answer with a status
	 * icon instead of a page.
	 */
	public static final String	CONFIRMATION_LOGOUT_RESPONSE_PARAMETER = "ConfirmationLogoutResponse";
	/**
	 * Key under which checkLandingPage() stores the collected authentication context URIs as
	 * transient session data before it evaluates the landing page expression.
	 */
	public static final String	NAME_AUTHN_URIS						   = "AuthnUris";
	/**
	 * Request attribute set to "true" when the non-final redirect walk runs out of URLs;
	 * areRedirectsCompleted() reads it so the landing page can show even when logout-n is still
	 * below the list size.
	 */
	private static final String ATTR_LOGOUT_REDIRECTS_COMPLETED		   = "LogoutProfile.redirects-completed";
	
	public static LogoutProfile getInstance(NIDPAuthenticationService service, NIDPSession session)
	{
		return new LogoutProfile(service, session);
	}
	
	/**
	 * Reports a logout in progress when the session still holds logout redirects, when the request
	 * path ends in "app/logout", or when any "logout-n" parameter is present, whatever its value.
	 */
	public static boolean isLogout(NIDPSession session)
	{
		if (!CollectionUtil.isEmpty(session.getLogoutRedirects()))
		{
			return true;
		}
		OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();
		if (requestContext != null)
		{
			// The second-to-last path element must be "app" and the last must be "logout", so a
			// path such as ".../app/logout" matches.
			if (("app".equals(requestContext.getNthPathElement(requestContext.getPathElementCount()-2)))
				&&("logout".equals(requestContext.getLastPathElement())))
			{
				return true;
			}
			if (requestContext.getParameter("logout-n") != null)
			{
				return true;
			}
		}
		return false;
	}
	
	public LogoutProfile(NIDPAuthenticationService service, NIDPSession session)
	{
		super(service, session);
	}
	
	/**
	 * Always redirects, even when target is undefined, but clears the session's show-logout flag
	 * only when there is a real target and the caller asks for it.
	 */
	protected void display(String target, boolean clearShowLogout)
	{
		if (StringUtil.isDefined(target))
		{
			if (clearShowLogout)
			{
				getSession().clearShowLogout();
			}
		}
		redirectToURL(target, false);
	}
	
	/**
	 * Returns -1 when "logout-n" is absent, empty or not an integer, so -1 means "not returning
	 * from a logout redirect" everywhere it is used.
	 */
	public static int getLogoutCount(HttpServletRequest request)
	{
		int count = -1;
		String value = request.getParameter("logout-n");
		if (StringUtil.isDefined(value))
		{
			try
			{
				count = Integer.parseInt(value);
			}
			catch (NumberFormatException e)
			{
				/* not a number; keep -1 */
			}
		}
		return count;
	}
	
	/**
	 * For example, with three redirect URLs, logout-n=3 or no parameter at all means complete,
	 * while logout-n=1 means two URLs are still to be visited.
	 */
	public boolean areLogoutRedirectsComplete()
	{
		int count = getLogoutCount(getRequest());
		return ((count < 0) || (count >= getLogoutRedirects().size()));
	}
	
	/**
	 * Builds the list in a fixed order: configured redirect URLs first, then the session's own
	 * redirects, then one URL per matching inter-tenant authentication. logout-n values are
	 * positions in this order.
	 */
	protected Collection<? extends HasLogoutRedirect> getLogoutRedirects()
	{
		Collection<HasLogoutRedirect> result = null;
		CFGLogout logout = getService().getConfigurationManager().getConfiguration().getLogout();
		if (logout != null)
		{
			result = new ArrayList<HasLogoutRedirect>();
			result.addAll(logout.getRedirectUrls());
		}
		if (!CollectionUtil.isEmpty(getSession().getLogoutRedirects()))
		{
			if (result == null)
			{
				result = new ArrayList<HasLogoutRedirect>();
			}
			result.addAll(getSession().getLogoutRedirects());
		}
		// The configured and session lists may both be absent, and then the inter-tenant step may
		// also return null, hence the empty-list fallback below.
		result = addInterTenantLogoutUrls(result);
		return ((result != null) ? result : Collections.emptyList());
	}
	
	/**
	 * Adds a tenant logout URL for each supplied or consumed inter-tenant authentication whose
	 * tenant has an HTTP interface matching the scheme, domain and port of the current request.
	 * Tenants with no matching interface get no URL.
	 */
	private Collection<HasLogoutRedirect> addInterTenantLogoutUrls(Collection<HasLogoutRedirect>	redirects)
	{
		if (!CollectionUtil.isEmpty(getSession().getSuppliedTenantAuthentications())
			|| !CollectionUtil.isEmpty(getSession().getConsumedTenantAuthentications()))
		{
			if (redirects == null)
			{
				redirects = new ArrayList<HasLogoutRedirect>();
			}
			// When the current interface sits behind a reverse proxy, its public proxy values are
			// what the browser sees, so those are used for the search.
			CFGOHTTPInterface currentTenantInterface = (OSPRequestContext.getThreadLocal().getRequestInterface());
			String searchScheme, searchDomain;
			int searchPort;
			if (currentTenantInterface.isReverseProxy())
			{
				searchScheme = currentTenantInterface.getProxyScheme();
				searchDomain = currentTenantInterface.getProxyDomain();
				searchPort = currentTenantInterface.getProxyPort();
			}
			else
			{
				searchScheme = currentTenantInterface.getScheme();
				searchDomain = currentTenantInterface.getDomainName();
				searchPort = currentTenantInterface.getPort();
			}
			OSPContext context = OSPContext.getOSPContext();
			// Supplied and consumed authentications are walked together, so a tenant that shows up
			// in both collections can get two entries.
			for (InterTenantAuthentication interTenantAuthentication : CollectionUtil.aggregate(getSession().getSuppliedTenantAuthentications(), getSession().getConsumedTenantAuthentications()))
			{
				OSPTenant tenant = context.getTenant(interTenantAuthentication.getTenantId());
				if (tenant != null)
				{
					String suppliedTenantScheme = null, suppliedTenantDomain = null;
					// bits select which path parts go into the tenant logout URL
					int suppliedTenantPort = 0, suppliedTenantPathMask = 1595;
					// The first matching interface wins. Ports are compared only after each is
					// passed through TcpUtil.getPort with its own scheme, so both sides are
					// resolved the same way before the check.
					for (CFGOHTTPInterface httpInterface : tenant.getHttpInterfaces())
					{
						if (httpInterface.isReverseProxy())
						{
							if (StringUtil.areReferencesEqualIgnoreCase(searchScheme, httpInterface.getProxyScheme())
								&&StringUtil.areReferencesEqualIgnoreCase(searchDomain, httpInterface.getProxyDomain())
								&&(TcpUtil.getPort(httpInterface.getProxyScheme(), httpInterface.getProxyPort())
								   == TcpUtil.getPort(searchScheme, searchPort)))
							{
								suppliedTenantScheme = httpInterface.getProxyScheme();
								suppliedTenantDomain = httpInterface.getProxyDomain();
								suppliedTenantPort = httpInterface.getProxyPort();
								// A matching proxy interface clears the bits of its proxy path
								// mask from the starting mask, which removes those path parts from
								// the tenant URL built below. Direct interfaces keep the full
								// mask.
								suppliedTenantPathMask &= ~httpInterface.getProxyPathMask();
								break;
							}
						}
						else
						{
							if (StringUtil.areReferencesEqualIgnoreCase(searchScheme, httpInterface.getScheme())
								&&StringUtil.areReferencesEqualIgnoreCase(searchDomain, httpInterface.getDomainName())
								&&(TcpUtil.getPort(httpInterface.getScheme(), httpInterface.getPort())
									== TcpUtil.getPort(searchScheme, searchPort)))
							{
								suppliedTenantScheme = httpInterface.getScheme();
								suppliedTenantDomain = httpInterface.getDomainName();
								suppliedTenantPort = httpInterface.getPort();
								break;
							}
						}
					}
					// The scheme stays null only when no interface matched, so this tenant
					// contributes nothing.
					if (suppliedTenantScheme != null)
					{
						GenericURI url = new GenericURI();
						url.setScheme(suppliedTenantScheme);
						url.setHost(suppliedTenantDomain);
						url.setPort(suppliedTenantPort);
						// Each tested bit adds one path part in a fixed order: the web app context
						// path, the literal "a", the tenant id, then the service id.
						if ((suppliedTenantPathMask & 0x10) != 0)
						{
							url.appendPath(context.getWebAppContextPath());
						}
						if ((suppliedTenantPathMask & 0x20) != 0)
						{
							url.appendPathComponent("a");
						}
						if ((suppliedTenantPathMask & 0x200) != 0)
						{
							url.appendPathComponent(interTenantAuthentication.getTenantId());
						}
						if ((suppliedTenantPathMask & 0x400) != 0)
						{
							url.appendPathComponent(interTenantAuthentication.getServiceId());
						}
						// Every tenant URL ends in "app/logout", which isLogout() treats as a
						// logout request. The URL is compared case-insensitively and gets its
						// return URL in the "target" parameter.
						url.appendPathComponent("app");
						url.appendPathComponent("logout");
						CFGRedirectUrl redirectUrl = new CFGRedirectUrl();
						redirectUrl.setUrl(url.toString());
						redirectUrl.setCaseSensitive(false);
						redirectUrl.setReturnParamName("target");
						redirects.add(redirectUrl);
					}
				}
			}
		}
		return redirects;
	}
	
	/**
	 * When logoutRedirects is true, the session's target stack is kept in step with the request: a
	 * request target equal to the top of the stack pops it so it is not used twice, and a missing
	 * request target is taken from the stack and also recorded as the request attribute "TARGET".
	 */
	protected String getTarget(boolean logoutRedirects)
	{
		String target = super.getTarget();
		if (logoutRedirects)
		{
			if (StringUtil.isDefined(target))
			{
				if (target.equals(getSessionData().peekTarget()))
				{
					getSessionData().popTarget();
				}
			}
			else
			{
				target = getSessionData().popTarget();
				if (StringUtil.isDefined(target))
				{
					getRequest().setAttribute("TARGET", target);
				}
			}
		}
		return StringUtil.notEmpty(target);
	}
	
	/**
	 * Points back at the current request URI on this server and puts only logout-n in the query.
	 * For example, after skipping two URLs and choosing a third, a count of 3 is written, so the
	 * next return starts at the fourth URL.
	 */
	private String buildReturnTarget(int logoutCount)
	{
		GenericURI returnUrl = new GenericURI();
		returnUrl.setScheme(getRequest().getScheme())
			.setHost(getRequest().getServerName())
			.setPort(getRequest().getServerPort());
		returnUrl.appendPath(getRequest().getRequestURI());
		returnUrl.setQueryItem("logout-n", new String[] {Integer.toString(logoutCount)});
		return returnUrl.toString();
	}
	
	/**
	 * Scheme and host are compared ignoring case and ports must be equal. The paths are then
	 * compared either whole (decoded) or only by their first component, and case matters only when
	 * the redirect says so.
	 */
	private boolean targetEqualsRedirectUrl(String target, HasLogoutRedirect redirect)
	{
		GenericURI redirectUrl = new GenericURI(redirect.getUrl());
		GenericURI targetUrl = new GenericURI(target);
		if(StringUtil.areReferencesEqualIgnoreCase(targetUrl.getScheme(), redirectUrl.getScheme())
			&&StringUtil.areReferencesEqualIgnoreCase(targetUrl.getHost(), redirectUrl.getHost())
			&&(targetUrl.getPort() == redirectUrl.getPort()))
		{
			if(!redirect.isCompareAppOnly())
			{
				String redirectPath = redirectUrl.getDecodedPath();
				String targetPath = targetUrl.getDecodedPath();
				if (!redirect.isCaseSensitive())
				{
					return StringUtil.areReferencesEqualIgnoreCase(targetPath, redirectPath);
				}
				else
				{
					return StringUtil.areReferencesEqual(targetPath, redirectPath);
				}
			}
			else
			{
				String redirectAppPath = CollectionUtil.getFirst(redirectUrl.getPathComponents());
				String targetAppPath = CollectionUtil.getFirst(targetUrl.getPathComponents());
				if (!redirect.isCaseSensitive())
				{
					return StringUtil.areReferencesEqualIgnoreCase(targetAppPath, redirectAppPath);
				}
				else
				{
					return StringUtil.areReferencesEqual(targetAppPath, redirectAppPath);
				}
			}
		}
		return false;
	}
	
	/**
	 * Handle LogoutRedirect urls logging out. Each redirect URL is given a return
	 * parameter that points back at this logout code, carrying a "logout-n=#"
	 * parameter that tells how many redirect URLs have already been visited.
	 * 
	 * Redirect URLs that match the original target are skipped.
	 * 
	 * Note that multiple URLs could be the same (e.g. localhost).
	 * 
	 * @param logoutCount number of redirect URLs already visited
	 * @return -1 when logoutCount is negative, the number of redirect URLs when a final
	 *         redirect ends a logout request, 1 when a non-final redirect URL is next, otherwise 0
	 * @throws Exception
	 */
	protected int handleRedirectLogouts(int logoutCount) throws Exception
	{
		// The builder logs at FINER in terse form and FINEST in verbose form, and
		// try-with-resources closes it on every return path.
		try(LogMessageBuilder logBuilder = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
		{
			StringUtil.labelTerse(logBuilder, "Handle redirect logouts", 0);
			if (logoutCount < 0)
			{
				if (logBuilder.isLoggableTerse())
				{
					StringUtil.toStringTerse(logBuilder, "Logouts count less than zero (" + logoutCount + ')', "finished.", 1);
				}
				return -1;
			}
			boolean hasRedirects = false;
			// Called with true so the stacked target is popped or recorded here, before redirect
			// URLs are compared against it.
			String target = getTarget(true);
			CFGLogout logoutConfig = getService().getConfigurationManager().getConfiguration().getLogout();
			Collection<? extends HasLogoutRedirect> redirects = getLogoutRedirects();
			StringUtil.toStringTerse(logBuilder, "Logout redirect URLs count", redirects.size(), 1);
			if (!redirects.isEmpty())
			{
				// The comparison copy keeps only the scheme, host, port and path of the target and
				// drops any query, so the query does not affect matching against redirect URLs.
				String compareTarget = target;
				if (target != null)
				{
					GenericURI friendlyUrl = new GenericURI(target);
					GenericURI niceUrl = new GenericURI();
					niceUrl.setScheme(friendlyUrl.getScheme())
						.setHost(friendlyUrl.getHost())
						.setPort(friendlyUrl.getPort())
						.appendPath(friendlyUrl.getPathComponents());
					compareTarget = niceUrl.toString();
				}
				StringUtil.toStringVerbose(logBuilder, "Altered target", compareTarget, 1);
				Iterator<? extends HasLogoutRedirect> itr = redirects.iterator();
				HasLogoutRedirect next = null;
				// processedCount ends one past the number of redirect URLs skipped
				int processedCount = 0;
				// Worked example: with logoutCount=2 and five URLs, the loop reads URLs 0 and 1
				// and leaves processedCount at 3. The URL then read is index 2, and a return with
				// logout-n=3 resumes after it.
				while((processedCount++ < logoutCount) && itr.hasNext())
				{
					next = itr.next();
				}
				// When logoutCount already covers the whole list, no URL is chosen and the code
				// falls through to the plain target.
				if (itr.hasNext())
				{
					next = itr.next();
					// A final URL ends a pending protocol logout request. The browser goes back to
					// this code with logout-n set to the list size, which marks every redirect as
					// done.
					if (next.isFinal() && (getSession().getLogoutRequest() != null))
					{
						display(buildReturnTarget(redirects.size()), true);
						return redirects.size();
					}
					else
					{
						// The placeholder is replaced with the server name of this request, and a
						// copy of the redirect is changed so the configured object stays as it
						// was.
						if (StringUtil.isDefined(next.getUrl())
								&&(-1 != next.getUrl().indexOf("{$REQUEST_DOMAIN}")))
						{
							String url = StringUtil.replaceSubString(next.getUrl(), "{$REQUEST_DOMAIN}", getRequest().getServerName());
							CFGRedirectUrl newUr = new CFGRedirectUrl(next);
							newUr.setUrl(url);
							next = newUr;
						}
					
						// Skipping runs only when no redirect is configured as final. URLs that
						// match the original target are passed over, each one raising
						// processedCount, and the walk stops at the first URL that does not match
						// or when there is no target.
						if(logoutConfig == null
							|| !logoutConfig.hasFinal())
						{
							StringUtil.labelVerbose(logBuilder, "Processing non-final URLs", 1);
							while(next != null)
							{
								StringUtil.toStringVerbose(logBuilder, "URL", next.getUrl(), 2);
								if(compareTarget != null)
								{
									if(!targetEqualsRedirectUrl(compareTarget, next))
									{
										//we no longer know who the original target is. Just finish with this one URL.
										StringUtil.messageVerbose(logBuilder, "NOT the original requestor", 3);
										break;
									}
								}
								else
								{
									break;
								}
								// Counts the skipped URL so the return URL's logout-n moves past
								// it.
								processedCount++;
								if (itr.hasNext())
								{
									next = itr.next();
								}
								else
								{
									next = null;
								}
							}
						}
						// A null here means every remaining URL matched the target and was
						// skipped.
						if (next != null)
						{
							// Landing page and show-logout cleanup wait while a non-final URL is
							// being visited.
							hasRedirects = !next.isFinal();
							
							UriConstructor redirUrl = new GenericURI(next.getUrl());
							GenericURI logoutRetUrl = new GenericURI(buildReturnTarget(processedCount));
							// The validated return target travels inside the logout return URL, so
							// it is still known after the external site sends the browser back.
							if(getTarget() != null)
							{
								String returnTarget = validateTarget(getService(), getTarget());
								if (StringUtil.isDefined(returnTarget))
								{
									logoutRetUrl.setQueryItem("target", new String[] {returnTarget});
								}
							}
							String logoutRet = logoutRetUrl.toString();
							// Only redirects that name a return parameter get the return URL. A
							// redirect without one leaves the chain at that site.
							if(next.getReturnParamName() != null)
							{
								redirUrl.setQueryItem(next.getReturnParamName(), new String[] {logoutRet});
							}
							// Redirect types that implement HasAlterLogoutRedirect may rewrite the
							// finished URL after the return parameter has been added.
							if(next instanceof HasAlterLogoutRedirect)
							{
								redirUrl = ((HasAlterLogoutRedirect)next).alterLogoutRedirect(redirUrl);
							}
							target = redirUrl.toString();
							StringUtil.toStringVerbose(logBuilder, "Redirect URL found. Final full URL", target, 1);
						}
						else
						{
							target = null;
							hasRedirects = false;
							// Records on the request that the walk ran out of URLs, so
							// areRedirectsCompleted() allows the landing page in this same
							// request.
							getRequest().setAttribute(ATTR_LOGOUT_REDIRECTS_COMPLETED, Boolean.TRUE.toString());
						}
					}
				}
				// With no redirect URL chosen, the request's own target is used instead.
				if (!StringUtil.isDefined(target))
				{
					target = getTarget();
				}
			}
			// The last fallback is the session's stacked target. If none exists, display() still
			// redirects, with an undefined target.
			if(!StringUtil.isDefined(target)
				&& (getSessionData() != null))
			{
				target = getSessionData().popTarget();
			}
			if(logBuilder.isLoggableTerse())
			{
				String loggedTarget = target;
				if (!StringUtil.isDefined(target))
				{
					loggedTarget = "none";
				}
				StringUtil.toStringTerse(logBuilder, "Target", loggedTarget, 1);
			}
			// Show-logout is cleared only when no further non-final redirect is pending.
			display(target, !hasRedirects);
			return (hasRedirects)?(1):(0);
		}
	}
	
	/**
	 * Decides before the logout whether the landing page should show afterwards, and records the
	 * answer as the session markup "lolnd" so it survives the redirect chain.
	 */
	protected void checkLandingPage()
	{
		// A flag left by an earlier logout is removed first, so a false expression result or a
		// missing configuration leaves no flag.
		getSession().removeMarkup("lolnd");
		
		CFGLogout logout = getService().getConfigurationManager().getConfiguration().getLogout();
		if ((logout == null) || (logout.getLandingPage() == null))
		{
			return;
		}
		try(LogMessageBuilder logBuilder = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
		{
			StringUtil.labelTerse(logBuilder, "Determining whether or not logged out landing page is to be displayed", 0);
			StringUtil.toStringTerse(logBuilder, "Have expression", logout.getLandingPage().getExpression() != null, 1);
			if (logout.getLandingPage().getExpression() != null)
			{
				// Gathers the statement URIs of the local authentication contexts and of every
				// consumed trusted-provider authentication, skipping contexts with no context
				// object.
				Collection<String>	authnUris = null;
				if (getSession().getConsumedAuthentications() != null)
				{
					authnUris = new ArrayList<String>();
					if (getSession().getConsumedAuthentications().getLocalAuthentication() != null)
					{
						NIDPLocalAuthentication localAuthn = getSession().getConsumedAuthentications().getLocalAuthentication();
						if(!CollectionUtil.isEmpty(localAuthn.getAuthnContexts()))
						{
							for(NIDPAuthnContext authnCtx : localAuthn.getAuthnContexts())
							{
								if(authnCtx.getContext() != null)
								{
									authnUris.add(authnCtx.getContext().getStatementURI());
								}
							}
						}
					}
					for (TrustedProviderAuthentication supplied : getSession().getConsumedAuthentications().getAll())
					{
						for(NIDPAuthnContext authnCtx : supplied.getAuthnContexts())
						{
							if(authnCtx.getContext() != null)
							{
								authnUris.add(authnCtx.getContext().getStatementURI());
							}
						}
					}
				}
				// The list is stored only when it has entries, so no transient data is written for
				// a session without authentications.
				if (!CollectionUtil.isEmpty(authnUris))
				{
					getSessionData().putTransientData(NAME_AUTHN_URIS, authnUris);
					StringUtil.toStringLabeledVerbose(logBuilder, "Authn URIs", authnUris, 1);
				}
				// A false result leaves the markup removed, so the landing page will not show.
				boolean evalResult = evaluateExpression(logout.getLandingPage().getExpression());
				StringUtil.toStringVerbose(logBuilder, "Expression evaluated to", evalResult, 1);
				if(evalResult == false)
				{
					return;
				}
			}
			else
			{
				StringUtil.messageTerse(logBuilder, "No expression; landing page is to be displayed", 1);
			}
			/* mark the landing page to be displayed after the browser has visited any redirects */
			getSession().putPersistentMarkup("lolnd", Boolean.TRUE.toString());
		}
	}
	
	/** Return true if there are no more logout redirect URLs to visit
	 * 
	 * @param logoutCount
	 * @return true when displaying the landing page is OK
	 */
	protected boolean areRedirectsCompleted(int logoutCount)
	{
		Collection<? extends HasLogoutRedirect> redirects = getLogoutRedirects();
		// Three ways to be done: not returning from a redirect (negative count), a count covering
		// the whole list, or the request attribute set by the redirect walk.
		return (logoutCount < 0) || (logoutCount >= redirects.size())
				|| Boolean.parseBoolean((String)getRequest().getAttribute(ATTR_LOGOUT_REDIRECTS_COMPLETED));
	}
	
	/**
	 * Shows the page only when a landing page is configured, the redirects are done and
	 * checkLandingPage() left the markup flag. The flag is removed as it is read, so the page
	 * shows at most once per logout.
	 */
	protected void showLandingPage(int logoutCount)
	{
		CFGLogout logout = getService().getConfigurationManager().getConfiguration().getLogout();
		boolean redirectsCompleted = areRedirectsCompleted(logoutCount);
		if ((logout == null) || (logout.getLandingPage() == null) || !redirectsCompleted)
		{
			return;
		}
		try(LogMessageBuilder logBuilder = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
		{
			StringUtil.labelTerse(logBuilder, "Show landing page", 0);
			String showDisplay = getSession().getMarkup("lolnd");
			getSession().removeMarkup("lolnd");
			boolean displaySwitch = Boolean.valueOf(showDisplay).booleanValue();
			StringUtil.toStringVerbose(logBuilder, "Value for markup item", displaySwitch, 1);
			if (!displaySwitch)
			{
				return;
			}
			getSession().clearShowLogout();
			CFGLandingPage landingPage = logout.getLandingPage();
		
			// The same properties object goes to the page as "urlprops" and is used to build each
			// display link, so values set on it below reach both.
			Properties urlProps = new RequestSourceObjectProperties(new RequestSourceObject(getService(),
																						getRequest(), getSession(), getSessionData()));
			String landingPageName;
			if (StringUtil.isDefined(landingPage.getPage()))
			{
				landingPageName = landingPage.getPage();
			}
			else
			{
				// With no page configured, the default page name is "logoutSuccess".
				landingPageName = "logoutSuccess";
			}
			PageToShow pts = new PageToShow(landingPageName);
			pts.addAttribute("urlprops", urlProps);
			StringUtil.toStringVerbose(logBuilder, "Page", pts.getJspPage(), 1);
			UIResponder responder = OSPRequestContext.getThreadLocal().getUIResponder();
			Collection<CFGDisplayLinkBase> displayLinks = landingPage.getEnabledDisplayLinks();
			StringUtil.toStringVerbose(logBuilder, "Number of configured display links", displayLinks, 1);
			if (!displayLinks.isEmpty())
			{
				// The responder's redirect target is stored under both "logout-return-target" and
				// "Request.Url", so display links built from these properties can point back to
				// it.
				String returnTarget = (responder != null)?responder.getRedirectTarget() : null;
				if (StringUtil.isDefined(returnTarget))
				{
					urlProps.setProperty("logout-return-target", returnTarget);
					final String REQUEST_URL = "Request.Url";
					if (logBuilder.isLoggableVerbose())
					{
						StringUtil.toStringVerbose(logBuilder, "Setting logout-return-target to", returnTarget, 1);
						StringUtil.toStringVerbose(logBuilder, "Setting " + REQUEST_URL + " to", returnTarget, 1);
					}
					urlProps.setProperty(REQUEST_URL, returnTarget);
				}
		
				Collection<DisplayLink> processedDisplayLinks = new ArrayList<DisplayLink>(landingPage.getDisplayLinks().size());
				StringUtil.labelVerbose(logBuilder, "Processing display links", 1);
				for(CFGDisplayLinkBase displayLinkConfig : displayLinks)
				{
					DisplayLink displayLink = new DisplayLink(displayLinkConfig, urlProps);
					processedDisplayLinks.add(displayLink);
					StringUtil.toStringAbbreviatedVerbose(logBuilder, "Adding", displayLink, 2);
				}
				pts.addAttribute("pdlinks", processedDisplayLinks);
			}
			UIResponder.jspResponse(pts);
		}
	}
	
	/**
	 * Evaluates the expression against the request source and either a principal evaluation object
	 * or, with no principal, an empty one. The result is true only when the first selected item is
	 * that same instance (an identity check), and it is false on any evaluation error.
	 */
	protected boolean evaluateExpression(SelectExpression expression)
	{
		try
		{
			RequestSourceObject requestSource = new RequestSourceObject(getService(), getRequest(), getSession(), getSessionData());
			Object object;
			EvaluationSchema schema;
			NIDPPrincipal principal = getSession().getPrincipal();
			if (principal != null)
			{
				PrincipalEvaluationObject principalEval = new PrincipalEvaluationObject(principal, getSession());
				object = principalEval;
				schema = principalEval.getSchema();
			}
			else
			{
				object = new EmptyEvaluationObject();
				schema = ExpressionEvaluator.DEFAULT_SCHEMA;
			}
			
			// The anonymous target class needs a final reference, so the chosen object is copied
			// to one.
			final Object targetObject  = object;
			Collection<? extends Object>	selected = new ExpressionEvaluator(expression, RequestSourceObject.getSchema(), schema).match(requestSource, new EvaluationTarget<EvaluationObject>()
			{
				@Override
				public Collection<? extends EvaluationObject> getObjects()
				{
					return Collections.singleton((EvaluationObject)targetObject);
				}
			});
			return (CollectionUtil.getFirst(selected) == object);
		}
		catch(CoreExceptionWithOutcome | ExpressionEvaluationException e)
		{
			StackUtil.logThrowable("Unexpected error evaluating logout landing page expression.", e, getService().getLogging());
			return false;
		}
	}
	
	/**
	 * A logout-n value of 0 or more means the browser is back from a redirect: the chain goes on,
	 * or the session is cleaned up and the landing page shown. Without it, handleRedirectLogouts()
	 * returns -1 and a fresh logout starts below.
	 */
	public void logout() throws Exception
	{
		int logoutRedirectCount = getLogoutCount(getRequest());
		// Clearing the session's redirects only after the whole chain is done keeps later returns
		// indexing the same list.
		if(handleRedirectLogouts(logoutRedirectCount) >= 0)
		{
			// returned here from a logout redirect URL
			if(areRedirectsCompleted(logoutRedirectCount))
			{
				getSession().clearLogoutRedirects();
			}
			CFGLogout logout = getService().getConfigurationManager().getConfiguration().getLogout();
			if (null != logout)
			{
				if (logout.getShowLogoutConfirmation())
				{
					getSession().setShowLogout();
				}
			}
			showLandingPage(logoutRedirectCount);
			return;
		}
		//normal logout
		String target = getTarget();
		// An unauthenticated session has nothing to log out, so the browser goes straight to the
		// target.
		if(!getSession().isAuthenticated())
		{
			redirectToURL(target, false);
			return;
		}
		boolean showLogoutConfirmation = getService().isShowLogoutConfirmation();
		// With confirmation turned on, the session's confirmation logout runs, its messages go
		// into a logout message, and the main JSP is rendered instead of a redirect chain.
		if (showLogoutConfirmation)
		{
			ArrayList<NameValuePair> messages = new ArrayList<NameValuePair>();
			getSession().doConfirmationLogout(getRequest(), getResponse(), messages);
			getSession().clearShowLogout();
			getSession().clearLogout();
			NIDPLogoutMessage msg = new NIDPLogoutMessage(messages);
			getSession().setMessage(msg);
			UIResponder.jspResponse(getSession().getMainJSP());
			return;
		}
		// Path element 2 set to "sessions" selects logout of all sessions, and the next element is
		// then read as the qualifier. A qualifier of "local" limits the logout to the local
		// authentication.
		String qual = OSPRequestContext.getThreadLocal().getNthPathElement(2);
		boolean allSessions = false;
		if(StringUtil.isDefined(target))
		{
			// The target is pushed before the redirects start, so handleRedirectLogouts() can pop
			// it as the final destination after the external sites.
			getSessionData().pushTarget(validateTarget(getService(), target));
		}
		// Must run while the session still holds its authentications, because the expression and
		// the collected URIs depend on them.
		checkLandingPage();
		if("sessions".equals(qual))
		{
			allSessions = true;
			qual = OSPRequestContext.getThreadLocal().getNthPathElement(3);
		}
		boolean localOnly = false;
		if ("local".equals(qual))
		{
			localOnly = true;
		}
		
		if(getService().getLogging().isLoggableFinest())
		{
			try(LogMessageBuilder logBuilder = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
			{
				StringUtil.labelTerse(logBuilder, "Logging out local authentication", 0);
				StringUtil.toStringVerbose(logBuilder, "All sessions", allSessions, 1);
				StringUtil.toStringVerbose(logBuilder, "Session", getSession().getImmutableId(), 1);
			}
		}
		/* have the session flag that a logout action was in progress */
		getSession().setLogout(allSessions);

		// A single-session logout records which session is being logged out.
		if(!allSessions)
		{
			getSession().setLogoutSessionID(getSession().getImmutableId());
		}
		// A result of 0 means no redirect or protocol response took over, so the landing page can
		// show now.
		if(logoutSessions(false, localOnly) == 0)
		{
			showLandingPage(logoutRedirectCount);
		}
	}
	
	/**
	 * Stores the protocol logout request on the session so that logoutSessions() or a final
	 * redirect can answer it later. Returns true when something else, such as a redirect, the
	 * session's own logout handling or the reprocessed request, has taken over the response.
	 */
	public boolean processRequest(LogoutRequest request, boolean allSessions) throws Exception
	{
		getSession().setLogoutRequest(request);
		
		return logoutSessions(allSessions, false) != 0;
	}
	
	/**
	 * For an all-sessions logout with confirmation turned on and no protocol request pending, only
	 * an ok or error icon is sent back. Otherwise the session logout continues.
	 */
	public void processResponse(boolean allSessions, boolean success) throws Exception
	{
		//confirmation logout processing
		if(allSessions
			&& getService().isShowLogoutConfirmation()
			&& (getSession().getLogoutRequest() == null))
		{
			//send the response image matching the outcome
			String iconFile = "icon_ok_16.png";
			if(!success)
			{
				iconFile = "icon_error_16.png";
			}
			UIResponder.imageFileResponse(iconFile);
			return;
		}
		if(logoutSessions(allSessions, false) == 0)
		{
			showLandingPage(getLogoutCount(getRequest()));
		}
	}
	
	/**
	 * Returns -1 when the session's doLogout() or a reprocessed protocol request took over, 1
	 * while a non-final redirect is pending, the list size after a final redirect, and 0 when
	 * nothing is left to do.
	 */
	protected int logoutSessions(boolean clearAllSessions, boolean clearLocalAuthentication) throws Exception
	{
		// When doLogout() reports it has handled the request, the redirect chain does not start.
		if(getSession().doLogout(getRequest(), getResponse(), clearAllSessions, clearLocalAuthentication))
		{
			return -1;
		}
		//normal logout
		getSession().clearLogout();
		// Starts the redirect chain from the first URL.
		int remaining = handleRedirectLogouts(0);
		if(remaining <= 0)
		{
			getSession().resetLogoutRedirects();
			LogoutRequest logoutRequest = getSession().getLogoutRequest();
			// With no redirects pending, a stored protocol logout request is answered now and then
			// detached. -1 keeps callers from also showing the landing page.
			if(logoutRequest != null)
			{
				logoutRequest.reprocess(getSession());
				getSession().setLogoutRequest(null);
				/** a logout confirmation may still be flagged for the session */
				getSession().clearShowLogout();
				return -1;
			}
		}
		return remaining;
	}
	
	
	
	/**
	 * Determine whether or not we are just returning from the confirmation logout page and showing the appropriate
	 * type of response image.
	 * 
	 * @param request
	 * @param success
	 * @return true when the response image was sent
	 */
	public static boolean doConfirmationResponse(HttpServletRequest request, boolean success)
	{
		boolean doingConfirmResponse = false;
		String logoutConfirmResponse = request.getParameter(CONFIRMATION_LOGOUT_RESPONSE_PARAMETER);
		// Boolean.parseBoolean accepts only "true" in any letter case, so any other value falls
		// through and sends no image.
		if(StringUtil.isDefined(logoutConfirmResponse)
			&& Boolean.parseBoolean(logoutConfirmResponse))
		{
			doingConfirmResponse = true;
			String iconFile = "icon_ok_16.png";
			if(!success)
			{
				iconFile = "icon_error_16.png";
			}
			UIResponder.imageFileResponse(iconFile);
		}
		
		return doingConfirmResponse;
	}
}
