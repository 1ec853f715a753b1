package internal.osp.oidp.aa.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.StringUtil;

/**
 * Mapping object for a logon URL.
 */
public class LogonUrls implements HasBuildString
{
  /** The URL. */
  private String m_url;

  /*
  :: ACCESSOR METHODS
   */

  /**
   * Sets the URL.
   * <p>
   * @param a_url the URL
   */
  @JsonProperty("")
  public void setUrl(
    final String a_url )
  {
    // The empty property name binds this setter to a JSON key of "" rather than to "url".
    m_url = a_url;
  }

  /**
   * Gets the URL.
   * <p>
   * @return the URL
   */
  @JsonProperty("")
  public String getUrl()
  {
    // Serialised under the empty key as well, so reading and writing use the same name.
    return m_url;
  }

  /*
  :: BUILD STRING METHOD
   */
  
  /**
   * Appends the string representation of this object to a string builder.
   * @param a_builder the non-null and modifiable instance of string builder.
   * @param a_indentLevel the indentation level for formatting the string.
   */
  @Override
  public StringBuilder buildString(
    final StringBuilder a_builder,
    final int           a_indentLevel )
  {
    // The URL is written one indent level below the class header, matching how LogonSession
    // formats its fields.
    StringUtil.toStringSimpleClass(  a_builder, this, a_indentLevel     );
    StringUtil.toString(             a_builder, "URL",
                                     getUrl(), a_indentLevel + 1     );

    return( a_builder );
  }
}
