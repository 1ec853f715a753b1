/*
 * Service-provider variant of the WS-Federation role descriptor, identified by xsi:type
 * fed:ApplicationServiceType. Its factory recognizes and parses elements of that type. The public
 * constructors build a descriptor either with the tenant signing certificate, placing the endpoint
 * under an "sp" path segment, or with a supplied key descriptor and endpoint string. createElement
 * stamps the type on output so the same factory matches it when the metadata is read back.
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

public class WSFedSPDescriptor
  extends WSFedDescriptor
{
  /**
   * @return a factory for creating and identifying WSFedSPDescriptor
   */
    public final static XMLBaseFactory<WSFedSPDescriptor> getFactory(String providerId,
                                                                     NIDPAuthenticationService service,
                                                                     Properties fedProperties)
    {
        // The type string here must stay identical to the one written in createElement; otherwise
        // generated SP metadata would no longer match this factory.
        return new WSFedBaseFactory<WSFedSPDescriptor>("fed:ApplicationServiceType",
                                                       providerId, fedProperties)
        {
          @Override
          public WSFedSPDescriptor newInstance(Element element)
          {
            return new WSFedSPDescriptor(element, getProviderId(), service, getProperties());
          }
        };
    }

    /**
     * The endpoint is the base URI with "sp" appended, for example .../wsfed becomes .../wsfed/sp.
     */
    public WSFedSPDescriptor(OSPKeys keys,
                             String pid,
                             UriConstructor spBaseEndpoint,
                             NIDPAuthenticationService service,
                             Properties fedProperties)
    {
        super(keys, pid,
              spBaseEndpoint.appendPathComponent("sp").toString(),
              service,
              fedProperties);
    }

    private WSFedSPDescriptor(Element element,
                              String providerId,
                              NIDPAuthenticationService service,
                              Properties fedProperties)
    {
        super(element, providerId, service, fedProperties);
    }

    /**
     * The endpoint string is used as given (after trimming in the base), with no path segment
     * appended.
     */
    public WSFedSPDescriptor(WSFedKeyDescriptor descriptor,
                                String pid,
                                String idpBaseEndpoint,
                                NIDPAuthenticationService service,
                                Properties fedProperties)
    {
        super(descriptor, pid, idpBaseEndpoint, service, fedProperties);
    }
    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // Written after the base element exists, so it lands on the finished RoleDescriptor
        // alongside the namespace declarations.
        XMLUtil.setAttributeNS(element, XSI_NS, "type", "fed:ApplicationServiceType");
        return element;
    }
}
