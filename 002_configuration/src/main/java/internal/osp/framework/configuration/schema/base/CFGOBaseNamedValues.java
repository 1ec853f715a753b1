package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ConfigIdBase;
import internal.atlaslite.jcce.xml.w3c.ConfigNamedValue;
import internal.atlaslite.jcce.xml.w3c.ConfigNamedValues;
import internal.atlaslite.jcce.xml.w3c.HasNamedValues;
import internal.atlaslite.jcce.xml.w3c.NamedValuesImpl;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A base for configuration entries of the framework's namespace that have an identifier, a
 * display name and named values.
 */
public abstract class CFGOBaseNamedValues
   extends
      ConfigIdBase
   implements
      HasNamedValues
   {
   /**
    * The named values.
    */
   private final NamedValuesImpl m_namedValuesImpl = new NamedValuesImpl(this);

   /**
    * Creates an entry.
    *
    * @param id The identifier.
    * @param displayName The display name.
    * @param tagName The local name of the element, in the {@link CFGOConstants#CFGO_NS CFGO
    *     namespace}.
    */
   protected CFGOBaseNamedValues(String id, String displayName, String tagName)
      {
      super(id, displayName, tagName, CFGOConstants.CFGO_NS);
      }

   /**
    * Creates a copy; the named values are copied too.
    *
    * @param src The entry to copy.
    */
   protected CFGOBaseNamedValues(CFGOBaseNamedValues src)
      {
      super(src);
      // Each value is added as a new ConfigNamedValue rather than sharing the source's instance.
      for (ConfigNamedValue namedValue : src.getNamedValues().getNamedValues())
         {
         addNamedValue(new ConfigNamedValue(namedValue));
         }
      }

   /**
    * Creates an entry from an element and its named values child.
    *
    * @param element The element.
    */
   protected CFGOBaseNamedValues(Element element)
      {
      super(element);
      // The named values child is read with the CFGO namespace factory, so a child in another
      // namespace is not taken.
      setNamedValues(newInstance(element, ConfigNamedValues.getFactory(CFGOConstants.CFGO_NS)));
      }

   protected NamedValuesImpl getNamedValuesImpl()
      {
      return m_namedValuesImpl;
      }

   public ConfigNamedValues getNamedValues()
      {
      return getNamedValuesImpl().getNamedValues();
      }

   public void setNamedValues(ConfigNamedValues namedValues)
      {
      getNamedValuesImpl().setNamedValues(namedValues);
      }

   /**
    * Adds a named value.
    *
    * @param name The name of the value.
    * @param value The value.
    */
   public void addNamedValue(String name, String value)
      {
      getNamedValuesImpl().addNamedValue(name, value);
      }

   @Override
   public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> increment)
      {
      increment = super.getValidationItems(increment);
      // A null collection from the superclass is handed back as is, with nothing added.
      if (null != increment)
         {
         // At most one named values child is allowed.
         increment.add(ConfigNamedValues.ELEMENT_DEF_ZERO_OR_ONE);
         }
      return increment;
      }

   @Override
   public void validate(ValidationMessages messages)
      {
      // Messages from this entry and its named values are reported under this entry's context;
      // try-with-resources closes the context even when validation throws.
      try (ValidationMessages tempMessages = messages.pushContext(this))
         {
         super.validate(tempMessages);
         getNamedValuesImpl().validate(tempMessages);
         }
      }

   @Override
   public Element createElement(Document document)
      {
      Element element = super.createElement(document);
      // No named values child is written when there are no values.
      appendIfNotEmpty(element, getNamedValues());
      return element;
      }

   @Override
   public StringBuilder buildString(StringBuilder buffer, int indent)
      {
      buffer = super.buildString(buffer, indent);
      StringUtil.toString(buffer, getNamedValues(), indent + 1);
      return buffer;
      }

   @Override
   public boolean equals(Object obj)
      {
      if (this == obj)
         return true;
      // Named values are compared ignoring order, so two entries whose values differ only in order
      // are equal.
      return super.equals(obj) && (obj instanceof CFGOBaseNamedValues)
         && CollectionUtil.equalsIgnoreOrder(getNamedValues().getNamedValues(), ((CFGOBaseNamedValues)obj).getNamedValues().getNamedValues());
      }

   /**
    * The named values are left out, as their order does not matter for equality.
    */
   @Override
   public int hashCode()
      {
      return super.hashCode();
      }
   }
