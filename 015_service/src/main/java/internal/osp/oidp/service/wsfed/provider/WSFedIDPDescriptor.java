/*
 * Identity-provider variant of the WS-Federation role descriptor, identified by xsi:type
 * fed:SecurityTokenServiceType. Its factory accepts only elements with that type and parses them.
 * The public constructors build a new descriptor from the tenant signing certificate or from a
 * supplied key descriptor. createElement writes the type back, so generated metadata is recognized
 * again by the same factory.
 */
package internal.osp.oidp.service.wsfed.provider;

import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.OSPKeys;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WSFedIDPDescriptor
  extends WSFedDescriptor
{

  private static final String IDP_TYPE = "fed:SecurityTokenServiceType";

  /**
   * @return a factory for creating a WSFedIDPDescriptor
   */
  public final static XMLBaseFactory<WSFedIDPDescriptor> getFactory(
      String providerId, NIDPAuthenticationService service,
      Properties fedProperties)
  {
    // The anonymous factory captures service from this call, while the provider ID and properties
    // are read back through the base factory's getters.
    return new WSFedBaseFactory<WSFedIDPDescriptor>(IDP_TYPE, providerId,
        fedProperties)
    {
      @Override
      public WSFedIDPDescriptor newInstance(Element element)
      {
        return new WSFedIDPDescriptor(element, getProviderId(), service,
            getProperties());
      }
    };
  }

  /**
   * The endpoint is the provider base URI with an "idp" path segment appended, for example base
   * .../wsfed becomes .../wsfed/idp.
   */
  public WSFedIDPDescriptor(OSPKeys keys, String pid,
      UriConstructor providerBaseUri, NIDPAuthenticationService service, Properties fedProperties)
  {
    super(keys, pid,
        providerBaseUri.appendPathComponent("idp").toString(),
        service, fedProperties);
  }

  private WSFedIDPDescriptor(Element element, String providerId, NIDPAuthenticationService service, Properties fedProperties)
  {
    super(element, providerId, service, fedProperties);
  }
  
  public WSFedIDPDescriptor(WSFedKeyDescriptor descriptor, String pid, String idpBaseEndpoint, NIDPAuthenticationService service, Properties fedProperties)
  {
    super(descriptor, pid, idpBaseEndpoint, service, fedProperties);
  }

  @Override
  public Element createElement(Document document)
  {
     Element element = super.createElement(document);
     // Set after the base element is built. Without it, the factory's matches check would reject
     // this element when it is read back.
     XMLUtil.setAttributeNS(element, XSI_NS, "type", IDP_TYPE);
     return element;
  }
}
