/*
 * Abstract factory that recognizes RoleDescriptor elements in the SAML2 metadata namespace by a
 * fixed xsi:type. It carries a provider ID and federation properties, which the anonymous
 * subclasses in the IDP and SP descriptors pass on when newInstance parses a matching element.
 */
package internal.osp.oidp.service.wsfed.provider;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.service.saml2.provider.metadata.SAML2MetadataConstants;

import java.util.Properties;

import org.w3c.dom.Element;

abstract class WSFedBaseFactory<T extends WSFedDescriptor>
  extends XMLBaseFactoryImpl<T>
{
  private final String m_type;
  private final String m_providerId;
  private final Properties m_properties;

  protected WSFedBaseFactory(String type, String providerId,
      Properties fedProperties) {
    super(SAML2MetadataConstants.SAML2_NS_MD, "RoleDescriptor");

    m_type = type;
    m_providerId = providerId;
    m_properties = fedProperties;
  }

  protected String getType() {
    return m_type;
  }

  protected String getProviderId() {
    return m_providerId;
  }

  protected Properties getProperties() {
    return m_properties;
  }

  /**
   * An element matches only if the base name and namespace check passes and its xsi:type attribute
   * is present and string-equal to the configured type. The prefix is part of the comparison, so
   * "fed:ApplicationServiceType" does not match a bare "ApplicationServiceType".
   */
  @Override
  public boolean matches(Element element) {
    if (super.matches(element)) {
      String type = XMLUtil.getAttributeNS(element, XMLBase.XSI_NS, "type");
      return StringUtil.isDefined(type) && getType().equals(type);
    }
    return false;
  }
}
