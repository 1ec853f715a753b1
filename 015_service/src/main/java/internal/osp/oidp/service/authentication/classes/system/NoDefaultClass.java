/*
 * Authentication class that only ever shows the err page: its authenticate override ignores the
 * context's state, sets that page and returns SHOW_PAGE. The class context is passed through
 * unchanged.
 */
package internal.osp.oidp.service.authentication.classes.system;

import internal.osp.framework.PageToShow;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.authentication.classes.ContractExecutableBase;
import internal.osp.oidp.service.source.AuthenticationSourceReference;

import java.util.Collection;
import java.util.Properties;

/**
 * Authentication class that always shows the error page.
 */
public class NoDefaultClass extends ContractExecutableBase<CFGNoDefault,AuthClassContext>
{
	public NoDefaultClass(	CFGNoDefault noDefault, NIDPAuthenticationService service, Properties environment,
													Collection<? extends AuthenticationSourceReference> sources )
	{
		super( noDefault, service, environment, sources );
	}
	
	
	@Override
	protected AuthClassContext createClassContext( AuthClassContext altContext )
	{
		return  altContext;
	}

	/**
	 * Sets a bare err page with no attributes and returns SHOW_PAGE rather than
	 * SHOW_PAGE_TERMINATE.
	 */
	@Override
	public AuthState authenticate( AuthClassContext context )
	{
		context.setPageToShow( new PageToShow("err") );
		return  AuthState.SHOW_PAGE;
	}
}
