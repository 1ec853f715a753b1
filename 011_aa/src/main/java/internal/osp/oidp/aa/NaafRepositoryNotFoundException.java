/*
 * A not-found exception whose message names the missing repository, shortened at the first
 * backslash.
 */
package internal.osp.oidp.aa;

import java.text.MessageFormat;

public class NaafRepositoryNotFoundException extends NaafNotFoundException
{
  private static final String TEMPLATE_MSG = "AA user repository with name ''{0}'' not found.";
  
  public NaafRepositoryNotFoundException(String aaRepoName)
  {
    this(aaRepoName, null);
  }
  
  public NaafRepositoryNotFoundException(String aaRepoName, Throwable cause)
  {
    super(buildMessage(aaRepoName), cause);
  }
  
  private static String buildMessage(String aaRepoName)
  {
    // A null name throws NullPointerException here. For example, "naaf1\ldap" gives index 5, so
    // the message names 'naaf1'. A name that starts with a backslash gives index 0 and is shown
    // whole.
    final int slashIndex = aaRepoName.indexOf('\\');
    if (slashIndex > 0)
    {
      // only show the end user the NAAF portion of the name
      aaRepoName = aaRepoName.substring(0, slashIndex);
    }
    return MessageFormat.format(TEMPLATE_MSG, aaRepoName);
  }
}
