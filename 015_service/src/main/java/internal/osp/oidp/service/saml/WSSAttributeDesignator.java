package internal.osp.oidp.service.saml;

/**
 * The WSSAttributeDesignator interface provides the fields associated with
 * an attribute designator in the WSS namespace.
 */
public interface WSSAttributeDesignator
{
  /**
   * @return the attribute name attribute.
   */
  String getName();

  /**
   * @return the attribute namespace attribute
   */
  String getAttrNamespace();

  /**
   * @return the value name attribute
   *
   * NOTE: This can be null.
   */
  String getValueName();

  /**
   * @param name set the attribute name attribute.
   */
  void setName(String name);

  /**
   * @param attrNamespace set the attribute namespace attribute
   */
  void setAttrNamespace(String attrNamespace);

  /**
   * @param valueName the value name attribute
   *
   * NOTE: This can be null.
   */
  void setValueName(String valueName);
}
