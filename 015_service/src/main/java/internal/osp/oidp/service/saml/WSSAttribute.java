package internal.osp.oidp.service.saml;

import java.util.Collection;

/**
 * WSSAttribute provides a common WSS field for an attribute and its value
 * that can be used by a handler (or other class) that needs to support both
 * SAML 1.x and 2.0 attributes.
 *
 */
public interface WSSAttribute
extends WSSAttributeDesignator
{
  /**
   * @return the value for the attribute.
   */
  WSSAttributeValue getValue();

  /**
   *
   * @return the values for the attribute.
   */
  Collection<? extends WSSAttributeValue> getValues();

  /**
   * @param value the value for the attribute.
   */
  void setValue(WSSAttributeValue value);

  /**
   * @param values the values for the attribute.
   */
  void setValues(Collection<? extends WSSAttributeValue> values);
}
