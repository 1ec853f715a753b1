/*
 * Base for SAML 2 metadata role descriptors: it places new elements in the SAML 2 metadata
 * namespace and names "ID" as the identifier attribute, handing service and security properties on
 * to Descriptor.
 */
package internal.osp.oidp.service.saml2.provider.metadata;

import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.metadata.Descriptor;

import java.util.Properties;

import org.w3c.dom.Element;

public abstract class SAML2Descriptor extends Descriptor
{
   protected SAML2Descriptor(String localName,
      NIDPAuthenticationService service, Properties securityProperties)
   {
      super(localName, SAML2MetadataConstants.SAML2_NS_MD, service, securityProperties);
   }
   protected SAML2Descriptor(Element element,
      NIDPAuthenticationService service, Properties securityProperties)
   {
      super(element, service, securityProperties);
   }

   /**
    * SAML 2 metadata elements carry their identifier in an attribute named "ID".
    */
   @Override
   protected String getIDAttributeName()
   {
      return ("ID");
   }
}
