/*
 * Models one NAAF authentication method inside a factor. It holds the method id, optional instance
 * data, a priority, an enabled flag, an optional AutoEnroll child, named values and an optional
 * selection expression. All of these map to and from a Method element. validate checks the id, the
 * instance data and where auto-enrollment is allowed, then validates the children and can disable
 * the method. orderByPriority uses NaafMethodHolder and PriorityComparator to rank a factor's
 * enabled methods. Explicit priorities rank first, and definition order breaks ties among
 * unspecified ones. The nested CFGNaafAutoEnroll wraps a selection expression that its own
 * validate requires.
 */
package internal.osp.oidp.aa.configuration;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.encoding.EncodingType;
import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.expressions.select.ExpressionException;
import internal.atlaslite.jcce.expressions.select.ExpressionParseException;
import internal.atlaslite.jcce.expressions.select.SelectExpression;
import internal.atlaslite.jcce.expressions.select.xml.XmlFactory;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ConfigNamedValue;
import internal.atlaslite.jcce.xml.w3c.ConfigNamedValues;
import internal.atlaslite.jcce.xml.w3c.HasNamedValues;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlCreationException;
import internal.atlaslite.jcce.xml.w3c.XmlHasIsEnabledImpl;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CFGNaafMethod
   extends XMLBase
   implements HasId
            , HasIsEnabled
            , HasNamedValues
{
   /**
    * These are the only methods on which an AutoEnroll child is accepted. validate reports an
    * error for any other method that carries one.
    */
   public static final Collection<? extends NaafAuthMethod> AUTO_ENROLLABLE_METHODS = CollectionUtil.finalHashSet(
         NaafAuthMethod.EMAIL_OTP,
         NaafAuthMethod.SMS_OTP
      );
   /**
    * A single shared instance is enough because the comparator keeps no state.
    */
   public static final Comparator<? super NaafMethodHolder> PRIORITY_COMPARATOR = new PriorityComparator();
   
   /**
    * Value used to indicate that no priority is specified for an authentication method.
    */
   public static final int PRIORITY_UNSPECIFIED = 0;
   
   // Named value keys
   public static final String NAME_POLLING_INTERVAL = "pollingInterval";
   public static final String NAME_RECIPIENT_MASK = "RecipientMask";
   public static final String NAME_SSPR_URL = "ssprUrl";

   private static final String TAG_NAME = "Method";
   
   private static final String ATTR_PRIORITY = "priority";
   private static final String ATTR_INSTANCE = "instance";
   
   /**
    * A parent's validation items can use this definition to allow any number of Method children.
    */
   public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_MORE =
      new ElementDefStaticChild(TAG_NAME, CFGOConstants.CFGO_NS, Cardinality.ZEROORMORE);
   
   /**
    * Used to turn Method elements into instances, through the private element constructor.
    */
   private static final XMLBaseFactory<CFGNaafMethod> FACTORY = new XMLBaseFactoryImpl<CFGNaafMethod>
      (CFGOConstants.CFGO_NS, TAG_NAME)
   {
      @Override
      public CFGNaafMethod newInstance(Element element)
      {
         return new CFGNaafMethod(element);
      }
   };

   public static XMLBaseFactory<CFGNaafMethod> getFactory()
   {
      return FACTORY;
   }
   
   /**
    * Holds the enabled flag for this element and reads and writes it as XML, so isEnabled,
    * setEnabled and createElement all go through it.
    */
   private final XmlHasIsEnabledImpl m_isEnabledImpl;
   private final NaafAuthMethod m_method;
   private final String m_instanceData;
   /**
    * Keeps the raw id text even when it matches no enum constant, so validate can name the
    * unsupported method. For a method built from a null enum it is null.
    */
   private final String m_methodName;
   
   private int m_priority;
   private SelectExpression m_expression;
   private CFGNaafAutoEnroll m_autoEnroll;
   private ConfigNamedValues m_namedValues;
   
   public CFGNaafMethod(NaafAuthMethod method)
   {
      this(method, null);
   }
   
   public CFGNaafMethod(NaafAuthMethod method, String instanceData)
   {
      super(TAG_NAME, CFGOConstants.CFGO_NS);
      m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true);
      
      // A null method becomes UNKNOWN with a null raw name, so validate later reports "Missing
      // NAAF method name".
      m_method = (method != null) ? method : NaafAuthMethod.UNKNOWN;
      m_instanceData = StringUtil.notEmpty(instanceData);
      m_methodName = (method != null) ? method.getMethodName() : null;
      
      // Passing null installs an empty ConfigNamedValues in this namespace. Every constructor
      // calls setNamedValues, so getNamedValues never returns null.
      setNamedValues(null);
   }
   
   public CFGNaafMethod(CFGNaafMethod other)
   {
      super(other);
      // Named values are copied, so the copy holds its own ConfigNamedValues.
      m_isEnabledImpl = new XmlHasIsEnabledImpl(this, other.getIsEnabledImpl());
      m_method = other.getMethod();
      m_instanceData = other.getInstanceData();
      m_methodName = other.getMethodName();
      // The priority, auto-enroll child and expression are duplicated as well, so later edits to
      // the copy do not reach the original.
      setPriority(other.getPriority());
      setNamedValues((other.getNamedValues() != null) ? new ConfigNamedValues(other.getNamedValues()) : null);
      if (other.getAutoEnroll() != null)
      {
         setAutoEnroll(new CFGNaafAutoEnroll(other.getAutoEnroll()));
      }
      if (other.getExpression() != null)
      {
         setExpression(other.getExpression().copyOf());
      }
   }
   
   private CFGNaafMethod(Element element)
   {
      super(element);
      m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true, element);
      
      // The id attribute is read twice. Here it is read as an enum that falls back to UNKNOWN, and
      // on the next line as raw text for error messages.
      m_method = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, "id", NaafAuthMethod.UNKNOWN);
      m_instanceData = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_INSTANCE);
      m_methodName = XMLUtil.getAttributeNS(element, Namespace.NULL, "id");
      // An absent priority attribute becomes 0, which is PRIORITY_UNSPECIFIED.
      setPriority(XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_PRIORITY, PRIORITY_UNSPECIFIED));
      
      setAutoEnroll(newInstance(element, CFGNaafAutoEnroll.getFactory()));
      setNamedValues(newInstance(element, ConfigNamedValues.getFactory(getNamespace())));
      
      XmlFactory factory = XmlFactory.newGeneralInstance(getNamespace());
      try
      {
         setExpression(factory.fromXml(element));
      }
      catch (ExpressionParseException exception)
      {
         // A parse failure is recorded as a construction message instead of being thrown, and
         // m_expression is left as it was.
         this.getConstructionMessages().addConstructionMessage(exception);
      }
   }
   
   protected XmlHasIsEnabledImpl getIsEnabledImpl()
   {
      return m_isEnabledImpl;
   }
   
   public NaafAuthMethod getMethod()
   {
      return m_method;
   }
   
   public String getInstanceData()
   {
      return m_instanceData;
   }
   
   /**
    * The id comes from the enum, not the raw attribute. An unrecognised id therefore yields
    * UNKNOWN's method name here, while getMethodName keeps the text as written.
    */
   public String getId()
   {
      return this.getMethod().getMethodName();
   }
   
   protected String getMethodName()
   {
      return m_methodName;
   }

   @Override
   public boolean isEnabled()
   {
      return getIsEnabledImpl().isEnabled();
   }
   
   public void setEnabled(boolean enabled)
   {
      getIsEnabledImpl().setEnabled(enabled);
   }
   
   public int getPriority()
   {
      return m_priority;
   }
   
   public void setPriority(int priority)
   {
      m_priority = priority;
   }
   
   public SelectExpression getExpression()
   {
      return m_expression;
   }
   
   public void setExpression(SelectExpression expression)
   {
      m_expression = expression;
   }
   
   public CFGNaafAutoEnroll getAutoEnroll()
   {
      return m_autoEnroll;
   }
   
   public void setAutoEnroll(CFGNaafAutoEnroll autoEnroll)
   {
      m_autoEnroll = autoEnroll;
   }
   
   public ConfigNamedValues getNamedValues()
   {
      return m_namedValues;
   }
   
   public void setNamedValues(ConfigNamedValues namedValues)
   {
      // Replacing null with an empty container means addNamedValue and removeNamedValue never need
      // a null check.
      m_namedValues = (namedValues != null) ? namedValues : new ConfigNamedValues(getNamespace());
   }
   
   public void addNamedValue(String name, String value)
   {
      addNamedValue(new ConfigNamedValue(getNamespace(), name, value, EncodingType.NONE));
   }
   
   public void addNamedValue(ConfigNamedValue namedValue)
   {
      getNamedValues().add(namedValue);
   }
   
   public void removeNamedValue(String name)
   {
      getNamedValues().remove(name);
   }

   /**
    * The priority attribute is limited to 0 through Integer.MAX_VALUE, and 0 is its default,
    * meaning unspecified. The id attribute is required.
    */
   private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = CollectionUtil.finalCollection(
      CFGNaafMethod.ATTR_DEF_ENABLED_DEFAULT_TRUE,
      new AttrDefEnum("id", Required.REQUIRED, NaafAuthMethod.UNKNOWN),
      new AttrDefString(ATTR_INSTANCE),
      new AttrDefInteger(ATTR_PRIORITY, 0, Integer.MAX_VALUE)
         .defaultValue(PRIORITY_UNSPECIFIED), // Lower numbers get higher priority
      ConfigNamedValues.ELEMENT_DEF_ZERO_OR_ONE,
      CFGNaafAutoEnroll.ELEMENT_DEF_ZERO_OR_ONE
   );
   
   @Override
   public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> collection)
   {
      collection = super.getValidationItems(collection);

      if (null != collection)
      {
         collection = XmlFactory.newGeneralInstance(getNamespace()).getValidationItems(collection);
         // The expression items are added first, then this class's attribute and child
         // definitions.
         collection.addAll(VALIDATION_DEFINITIONS);
      }

      return collection;
   }
   
   /**
    * Validation messages for this element are qualified by the enum-derived id.
    */
   protected String getValidationNameQualifier()
   {
      return getId();
   }
   
   @Override
   public void validate(ValidationMessages messages)
   {
      if (this.isEnabled())
      {
         try (ValidationMessages contextMessages = messages.pushEntityContext(this))
         {
            // The base class is validated against contextMessages, so its errors also disable
            // this method.
            super.validate(contextMessages);
            
            // UNKNOWN covers both a missing id and an unrecognised one. Whether the raw name is
            // present decides which error is reported.
            if (this.getMethod() == NaafAuthMethod.UNKNOWN)
            {
               // NaafAuthMethod does not have the method name; report it as written
               if (!StringUtil.isDefined(this.getMethodName()))
               {
                  contextMessages.addError("Missing NAAF method name).");
               }
               else
               {
                  contextMessages.addError("Unsupported NAAF method: " + this.getMethodName());
               }
            }
            else
            {
               // Methods that declare they need instance data must have some defined.
               if (this.getMethod().hasInstance() && !StringUtil.isDefined(this.getInstanceData()))
               {
                  contextMessages.addError("Missing instance data for a method that requires it.");
               }
               
               // For example, an AutoEnroll child on SMS_OTP passes this check, but on any method
               // outside AUTO_ENROLLABLE_METHODS it is an error.
               if (this.getAutoEnroll() != null && !AUTO_ENROLLABLE_METHODS.contains(this.getMethod()))
               {
                  contextMessages.addError("Auto-enrollment specified for a method that does not support it.");
               }
            }
            
            // No additional priority validation for each method; that is evaluated in the factor
            
            validate(contextMessages, this.getAutoEnroll());
            validate(contextMessages, this.getNamedValues());
            
            if (getExpression() != null)
            {
               XmlFactory.newGeneralInstance(getNamespace()).validate(contextMessages, getExpression());
            }
            
            // This call runs after every check above, so it sees all errors added in this context.
            ConfigUtil.disableIfError(this, contextMessages);
         }
      }
   }

   @Override
   public Element createElement(Document document)
   {
      Element element = super.createElement(document);

      getIsEnabledImpl().append(element);
      XMLUtil.setAttributeNS(element, Namespace.NULL, "id", this.getMethod());
      XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_INSTANCE, this.getInstanceData());
      // Reading and writing use the same PRIORITY_UNSPECIFIED default for the priority attribute.
      XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PRIORITY, this.getPriority(), PRIORITY_UNSPECIFIED);
      
      this.append(element, this.getAutoEnroll());
      this.append(element, this.getNamedValues());

      if (getExpression() != null)
      {
         try
         {
            element.appendChild(XmlFactory.newGeneralInstance(getNamespace()).toXml(document, getExpression()));
         }
         catch (ExpressionException exception)
         {
            throw new XmlCreationException("Error creating expression XML representation", exception);
         }
      }
      
      return element;
   }

   @Override
   public StringBuilder buildString(StringBuilder builder, int indent)
   {
      StringBuilder sb = super.buildString(builder, indent);
      // Fields are printed one level deeper than the superclass output.
      indent++;
      
      StringUtil.toString(sb, "Method", this.getMethod(), indent);
      StringUtil.toString(sb, getIsEnabledImpl(), indent);
      StringUtil.toString(sb, "Instance", this.getInstanceData(), indent);
      StringUtil.toString(sb, "Priority", this.getPriority(), indent);
      StringUtil.toString(sb, this.getAutoEnroll(), indent);
      StringUtil.toString(sb, this.getNamedValues(), indent);
      StringUtil.toString(sb, "Selection expression", this.getExpression(), indent);

      return sb;
   }
   
   /**
    * Create a new collection of the enabled methods ordered by priority.
    * 
    * Disabled methods are left out of the returned collection.
    * 
    * @param unordered The collection of methods to be sorted
    * @return A new sorted collection of methods
    */
   public static Collection<? extends CFGNaafMethod> orderByPriority(Collection<? extends CFGNaafMethod> unordered)
   {
      // The list is sized for the whole input, but only enabled methods are added to it.
      List<NaafMethodHolder> holders = new ArrayList<NaafMethodHolder>(unordered.size());
      
      // The counter advances only for enabled methods, so definition order is a position among
      // enabled methods. It still follows the input's iteration order.
      int methodIndex = 0;
      for (CFGNaafMethod method : unordered)
      {
         if (method.isEnabled())
         {
            // Set the definition order (lower value means it is earlier in the definition)
            holders.add(new NaafMethodHolder(methodIndex++, method));
         }
      }
      
      // With zero or one holder there is nothing to sort. For example, take A(priority 0), B(2),
      // C(0) and D(1), all enabled, giving holders A0, B1, C2 and D3. They sort to D, B, A, C.
      if (holders.size() > 1)
      {
         Collections.sort(holders, PRIORITY_COMPARATOR);
      }
      
      Collection<CFGNaafMethod> result = new ArrayList<CFGNaafMethod>(holders.size());
      
      for (NaafMethodHolder holder : holders)
      {
         result.add(holder.getMethod());
      }
      
      return result;
   }
   
   /**
    * Pairs a method with its position among the enabled methods, so the comparator can fall back
    * on definition order.
    */
   public static class NaafMethodHolder
   {
      private final int m_definitionOrder;
      private final CFGNaafMethod m_method;
      
      public NaafMethodHolder(int definitionOrder, CFGNaafMethod method)
      {
         m_definitionOrder = definitionOrder;
         m_method = method;
      }
      
      public int getDefinitionOrder()
      {
         return m_definitionOrder;
      }
      
      public CFGNaafMethod getMethod()
      {
         return m_method;
      }
   }
   
   private static class PriorityComparator implements Comparator<NaafMethodHolder>
   {
      @Override
      public int compare(NaafMethodHolder a, NaafMethodHolder b)
      {
         // This comparison is somewhat more complicated to resolve the best available authentication method.
         // If either method has specified a priority value (not zero),  that value is used for obtaining
         // the relative priority (lower is "higher" priority).  If neither value is specified, use the ordering
         // in which they are defined in the configuration file (the definitionOrder value).  Methods
         // with specified priority values get selected first.
         if (a.getMethod().getPriority() != CFGNaafMethod.PRIORITY_UNSPECIFIED)
         {
            // When both priorities are set, lower numbers come first. With both values in the
            // validated range 0 to Integer.MAX_VALUE, the subtraction cannot overflow.
            if (b.getMethod().getPriority() != CFGNaafMethod.PRIORITY_UNSPECIFIED)
            {
               return a.getMethod().getPriority() - b.getMethod().getPriority();
            }
            // A has a priority, but B does not
            return -1;
         }
         else if (b.getMethod().getPriority() != CFGNaafMethod.PRIORITY_UNSPECIFIED)
         {
            // B has a priority, but A does not
            return +1;
         }
         else
         {
            // Neither has a priority; use the method definition base priority
            return a.getDefinitionOrder() - b.getDefinitionOrder();
         }
      }
   }
   
   /**
    * Optional AutoEnroll child of a method. Its selection expression is required by its validate.
    */
   public static class CFGNaafAutoEnroll
      extends XMLBase
   {
      private static final String TAG_NAME = "AutoEnroll";
      
      public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_ONE =
         new ElementDefStaticChild(TAG_NAME, CFGOConstants.CFGO_NS, Cardinality.ZEROORONE);
      
      private static final XMLBaseFactory<CFGNaafAutoEnroll> FACTORY = new XMLBaseFactoryImpl<CFGNaafAutoEnroll>
         (CFGOConstants.CFGO_NS, TAG_NAME)
      {
         @Override
         public CFGNaafAutoEnroll newInstance(Element element)
         {
            return new CFGNaafAutoEnroll(element);
         }
      };

      public static XMLBaseFactory<CFGNaafAutoEnroll> getFactory()
      {
         return FACTORY;
      }
      
      private SelectExpression m_expression;

      /**
       * The expression may be null here, and validate then reports "Missing expression".
       */
      public CFGNaafAutoEnroll(SelectExpression expression)
      {
         super(TAG_NAME, CFGOConstants.CFGO_NS);
         this.setExpression(expression);
      }
      
      public CFGNaafAutoEnroll(CFGNaafAutoEnroll other)
      {
         super(other);
         
         if (other.getExpression() != null)
         {
            this.setExpression(other.getExpression().copyOf());
         }
      }
      
      private CFGNaafAutoEnroll(Element element)
      {
         super(element);
         
         XmlFactory factory = XmlFactory.newGeneralInstance(getNamespace());

         try
         {
            // A parse failure becomes a construction message, and the expression is left as it
            // was.
            this.setExpression(factory.fromXml(element));
         }
         catch (ExpressionParseException exception)
         {
            this.getConstructionMessages().addConstructionMessage(exception);
         }
      }
      
      public SelectExpression getExpression()
      {
         return m_expression;
      }
      
      public void setExpression(SelectExpression expression)
      {
         m_expression = expression;
      }
      
      @Override
      public void validate(ValidationMessages messages)
      {
         try (ValidationMessages contextMessages = messages.pushContext(this))
         {
            super.validate(messages);
            
            // A missing expression is an error, unlike on the factor or the method, where it is
            // optional.
            if (getExpression() != null)
            {
               XmlFactory.newGeneralInstance(getNamespace()).validate(contextMessages, this.getExpression());
            }
            else
            {
               contextMessages.addError("Missing expression.");
            }
         }
      }

      @Override
      public Element createElement(Document document)
      {
         Element element = super.createElement(document);

         // A null expression writes an empty AutoEnroll element, which validate would then reject.
         if (getExpression() != null)
         {
            try
            {
               element.appendChild(XmlFactory.newGeneralInstance(getNamespace()).toXml(document, getExpression()));
            }
            catch (ExpressionException exception)
            {
               throw new XmlCreationException("Error creating expression XML representation", exception);
            }
         }
         
         return element;
      }
      

      @Override
      public StringBuilder buildString(StringBuilder builder, int indent)
      {
         StringBuilder result = super.buildString(builder, indent);

         // The expression is printed one level deeper than the superclass output.
         StringUtil.toString(result, "Selection expression", this.getExpression(), indent + 1);

         return result;
      }
   }
}
