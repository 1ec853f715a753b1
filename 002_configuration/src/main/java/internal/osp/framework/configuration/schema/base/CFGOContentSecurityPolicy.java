package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The content security policy sent with responses: the value of the Content-Security-Policy
 * header. An empty policy sends no header.
 */
public class CFGOContentSecurityPolicy
   extends
      XMLBase
   {
   /**
    * The element's local name, used by the factory, the element definition and the no-argument
    * constructor.
    */
   private static final String TAG_NAME = "ContentSecurityPolicy";
   /**
    * The policy is an attribute without a namespace.
    */
   private static final String ATTR_POLICY = "policy";

   /**
    * Parses ContentSecurityPolicy elements of the CFGO namespace through the private element
    * constructor.
    */
   private static final XMLBaseFactory<CFGOContentSecurityPolicy> FACTORY = new XMLBaseFactoryImpl<CFGOContentSecurityPolicy>(CFGOConstants.CFGO_NS, TAG_NAME)
      {
      @Override
      public CFGOContentSecurityPolicy newInstance(Element element)
         {
         return new CFGOContentSecurityPolicy(element);
         }
      };

   /**
    * Gets the factory used to create and parse content security policy elements.
    *
    * @return The factory.
    */
   public static XMLBaseFactory<CFGOContentSecurityPolicy> getFactory()
      {
      return FACTORY;
      }

   /**
    * The element may appear zero or one time within its parent.
    */
   public static final ValidationItem ZERO_OR_ONE = new ElementDefStaticChild(TAG_NAME, CFGOConstants.CFGO_NS, Cardinality.ZEROORONE);

   /**
    * The policy, or null for none.
    */
   private String m_policy;

   /**
    * Creates an empty policy.
    */
   public CFGOContentSecurityPolicy()
      {
      super(TAG_NAME, CFGOConstants.CFGO_NS);
      }

   /**
    * Creates a copy.
    *
    * @param src The policy to copy.
    */
   public CFGOContentSecurityPolicy(CFGOContentSecurityPolicy src)
      {
      super(src);
      setPolicy(src.getPolicy());
      }

   /**
    * Reached only through the factory; the attribute goes through setPolicy, so an empty attribute
    * is kept as no policy.
    */
   private CFGOContentSecurityPolicy(Element element)
      {
      super(element);
      setPolicy(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_POLICY));
      }

   /**
    * Gets whether no policy is given.
    *
    * @return True if there is no policy.
    */
   public boolean isEmpty()
      {
      // True for a null policy, which setPolicy stores for null or empty input.
      return !StringUtil.isDefined(getPolicy());
      }

   /**
    * Gets the value of the Content-Security-Policy header.
    *
    * @return The policy, or null for none.
    */
   public String getPolicy()
      {
      return m_policy;
      }

   /**
    * Sets the value of the Content-Security-Policy header.
    *
    * @param policy The policy; null or empty for none.
    */
   public void setPolicy(String policy)
      {
      // Empty input is kept as null, so an empty and an absent policy compare equal and hash
      // alike.
      m_policy = StringUtil.notEmpty(policy);
      }

   /**
    * Only the policy attribute is declared, as free text.
    */
   private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = CollectionUtil.finalCollection(
      new AttrDefString(ATTR_POLICY));

   @Override
   public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> increment)
      {
      increment = super.getValidationItems(increment);
      if (null != increment)
         {
         increment.addAll(VALIDATION_DEFINITIONS);
         }
      return increment;
      }

   @Override
   public Element createElement(Document document)
      {
      Element element = super.createElement(document);
      XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_POLICY, getPolicy());
      return element;
      }

   @Override
   public StringBuilder buildString(StringBuilder buffer, int indent)
      {
      buffer = super.buildString(buffer, indent);
      StringUtil.toString(buffer, "Policy", getPolicy(), indent + 1);
      return buffer;
      }

   @Override
   public boolean equals(Object obj)
      {
      // Only the policy is compared, not the inherited state, and hashCode hashes only the policy,
      // so the two stay consistent.
      return (this == obj)
         || ((obj instanceof CFGOContentSecurityPolicy) && StringUtil.areReferencesEqual(getPolicy(), ((CFGOContentSecurityPolicy)obj).getPolicy()));
      }

   @Override
   public int hashCode()
      {
      return HashCodeUtil.hash(0, getPolicy());
      }
   }
