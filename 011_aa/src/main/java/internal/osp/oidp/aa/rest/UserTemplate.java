/*
 * Models one user template, an authentication method entry with its identifier, title, comment and
 * enrolment flag. It is bound to JSON through the annotated getters and printed as indented text.
 */
package internal.osp.oidp.aa.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;

/**
 * POJO that represents a user template
 *
 */
public class UserTemplate implements HasBuildString
{
  private String m_id, m_methodTitle, m_comment;
  /**
   * Typed as NaafAuthMethod, so the method_id JSON value is read into that type instead of being
   * kept as a plain string.
   */
  private NaafAuthMethod m_method;
  /**
   * A primitive, so it is never null and reads false when is_enrolled is absent from the JSON.
   */
  private boolean m_enrolled;

  @JsonProperty("id")
  public String getId()
  {
    return m_id;
  }

  public void setId(String id)
  {
    m_id = id;
  }

  @JsonProperty("method_id")
  public NaafAuthMethod getMethod()
  {
    return m_method;
  }

  public void setMethod(NaafAuthMethod method)
  {
    m_method = method;
  }

  /**
   * Without this annotation Jackson would derive the property name enrolled from the is-getter;
   * the annotation keeps the JSON key is_enrolled.
   */
  @JsonProperty("is_enrolled")
  public boolean isEnrolled()
  {
    return m_enrolled;
  }

  public void setEnrolled(boolean enrolled)
  {
    m_enrolled = enrolled;
  }

  @JsonProperty("method_title")
  public String getMethodTitle()
  {
    return m_methodTitle;
  }

  public void setMethodTitle(String methodTitle)
  {
    m_methodTitle = methodTitle;
  }

  @JsonProperty("comment")
  public String getComment()
  {
    return m_comment;
  }

  public void setComment(String comment)
  {
    m_comment = comment;
  }

  @Override
  public StringBuilder buildString(final StringBuilder buf, final int indentLevel)
  {
    StringUtil.toStringSimpleClass(buf, this, indentLevel);
    StringUtil.toString(buf, "Identifier", getId(), indentLevel + 1);
    StringUtil.toString(buf, "Method identifier", getMethod(), indentLevel + 1);
    StringUtil.toString(buf, "Method title", getMethodTitle(), indentLevel + 1);
    StringUtil.toString(buf, "Enrolled", isEnrolled(), indentLevel + 1);
    StringUtil.toString(buf, "Comment", getComment(), indentLevel + 1);
    return buf;
  }

  @Override
  public final String toString()
  {
    // Builds from indent zero with a default-size buffer, so the top-level text starts with the
    // class header and no indent.
    return buildString(new StringBuilder(), 0).toString();
  }
}
