package internal.osp.oidp.service.saml2.instance;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.principal.NIDPPrincipal;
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
   * Reads the ids of the user bound to the target session, with the caller as the acting principal
   * and that user as the target principal.
   */
  @Override
  protected PersistentIdData readPersistentIds(NIDPAuthenticationService service,NIDPSession session) throws CoreRequestException
    {
    // Obtains the session of the target user named by the request.
    NIDPSession  targetPrincipalSession = getTargetPrincipalSession(service,session);
    
    // Reads through the target session; the caller's principal acts (the target's when the caller's
    // session has none) and the target session's principal is the target.
    NIDPPrincipal actingPrincipal = session.getPrincipal() != null ? session.getPrincipal() : targetPrincipalSession.getPrincipal();
    return new PersistentIdData(service,targetPrincipalSession,actingPrincipal,targetPrincipalSession.getPrincipal());
    }
  }
