/*
 * A not-found exception whose message shows the given user name in single quotes. MessageFormat
 * turns each doubled quote in the template into one.
 */
package internal.osp.oidp.aa;

import java.text.MessageFormat;

public class NaafUserNotFoundException extends NaafNotFoundException
{
  private static final String TEMPLATE_MSG = "AA user with name ''{0}'' not found.";
  
  public NaafUserNotFoundException(String aaUsername)
  {
    this(aaUsername, null);
  }
  
  public NaafUserNotFoundException(String aaUserName, Throwable cause)
  {
    super(MessageFormat.format(TEMPLATE_MSG, aaUserName), cause);
  }
}
