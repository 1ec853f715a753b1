package internal.osp.oidp.service.authentication.classes.system;

import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.auth.CFGHttpProtectedBasicAuthentication;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.authentication.classes.PrincipalSelectionAuthClassContext;
import internal.osp.oidp.service.exceptions.OSPAuthCardFailedException;
import internal.osp.oidp.service.exceptions.OSPHTTPSRequiredException;
import internal.osp.oidp.service.message.NIDPError;
import internal.osp.oidp.service.source.AuthenticationSourceReference;

import java.util.Collection;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;

/**
 * <b>EXPERIMENTAL</b> class that uses the WWW-Authenticate Basic Auth header to prompt for a user name and password over SSL
 * 
 *
 */
public class ProtectedBasicClass extends BasicClassBase<CFGHttpProtectedBasicAuthentication, PrincipalSelectionAuthClassContext>
{
	/**
	 * Constructs a new ProtectedBasicClass object based on the supplied CFGHttpProtectedBasicAuthentication object.
	 * @param config The configuration for the authentication class
	 * @param serv the instance of NIDPAuthenticationService
	 * @param textRes the text resources properties
	 * @param sourceDefs the collection of sources configured for the authentication class
	 */
	public ProtectedBasicClass(CFGHttpProtectedBasicAuthentication config, NIDPAuthenticationService serv,Properties textRes,
			Collection<? extends AuthenticationSourceReference> sourceDefs)
	{
		super(config, serv, textRes, sourceDefs);
	}
	
	public static AuthClassType getType()
	{
		return AuthClassType.PROTECTED_PASSWORD;
	}
	
	@Override
	protected PrincipalSelectionAuthClassContext createClassContext(AuthClassContext ctx)
	{
		return new PrincipalSelectionAuthClassContext(ctx, this);
	}

	@Override
	protected AuthState doAuthenticate(PrincipalSelectionAuthClassContext request)
	{
		//Before attempting authentication, be sure we are operating over SSL
		OSPRequestContext context=OSPRequestContext.getThreadLocal();
		// A missing request context is handled the same way as insecure transport, and
		// authentication is refused.
		if (context!=null && context.isSecureTransport())
		{
			return super.doAuthenticate(request);
		}
		else
		{
			// The failure outcome is recorded before the error page is built, so the attempt is
			// audited as a policy violation.
			request.setFailure(XdasOutcome.XDAS_OUT_POLICY_VIOLATION);
			OSPHTTPSRequiredException ex=new OSPHTTPSRequiredException(request.getService(),Level.WARNING,request.getSession().getImmutableId());  
			// This falls back to the JVM default locale when no request context is bound to the
			// thread.
			Locale l=(null==OSPRequestContext.getThreadLocal()) ? Locale.getDefault() : OSPRequestContext.getThreadLocal().getLocale();
			OSPAuthCardFailedException aoe = new OSPAuthCardFailedException(request.getService(),l, ex);
			return request.showError(new NIDPError(request.getService(), aoe));
		}
	}		
	
}
