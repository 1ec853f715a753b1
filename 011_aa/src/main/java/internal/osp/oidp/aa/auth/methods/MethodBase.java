/*
 * Provides the common execute flow for authentication methods. It gathers the request's state,
 * event name and category into an ordered factor list, appends the method-specific factor from
 * constructFactor, and calls source.authenticate. True maps to AUTHENTICATED and false to
 * NOT_AUTHENTICATED. Exceptions from the source become one of two outcomes. Some record an error
 * on the context and return NOT_AUTHENTICATED. Others return CONTRACT_CONTINUE with state, a cast
 * result and a page for the next step. Subclasses supply constructFactor and getId, may override
 * getJspName and getPageToShow, and LocalServiceBase adds page data after this execute.
 */
package internal.osp.oidp.aa.auth.methods;

import internal.atlaslite.jcce.exception.CoreCommunicationException;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreInvalidDataException;
import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.util.ClassUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.framework.PageToShow;
import internal.osp.oidp.aa.NaafCategoryRequiredException;
import internal.osp.oidp.aa.NaafChangePasswordException;
import internal.osp.oidp.aa.NaafInvalidDataException;
import internal.osp.oidp.aa.NaafLocalServiceMoreDataException;
import internal.osp.oidp.aa.NaafMoreDataException;
import internal.osp.oidp.aa.NaafPrincipal;
import internal.osp.oidp.aa.NaafRadiusException;
import internal.osp.oidp.aa.auth.CategoryFactor;
import internal.osp.oidp.aa.auth.NaafAuthResult;
import internal.osp.oidp.aa.auth.NaafMethod;
import internal.osp.oidp.aa.auth.NaafMethodParameters;
import internal.osp.oidp.aa.auth.events.EventFactor;
import internal.osp.oidp.aa.configuration.CFGNaafMethod;
import internal.osp.oidp.aa.configuration.rest.NaafError;
import internal.osp.oidp.aa.configuration.rest.NaafRestException;
import internal.osp.oidp.aa.resources.enduser.NaafEndUserResDesc;
import internal.osp.oidp.aa.rest.DoLogonResult;
import internal.osp.oidp.aa.rest.LogonSession;
import internal.osp.oidp.configuration.auth.AuthFactorVisibility;
import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.message.NIDPMessage;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.source.IAuthenticationSourceHasAuthenticate;
import internal.osp.oidp.service.source.exceptions.LogonProcessExpiredException;
import internal.osp.oidp.service.source.exceptions.NaafInternalServerErrorException;
import internal.osp.oidp.service.source.exceptions.UserRejectedAuthenticationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

/**
 * Base class for authentication methods.
 */
abstract class MethodBase<T extends LogonSession> implements NaafMethod<T>
{
	private static final String DEFAULT_JSP_NAME = "naaf_login";
	
	/**
	 * Used to cast the DoLogonResult from continuation exceptions to the session type T carried in
	 * the result.
	 */
	private final Class<? extends T> m_resultClass;
	
	
	protected MethodBase(Class<? extends T> resultClass)
	{
		super();
		
		m_resultClass = resultClass;
		
		return;
	}
	
	
	/**
	 * Returns type information for the login session type 
	 * that is used within this authentication method. 
	 * @return The type information for login session type
	 * used within this authentication method.
	 */
	protected Class<? extends T> getResultClass()
	{
		return m_resultClass;
	}
	
	

	/**
	 * Called once per execute, always as the last factor. It receives the raw factor parameter,
	 * which may be null or empty.
	 */
	protected abstract AuthFactor constructFactor(String sFactor) throws IOException; 
	
	/**
	 * This method returns the JSP that should be used to get the factor.  If this method has special JSP, this method should be overridden.
	 * @return The default JSP to handle this method.  The returned name should be that of a JSP that is relative to the login page.
	 */
	protected String getJspName()
	{
		return DEFAULT_JSP_NAME;
	}

	@Override
	public AuthFactorVisibility getShowHideDefault()
	{
		return AuthFactorVisibility.SHOW;
	}

	/**
	 * Creates or re-uses a <code>PageToShow</code> instance to populate attributes for the page that the method's contextual JSPs will use.
	 * This method adds a <code>PageToShow</code> instance to the <code>AuthClassContext</code>,
	 * if one for the method's JSP does not already exist, using the <code>getJspName()</code> method as the page identifier.
	 *
	 * @param authClassContext The <code>AuthClassContext</code> used by the authentication method. 
	 * @return The instance of <code>PageToShow</code> used by the managed resources to display to the end user.
	 */
	protected PageToShow getPageToShow(AuthClassContext authClassContext)
	{
		PageToShow ptsOut = authClassContext.getPageToShow();
		// Prefix match: a page whose JSP name only starts with getJspName() is reused and keeps
		// its attributes. Any other page, or none, is replaced by a new one.
		if ( (ptsOut == null) || (ptsOut.getJspPage() == null) || !ptsOut.getJspPage().startsWith(this.getJspName()) )
		{
			ptsOut = new PageToShow( this.getJspName() );
			authClassContext.setPageToShow(ptsOut);
		}
		return ptsOut;
	}


	/**
	 * Accepts a factor only when StringUtil.isDefined reports it as defined.
	 */
	protected boolean validateFactor(String sFactor)
	{
		return StringUtil.isDefined(sFactor);
	}
	
	@Override
	public NaafAuthResult<T> execute(CFGNaafMethod method, NaafMethodParameters params, NaafPrincipal principal, AuthClassContext authClassContext, IAuthenticationSourceHasAuthenticate source) throws CoreException, Exception
	{
		NaafAuthResult<T> aaResultOut;
		
		boolean bResult;
		
		try
		{
			final String sState = params.getState();
			final String sFactor = params.getFactor();
			final String sEvent = params.getEventName();
			final String sCategories = params.getCategoryId();
			
			List<AuthFactor> listFactors = null;
			listFactors = new ArrayList<AuthFactor>(3);
						
			// Optional factors are added only when defined, and the method factor always comes
			// last. For example, with a state and a category but no event, the list is [NaafState,
			// CategoryFactor, method factor].
			if (StringUtil.isDefined(sState)) // the state is added first
				listFactors.add(new NaafState(sState));
			
			if (StringUtil.isDefined(sEvent))
				listFactors.add(new EventFactor(sEvent));
			
			if (StringUtil.isDefined(sCategories))
				listFactors.add(new CategoryFactor(sCategories));
			
			// The method factor is added even when sFactor is undefined. constructFactor decides
			// how to handle that.
			listFactors.add(constructFactor(sFactor));
			
			bResult = source.authenticate(authClassContext.getSession(), principal, listFactors);
	        
			if (bResult)
			{
				// On success the page is cleared, so no challenge page is carried forward.
				authClassContext.setPageToShow(null);
				aaResultOut = new NaafAuthResult<T>(AuthState.AUTHENTICATED);
			}
			else
			{
				// A plain false from the source adds a user message and a FINER log entry but sets
				// no exception on the context.
				authClassContext.addMessages
				(
					new LocalizableMessage
					(
						authClassContext.getService(),
						OIDPEndUserResDesc.LOGIN_FAILED,
						authClassContext.getLocale()
					),
					new LoggableMessage("AA additional factor authentication failed.", Level.FINER)
				);

				aaResultOut = new NaafAuthResult<T>(AuthState.NOT_AUTHENTICATED);
			}
		}
		catch( LogonProcessExpiredException ex )
		{
			// An expired logon process shows the session-expired message, and the audit outcome
			// comes from the exception's reason.
			authClassContext.setException(new CoreExceptionWithOutcome(
				new LocalizableMessage
				(
					authClassContext.getService(), 
					OIDPEndUserResDesc.LOGIN_SESSION_EXPIRED, 
					authClassContext.getLocale()
				),
				new LoggableMessage( ex.getMessage(), Level.WARNING),
				ex.getReason(),
				ex
			));
			aaResultOut = new NaafAuthResult<T>(AuthState.NOT_AUTHENTICATED);
		}
		catch( UserRejectedAuthenticationException ex )
		{
			authClassContext.setException(new CoreExceptionWithOutcome(
				new LocalizableMessage
				(
					authClassContext.getService(), 
					NaafEndUserResDesc.AUTHENTICATION_REJECTED, 
					authClassContext.getLocale()
				),
				new LoggableMessage(ex.getMessage(), Level.WARNING),
				ex.getReason(),
				ex
			));
			aaResultOut = new NaafAuthResult<T>(AuthState.NOT_AUTHENTICATED);
		}
		catch( CoreCommunicationException ex )
		{
			CoreExceptionWithOutcome cewo = null;
			// Only a NaafRestException cause can give a specific message. Any other cause falls
			// through to the generic communication error below.
			if( ex.getCause() instanceof NaafRestException )
			{
				String messageResId = null;
				String loggableMsg = null;
				NaafRestException internalException = (NaafRestException) ex.getCause();
				// The flags are tested in order: OTP cannot send, voice cannot call, internal
				// server error. The first match wins.
				if( internalException.isOtpCannotSend() )
				{
					messageResId = NaafEndUserResDesc.OTP_CANNOT_SEND;
					loggableMsg = "Advanced Authentication server reports cannot send SMS OTP.";
				}
				else if( internalException.isVoiceCannotCall() )
				{
					messageResId = NaafEndUserResDesc.VOICE_CANNOT_CALL;
					loggableMsg = "Advanced Authentication server reports cannot initiate voice call.";
				}
				else if( internalException.isInternalServerError() )
				{
					messageResId = OIDPEndUserResDesc.LOGIN_FAILED_EXTERNALSERVICE;
					// An internal server error is recorded on the context and then rethrown as
					// NaafInternalServerErrorException. It does not produce a result, so the
					// caller must handle it.
					authClassContext.setException(new CoreExceptionWithOutcome(
						new LocalizableMessage
						(
							authClassContext.getService(), 
							messageResId, 
							authClassContext.getLocale()
						),
						new LoggableMessage(ex.getMessage(), Level.SEVERE),
						ex.getReason(),
						ex
					));
					throw new NaafInternalServerErrorException(messageResId, ex);
				}

				if( messageResId != null )
				{
					// The first reported error's description becomes the message parameter. If it
					// is blank, the localized UNREPORTED_ERROR text is used instead.
					NaafError.Error firstError = CollectionUtil.getFirst(internalException.getError().getErrors());
					String errorDesc = StringUtil.isDefined(firstError.getDescription()) ?
						firstError.getDescription() :
						ResourceManager.getInstance().getString
						(
							authClassContext.getService(),
							OIDPEndUserResDesc.UNREPORTED_ERROR,
							authClassContext.getLocale()
						);
					
					cewo = new CoreExceptionWithOutcome
						(
							new LocalizableMessage
							(
								authClassContext.getService(),
								messageResId,
								authClassContext.getLocale(),
								new String[] {errorDesc}
							),
							new LoggableMessage(loggableMsg, Level.WARNING),
							XdasOutcome.XDAS_OUT_SERVICE_ERROR,
							ex
						);
				}
			}
			
			// Reached when the cause is not a NaafRestException or none of the three flags was
			// set.
			if( cewo == null )
			{
				cewo = new CoreExceptionWithOutcome(
					new LocalizableMessage
					(
						authClassContext.getService(), 
						NaafEndUserResDesc.COMMUNICATION_ERROR, 
						authClassContext.getLocale()
					),
					new LoggableMessage("Communication error while attempting to authenticate AA user.", Level.WARNING),
					XdasOutcome.XDAS_OUT_SERVICE_ERROR,
					ex
				);
			}

			authClassContext.setException(cewo);
			aaResultOut = new NaafAuthResult<T>(AuthState.NOT_AUTHENTICATED);
		}
		catch(NaafInvalidDataException ex)
		{
			// Invalid data from the server shows a dedicated message. Invalid posted data, in the
			// next catch, shows the generic login-failed message and is logged only at FINER.
			authClassContext.setException(new CoreException(
				new LocalizableMessage
				(
						authClassContext.getService(), 
						NaafEndUserResDesc.INVALID_DATA_RECEIVED, 
						authClassContext.getLocale()
				),
				new LoggableMessage("Invalid data encountered while attempting to authenticate AA user.", Level.WARNING),
				ex
			));
			aaResultOut = new NaafAuthResult<T>(AuthState.NOT_AUTHENTICATED);			
		}
		catch(CoreInvalidDataException ex)
		{
			authClassContext.setException(new CoreException(
				new LocalizableMessage
				(
						authClassContext.getService(), 
						OIDPEndUserResDesc.LOGIN_FAILED, 
						authClassContext.getLocale()
				),
				new LoggableMessage("Invalid posted data was encountered.", Level.FINER),
				ex
			));
			aaResultOut = new NaafAuthResult<T>(AuthState.NOT_AUTHENTICATED);			
		}
		catch( NaafChangePasswordException ex )
		{
			DoLogonResult result = ex.getResult();

				// send end user to password change page
			PageToShow pts = new PageToShow("naaf_password_reset");
			// The password reset page shows the server's message through the "nfmsg" attribute.
			pts.addAttribute("nfmsg", result.getMessage());
			authClassContext.setPageToShow(pts);
				
			// The continuation carries the exception's state and the result cast to T with
			// ClassUtil.safeCast.
			aaResultOut = new NaafAuthResult<T>(AuthState.CONTRACT_CONTINUE, ex.getState(), ClassUtil.safeCast(result, getResultClass()));
		}
		catch( NaafLocalServiceMoreDataException ex )
		{
			DoLogonResult result = ex.getResult();
			// send end user to the LocalService page
			authClassContext.setPageToShow(new PageToShow("naaf_localservice"));
				
			aaResultOut = new NaafAuthResult<T>(AuthState.CONTRACT_CONTINUE, ex.getState(), ClassUtil.safeCast(result, getResultClass()));
		}
		catch( NaafCategoryRequiredException ex )
		{
			String state = ex.getState();

			// send end user to the select category page
			PageToShow pts = new PageToShow("naaf_select_category");
			authClassContext.setPageToShow(pts);

			// add the state for the jsp to use
			if( StringUtil.isDefined(state))
			{
				pts.addAttribute("nfst", state );
			}

			DoLogonResult result = ex.getResult();

			aaResultOut = new NaafAuthResult<T>(AuthState.CONTRACT_CONTINUE, state, ClassUtil.safeCast(result, getResultClass()));
		}
		catch( NaafMoreDataException ex )
		{
			String sState = ex.getState();
			LogonSession subSession = ex.getSession();
			// The result becomes the primary session of the continuation, while the sub-session is
			// attached separately through setSession. LocalServiceBase reads that sub-session for
			// face logon hints.
			T hintedPrimarySession = ClassUtil.safeCast(ex.getResult(), this.getResultClass());

			// A user message is added only when the exception names a resource ID. It is paired
			// with the first loggable message, if any.
			if( StringUtil.isDefined(ex.getUserMessageResId()))
			{
				List<LoggableMessage> loggableMessages = ex.getLoggableMessages(null);
				authClassContext.addMessages
				(
					new LocalizableMessage
					(
						authClassContext.getService(),
						ex.getUserMessageResId(),
						authClassContext.getLocale()
					),
					CollectionUtil.getFirst(loggableMessages)
				);
			}

			// For RADIUS, the message from the hinted session is copied onto the user's session as
			// an NIDPMessage.
			if( ex instanceof NaafRadiusException )
			{
				String message = hintedPrimarySession.getMessage();
				
				authClassContext.getSession().setMessage(new NIDPMessage( message ));
			}

			// The overridable getPageToShow is used, so local-service methods get their own or the
			// AJAX page instead of "naaf_login".
			PageToShow pts = getPageToShow(authClassContext);
			if( StringUtil.isDefined(sState) )
			{
				pts.addAttribute("nfst", sState );
			}

			aaResultOut = new NaafAuthResult<T>(AuthState.CONTRACT_CONTINUE, sState, hintedPrimarySession );
			aaResultOut.setSession(subSession);
		}
		
		return aaResultOut;
	}

	/**
	 * Methods without a local service have no such error keys. The Bluetooth method overrides all
	 * three.
	 */
	@Override
	public String getLocalServiceErrorResourceKey()
	{
		return null;
	}

	@Override
	public String getLocalServiceResponseErrorResourceKey()
	{
		return null;
	}

	@Override
	public String getDeviceNotConnectedResourceKey()
	{
		return null;
	}
}
