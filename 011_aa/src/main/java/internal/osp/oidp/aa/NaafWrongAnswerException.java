/*
 * A NaafMoreDataException subtype for an incorrect user-entered factor. It adds a fixed log
 * message and the end-user login-failed resource to the state and result.
 */
package internal.osp.oidp.aa;

import internal.osp.oidp.aa.rest.DoLogonResult;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;

public class NaafWrongAnswerException extends NaafMoreDataException
{
  public NaafWrongAnswerException(String state, DoLogonResult result)
  {
    super(state, result,
      "User-entered auth factor is incorrect.", OIDPEndUserResDesc.LOGIN_FAILED);
  }
}
