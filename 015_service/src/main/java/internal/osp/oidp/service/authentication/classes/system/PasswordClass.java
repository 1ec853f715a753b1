/*
 * Password authentication built on PasswordClassBase that adds only how the per-request context is
 * made: each AuthClassContext is wrapped in a PasswordClassBaseContext bound to this instance.
 */
package internal.osp.oidp.service.authentication.classes.system;

import internal.osp.oidp.configuration.auth.CFGPasswordAuthentication;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.source.AuthenticationSourceReference;

import java.util.Collection;
import java.util.Properties;

/**
 * Password authentication class.
 */
public final class PasswordClass extends PasswordClassBase<CFGPasswordAuthentication,PasswordClassBaseContext>
{
	public PasswordClass( CFGPasswordAuthentication altConfig, NIDPAuthenticationService service, Properties environment,
												Collection<? extends AuthenticationSourceReference> sources )
	{	
		super( altConfig, service, environment, sources );
	}

	/**
	 * Wraps the given context instead of returning it, so the base class gets its own context type
	 * together with a link back to this class.
	 */
	@Override
	protected PasswordClassBaseContext createClassContext( AuthClassContext altContext )
	{
		return  new PasswordClassBaseContext( altContext, this );
	}
}
