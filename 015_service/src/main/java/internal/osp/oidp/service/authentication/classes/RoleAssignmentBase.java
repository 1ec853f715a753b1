package internal.osp.oidp.service.authentication.classes;

import internal.osp.framework.roles.OSPRole;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.xml.schema.CFGContractExecutable;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.source.AuthenticationSourceReference;

import java.util.Collection;
import java.util.Properties;

/**
 * {@link RoleAssignmentBase} is the base class for roles assignment authenticators, which assign one or more roles to an authenticated principal by way
 * of an authentication-class context.
 */
public abstract class RoleAssignmentBase<G extends CFGContractExecutable, T extends AuthClassContext>
		extends ContractExecutableBase<G, T> {

	/**
	 * Creates a new {@link RoleAssignmentBase} with the given parameters.
	 * 
	 * @param ra The contract component definition.
	 * @param service The authentication service for which this instance is created.
	 * @param properties Additional properties associated with the class, or {@code null}.
	 * @param authSources The contract's authentication sources.
	 */
	protected RoleAssignmentBase(G ra, NIDPAuthenticationService service, Properties properties, Collection<? extends AuthenticationSourceReference> authSources) {
		super(ra, service, properties, authSources);
	}

	/**
	 * Subclasses supply the roles to assign; RoleAssignment never returns an empty collection
	 * here.
	 */
	protected abstract Collection<? extends OSPRole> getRoles();

    /**
     * The type of this component.
     *
     * @return The AuthClassType for a RoleAssignment.
     */
	@SuppressWarnings({
			"unused"
	})

	public static AuthClassType getType() {
		// Static, so RoleAssignment's own getType hides this one rather than overriding it; which
		// one runs depends on the class named in the call.
		return AuthClassType.ROLE_ASSIGNMENT;
	}

}
