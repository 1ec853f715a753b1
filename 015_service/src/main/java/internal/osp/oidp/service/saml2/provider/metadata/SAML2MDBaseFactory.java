/*
 * Base factory for SAML 2 metadata types: it fixes the SAML 2 metadata namespace and a local name,
 * and stores an optional service and security properties for subclasses to read in newInstance.
 */
package internal.osp.oidp.service.saml2.provider.metadata;

import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.util.Properties;

abstract class SAML2MDBaseFactory<T extends XMLBase> extends XMLBaseFactoryImpl<T>
{
   private final NIDPAuthenticationService m_service;
   private final Properties m_securityProperties;

   /**
    * For types that need neither value; both stay null.
    */
   protected SAML2MDBaseFactory(String localName)
   {
      this(localName, null, null);
   }
   protected SAML2MDBaseFactory(String localName,
      NIDPAuthenticationService service, Properties securityProperties)
   {
      super(SAML2MetadataConstants.SAML2_NS_MD, localName);
      m_service = service;
      m_securityProperties = securityProperties;
   }

   protected NIDPAuthenticationService getService()
   {
      return (m_service);
   }

   protected Properties getSecurityProperties()
   {
      return (m_securityProperties);
   }
}
