/*
 * Wraps an IdpPrincipal as an ObjectIdentifier whose string form is the principal's GUID, a '#',
 * then its provider id, with both values first passed through StringUtil.escapeCharacter using
 * '\\' and '#'. hasStringIdentifier always answers true, and buildString prints the class name
 * with the principal one indent level deeper.
 */
package internal.osp.oidp.service.source.data.idp;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.principal.IdpPrincipal;
import internal.osp.oidp.service.source.data.ObjectIdentifier;

public class IdpPrincipalIdentifier implements ObjectIdentifier {
  private final IdpPrincipal m_principal;

  /**
   * The principal is not checked for null, but getStringIdentifier reads it directly, so it throws
   * NullPointerException for a null principal.
   */
  public IdpPrincipalIdentifier (IdpPrincipal principal) {
    m_principal = principal;
  }

  public IdpPrincipal getPrincipal () {
    return m_principal;
  }

  @Override
  /**
   * Returns always {@code true}.
   *
   * @return Always {@code true}.
   */
  public boolean hasStringIdentifier () {
    return true;
  }

  @Override
  public String getStringIdentifier () {
    StringBuilder sb = new StringBuilder();
    sb.append(StringUtil.escapeCharacter(getPrincipal().getGuid(), '\\', '#')).append('#').append(StringUtil.escapeCharacter(getPrincipal().getProviderId(), '\\', '#'));
    return sb.toString();
  }

  @Override
  public StringBuilder buildString (StringBuilder sb, int indention) {
    StringUtil.toStringSimpleClass(sb, this, indention);
    StringUtil.toString(sb, getPrincipal(), indention + 1);
    return sb;
  }
}
