/*
 * Lists the duplicate-resolution stages with fixed integer codes, which Jackson writes and reads
 * as plain numbers instead of names.
 */
package internal.osp.oidp.service.authentication.classes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum DuplicateResolutionState
{
  OFF(0),
  PRIMARY(2),
  SECONDARY(3);

  private final int m_value;

  DuplicateResolutionState(
    int p_value)
  {
    m_value = p_value;
  }

  @JsonValue
  public int getValue()
  {
    return m_value;
  }

  @JsonCreator
  public static DuplicateResolutionState fromValue(
    int p_value)
  {
    // Unknown codes fall back to OFF: fromValue(3) gives SECONDARY, while fromValue(1) or
    // fromValue(-5) gives OFF.
    DuplicateResolutionState r = OFF;
    for (DuplicateResolutionState t : values())
    {
      if (t.getValue() == p_value)
      {
        r = t;
        break;
      }
    }
    return r;
  }
}
