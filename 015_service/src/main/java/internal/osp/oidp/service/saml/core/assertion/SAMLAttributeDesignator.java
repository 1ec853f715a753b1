/*
 * Represents a SAML 1.0 AttributeDesignator element, which carries the name and namespace handled
 * by SAMLAttributeBase and no values. It can be built empty in the SAML assertion namespace or
 * parsed from a DOM element through the factory that getFactory returns.
 */
package internal.osp.oidp.service.saml.core.assertion;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.util.Properties;

import org.w3c.dom.Element;

public class SAMLAttributeDesignator
extends SAMLAttributeBase
{
   public static XMLBaseFactory<SAMLAttributeDesignator> getFactory(
      final NIDPAuthenticationService service,
      final Properties securityProperties)
   {
      // The factory passes its service and security properties to the private element constructor.
      return new SAMLBaseFactory<SAMLAttributeDesignator>(
                                 SAMLAssertionConstants.ELM_SAML_ATTRDES,
                                 service,
                                 securityProperties)
      {
         @Override
         public SAMLAttributeDesignator newInstance(Element rootElement)
         {
            return new SAMLAttributeDesignator(rootElement, getService(), getSecurityProperties());
         }
      };
   }


   public SAMLAttributeDesignator(
      final NIDPAuthenticationService service,
      final Properties securityProperties)
   {
      super(
         SAMLAssertionConstants.ELM_SAML_ATTRDES,
         SAMLAssertionConstants.SAML_NS,
         service,
         securityProperties);
   }


   /**
    * Reached only through the factory; all parsing is done in the base constructor.
    */
   private SAMLAttributeDesignator(
      Element elm,
      final NIDPAuthenticationService service,
      final Properties securityProperties)
   {
      super(elm, service, securityProperties);
   }
}
