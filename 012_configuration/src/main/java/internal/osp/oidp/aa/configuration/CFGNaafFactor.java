/*
 * Models one NAAF factor as a configuration entity that is built from, and written back to, a
 * NaafFactor element in the CFGO namespace. The superclass holds the id, description, repositories
 * and methods, and this class adds an optional selection expression. The private element
 * constructor parses that expression, and createElement serialises it back as a child element.
 * When the factor is enabled, validate checks its methods and may switch the factor off. As a
 * result, isEnabled can return a different answer after validate has run.
 */
package internal.osp.oidp.aa.configuration;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.expressions.select.ExpressionException;
import internal.atlaslite.jcce.expressions.select.ExpressionParseException;
import internal.atlaslite.jcce.expressions.select.SelectExpression;
import internal.atlaslite.jcce.expressions.select.xml.XmlFactory;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XmlCreationException;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.framework.configuration.schema.base.HasReferenceValidation;

import java.util.Collection;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CFGNaafFactor
  extends CFGNaafContractExecutable
  implements HasReferenceValidation
{
   private static final String TAG_NAME = "NaafFactor";
   private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.aa.auth.NaafFactor";
   
   /**
    * Used to turn NaafFactor elements in the CFGO namespace into instances, through the private
    * element constructor.
    */
   private static final XMLBaseFactory<CFGNaafFactor> FACTORY = new XMLBaseFactoryImpl<CFGNaafFactor>
      (CFGOConstants.CFGO_NS, TAG_NAME)
   {
      @Override
      public CFGNaafFactor newInstance(Element element)
      {
         return new CFGNaafFactor(element);
      }
   };
   
   public static XMLBaseFactory<CFGNaafFactor> getFactory()
   {
      return FACTORY;
   }
   
   private SelectExpression m_expression;
   /**
    * Starts as true, and only validate clears it. Nothing in this class sets it back, so once a
    * factor is found to have no enabled method it stays disabled.
    */
   private boolean m_hasEnabledMethods = true;
   
   public CFGNaafFactor
      ( String id
      , String description
      , Collection<? extends CFGRepository> repositories
      , Collection<? extends CFGNaafMethod> methods
      )
   {
      super(id, description, repositories, methods, TAG_NAME);
   }
   
   /**
    * The expression is duplicated with copyOf, so the copy and the original do not share one.
    * m_hasEnabledMethods is not copied, so a copy starts at true.
    */
   public CFGNaafFactor(CFGNaafFactor other)
   {
      super(other);
      
      if (other.getExpression() != null)
      {
         setExpression(other.getExpression().copyOf());
      }
   }
   
   /**
    * If the expression fails to parse, the exception is kept as a construction message instead of
    * being thrown, and m_expression is left as it was.
    */
   private CFGNaafFactor(Element element)
   {
      super(element);

      XmlFactory factory = XmlFactory.newGeneralInstance(getNamespace());
      try
      {
         setExpression(factory.fromXml(element));
      }
      catch (ExpressionParseException exception)
      {
         this.getConstructionMessages().addConstructionMessage(exception);
      }
   }
   
   @Override
   public boolean isEnabled()
   {
      // Both the inherited flag and the result of validation must hold. A factor whose methods are
      // all disabled reports false here once validate has run.
      return super.isEnabled() && hasEnabledMethods();
   }
   
   protected boolean hasEnabledMethods()
   {
      return m_hasEnabledMethods;
   }
   
   public String getJavaClass()
   {
      return IMPLEMENTATION_CLASS;
   }
   
   public SelectExpression getExpression()
   {
      return m_expression;
   }
   
   public void setExpression(SelectExpression expression)
   {
      m_expression = expression;
   }
   
   public Collection<? extends CFGNaafMethod> getMethodsInPriorityOrder()
   {
      // orderByPriority drops disabled methods, so an empty result means none of this factor's
      // methods is enabled.
      return CFGNaafMethod.orderByPriority(this.getMethods());
   }
   
   @Override
   public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> collection)
   {
      // The superclass items come first, and the expression's items are added only when the
      // superclass returned a non-null collection.
      collection = super.getValidationItems(collection);

      if (null != collection)
      {
         collection = XmlFactory.newGeneralInstance(getNamespace()).getValidationItems(collection);
      }

      return collection;
   }
   
   @Override
   public void validate(ValidationMessages messages)
   {
      // A factor that is already disabled produces no messages from this method.
      if (this.isEnabled())
      {
         try (ValidationMessages contextMessages = messages.pushEntityContext(this))
         {
            super.validate(contextMessages);
            
            if (getExpression() != null)
            {
               XmlFactory.newGeneralInstance(getNamespace()).validate(contextMessages, getExpression());
            }
            
            // Three cases are checked in order. No methods at all is an error. Methods that are
            // all disabled are informational and turn the factor off. Two or more methods go on to
            // the duplicate-priority check.
            if (getMethods().isEmpty())
            {
               contextMessages.addError("At least one authentication method must be specified.");
            }
            else if (getMethodsInPriorityOrder().isEmpty())
            {
               contextMessages.addInformation("Setting to disabled because no method is enabled.");
               // Clearing this makes isEnabled false, and buildString then prints the no-methods
               // note.
               m_hasEnabledMethods = false;
            }
            else if (getMethods().size() > 1)
            {
               // Check for duplicate priority values
               Collection<Integer> priorities = new TreeSet<Integer>();
               // Each TreeSet keeps its values unique and sorted. For priorities 2, 1, 2, 0, 2,
               // the value 0 is skipped as unspecified, priorities ends as {1, 2} and duplicates
               // as {2}. So 2 is reported once.
               Collection<Integer> duplicates = new TreeSet<Integer>();
               
               for (CFGNaafMethod method : getMethods())
               {
                  // priority 0 means unspecified
                  if (method.getPriority() != CFGNaafMethod.PRIORITY_UNSPECIFIED)
                  {
                     if (priorities.contains(method.getPriority()))
                     {
                        duplicates.add(method.getPriority());
                     }
                     else
                     {
                        priorities.add(method.getPriority());
                     }
                  }
               }
               
               if (!duplicates.isEmpty())
               {
                  contextMessages.addError
                     ("The following method priority values appear more than once: " + StringUtil.toSingleString(duplicates));
               }
            }
            
            // This call runs last, so every error added in this context above has been recorded
            // before it.
            ConfigUtil.disableIfError(this, contextMessages);
         }
      }
   }

   @Override
   public Element createElement(Document document)
   {
      Element element = super.createElement(document);
      
      if (getExpression() != null)
      {
         try
         {
            element.appendChild(XmlFactory.newGeneralInstance(getNamespace()).toXml(document, getExpression()));
         }
         catch (ExpressionException exception)
         {
            // A failure to serialise the expression aborts element creation instead of leaving the
            // child out.
            throw new XmlCreationException("Error creating expression XML representation", exception);
         }
      }
      
      return element;
   }
   
   @Override
   public StringBuilder buildString(StringBuilder builder, int indent)
   {
      StringBuilder sb = super.buildString(builder, indent);
      
      // This reads the flag directly rather than isEnabled, so the note appears only after
      // validate has found no enabled method.
      if (!hasEnabledMethods())
      {
         sb.append(StringUtil.getSpaces(indent+1)).append("No methods are enabled.\n");
      }
      
      StringUtil.toString(sb, "Selection expression", this.getExpression(), indent+1);
      
      return sb;
   }
}
