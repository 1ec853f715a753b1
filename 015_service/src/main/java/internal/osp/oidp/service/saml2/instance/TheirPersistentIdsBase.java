package internal.osp.oidp.service.saml2.instance;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.session.NIDPSession;

/**
 * Handles persistent identifiers of a target user.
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
abstract class TheirPersistentIdsBase
  extends PersistentIdBase
  {
  /**
   * Reads the ids of the user bound to the target session, so acting and target principal are both
   * that user, and deletions are audited as self deletes.
   */
  @Override
  protected PersistentIdData readPersistentIds(NIDPAuthenticationService service,NIDPSession session) throws CoreRequestException
    {
    // Obtains the session of the target user named by the request.
    NIDPSession  targetPrincipalSession = getTargetPrincipalSession(service,session);
    
    // Uses the target session, not the caller's session, for the store read and for the data's
    // session.
    return new PersistentIdData(service,targetPrincipalSession,targetPrincipalSession.getPrincipal());
    }
  }
