/*
 * Represents one page of a user listing: the repository it came from, the tenant and the user
 * entries. It prints a short indented summary of them.
 */
package internal.osp.oidp.aa.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

public class UserListPage implements HasBuildString
{
  private UserListRepo m_repo;
  private String m_tenant;
  /**
   * The page owns this final list. setUsers fills it through CollectionUtil.copy instead of
   * storing the caller's collection, and getUsers hands out only a read-only view of it.
   */
  private final Collection<UserListEntry> m_users = new LinkedList<>();

  @JsonProperty("repo")
  public UserListRepo getRepository()
  {
    return m_repo;
  }

  public void setRepository(UserListRepo repo)
  {
    this.m_repo = repo;
  }

  @JsonProperty("tenant")
  public String getTenant()
  {
    return m_tenant;
  }

  public void setTenant(String tenant)
  {
    m_tenant = tenant;
  }

  @JsonProperty("users")
  public Collection<? extends UserListEntry> getUsers()
  {
    return Collections.unmodifiableCollection(m_users);
  }

  public void setUsers(Collection<? extends UserListEntry> users)
  {
    CollectionUtil.copy(m_users, users);
  }

  @Override
  public StringBuilder buildString(final StringBuilder buf, final int indentLevel)
  {
    StringUtil.toStringSimpleClass(buf, this, indentLevel);
    // The repository is passed as an object with the indent one level deeper, so it appears nested
    // under the page header.
    StringUtil.toString(buf, getRepository(), indentLevel + 1);
    StringUtil.toString(buf, "Tenant", getTenant(), indentLevel + 1);
    // Only the number of users is printed, not each entry, so the text stays the same size however
    // large the page is.
    StringUtil.toString(buf, "User count", getUsers().size(), indentLevel + 1);
    return buf;
  }

  @Override
  public final String toString()
  {
    return buildString(new StringBuilder(1024), 0).toString();
  }
}
