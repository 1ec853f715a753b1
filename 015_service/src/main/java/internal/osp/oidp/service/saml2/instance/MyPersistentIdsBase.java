package internal.osp.oidp.service.saml2.instance;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;

/**
 * Handles persistent identifiers to my attached user.
 * 
 * <p>
 * <table border="2" rules="all" cellpadding="4">
 * <tr>
 * <th align="left">GET</th>
 * <td>read persistent identifiers</td>
 * </tr>
 * <tr>
 * <th align="left">DELETE</th>
 * <td>delete one of the persistent identifiers, or all of the persistent identifiers</td>
 * </tr>
 * </table>
 * 
 */
abstract class MyPersistentIdsBase
  extends PersistentIdBase
  {
  /**
   * Reads the ids for the session's own principal, so the acting and target principals are the
   * same object and deletions are audited as self deletes.
   */
  @Override
  protected PersistentIdData readPersistentIds(NIDPAuthenticationService service,NIDPSession session) throws CoreRequestException
    {
    // The browser session's user, else the bearer token's (401 without credentials).
    NIDPSession userSession = getAuthenticatedSession(service,session);
    NIDPPrincipal principal = userSession.getPrincipal();
    
    // Rejects the request before any store read if the principal's authentication source fails
    // validation.
    validateAuthSource(service,principal.getAuthId());
    
    return new PersistentIdData(service,userSession,principal);
    }
  }
