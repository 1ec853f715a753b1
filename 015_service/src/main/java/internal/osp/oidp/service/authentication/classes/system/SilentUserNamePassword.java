package internal.osp.oidp.service.authentication.classes.system;

import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.configuration.auth.CFGSilentNamePasswordAuthentication;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.source.AuthenticationSourceReference;

import java.util.Collection;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Authentication class that silently validates a user name and password supplied with the request
 * 
 *
 */
public class SilentUserNamePassword extends PasswordClassBase<CFGSilentNamePasswordAuthentication, PasswordClassBaseContext>
{
	/**
	 * Constructs a new SilentUserNamePassword object based on the supplied CFGSilentNamePasswordAuthentication object.
	 * @param config The configuration for the authentication class
	 * @param serv the instance of NIDPAuthenticationService
	 * @param textRes the text resources properties
	 * @param sourceDefs the collection of sources configured for the authentication class
	 */
	public SilentUserNamePassword(CFGSilentNamePasswordAuthentication config, NIDPAuthenticationService serv,Properties textRes,
			Collection<? extends AuthenticationSourceReference> sourceDefs)
	{
		super(config, serv, textRes, sourceDefs);
	}
	
	@Override
	protected PasswordClassBaseContext createClassContext(AuthClassContext ctx)
	{
		return new PasswordClassBaseContext(ctx, this);
	}

	@Override
	protected AuthState doAuthenticate(PasswordClassBaseContext request)
	{
		//Take the user name and password from the request parameters, falling back
		//to the request attributes, and attempt to validate them
		String userName=request.getRequest().getParameter("Ecom_User_ID");
		// A request parameter takes precedence, and the attribute is only used when the parameter
		// is null or empty.
		if (!StringUtil.isDefined(userName)){
			// The cast assumes the attribute, if present, is a String, and any other type throws
			// ClassCastException.
			userName=(String)request.getRequest().getAttribute("Ecom_User_ID");			
		}
		
		String password=request.getRequest().getParameter("Ecom_Password");
		if (!StringUtil.isDefined(password)){
			password=(String)request.getRequest().getAttribute("Ecom_Password");
		}
		
		// The trace output is only built when trace is enabled, and the password goes through the
		// sensitive formatter.
		if(request.getService().getLogging().isLoggableTrace()){
			try (LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER, Level.FINEST,request.getService().getLogging())){
				StringUtil.labelVerbose(lmb, "Authentication parameters from request", 0);
				StringUtil.toStringVerbose(lmb, "Username", userName, 1);
				StringUtil.toStringSensitiveVerbose(lmb, "Password", password, 1);
			}
		}
		
		// Both values must be defined. If either is missing, the result is NOT_AUTHENTICATED with
		// no prompt and no audit.
		if(StringUtil.isDefined(userName) && StringUtil.isDefined(password)){
			AuthState state=handlePostedData(request, userName, request.getSessionData().isClientSuppliedData("Ecom_User_ID"), password, request.getSessionData().isClientSuppliedData("Ecom_Password"));
			// Any non-authenticated result, including the password-expiry states, is reduced to
			// NOT_AUTHENTICATED.
			if(state==AuthState.AUTHENTICATED) return AuthState.AUTHENTICATED;
		}
		return AuthState.NOT_AUTHENTICATED;
	}
}
