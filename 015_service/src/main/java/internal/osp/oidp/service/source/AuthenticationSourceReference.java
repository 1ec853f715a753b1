package internal.osp.oidp.service.source;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.Properties;

/**
 * Container class that houses an identity source and any properties
 * associated with it.
 *
 */
public class AuthenticationSourceReference implements HasId, HasBuildString {

  /**
   * The identity source.
   */
  private IAuthenticationSource m_authenticationSource;

  /**
   * Propertes associated with that identity source as part of the
   * environment establishment.
   */
  private Properties m_properties;

  /**
   * The constructor..
   *
   * @param  authenticationSource  The authentication source.
   *
   * @param  properties            Any properties that were once associated
   *                               with an authentication context and may
   *                               have meaning to the caller.
   */
  public AuthenticationSourceReference(
      IAuthenticationSource authenticationSource,
      Properties properties)
    {
    // The authentication source may be null; getId handles that case.
    m_authenticationSource = authenticationSource;
    // A null argument is replaced with empty properties, so getProperties and getProperty never
    // see null.
    m_properties = properties != null
        ? properties
        : new Properties();
    }

  /**
   * Returns the authentication source.
   *
   * @return  The authentication source.
   */
  public IAuthenticationSource getAuthenticationSource() {
    return m_authenticationSource;
  }

  /**
   * Gets the properties.
   *
   * @return Returns the properties. Never null.
   */
  public Properties getProperties() {
    return m_properties;
  }

  /**
   * Gets a single property.
   *
   * @param key key
   *
   * @return property
   */
  public String getProperty( String key ) {
    return m_properties.getProperty( key );
  }

  /**
   * Gets the unique ID of this authentication source.
   *
   * @return  The unique ID of this authentication source.
   */
  public String getId() {
    // Returns null rather than throwing when no source is held.
    return getAuthenticationSource() != null ? getAuthenticationSource().getId() : null;
  }

  /**
   * Builds a String object to represent this AuthenticationSourceReference.
   *
   * @param   buffer  The output buffer in which the text will be gathered.
   * @param   level   The level that we are at in the recursive output change.
   *
   * @return  The output buffer.
   */
  public StringBuilder buildString(StringBuilder buffer, int level) {
    // Add the class name at the current indent
    StringUtil.toStringSimpleClass(buffer, this, level);
    // Bump down a level
    level++;
    // Add the member data
    StringUtil.toString(buffer, "Auth Source Id", getId(), level);
    // Only the count is shown, so property values are never written into the string output.
    StringUtil.toString(buffer, "Properties count", getProperties().size(), level);
    // Return the updated buffer
    return buffer;
  }

  /**
   * OBJECT OVERRIDE. Converts this object into a string
   * representation.
   *
   * @return  A string that represents this object.
   */
  public final String toString() {
    // Final so subclasses customise output through buildString, keeping toString consistent with
    // it.
    return buildString(new StringBuilder(), 0).toString();
  }
}
