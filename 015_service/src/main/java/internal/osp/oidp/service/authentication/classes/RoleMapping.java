package internal.osp.oidp.service.authentication.classes;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.expressions.select.eval.ExpressionEvaluationException;
import internal.atlaslite.jcce.expressions.select.eval.ExpressionEvaluator;
import internal.atlaslite.jcce.expressions.select.eval.MissingValueException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPConstants;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.roles.OSPRole;
import internal.osp.oidp.configuration.xml.schema.CFGRoleMapping;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.policy.PrincipalEvaluationTarget;
import internal.osp.oidp.service.policy.RequestSourceObject;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.source.AuthenticationSourceReference;
import internal.osp.oidp.service.source.IAuthenticationSource;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Role mapping class implementation.
 */
public class RoleMapping extends RoleAssignmentBase<CFGRoleMapping, AuthClassContext> 
{
	/**
	 * Evaluators are cached per authentication source id because each source supplies its own
	 * schema. All access is synchronized on this map.
	 */
	private final Map<String, ExpressionEvaluator> m_evaluators;
	private final Collection<? extends OSPRole> m_roles;

	/**
	 * Constructor.
	 * 
	 * @param roleMapping The role mapping configuration
	 * @param service The NIDP authentication service
	 * @param machineProperties Machine specific properties
	 * @param authenticationSources Configure the collection of authentication sources that can be used with this method
	 */
	public RoleMapping(
		CFGRoleMapping roleMapping,
		NIDPAuthenticationService service,
		Properties machineProperties,
		Collection<? extends AuthenticationSourceReference> authenticationSources)
	{
		super(roleMapping, service, machineProperties, authenticationSources);
			
		m_evaluators = new HashMap<String, ExpressionEvaluator>();

		final Collection<OSPRole> configRoles;
		// check if the roles are configured otherwise default to the administrator role allowed by the tenant's admin scope
		if(!getConfig().getRoleNames().isEmpty())
		{
			// A set collapses duplicate role names. The contains and remove calls below rely on
			// OSPRole equality with the constant role.
			configRoles = new HashSet<OSPRole>();
			for(String roleName : getConfig().getRoleNames())
			{
				configRoles.add(new OSPRole(roleName));
			}
			// The global administrator role is kept only when the tenant's admin scope is OSP.
			// Otherwise it is dropped with a warning rather than failing.
			if(configRoles.contains(OSPConstants.ROLE_IDP_ADMINISTRATOR) && 
				service.getTenant().getAdminScope() != CFGOOSP.AdminScope.OSP)
			{
				service.getLogging().logWarning("Ignoring global administrator role " + OSPConstants.ROLE_IDP_ADMINISTRATOR + " because tenant administrator scope disallows it.");
				configRoles.remove(OSPConstants.ROLE_IDP_ADMINISTRATOR);
			}
		}
		else		
		{
			OSPRole role;
			// With no role names configured, the single default role follows the admin scope: the
			// IDP administrator for OSP scope, otherwise the tenant administrator.
			if(service.getTenant().getAdminScope() == CFGOOSP.AdminScope.OSP)
			{
				role = OSPConstants.ROLE_IDP_ADMINISTRATOR;
			}
			else
			{
				role = OSPTenant.ROLE_TENANT_ADMINISTRATOR;
			}
			configRoles = Collections.singleton(role);
		}
	
		m_roles = Collections.unmodifiableCollection(configRoles);
		
		// This can happen when the global administrator was the only configured role and the admin
		// scope removed it. Construction then fails.
		if(getRoles().isEmpty())
		{
			throw new IllegalArgumentException("No role names specified.");
		}		
	}

	/**
	 * Get the evaluator for an authentication source.  If one doesn't exist creates one based on the current installed expression.
	 * Without an authentication source a new, uncached evaluator on the default schema is returned.
	 * @param authenticationSource The authentication source to retrieve the evaluator for.
	 * @return The evaluator
	 */
	protected ExpressionEvaluator getEvaluator(IAuthenticationSource authenticationSource) 
		throws CoreExceptionWithOutcome
	{
		ExpressionEvaluator ee;
		// Without a source, a fresh evaluator on the default schema is built on every call and is
		// never cached.
		if(authenticationSource == null)
		{
			ee = new ExpressionEvaluator(
				getConfig().getExpression(),
				RequestSourceObject.getSchema(),
				ExpressionEvaluator.DEFAULT_SCHEMA);		
		}
		else
		{
			// The lookup and the put share one lock, so concurrent callers for the same source id
			// end up with a single cached evaluator.
			synchronized(m_evaluators)
			{
				ee = m_evaluators.get(authenticationSource.getId());
				if(ee == null)
				{
					ee = new ExpressionEvaluator(
						getConfig().getExpression(),
						RequestSourceObject.getSchema(),
						authenticationSource.getSchema());	
					m_evaluators.put(authenticationSource.getId(), ee);
				}
			}
		}
		return ee;
	}

	/**
	 * Get the roles that will be applied.
	 * @return The roles
	 */
	@Override
	protected Collection<? extends OSPRole> getRoles()
	{
		return m_roles;
	}

	/**
	 * Creates the context class for this method. This returns the context passed in because the authentication methods
	 * use it as-is.
	 * 
	 * @param context The base context obtained from the contract executable invoker.
	 */
	@Override
	protected AuthClassContext createClassContext(AuthClassContext context)
	{
		return context;
	}
	
	/**
	 * Assigns the configured roles to the principal if it is selected by the role expression.
	 * 
	 * @param context The class context to perform the role assignment.
	 */
	@Override
	protected AuthState doAuthenticate(AuthClassContext context)
	{
		try
		{
			try(final LogMessageBuilder logDetails = 
				new LogMessageBuilder(Level.FINER, context.getService().getLogging()))
			{
				// if there is an active principal we use it, otherwise use what was returned from the
				// previous authentication method.
				NIDPPrincipal principal = context.getSession().getPrincipal();
				if(null == principal)
				{
					principal = context.getPrincipalFromPreviousMethod();
				}
				
				// With no principal there is nothing to map. The step still reports AUTHENTICATED,
				// so a missing principal never fails it.
				if(principal == null)
				{
					return AuthState.AUTHENTICATED;
				}

				// An empty match means the principal is not selected. Both outcomes return
				// AUTHENTICATED; only the exceptions below lead to NOT_AUTHENTICATED.
				final RequestSourceObject requestExpressionContext = new RequestSourceObject(
					context.getService(),
					context.getRequest(), 
					context.getSession(),
					context.getSessionData(),
					context);
	
				final PrincipalEvaluationTarget evaluationTarget = 
					new PrincipalEvaluationTarget(context, principal);
	
				// evaluate expression
				if(getEvaluator(principal.getAuthority()).match(
					requestExpressionContext,
					evaluationTarget).isEmpty())
				{			
					logDetails.append("Principal '").append(principal.getUniqueIdentifier()).
						append("' not selected for role assignment.");
				}
				else
				{
					logDetails.append("Assigning the following role(s) to selected principal '").
						append(principal.getUniqueIdentifier()).append('\n');
					StringUtil.toString(logDetails, "Name", getRoles(), 1);

					context.getSession().addRoles(principal, getRoles());
				}
				return AuthState.AUTHENTICATED;
			}
		}
		catch(MissingValueException ex)
		{
			// A missing expression value is logged only at debug level, but it still ends in
			// NOT_AUTHENTICATED.
			context.getService().getLogging().logDebug(
				getConfig().getLoggableName() + ": evaluating expression: " + ex.getMessage());
		}
		catch(CoreExceptionWithOutcome | ExpressionEvaluationException ex)
		{
			StackUtil.logThrowable("Error evaluating role expression.", ex, context.getService().getLogging());			
		}
		catch(Throwable ex)
		{
			StackUtil.logThrowable("Unexpected error evaluating role expression.", ex, context.getService().getLogging());			
		}
		// This is reached only after one of the exceptions above was caught.
		return AuthState.NOT_AUTHENTICATED;
	}
}
