/*
 * Describes the user repository that a list page was read from, with the JSON names id, name, type
 * and obj_id_attr bound on its getters.
 */
package internal.osp.oidp.aa.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.StringUtil;

public class UserListRepo implements HasBuildString
{
  private String m_id;
  private String m_name;
  private String m_type;
  private String m_objIdAttr;

  @JsonProperty("id")
  public String getId()
  {
    return m_id;
  }

  public void setId(String id)
  {
    m_id = id;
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

  @JsonProperty("type")
  public String getType()
  {
    return m_type;
  }

  public void setType(String type)
  {
    m_type = type;
  }

  @JsonProperty("obj_id_attr")
  public String getObjectIdAttr()
  {
    return m_objIdAttr;
  }

  public void setObjectIdAttr(String objIdAttr)
  {
    m_objIdAttr = objIdAttr;
  }

  @Override
  public StringBuilder buildString(final StringBuilder buf, final int indentLevel)
  {
    // Only the identifier and the name are printed; the type and the object ID attribute do not
    // appear in the text form.
    StringUtil.toStringSimpleClass(buf, this, indentLevel);
    StringUtil.toString(buf, "Identifier", getId(), indentLevel + 1);
    StringUtil.toString(buf, "Name", getName(), indentLevel + 1);
    return buf;
  }

  @Override
  public final String toString()
  {
    // Declared final, so a subclass cannot move the text form away from buildString; it starts
    // from a 256-character buffer at indent zero.
    return buildString(new StringBuilder(256), 0).toString();
  }
}
