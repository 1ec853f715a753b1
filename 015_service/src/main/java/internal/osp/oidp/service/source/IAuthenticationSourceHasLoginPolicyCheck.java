package internal.osp.oidp.service.source;

import internal.atlaslite.jcce.exception.CoreException;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;

public interface IAuthenticationSourceHasLoginPolicyCheck extends IAuthenticationSource {
    /**
     * NO_POLICY means the source has no policy for the user, which is not the same as ALLOWED.
     */
    public static enum LoginPolicyResult {
        NO_POLICY,
        ALLOWED,
        DENIED
    }

    /**
     * Check the status of this user account and password policy
     * associated with the user.
     * @param session the session of the user calling this method or
     * null if one cannot be determined (e.g. not known, hasn't logged on yet, etc.)
     * @param p the user object to check
     * @return a LoginPolicyResult according to the user's policy and
     * account status
     * @throws CoreException if an error occurs
     */
    public LoginPolicyResult doLoginPolicyCheck(NIDPSession session, NIDPPrincipal p) throws CoreException;
}
