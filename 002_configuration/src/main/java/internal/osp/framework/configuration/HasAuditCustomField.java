package internal.osp.framework.configuration;

import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;

/**
 * Implemented by configurations that write a value into one of the custom fields of the audit
 * events.
 */
public interface HasAuditCustomField
   {
   /**
    * The custom fields of an audit event.
    */
   enum CustomAuditField
      implements
         XMLEnum<CustomAuditField>
      {
      CUSTOM_1("custom1"),
      CUSTOM_2("custom2"),
      CUSTOM_3("custom3"),
      CUSTOM_4("custom4"),
      CUSTOM_5("custom5"),
      CUSTOM_6("custom6");

      /**
       * The string representation used in the XML.
       */
      private final String m_xml;

      CustomAuditField(String xml)
         {
         m_xml = xml;
         }

      @Override
      public CustomAuditField fromXml(String value)
         {
         return XMLEnumImpl.fromXml(value, this);
         }

      public String toXml()
         {
         return m_xml;
         }

      @Override
      public CustomAuditField[] enumValues()
         {
         return values();
         }
      }
   }
