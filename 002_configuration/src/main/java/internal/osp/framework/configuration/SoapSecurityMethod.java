package internal.osp.framework.configuration;

import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;

/**
 * The ways a SOAP back channel is secured.
 */
public enum SoapSecurityMethod
   implements
      XMLEnum<SoapSecurityMethod>
   {
   /**
    * No security beyond the transport.
    */
   NONE("none"),
   /**
    * HTTP Basic authentication with a user name and password.
    */
   BASIC("basic"),
   /**
    * Mutual TLS: the client authenticates with its certificate.
    */
   MUTUAL("mutual");

   /**
    * The string representation used in the XML.
    */
   private final String m_xml;

   /**
    * The XML string is what fromXml matches and toXml writes, so changing one breaks the reading
    * of configuration files that already use it.
    */
   SoapSecurityMethod(String xml)
      {
      m_xml = xml;
      }

   @Override
   public SoapSecurityMethod fromXml(String value)
      {
      return XMLEnumImpl.fromXml(value, this);
      }

   public String toXml()
      {
      return m_xml;
      }

   @Override
   public SoapSecurityMethod[] enumValues()
      {
      return values();
      }
   }
