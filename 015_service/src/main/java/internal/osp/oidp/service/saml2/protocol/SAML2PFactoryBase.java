/*
 * Base factory for elements in the samlp namespace. It fixes the namespace, takes the element's
 * local name, and keeps the local provider, authentication service and security properties so that
 * subclasses' newInstance can pass them on to parsing constructors.
 */
package internal.osp.oidp.service.saml2.protocol;

import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.osp.oidp.configuration.protocol.saml2.SAML2PConstants;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeProvider;

import java.util.Properties;

abstract class SAML2PFactoryBase<T extends XMLBase> extends XMLBaseFactoryImpl<T>
{
   private final NIDPAuthenticationService m_service;
   private final MeProvider m_meProvider;
   private final Properties m_securityProperties;

   protected SAML2PFactoryBase(String name,
                               MeProvider p,
                               NIDPAuthenticationService authService,
                               Properties securityProperties)
   {
      super(SAML2PConstants.SAMLP_NS, name);
      m_meProvider = p;
      m_service = authService;
      m_securityProperties = securityProperties;
   }

   protected SAML2PFactoryBase(String name)
   {
      // This form leaves all three context fields null, which suits elements such as
      // SAML2NameIDPolicy that parse without them.
      this(name, null, null, null);
   }

   protected MeProvider getMeProvider()
   {
      return m_meProvider;
   }

   protected NIDPAuthenticationService getService()
   {
      return m_service;
   }

   protected Properties getSecurityProperties()
   {
      return m_securityProperties;
   }
}
