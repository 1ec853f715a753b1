/*
 * Authentication source that resolves a principal from an assertion value and attribute name, and
 * reports the protocol it uses.
 */
package internal.osp.oidp.service.source;

import internal.atlaslite.jcce.exception.CoreException;
import internal.osp.oidp.service.principal.IdpPrincipal;
import internal.osp.oidp.service.session.NIDPSession;

public interface IDPAuthenticationSource extends IAuthenticationSource {
    public IdpPrincipal getPrincipalFromAssertion(NIDPSession session, String assertionValue, String attrName) throws CoreException;

    public String getProtocolId();
}
