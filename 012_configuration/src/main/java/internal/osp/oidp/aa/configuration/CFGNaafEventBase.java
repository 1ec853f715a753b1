/*
 * Shared base for event contracts: it holds the event name, a flag for taking the name from a
 * runtime parameter, two client-selection flags and the audit field that records the event name,
 * and leaves the runtime parameter names to subclasses. Each setting is read with a default in the
 * Element constructor, written back by createElement, printed by buildString and described in
 * VALIDATION_DEFINITIONS, so a new attribute has to be added in each of these places. validate
 * checks enabled objects only, and then hands the messages to ConfigUtil.disableIfError.
 */
package internal.osp.oidp.aa.configuration;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefItem;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.HasAuditCustomField;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class CFGNaafEventBase extends CFGNaafContractExecutable implements HasAuditCustomField
{
   /**
    * The audit field is set to null here, which the setter turns into CUSTOM_1; the
    * client-selection flags keep their field defaults.
    */
   protected CFGNaafEventBase(String name, String displayName, String eventName, Collection<? extends CFGRepository> repositories, String tagName)
   {
      super(name, displayName, repositories, tagName);

      setEventName(eventName);
      setEventNameAuditField(null);
   }


   /**
    * Copies every event setting, including the audit field.
    */
   protected CFGNaafEventBase(CFGNaafEventBase other)
   {
      super(other);
      setEventName(other.getEventName());
      setEventNameFromParameter(other.isEventNameFromParameter());
      setAllowClientEventSelection(other.isAllowClientEventSelection());
      setAllowClientChainSelection(other.isAllowClientChainSelection());
      setEventNameAuditField(other.getEventNameAuditField());
   }


   /**
    * The audit field falls back to CUSTOM_1 when the attribute is absent, matching the default
    * written by createElement.
    */
   protected CFGNaafEventBase(Element e)
   {
      super(e);

      setEventName(XMLUtil.getAttributeNS(e, Namespace.NULL, ATTR_EVENT_NAME));
      setEventNameFromParameter(XMLUtil.getBooleanAttributeNS(e, Namespace.NULL, ATTR_EVENT_NAME_FROM_PARAMETER, false));
      setAllowClientEventSelection(XMLUtil.getBooleanAttributeNS(e, Namespace.NULL, ATTR_ALLOW_CLIENT_EVENT_SELECTION, DEFAULT_ALLOW_CLIENT_EVENT_SELECTION));
      setAllowClientChainSelection(XMLUtil.getBooleanAttributeNS(e, Namespace.NULL, ATTR_ALLOW_CLIENT_CHAIN_SELECTION, DEFAULT_ALLOW_CLIENT_CHAIN_SELECTION));

      CustomAuditField auditField = XMLUtil.getEnumAttributeNS(e, Namespace.NULL, ATTR_EVENT_NAME_AUDIT_FIELD, CustomAuditField.CUSTOM_1);
      setEventNameAuditField(auditField);
   }


   /** Name of the event */
   public String getEventName()
   {
      return m_eventName;
   }


   /** Name of header or property that contains event name at runtime */
   public abstract String getEventParameterName();


   /** Name of header or property that contains chain name at runtime */
   public abstract String getChainParameterName();


   public void setEventName(String eventName)
   {
      m_eventName = eventName;
   }


   /** If true event name will be derived from a property or header at runtime */
   public boolean isEventNameFromParameter()
   {
      return m_eventNameFromParameter;
   }


   public void setEventNameFromParameter(boolean useParameter)
   {
      m_eventNameFromParameter = useParameter;
   }


   public CustomAuditField getEventNameAuditField()
   {
      return m_eventNameAuditField;
   }


   public void setEventNameAuditField(CustomAuditField auditField)
   {
      // Null maps to CUSTOM_1; each constructor calls this setter, so the getter does not return
      // null after construction.
      m_eventNameAuditField = (auditField != null) ? auditField : CustomAuditField.CUSTOM_1;
   }


   /* Override Base Class */
   @Override
   public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> collection)
   {
      collection = super.getValidationItems(collection);
      if (collection != null)
      {
         collection.addAll(VALIDATION_DEFINITIONS);
      }
      return collection;
   }


   public boolean isAllowClientEventSelection()
   {
      return m_allowClientEventSelection;
   }


   public void setAllowClientEventSelection(boolean allowClientEventSelection)
   {
      m_allowClientEventSelection = allowClientEventSelection;
   }


   public boolean isAllowClientChainSelection()
   {
      return m_allowClientChainSelection;
   }


   public void setAllowClientChainSelection(boolean allowClientChainSelection)
   {
      m_allowClientChainSelection = allowClientChainSelection;
   }


   @Override
   public void validate(ValidationMessages messages)
   {
      // Disabled objects skip validation entirely, including the superclass checks.
      if (isEnabled())
      {
         // The pushed entity context is closed by try-with-resources when validation of this
         // object ends.
         try (ValidationMessages msgs = messages.pushEntityContext(this))
         {
            super.validate(msgs);

            // The name is required only when it is not taken from a parameter, e.g.
            // eventNameFromParameter=true with a blank name raises no error.
            if (!isEventNameFromParameter() && !StringUtil.isDefined(getEventName()))
            {
               msgs.addError("Event name must be specified.");
            }

            // Runs after every check above, so errors from the superclass and the event-name check
            // are both seen.
            ConfigUtil.disableIfError(this, msgs);
         }
      }
   }


   /* Override Base Class */
   @Override
   public Element createElement(Document doc)
   {
      Element e = super.createElement(doc);

      // Unlike the other attributes, the event name is written without a default value.
      XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_EVENT_NAME, getEventName());
      XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_EVENT_NAME_FROM_PARAMETER, isEventNameFromParameter(), false);
      XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_ALLOW_CLIENT_EVENT_SELECTION, isAllowClientEventSelection(), DEFAULT_ALLOW_CLIENT_EVENT_SELECTION);
      XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_ALLOW_CLIENT_CHAIN_SELECTION, isAllowClientChainSelection(), DEFAULT_ALLOW_CLIENT_CHAIN_SELECTION);
      XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_EVENT_NAME_AUDIT_FIELD, getEventNameAuditField(), CustomAuditField.CUSTOM_1);

      return e;
   }


   /* Override Base Class */
   @Override
   public StringBuilder buildString(StringBuilder builder, int indentCount)
   {
      StringBuilder buffer = super.buildString(builder, indentCount);

      StringUtil.toString(buffer, "Event name", getEventName(), indentCount + 1);
      StringUtil.toString(buffer, "Event name from parameter", isEventNameFromParameter(), indentCount + 1);
      StringUtil.toString(buffer, "Allow client-specified event name", isAllowClientEventSelection(), indentCount + 1);
      StringUtil.toString(buffer, "Allow client-specified chain name", isAllowClientChainSelection(), indentCount + 1);
      StringUtil.toString(buffer, "Event name audit field", getEventNameAuditField(), indentCount + 1);

      return buffer;
   }


   /* Schema for CFGNaafEventBase */
   private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = CollectionUtil.finalCollection
      (
         new AttrDefBoolean(CFGNaafEventBase.ATTR_ALLOW_CLIENT_EVENT_SELECTION).defaultValue(CFGNaafEventBase.DEFAULT_ALLOW_CLIENT_EVENT_SELECTION),
         new AttrDefBoolean(CFGNaafEventBase.ATTR_ALLOW_CLIENT_CHAIN_SELECTION).defaultValue(CFGNaafEventBase.DEFAULT_ALLOW_CLIENT_CHAIN_SELECTION),
         new AttrDefString(CFGNaafEventBase.ATTR_EVENT_NAME),
         new AttrDefBoolean(CFGNaafEventBase.ATTR_EVENT_NAME_FROM_PARAMETER).defaultValue(false),
         new AttrDefEnum(CFGNaafEventBase.ATTR_EVENT_NAME_AUDIT_FIELD, CustomAuditField.CUSTOM_1).defaultValue(CustomAuditField.CUSTOM_1)
      );

   private String m_eventName;
   private boolean m_eventNameFromParameter;
   /**
    * These defaults match the constants used in XML reading, writing and the schema.
    */
   private boolean m_allowClientEventSelection = DEFAULT_ALLOW_CLIENT_EVENT_SELECTION;
   private boolean m_allowClientChainSelection = DEFAULT_ALLOW_CLIENT_CHAIN_SELECTION;
   /**
    * Left unset here; the constructors fill it through the setter.
    */
   private CustomAuditField m_eventNameAuditField;


   private static final String ATTR_EVENT_NAME = "eventName";
   private static final String ATTR_EVENT_NAME_FROM_PARAMETER = "eventNameFromParameter";
   private static final String ATTR_ALLOW_CLIENT_EVENT_SELECTION = "allowClientEventSelection";
   private static final String ATTR_ALLOW_CLIENT_CHAIN_SELECTION = "allowClientChainSelection";
   private static final String ATTR_EVENT_NAME_AUDIT_FIELD = "eventNameAuditField";

   private static final boolean DEFAULT_ALLOW_CLIENT_EVENT_SELECTION = false;
   /**
    * Client chain selection defaults to allowed, while client event selection defaults to not
    * allowed.
    */
   private static final boolean DEFAULT_ALLOW_CLIENT_CHAIN_SELECTION = true;
}
