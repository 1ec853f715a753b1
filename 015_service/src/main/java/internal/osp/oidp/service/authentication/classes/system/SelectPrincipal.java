package internal.osp.oidp.service.authentication.classes.system;

import internal.osp.oidp.configuration.auth.CFGSelectPrincipal;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.authentication.classes.PrincipalSelectionAuthClass;
import internal.osp.oidp.service.authentication.classes.PrincipalSelectionAuthClassContext;
import internal.osp.oidp.service.source.AuthenticationSourceReference;

import java.util.Collection;
import java.util.Properties;

/**
 * This is a principal-selection class that shows the "userselect" page unless an earlier method
 * has already supplied a principal.
 */
public class SelectPrincipal extends PrincipalSelectionAuthClass<CFGSelectPrincipal,PrincipalSelectionAuthClassContext>
{
	private static final String DEFAULT_PAGE="userselect";
	
	
	public SelectPrincipal(CFGSelectPrincipal config, NIDPAuthenticationService serv, Properties textRes,
			Collection<? extends AuthenticationSourceReference> sourceRefs)
	{
		super(config, serv, textRes, sourceRefs);
	}
	
	/**
	 * Determines whether cancel button is visible to the end user
	 * @param request the request object
	 * @return true if the cancel button is shown to the end user
	 */
	protected boolean showCancelButton(PrincipalSelectionAuthClassContext request)
	{
		//The cancel button is shown only if the user ID was supplied by the client
		return request.getSessionData().isClientSuppliedData("Ecom_User_ID");
	}
	
	@Override
	protected PrincipalSelectionAuthClassContext createClassContext(AuthClassContext ctx)
	{
		return new PrincipalSelectionAuthClassContext(ctx, this);
	}


	@Override
	protected String getDefaultPageName()
	{
		return DEFAULT_PAGE;
	}
	
	/**
	 * Overridden to allow for this authentication class to automatically authenticate
	 * if a previous authentication method has already provided a principal
	 * @param request the authentication class context object
	 * @return the authentication state for this class
	 */
	@Override
	protected AuthState doAuthenticate(PrincipalSelectionAuthClassContext request)
	{
		//If the previous authentication class has provided a principal, just go ahead and use the principal
		if (request.getPrincipalFromPreviousMethod()!=null)
		{
			// A principal from an earlier method is accepted as is, with no page shown and no
			// further check.
			return AuthState.AUTHENTICATED;
		}
		else
		{
			// Without such a principal the user goes through normal selection.
			return super.doAuthenticate(request);
		}
	}
	

}
