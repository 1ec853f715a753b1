package internal.osp.oidp.service.authentication.classes.system;

import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.auth.redirect.CFGRedirectAuthentication;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.authentication.classes.ContractExecutableBase;
import internal.osp.oidp.service.source.AuthenticationSourceReference;

import java.util.Collection;
import java.util.Properties;

/**
 * The authentication class for the case when we want to redirect to an out-of-bound target
 * 
 *
 */
public class RedirectAuthenticationClass extends ContractExecutableBase<CFGRedirectAuthentication, AuthClassContext>
{

	public RedirectAuthenticationClass(CFGRedirectAuthentication config, NIDPAuthenticationService serv,
			Properties textRes, Collection<? extends AuthenticationSourceReference> sourceDefs)
	{
		// The source definitions are ignored and null is passed on, since a redirect does not
		// consult any authentication source.
		super(config, serv, textRes, null);
	}


	public static AuthClassType getType()
	{
		return AuthClassType.OUT_OF_BOUND_REDIRECTION;
	}


	@Override
	protected AuthClassContext createClassContext(AuthClassContext ctx)
	{
		// The shared context is reused directly because this class keeps no state of its own.
		return ctx;
	}

	/**
	 * Redirects to the configured target and returns SHOW_PAGE_TERMINATE
	 * @param base the context associated with the class instance, abstracted in AuthClassContext
	 * @return the authentication state
	 */
	@Override
	protected AuthState doAuthenticate(AuthClassContext base)
	{
		// The redirect goes to the configured target, and SHOW_PAGE_TERMINATE ends this class's
		// processing without authenticating a user.
		base.setRedirect(getConfig().getTarget());
		return AuthState.SHOW_PAGE_TERMINATE;
	}
}
