/*
 * Adds a helper authentication class context of type H to a filter context and includes it, one
 * level deeper, in the debug string.
 */
package internal.osp.oidp.service.authentication.classes;

import internal.atlaslite.jcce.util.StringUtil;

public class FilterAuthClassContextWithHelper<H extends AuthClassContext>
  extends FilterAuthClassContext
{
  // Indent flag marking a nested call, to stop recursion through the helper context.
  private static final int FLAG_RECURSION = 0x10000;

  private H m_helperClassContext;

  public FilterAuthClassContextWithHelper(
    AuthClassContext p_ac, FilterAuthenticationClass<?,?> p_ac2)
  {
    super(p_ac,p_ac2);
  }

  public H getHelperClassContext()
  {
    return m_helperClassContext;
  }

  public void setHelperClassContext(
    H p_hc)
  {
    m_helperClassContext = p_hc;
  }

  @Override
  public StringBuilder buildString(
    StringBuilder p_b, int p_indent)
  {
    // When the flag bit is set in the indent, nothing is printed at all; the helper is passed
    // indent + 1 with the flag added, so indent 2 becomes 0x10003.
    if ((p_indent & FLAG_RECURSION) == 0)
    {
      super.buildString(p_b,p_indent);
      if (getHelperClassContext() != null)
      {
        p_b.append(StringUtil.getSpaces(p_indent + 1)).append("Helper class context:\n");
        StringUtil.toString(p_b,getHelperClassContext(),(p_indent + 1) | FLAG_RECURSION);
      }
    }
    return p_b;
  }
}
