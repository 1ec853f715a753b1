package internal.osp.oidp.service.saml;

import internal.atlaslite.jcce.validation.HasValidation;

/**
 * Implementations must support validation through HasValidation, along with holding a type and a
 * string value.
 */
public interface WSSAttributeValue
extends HasValidation
{
  /**
   * @return the schema type for 'the value'
   */
  String getType();

  /**
   * @return the string value for the value
   */
  String getValue();

  /**
   * @param wssType the schema type for the value.
   */
  void setType(String wssType);

  /**
   * @param value the string value for the value
   */
  void setValue(String value);
}
