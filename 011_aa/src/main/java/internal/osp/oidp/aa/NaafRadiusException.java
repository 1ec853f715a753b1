/*
 * A NaafMoreDataException subtype that passes its state and logon result to the parent unchanged.
 */
package internal.osp.oidp.aa;

import internal.osp.oidp.aa.rest.DoLogonResult;

public class NaafRadiusException extends NaafMoreDataException
{
  public NaafRadiusException(String state, DoLogonResult result)
  {
    super(state, result);
  }
}
