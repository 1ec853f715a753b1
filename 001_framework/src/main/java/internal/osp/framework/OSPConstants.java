package internal.osp.framework;

import internal.osp.framework.roles.OSPRole;

/**
 * Constants shared across the framework.
 */
public final class OSPConstants {
    /**
     * Name of the role set holding the framework's system roles.
     */
    public static final String SYSTEM_ROLE_SET = "system";

    /**
     * Role of a system (IDP-wide) administrator.
     */
    public static final OSPRole ROLE_IDP_ADMINISTRATOR = new OSPRole(SYSTEM_ROLE_SET, "admin");

    /**
     * Role that stands for any role: a requirement consisting only of this
     * role is met by every authenticated user.
     */
    public static final OSPRole ANY_ROLE = new OSPRole(SYSTEM_ROLE_SET, "*");

    /**
     * Holds shared role instances only, so it is never instantiated.
     */
    private OSPConstants() {
    }
}
