package internal.osp.oidp.service.source;

import internal.atlaslite.jcce.exception.CoreException;
import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.configuration.authsource.AuthFactorDescription;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;

import java.util.Collection;

public interface IAuthenticationSourceHasAuthenticate extends IAuthenticationSource {


    /**
     * Specify if the provided authentication factors match the
     * provided principal.
     * @param session the session of the user calling this method or
     * null if one cannot be determined (e.g. not known, hasn't logged on yet, etc.)
     * @param p the principal to authenticate
     * @param authFactors the factors of the user to authenticate.
     * @return true if it matches; false otherwise
     * @throws Exception if it fails
     */
    public boolean authenticate(NIDPSession session, NIDPPrincipal p, Collection<? extends AuthFactor> authFactors) throws Exception, CoreException;

    /**
     * The auth factors this source is set up to check, for example a password.
     */
    public Collection<? extends AuthFactorDescription> getConfiguredAuthFactors();
}
