/*
 * Wraps an AuthClassContext and adds a single flag. IntroductionClass sets the flag after a
 * discovery profile handles a request and clears it once it has redirected to the return URL
 * without the session id. The flag also appears in the buildString output.
 */
package internal.osp.oidp.service.protocol.authentication.classes;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.authentication.classes.AuthClassContextWrapper;

class IntroductionClassContext extends AuthClassContextWrapper
  {
  /**
   * False by default, so a new context never triggers the cleanup redirect until the flag is set.
   */
  private boolean m_NeedToClearURL;

  IntroductionClassContext(AuthClassContext contextToWrap)
    {
    super(contextToWrap);
    }

  //**************************************************************************************************

  public boolean isNeedToClearURL()
    {
    return m_NeedToClearURL;
    }

  //**************************************************************************************************

  public void setNeedToClearURL(boolean needToClearURL)
    {
    m_NeedToClearURL = needToClearURL;
    }

  //**************************************************************************************************

  @Override
  public StringBuilder buildString(StringBuilder baseValue, int indent)
    {
    StringBuilder sb = super.buildString(baseValue, indent);
    // Appended one level deeper than the wrapped context's own fields.
    StringUtil.toString(sb, "Need to clear URL", isNeedToClearURL(), indent + 1);
    return sb;
    }
  }
