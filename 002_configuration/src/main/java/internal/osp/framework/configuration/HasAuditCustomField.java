package internal.osp.framework.configuration;

import internal.atlaslite.jcce.logging.entry.schema.CustomFields;
import internal.atlaslite.jcce.xml.HasFromOrdinal;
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
         XMLEnum<CustomAuditField>,
         HasFromOrdinal<CustomAuditField>
      {
      /**
       * Each constant pairs its XML name with the audit event field for the value and the field
       * for the label of that value; the order of the constants fixes their ordinals, so
       * reordering them changes which constant fromOrdinal returns for a given number.
       */
      CUSTOM_1("custom1", CustomFields.CUSTOM_1, CustomFields.CUSTOM_1_LABEL),
      CUSTOM_2("custom2", CustomFields.CUSTOM_2, CustomFields.CUSTOM_2_LABEL),
      CUSTOM_3("custom3", CustomFields.CUSTOM_3, CustomFields.CUSTOM_3_LABEL),
      CUSTOM_4("custom4", CustomFields.CUSTOM_4, CustomFields.CUSTOM_4_LABEL),
      CUSTOM_5("custom5", CustomFields.CUSTOM_5, CustomFields.CUSTOM_5_LABEL),
      CUSTOM_6("custom6", CustomFields.CUSTOM_6, CustomFields.CUSTOM_6_LABEL);

      /**
       * The string representation used in the XML.
       */
      private final String m_xml;
      /**
       * The value field and the label field are separate custom fields, so a configuration that
       * uses one constant writes two fields of the event.
       */
      private final CustomFields m_field;
      private final CustomFields m_label;

      CustomAuditField(String xml, CustomFields field, CustomFields label)
         {
         m_xml = xml;
         m_field = field;
         m_label = label;
         }

      /**
       * @return The audit event field that holds the value.
       */
      public CustomFields getField()
         {
         return m_field;
         }

      /**
       * @return The audit event field that holds the label of the value.
       */
      public CustomFields getLabel()
         {
         return m_label;
         }

      @Override
      public CustomAuditField fromOrdinal(int ordinal)
         {
         return XMLEnumImpl.fromOrdinal(ordinal, this);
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
         // values() gives a fresh array on every call, so callers may change the result without
         // affecting the enum.
         return values();
         }
      }
   }
