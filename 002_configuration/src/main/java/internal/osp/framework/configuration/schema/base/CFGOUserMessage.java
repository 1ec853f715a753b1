package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;

import java.util.Collection;

import org.w3c.dom.Element;

/**
 * Configuration object for a single user message, consisting of a text message
 * and optional <code>ref</code> identifiers.
 */
public class CFGOUserMessage extends CFGOResourceMessage
   {
   /**
    * The element tag name
    */
   @SuppressWarnings("hiding")
   private final static String TAG_NAME = "UserMessage";

   /**
    * A factory for creating instances of this object from an XML configuration tree
    *
    * @return the {@link XMLBaseFactory} for this object
    */
   public static XMLBaseFactory<CFGOUserMessage> getFactory()
      {
      return FACTORY;
      }

   /**
    * A factory for creating instances of this object from an XML configuration tree
    *
    * @see #getFactory()
    */
   private static final XMLBaseFactory<CFGOUserMessage> FACTORY = new XMLBaseFactoryImpl<CFGOUserMessage>(CFGOConstants.CFGO_NS, TAG_NAME)
      {
      /**
       * @see internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl#newInstance(org.w3c.dom.Element)
       */
      @Override
      public CFGOUserMessage newInstance(Element element)
         {
         return new CFGOUserMessage(element);
         }
      };

   /**
    * The definition for zero or one user messages
    */
   public static final ValidationItem ZERO_OR_ONE = new ElementDefStaticChild(getFactory().getQName(), Cardinality.ZEROORONE);

   /**
   * Constructor
   *
   * @param resourceId
   *           The resource identifier of the message
   */
   public CFGOUserMessage(String resourceId)
      {
      // With no parameters passed, null goes to the two-argument constructor.
      this(resourceId, null);
      }

   /**
    * Constructor
    *
    * @param resourceId
    *           The resource identifier of the message
    * @param parameters
    *           The identifiers of the message parameters
    */
   public CFGOUserMessage(String resourceId, Collection<? extends String> parameters)
      {
      // The tag name is passed to the parent so this message serialises as a UserMessage element
      // rather than the parent's own tag.
      super(resourceId, parameters, TAG_NAME);
      }

   /**
    * Constructor, creates a deep copy
    * @param userMessage
    *           The source object
    */
   public CFGOUserMessage(CFGOUserMessage userMessage)
      {
      // Copying is left wholly to the parent constructor; this class adds no fields of its own.
      super(userMessage);
      }

   /**
    * Constructor
    *
    * @param e
    *           The configuration element
    */
   private CFGOUserMessage(Element e)
      {
      super(e);
      }
   }
