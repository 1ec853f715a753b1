/*
 * Sends a request to the IDP for a session, its session data, a principal and an authentication
 * contract; implementations may throw any exception.
 */
package internal.osp.oidp.service.authentication.card;

import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;

public interface HasSubjectSpecification {

    public boolean sendRequestToIDP(NIDPSession nidpSession, NIDPSessionData sessionData, NIDPPrincipal principal, AuthenticationContract contract) throws Exception;

}
