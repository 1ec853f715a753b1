package internal.osp.oidp.service.profile;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.uri.UriConstructor;

/**
 * Implemented by profiles that can alter a logout redirect uri.
 */
public interface HasAlterLogoutRedirect {

    /**
     * Allow a profile to add additional information to a logout redirect uri.
     * 
     * @param targetUriConstructor
     *            The uri that will be used to cause a redirect after the user logs out.
     * @return The same as the parameter with whatever alterations are required.
     * @throws CoreException
     */
    UriConstructor alterLogoutRedirect(final UriConstructor targetUriConstructor) throws CoreException;

}
