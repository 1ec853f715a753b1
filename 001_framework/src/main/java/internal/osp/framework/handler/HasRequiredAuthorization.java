package internal.osp.framework.handler;

import internal.osp.framework.OSPConstants;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.roles.OSPRole;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Standard sets of roles of which a requester must have one to use an
 * endpoint.
 */
public interface HasRequiredAuthorization {
    /**
     * No role needed: only an authenticated user.
     */
    Collection<? extends OSPRole> AUTHENTICATION = Collections.singleton(OSPConstants.ANY_ROLE);
    /**
     * System administrators only.
     */
    Collection<? extends OSPRole> SYSTEM_ADMINISTRATOR = Collections.singleton(OSPConstants.ROLE_IDP_ADMINISTRATOR);
    /**
     * System or tenant administrators.
     */
    Collection<? extends OSPRole> ADMINISTRATORS = Collections.unmodifiableList(Arrays.asList(
            OSPConstants.ROLE_IDP_ADMINISTRATOR, OSPTenant.ROLE_TENANT_ADMINISTRATOR));

}
