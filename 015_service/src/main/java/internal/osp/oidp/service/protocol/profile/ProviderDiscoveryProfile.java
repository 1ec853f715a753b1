/*
 * Implements a cookie-based introduction exchange between an identity service and the providers it
 * works with, where the cookie holds a space-separated list of provider IDs. The instance methods
 * start the exchange: getIntroductions either records an ID that came back as a request parameter
 * or redirects once to the SP discovery endpoint, and setIntroCookie redirects to the IDP
 * endpoint. Both redirects go through sendIntroductionRequest. The static set and get methods
 * handle those endpoints: set moves a provider's ID to the end of the cookie list, and get returns
 * the cookie's contents to the caller as a URL parameter. Both first pass the RelayState through
 * validateRequest, and subclasses supply the providers, endpoint URLs and cookie name.
 */
package internal.osp.oidp.service.protocol.profile;

import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.net.Cookie;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.util.StackUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.util.URLUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.card.AuthenticationCard;
import internal.osp.oidp.service.profile.Profile;
import internal.osp.oidp.service.protocol.DiscoveryProtocol;
import internal.osp.oidp.service.protocol.Introduction;
import internal.osp.oidp.service.protocol.provider.MeIdentityProvider;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.MeServiceProvider;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;

import java.util.Collection;
import java.util.logging.Level;

public abstract class ProviderDiscoveryProfile extends Profile
{
	public ProviderDiscoveryProfile(NIDPAuthenticationService service, NIDPSession nidpSession)
	{
		super(service, nidpSession);
	}
	
	/**
	 * Metadata of IDP.
	 * @param interfaceConfig
	 * @return
	 */
	protected abstract MeProvider getIDPProvider(CFGOHTTPInterface interfaceConfig);
	
	/**
	 * Metadata of SP.
	 * @param interfaceConfig
	 * @return
	 */
	protected abstract MeProvider getSPProvider(CFGOHTTPInterface interfaceConfig);
	
	/**
	 * The endpoint URL of the profile for the given provider
	 * @param meProvider
	 * @return
	 */
	protected abstract String getEndpointURL(MeProvider meProvider);
	
	//retrieves the name of the introductory cookie.
	protected abstract String getCookieName();
	
	/*
	 * Handles an introduce request from the SP
	 * @returns: True if an introduction request was sent, false otherwise.
	 */
	public boolean getIntroductions(Collection<? extends AuthenticationCard> cards,
		Introduction introduction, String returnURL)
	{
		// The get handler returns the cookie contents as a parameter named after the cookie, so a
		// non-null value here means this request is the return leg of an earlier redirect.
		String spID = getRequest().getParameter(getCookieName());
		getService().getLogging().logTrace("GetIntroductions " + getCookieName() + " " + spID + " ");
		
		
		if (spID != null)
		{
			introduction.set(spID, cards, (MeServiceProvider)getSPProvider(OSPRequestContext.getThreadLocal().getRequestInterface()));
		}
		else if (!introduction.hasBeenSent())
		{
			// Marking the introduction as sent before redirecting means a later request without
			// the parameter starts no second round trip.
			introduction.sent();

			if(getService().doSPIntros())
			{
				// A true result tells the caller a redirect has been issued, so it must not write
				// its own response.
				return getIntroCookie(returnURL);	
			}
			else
			{
				// With SP introductions off, a null ID is recorded so the caller can carry on
				// without any cookie value.
				introduction.set(null, cards, (MeServiceProvider)getSPProvider(OSPRequestContext.getThreadLocal().getRequestInterface()));
			}
		}
			return false;
	}
	
	private boolean getIntroCookie(String spURL)
	{
		try
		{
			// The return URL gets first=true before it is encoded as the RelayState. Any failure,
			// including a malformed spURL, yields false, so no redirect is reported.
			return sendIntroductionRequest(getEndpointURL(getSPProvider(OSPRequestContext.getThreadLocal().getRequestInterface()))
					, URLUtil.urlEncode(new GenericURI(spURL).setQueryItem("first", new String[]{"true"}).toString()));		
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	public boolean setIntroCookie(String idpURL)
	{
		if(getService().doIDPIntros())
		{
			try
			{
				// The IDP URL is URL-encoded once here and decoded again by validateRequest when
				// the set handler receives it.
				return sendIntroductionRequest(getEndpointURL(getIDPProvider(OSPRequestContext.getThreadLocal().getRequestInterface()))
							, URLUtil.urlEncode(idpURL));		
			}
			catch (Exception e)
			{
				return false;
			}			
		}
		else
		{
			return false;
		}
	}
	
	private boolean sendIntroductionRequest(String endPointURL, String returnURL)
	{
		String introductionURL = null;
		
		// When the provider has no endpoint, nothing is redirected and the caller is told so with
		// false.
		if (endPointURL == null) return false;
		
		try
		{
			// returnURL is appended as is, because both callers pass a value they have already
			// URL-encoded.
			introductionURL = endPointURL + "?"
				+ "RelayState" + "=" + returnURL;
			getService().getLogging().logTrace("Sending Introduction Request: " + endPointURL);
			redirect(introductionURL);
		}
		catch (Exception e)
		{
			return false;
		}
		
		return true;
	}
	
	/*
	 * Adds the provider's introduction ID to the introduction cookie and redirects to the relay state URL.
	 * @param spProvider Provider to be introduced.
	 * @param protocol Implemented DiscoveryProtocol.
	 */
	public static void set(NIDPAuthenticationService service, HttpServletRequest request, HttpServletResponse response, NIDPSession session, MeIdentityProvider spProvider, DiscoveryProtocol protocol) throws Exception
	{
		String introCookieName = protocol.getIntroCookieName();
		String relayState = validateRequest(service, request, response);
		
		if(relayState == null) return;
		
		if(service.doIDPIntros() == false)
		{
			return;
		}

		String acsEntityID = spProvider.getIDForIntroduction();
		
		if (acsEntityID == null) return;
		
		// Stripping newlines keeps the ID on one line inside the cookie value.
		acsEntityID = acsEntityID.replaceAll("\n", "");
		
		String currentCookie = OSPRequestContext.getThreadLocal().getRequestCookie(introCookieName);

		StringBuilder entityIdsBuffer = new StringBuilder();

		if (currentCookie != null)
		{
			currentCookie = protocol.getIntroCookie(currentCookie);
			// indexOf does a substring search, so the ID is removed and then re-added at the end.
			// For example, cookie "a b c" with ID "b" becomes "a " + " c", and after the append
			// and trim it is "a  c b".
			int idx = currentCookie.indexOf(acsEntityID);
			
			if (idx != -1)
			{
				entityIdsBuffer.append(currentCookie.substring(0, idx));
				entityIdsBuffer.append(currentCookie.substring(idx + acsEntityID.length()));
			}
			else
			{
				entityIdsBuffer.append(currentCookie);
			}
		}
		
		entityIdsBuffer.append(" " + acsEntityID);
		String cookieVal = entityIdsBuffer.toString().trim();
		// The protocol encodes the list for storage, and protocol.getIntroCookie decodes it when
		// the cookie is read back.
		cookieVal = protocol.setIntroCookie(cookieVal);

		
		service.getLogging().logTrace("Cookie value: " + cookieVal);
		OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();
		Cookie cookie = (new Cookie()).setName(introCookieName).setValue(cookieVal);
		cookie.setPath("/");
		requestContext.setCookieProperties(cookie);

		// The domain is set after setCookieProperties, so when a common domain is configured, that
		// is the domain the cookie carries.
		if (service.getCommonDomain() != null)
		{
			cookie.setDomain(service.getCommonDomain().toXml());
		}
		
		try
		{
			requestContext.addCookie(cookie);
		}
		catch (Exception e)
		{
			// A failure to add the cookie is only logged, and the redirect below still happens.
			StackUtil.logThrowable("Unexpected error adding intro cookie", e, service.getLogging());
		}
		
		UIResponder.redirectResponse(303, relayState);
	}
	
	/*
	 * get redirects to the relay state URL with the introduction cookie value as a parameter
	 */
	public static void get(NIDPAuthenticationService service, HttpServletRequest request, HttpServletResponse response, NIDPSession session, DiscoveryProtocol protocol) throws Exception
	{
		String cookieName = protocol.getIntroCookieName();
		String returnURL = validateRequest(service, request, response);
		
		if(returnURL == null) return;
		
		if(service.doSPIntros() == false)
		{
			return;
		}
		
		String currentCookie = OSPRequestContext.getThreadLocal().getRequestCookie(cookieName);
		
		if (currentCookie == null)
		{
			// A missing cookie still adds the parameter with an empty value, so getIntroductions
			// sees a non-null value and treats the introduction as answered.
			currentCookie = "";
		}
		else
		{
			currentCookie = protocol.getIntroCookie(currentCookie);
		}
		
		returnURL = URLUtil.appendParmToURL(returnURL, cookieName, currentCookie);
		
		if (service.getLogging().isLoggableWarning())
		{
			LogEntry logEntry = service.getLogging().buildAuthenticationLog("got a cookie, sending as a parm. return URL: " + returnURL, Level.WARNING);
			service.getLogging().log(logEntry);
		}
		
		UIResponder.redirectResponse(303, returnURL);
	}
	
	/**
	 * Returns the decoded RelayState only if it is present, decodes, and passes isTargetAllowed,
	 * and returns null otherwise. A missing or disallowed value also writes a 400 response, while
	 * a decode failure returns null without writing one.
	 */
	private static String validateRequest(NIDPAuthenticationService service, HttpServletRequest request, HttpServletResponse response)
	{
		String relayState = request.getParameter("RelayState");
		
		if (relayState == null)
		{
			if (service.getLogging().isLoggableWarning())
			{
				LogEntry logEntry = service.getLogging().buildAuthenticationLog("No return URL.", Level.WARNING);
				service.getLogging().log(logEntry);
			}
			
			UIResponder.errorResponse(null, 400);
			return null;
		}
		
		try
		{
			relayState = URLUtil.urlDecode(relayState);
		}
		catch (Exception ex)
		{
			return null;
		}
		if (!service.isTargetAllowed(relayState))
		{
			UIResponder.errorResponse("Invalid parameter value: RelayState", 400);
			return null;
		}
		return relayState;
	}
}
