/*
 * Grants ROLE_IDP_ADMINISTRATOR to the session's principal when its unique identifier is among the
 * configured administrator names, and never fails authentication. doAuthenticate takes the
 * principal from the session or, if there is none, from the previous method. It acts only when the
 * context does not define the user; otherwise it raises a system warning that is added once per
 * component.
 */
package internal.osp.oidp.service.authentication.classes.system;

import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.osp.framework.OSPConstants;
import internal.osp.framework.monitoring.MonitorSystemEvents;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.auth.idp.CFGIDPAdministratorMapping;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.authentication.classes.ContractExecutableBase;
import internal.osp.oidp.service.logging.NIDPLogging;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.source.AuthenticationSourceReference;

import java.util.Collection;
import java.util.Properties;

/**
 * Checks whether the currently authenticated user is an IDP administrator.
 * If so, the user will be granted the ROLE_IDP_ADMINISTRATOR role.
 */
public class IDPAdministratorClass extends ContractExecutableBase<CFGIDPAdministratorMapping,AuthClassContext>
{
	public IDPAdministratorClass( CFGIDPAdministratorMapping altConfig, NIDPAuthenticationService service,
															Properties environment, Collection<? extends AuthenticationSourceReference> sources )
	{
		super( altConfig, service, environment, sources );
	}
	
	
	//- METHODS ----------------------------------------------------------------------

	public static AuthClassType getType() { return  AuthClassType.ROLE_ASSIGNMENT; }


	/**
	 * Read from the configuration on each call, and matched by an exact contains on the
	 * principal's unique identifier.
	 */
	protected Collection<? extends String> getAdministrators() { return  getConfig().getAdminNames(); }
	

	//- METHODS ----------------------------------------------------------------------

	@Override
	protected AuthClassContext createClassContext( AuthClassContext altContext )
	{
		return  altContext;
	}

	
	@Override
	protected AuthState doAuthenticate( AuthClassContext context )
	{
		NIDPLogging logging = context.getService().getLogging();
		// A role-assignment class must not define the user; when it does, the role is never
		// granted.
		if ( context.isDefinesUser() )
		{
			// Failures while raising the warning are swallowed so that they cannot stop
			// authentication.
			try
			{
				// The event type includes the simple class name, and the typeExists check keeps it
				// to one warning per component and type.
				if ( !MonitorSystemEvents.getInstance().typeExists(context.getService().getComponentId(), "oidp.auth.class.incorrectly.defines user."+getClass().getSimpleName()) )
				{
					String message = ResourceManager.getInstance().getString( context.getService(), OIDPEndUserResDesc.SYSEVENTS_IDPADMIN_IDSUSER_ERROR );
					MonitorSystemEvents.getInstance().addWarning( context.getService().getComponentId(), "oidp.auth.class.incorrectly.defines user."+getClass().getSimpleName(), message );
				}		
			}
			catch( Throwable t )
			{
				// No big deal.
			}
		}
		else
		{
			if ( !getAdministrators().isEmpty() )
			{
				NIDPPrincipal principal = context.getSession().getPrincipal();
				// Falls back to the principal from the previous method when the session has none
				// yet.
				if ( null == principal )  principal = context.getPrincipalFromPreviousMethod();
				if ( null != principal && null != principal.getUniqueIdentifier() )
				{
					if ( getAdministrators().contains(principal.getUniqueIdentifier()) )
					{
						context.getSession().addRole( principal, OSPConstants.ROLE_IDP_ADMINISTRATOR );
						logging.logTrace( "User is an IDP administrator." );
						return  AuthState.AUTHENTICATED;
					}
				}
			}
		}
		// Every path returns AUTHENTICATED; only the granted role and the trace message differ.
		logging.logTrace( "User is NOT an IDP administrator." );
		return  AuthState.AUTHENTICATED;
	}
}
