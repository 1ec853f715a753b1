package internal.osp.oidp.service.authentication.classes;

import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPConstants;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.roles.OSPRole;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.xml.schema.CFGRoleAssignment;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.source.AuthenticationSourceReference;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.logging.Level;

/**
 * {@link RoleAssignment} is an authenticator that assigns one of more roles to a principal that meets the following conditions:
 * <ul>
 * <li>One or more principal identifiers is specified, and</li>
 * <li>The authenticated principal's {@linkplain NIDPPrincipal#getUniqueIdentifier() unique identifier} is one from the list defined in the contract
 * definition.</li>
 * </ul>
 */
public class RoleAssignment extends RoleAssignmentBase<CFGRoleAssignment, AuthClassContext> {

	/**
	 * The list of principal identifiers to which the indicated role is to be assigned.
	 */
	private final Collection<? extends String> m_principalIds;

	/**
	 * The authentication source identifiers associated with this role assignment.
	 */
	private final Collection<? extends String> m_authSourceIds;

	/**
	 * The roles to assign to an authenticated principal which meets the criteria defined by this authenticator.
	 */
	private final Collection<? extends OSPRole> m_roles;

	/**
	 * Creates a new {@link RoleAssignment} with the given parameters.
	 * 
	 * @param ra The contract component definition.
	 * @param service The authentication service for which this instance is created.
	 * @param properties Additional properties associated with the class, or {@code null}.
	 * @param authSources The contract's authentication sources.
	 * @throws IllegalArgumentException If no role remains to be assigned.
	 */
	public RoleAssignment(CFGRoleAssignment ra, NIDPAuthenticationService service, Properties properties, Collection<? extends AuthenticationSourceReference> authSources) {
		super(ra, service, properties, authSources);

		Collection<OSPRole> roles;
		// Configured role names take precedence; the tenant default applies only when no names are
		// given.
		if (!getConfig().getRoleNames().isEmpty()) {
			roles = new HashSet<>();
			for (String roleName : getConfig().getRoleNames()) {
				roles.add(new OSPRole(roleName));
			}

			// The global administrator role is dropped unless the tenant's admin scope is OSP,
			// which can leave the set empty.
			if (roles.contains(OSPConstants.ROLE_IDP_ADMINISTRATOR) && service.getTenant().getAdminScope() != CFGOOSP.AdminScope.OSP) {

				// Invalid role
				service.getLogging().logWarning("Ignoring global administrator role " + OSPConstants.ROLE_IDP_ADMINISTRATOR
						+ " because tenant administrator scope disallows it.");
				roles.remove(OSPConstants.ROLE_IDP_ADMINISTRATOR);
			}

		} else {
			// No role names specified. Assume the administrator role matching the tenant's administrator scope.
			if (service.getTenant().getAdminScope() == CFGOOSP.AdminScope.OSP) {
				// With no configured names, the assigned role follows the admin scope: OSP gets
				// the global administrator role, any other scope the tenant administrator role.
				roles = Collections.<OSPRole> singleton(OSPConstants.ROLE_IDP_ADMINISTRATOR);
			} else {
				roles = Collections.<OSPRole> singleton(OSPTenant.ROLE_TENANT_ADMINISTRATOR);
			}
		}

		m_roles = Collections.unmodifiableCollection(roles);
		// Fails construction when every configured role was removed, for example a list naming
		// only the global administrator under a non-OSP scope.
		if (getRoles().isEmpty()) {
			throw new IllegalArgumentException("No role names specified.");
		}

		m_principalIds = this.getConfig().getPrincipalIds();

		// Combines the contract's sources with the ids configured on the assignment itself;
		// duplicates collapse in the set.
		Collection<String> sourceIds = new HashSet<>();

		for (AuthenticationSourceReference src : this.getAuthenticationSources()) {
			sourceIds.add(src.getId());
		}

		sourceIds.addAll(this.getConfig().getAuthSourceRefIds());

		// An empty id set means principals from any source qualify.
		m_authSourceIds = sourceIds.isEmpty() ? Collections.<String> emptySet() : Collections.unmodifiableCollection(sourceIds);
	}

	/**
	 * The type of this component.
	 * 
	 * @return The AuthClassType for a RoleAssignment.
	 */
	public static AuthClassType getType() {
		return AuthClassType.ROLE_ASSIGNMENT;
	}
	protected Collection<? extends String> getPrincipalIds() {
		return m_principalIds;
	}

	/**
	 * @return the roles
	 */
	@Override
	protected Collection<? extends OSPRole> getRoles() {
		return m_roles;
	}

	protected Collection<? extends String> getAuthSourceIds() {
		return m_authSourceIds;
	}

	/**
	 * @param parent The parent of the authentication-class context being created.
	 * @return {@code parent}
	 */
	@Override
	protected AuthClassContext createClassContext(AuthClassContext parent) {
		return parent;
	}

	/**
	 * Appends the configured roles to the roles of the logged-in principal, if that principal's unique identifier appears in the configured list of
	 * principal identifiers and, when authentication sources are configured, the principal comes from one of them.
	 * 
	 * @param context The authentication-class context.
	 * @return {@link AuthState#AUTHENTICATED AUTHENTICATED} in all cases; never {@code null}.
	 */
	@Override
	protected AuthState doAuthenticate(AuthClassContext context) {

		try (LogMessageBuilder str = new LogMessageBuilder(Level.FINER, context.getService().getLogging())) {
			NIDPPrincipal principal = context.getSession().getPrincipal();
			if (null == principal) {
				principal = context.getPrincipalFromPreviousMethod();
			}

			// Having no principal is not a failure; role assignment is simply skipped.
			if (principal == null) {
				return AuthState.AUTHENTICATED;
			}

			// With no principal ids configured, no roles are ever assigned.
			if (!getPrincipalIds().isEmpty()) {
				// Principal identifiers configured. See if we should do the assignment.
				if ((!getAuthSourceIds().isEmpty() && !getAuthSourceIds().contains(principal.getAuthId()))
						|| !getPrincipalIds().contains(principal.getUniqueIdentifier())) {

					str.append("Principal '").append(principal.getUniqueIdentifier())
							.append("' is not explicitly named for role assignment.");
				} else {
					str.append("Assigning the following role(s) to explicitly-named principal '")
							.append(principal.getUniqueIdentifier()).append("'\n");
					StringUtil.toString(str, "Name", getRoles(), 1);

					// Do the assignment.
					context.getSession().addRoles(principal, getRoles());
				}
			}

			return AuthState.AUTHENTICATED;
		}
	}
}
