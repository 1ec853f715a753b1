package internal.osp.oidp.service.authentication.classes.system;

import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.auth.CFGProtectedPasswordAuthentication;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.exceptions.OSPAuthCardFailedException;
import internal.osp.oidp.service.exceptions.OSPHTTPSRequiredException;
import internal.osp.oidp.service.message.NIDPError;
import internal.osp.oidp.service.source.AuthenticationSourceReference;

import java.util.Collection;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Modifies the standard PasswordClass auth class to only operate over SSL
 * 
 *
 */
public class ProtectedPasswordClass extends PasswordClassBase<CFGProtectedPasswordAuthentication, PasswordClassBaseContext>
{

	/**
	 * Constructor of the class. Takes the configuration object for the class and passes it to the parent.
	 * @param base the configuration object
	 * @param nidpAuthenticationService - Service to be passed to parent
	 * @param textRes Properties as a resource
	 * @param sourceDefs Source/reference pairs that define the sources used by the subclass
	 */
	public ProtectedPasswordClass(CFGProtectedPasswordAuthentication base, 
			NIDPAuthenticationService nidpAuthenticationService, 
			Properties textRes, 
			Collection<? extends AuthenticationSourceReference> sourceDefs)
	{
		super(base, nidpAuthenticationService, textRes, sourceDefs);
	}
	

	public static AuthClassType getType()
	{
		return AuthClassType.PROTECTED_PASSWORD;
	}

	@Override
	protected PasswordClassBaseContext createClassContext(AuthClassContext ctx)
	{
		return new PasswordClassBaseContext(ctx, this);
	}
	
	@Override
	protected AuthState doAuthenticate(PasswordClassBaseContext request)
	{
		AuthState result;

		String proto=request.getRequest().getScheme();
		// Only the "http" scheme is refused, ignoring case. Any other scheme goes on to
		// authenticate.
		if ("http".equalsIgnoreCase(proto))
		{
			//Refuse to authenticate over plain HTTP
			request.setFailure(XdasOutcome.XDAS_OUT_POLICY_VIOLATION);
			OSPHTTPSRequiredException ex=new OSPHTTPSRequiredException(request.getService(),Level.WARNING,request.getSession().getImmutableId());  
			Locale l=(null==OSPRequestContext.getThreadLocal()) ? Locale.getDefault() : OSPRequestContext.getThreadLocal().getLocale();
			OSPAuthCardFailedException aoe = new OSPAuthCardFailedException(request.getService(),l, ex);
			result=request.showError(new NIDPError(request.getService(), aoe));
			
			return result;
		}
		else
		{
			result=super.doAuthenticate(request);
		}

		return result;
	}

}
