/*
 * Carries one user record from a user list response, with the JSON names id, obj_id, name and sid
 * bound on its getters, and prints those four values as indented labelled lines.
 */
package internal.osp.oidp.aa.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.StringUtil;

public class UserListEntry implements HasBuildString
{
  /**
   * All four start null and stay null for any property that the parsed JSON does not contain.
   */
  private String m_id, m_objId, m_name, m_sid;

  @JsonProperty("id")
  public String getId()
  {
    return m_id;
  }

  public void setId(String id)
  {
    m_id = id;
  }

  @JsonProperty("obj_id")
  public String getObjectId()
  {
    return m_objId;
  }

  public void setObjectId(String objectId)
  {
    m_objId = objectId;
  }

  @JsonProperty("name")
  public String getName()
  {
    return m_name;
  }

  public void setName(String name)
  {
    m_name = name;
  }

  @JsonProperty("sid")
  public String getSid()
  {
    return m_sid;
  }

  public void setSid(String sid)
  {
    m_sid = sid;
  }

  @Override
  public StringBuilder buildString(final StringBuilder buf, final int indentLevel)
  {
    // The class header goes at the caller's indent and each value one level deeper, so an entry
    // printed inside another buildString keeps its place in the tree.
    StringUtil.toStringSimpleClass(buf, this, indentLevel);
    StringUtil.toString(buf, "Identifier", getId(), indentLevel + 1);
    StringUtil.toString(buf, "Name", getName(), indentLevel + 1);
    StringUtil.toString(buf, "Object identifier", getObjectId(), indentLevel + 1);
    StringUtil.toString(buf, "SID", getSid(), indentLevel + 1);
    return buf;
  }

  @Override
  public final String toString()
  {
    return buildString(new StringBuilder(256), 0).toString();
  }
}
