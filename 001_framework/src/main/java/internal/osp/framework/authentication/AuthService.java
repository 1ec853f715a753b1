package internal.osp.framework.authentication;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.osp.framework.roles.OSPRole;

import java.util.Collection;

/**
 * A service that authenticates users, and so authorizes requests to the
 * framework's access-controlled endpoints.
 */
public interface AuthService {
    /**
     * Authorizes the request of the current thread: the requester must be
     * authenticated and have one of the required roles.
     *
     * @param realm         realm for authentication challenges; may be
     *                      <code>null</code>
     * @param requiredRoles roles of which the requester needs one
     * @return roles of the requester
     * @throws CoreRequestException (unauthorized or forbidden) if the
     *                              requester is not authorized
     */
    Collection<? extends OSPRole> authorize(String realm, Collection<? extends OSPRole> requiredRoles)
            throws CoreRequestException;

    /**
     * Returns whether a URI addresses this service.
     *
     * @param uri URI
     * @return <code>true</code> if it does
     */
    boolean isRequestFor(String uri);

    /**
     * Flags the current request's authentication as initiated internally
     * (auto-authentication) rather than by the user.
     */
    void setAutoAuthentication();

    /**
     * Clears the auto-authentication flag of the current request.
     */
    void resetAutoAuthentication();

    /**
     * Returns whether the current request's authentication is an
     * auto-authentication.
     *
     * @return <code>true</code> if it is
     */
    boolean isAutoAuthentication();
}
