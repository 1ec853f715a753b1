package internal.osp.oidp.service.authentication.classes.system;

import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.PageToShow;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.auth.AuthContextMethod;
import internal.osp.oidp.configuration.auth.CFGPasswordClassBase;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthFailureReason;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.classes.PasswordAuthenticationClass;
import internal.osp.oidp.service.logging.NIDPLogging;
import internal.osp.oidp.service.policy.RequestSourceObject;
import internal.osp.oidp.service.policy.RequestSourceObjectProperties;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.source.AuthenticationSourceReference;
import internal.osp.oidp.service.source.exceptions.PasswordExpiredException;
import internal.osp.oidp.service.source.exceptions.PasswordExpiringException;
import internal.osp.oidp.service.ui.DisplayLink;

import java.util.Collection;
import java.util.Properties;
import java.util.logging.Level;

/**
 * The base class for authentication classes supporting Password type authentication.
 * 
 *
 * @param <C> The configuration type
 * @param <D> The auth class context type
 */
public abstract class PasswordClassBase<C extends CFGPasswordClassBase, D extends PasswordClassBaseContext> extends PasswordAuthenticationClass<C, D>
{
	/**
	 * The publicly defined method
	 */
	protected static final AuthContextMethod PASSWORD_METHOD=new AuthContextMethod(AuthClassType.PASSWORD,null, null);

	/**
	 * Password auth class constructor
	 * @param config password auth class configuration
	 * @param service the service object
	 * @param textRes the text resource
	 * @param sourceDefs the collection of source definitions
	 */
	protected PasswordClassBase(C config, NIDPAuthenticationService service, Properties textRes, Collection<? extends AuthenticationSourceReference> sourceDefs)
	{
		super(config, service, textRes, sourceDefs);
	}

	/**
	 * Determines whether cancel button is visible to the end user
	 * @param request the request object
	 * @return true if the cancel button is shown to the end user
	 */
	protected boolean showCancelButton(D request)
	{
		//The cancel button is shown only if the user ID was supplied by the client
		return request.getSessionData().isClientSuppliedData("Ecom_User_ID");
	}
	
	public static AuthClassType getType()
	{
		return AuthClassType.PASSWORD;
	}
	
	/**
	 * Allows subclasses to control the page shown based on the provided context object
	 * @param context the auth class context object
	 * @return the authentication state
	 */
	protected AuthState doAuthenticate(D context)
	{
		// Subclasses get the superclass result unchanged except when a page is to be shown, and
		// only then are page attributes added.
		AuthState authState=super.doAuthenticate(context);
		if (authState==AuthState.SHOW_PAGE)
		{
			//Add links populated with the request source object
			RequestSourceObjectProperties props=new RequestSourceObjectProperties(new RequestSourceObject(context.getService(),context.getRequest(), context.getSession(), context.getSessionData(), context));
			PageToShow pag=context.getPageToShow();
			pag.addAttribute("urlprops",props);
			// The configured maximum is passed to the page as a string so the form can cap input
			// length before it is posted.
			pag.addAttribute("MaximumPasswordLength", Integer.toString(getConfig().getMaxPasswordLen()));
			pag.addAttribute("oidp.allow-show-hide", getConfig().getAllowShowHide());
			pag.addAttribute("oidp.show-hide-initial-state", getConfig().getShowHideInitialState());
			
			// The forgot-password link is only added when a URL is configured, so the page can
			// test for the attribute's presence.
			if(StringUtil.isDefined(getConfig().getForgotPassword().getUrl())) {
				pag.addAttribute("fplink", new DisplayLink(getConfig().getForgotPassword().getUrl(), getConfig().getForgotPassword().getLinkTargetValue(), getConfig().getForgotPassword().getTitleResourceId(), getConfig().getForgotPassword().getDisplayNameResourceId(), props));
			}
		}
		return authState;
	}
	
	/**
	 *Indicates what to do when the client has posted back (after authentication page has been shown)
	 **/
	protected AuthState handlePostedData(D request)
	{
		OSPRequestContext threadContext=OSPRequestContext.getThreadLocal();
		// Reads the user ID and password from the current thread's request parameters and flags
		// whether each was supplied by the client.
		return handlePostedData(request,threadContext.getParameter("Ecom_User_ID"), request.getSessionData().isClientSuppliedData("Ecom_User_ID"), threadContext.getParameter("Ecom_Password"), request.getSessionData().isClientSuppliedData("Ecom_Password"));
	}

	/**
	 *Indicates what to do when we have data available to determine an auth state <br>
	 * For this implementation, this means determine whether a principal is available and whether the password matches
	 * @return AuthCodes - the authentication state
	 **/
	protected AuthState handlePostedData(D request, String principal, String password)
	{
		// Both values are treated as not client supplied.
		return handlePostedData(request, principal, false, password, false);
	}
	
	protected AuthState handlePostedData(D request, String principal, boolean principalIsClientSupplied,String password, boolean passwordIsClientSupplied)
	{ 
		NIDPLogging logger=request.getService().getLogging();
		// An empty or null password is not stored, so any password already held in the context
		// from an earlier step is kept.
		if (StringUtil.isDefined(password))
		{
			request.setPrincipalPassword(password);
		}

		AuthState result;
		int passwordLen = 0;

		// The length stays 0 for an undefined password, and that case is rejected below before the
		// length is ever compared.
		if (StringUtil.isDefined(password))
			passwordLen = password.length();

		result = super.handlePostedData(request, principal, principalIsClientSupplied);
		// The password checks run only when the principal step succeeded and the service is not
		// auto-authenticating, otherwise the superclass result is returned unchanged.
		if(result==AuthState.AUTHENTICATED && !request.getService().isAutoAuthentication())
		{
			if(!StringUtil.isDefined(password))
			{
				request.getSessionData().setAuthFailureReason(AuthFailureReason.INSUFFICIENT_INPUT);
				setLoginFailedError(request, XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT, new LocalizableMessage(request.getService(),OIDPEndUserResDesc.LOGIN_FAILED, request.getLocale()), new LoggableMessageBuilder("No credentials were provided.").level(Level.WARNING).build());
				return AuthState.NOT_AUTHENTICATED;
			}
			else if(getConfig().getEffectiveMaxPasswordLen() < passwordLen)
			{
				request.getSessionData().setAuthFailureReason(AuthFailureReason.INVALID_AUTH_FACTOR);
				setLoginFailedError(request, XdasOutcome.XDAS_OUT_INVALID_INPUT, new LocalizableMessage(request.getService(),OIDPEndUserResDesc.LOGIN_FAILED, request.getLocale()), new LoggableMessageBuilder("Password is too long with " + passwordLen + " characters. Possible denial of service (DOS) attack. Authentication request will not be processed.").level(Level.WARNING).build());
				return AuthState.NOT_AUTHENTICATED;
			}

			/* Validate the password */
			boolean authenticated = false;
			try
			{
				// Uses the stored context password, which may come from an earlier post if this
				// call supplied none.
				if(authenticatePrincipal(request, request.getPrincipal(), request.getPrincipalPassword()))
				{
					authenticated = true;
					addAuthMethod(request, PASSWORD_METHOD);
					return AuthState.AUTHENTICATED;
				}
				else request.getSessionData().setAuthFailureReason(AuthFailureReason.INVALID_AUTH_FACTOR);
			}
			/* Password expiration is a non failure exception condition */
			catch (Exception loginException)
			{
				// Only the two password-expiry exceptions produce their own states. Any other
				// exception falls through to NOT_AUTHENTICATED without a failure reason being set
				// here.
				if (loginException instanceof PasswordExpiringException)
					return AuthState.PWD_EXPIRING;
				else if (loginException instanceof PasswordExpiredException)
					return AuthState.PWD_EXPIRED;
			} finally {				
				//Audit the authentication attempt
				if (!authenticated)
					request.auditFailedAuthentication(this, principal);
			}
			// The error text is only built when trace logging is enabled.
			if(logger.isLoggableTrace()) logger.logTrace("Returning NOT_AUTHENTICATED: error: " + request.getUserMessage(OSPRequestContext.getThreadLocal().getLocale(), "\n"));
			return AuthState.NOT_AUTHENTICATED;
		}
		else return result;
	}
}
