package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Health check settings: the policies of the health check components and the custom pings.
 */
public class CFGOHealthCheck
   extends
      XMLBase
   {
   private static final String TAG_NAME = "HealthCheck";

   /**
    * Parses HealthCheck elements in the CFGO namespace through the private element constructor,
    * which is reachable only this way.
    */
   private static final XMLBaseFactory<CFGOHealthCheck> FACTORY = new XMLBaseFactoryImpl<CFGOHealthCheck>(CFGOConstants.CFGO_NS, TAG_NAME)
      {
      @Override
      public CFGOHealthCheck newInstance(Element element)
         {
         return new CFGOHealthCheck(element);
         }
      };

   /**
    * Gets the factory used to create and parse health check elements.
    *
    * @return The factory.
    */
   public static XMLBaseFactory<CFGOHealthCheck> getFactory()
      {
      return FACTORY;
      }

   /**
    * The element may appear zero or one time within its parent.
    */
   public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_ONE = new ElementDefStaticChild(TAG_NAME, CFGOConstants.CFGO_NS, Cardinality.ZEROORONE);

   /**
    * Lists keep definition order and allow duplicates. equals compares them in order, so the same
    * policies in another order make two settings unequal.
    */
   private final Collection<CFGOHealthCheckPolicy> m_policies = new ArrayList<>();
   private final Collection<CFGOHealthCheckCustomPing> m_customPings = new ArrayList<>();

   /**
    * Creates empty settings.
    */
   public CFGOHealthCheck()
      {
      super(TAG_NAME, CFGOConstants.CFGO_NS);
      }

   /**
    * Creates a copy; the policies and pings are copied too.
    *
    * @param src The settings to copy.
    */
   public CFGOHealthCheck(CFGOHealthCheck src)
      {
      // Each policy and ping is copied one by one, so changing an item of the copy leaves the
      // source's item untouched.
      super(src);
      for (CFGOHealthCheckPolicy policy : src.getHealthCheckPolicies())
         {
         m_policies.add(new CFGOHealthCheckPolicy(policy));
         }
      for (CFGOHealthCheckCustomPing ping : src.getHealthCheckCustomPings())
         {
         m_customPings.add(new CFGOHealthCheckCustomPing(ping));
         }
      }

   private CFGOHealthCheck(Element element)
      {
      super(element);
      // Children are parsed through their own factories. Each list keeps the order of its elements
      // in the XML.
      CollectionUtil.copy(m_policies, newCollection(element, CFGOHealthCheckPolicy.getFactory()));
      CollectionUtil.copy(m_customPings, newCollection(element, CFGOHealthCheckCustomPing.getFactory()));
      }

   /**
    * Gets the policies of the health check components.
    *
    * @return The unmodifiable policies, in definition order.
    */
   public Collection<? extends CFGOHealthCheckPolicy> getHealthCheckPolicies()
      {
      return Collections.unmodifiableCollection(m_policies);
      }

   /**
    * Gets the policy of a health check component.
    *
    * @param id The identifier of the component.
    * @return The first policy for the component, or null for none.
    */
   public CFGOHealthCheckPolicy getHealthCheckPolicy(String id)
      {
      // A linear search. With duplicate identifiers only the first policy is returned.
      return CollectionUtil.findById(id, m_policies);
      }

   public void setHealthCheckPolicies(Collection<? extends CFGOHealthCheckPolicy> policies)
      {
      CollectionUtil.copy(m_policies, policies);
      }

   /**
    * Gets the custom pings.
    *
    * @return The unmodifiable pings, in definition order.
    */
   public Collection<? extends CFGOHealthCheckCustomPing> getHealthCheckCustomPings()
      {
      return Collections.unmodifiableCollection(m_customPings);
      }

   public void setHealthCheckCustomPings(Collection<? extends CFGOHealthCheckCustomPing> pings)
      {
      CollectionUtil.copy(m_customPings, pings);
      }

   /**
    * Both child kinds may appear any number of times, including none.
    */
   private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = CollectionUtil.finalCollection(
      CFGOHealthCheckPolicy.ELEMENT_DEF_ZERO_OR_MORE,
      CFGOHealthCheckCustomPing.ELEMENT_DEF_ZERO_OR_MORE);

   @Override
   public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> increment)
      {
      // A null result from the parent is passed on unchanged, and nothing is added to it.
      increment = super.getValidationItems(increment);
      if (null != increment)
         {
         increment.addAll(VALIDATION_DEFINITIONS);
         }
      return increment;
      }

   @Override
   public void validate(ValidationMessages messages)
      {
      // The context pushed for this element is released by try-with-resources, even when a child's
      // validation throws.
      try (ValidationMessages tempMessages = messages.pushContext(this))
         {
         super.validate(tempMessages);
         validate(tempMessages, getHealthCheckPolicies());
         validate(tempMessages, getHealthCheckCustomPings());
         }
      }

   @Override
   public Element createElement(Document document)
      {
      Element element = super.createElement(document);
      // Policies are written before pings, and each list in its stored order, so reading the
      // element back gives equal settings.
      append(element, getHealthCheckPolicies());
      append(element, getHealthCheckCustomPings());
      return element;
      }

   @Override
   public StringBuilder buildString(StringBuilder buffer, int indent)
      {
      buffer = super.buildString(buffer, indent);
      StringUtil.toString(buffer, getHealthCheckPolicies(), indent + 1);
      StringUtil.toString(buffer, getHealthCheckCustomPings(), indent + 1);
      return buffer;
      }

   @Override
   public boolean equals(Object obj)
      {
      if (this == obj)
         return true;
      return (obj instanceof CFGOHealthCheck)
         && m_policies.equals(((CFGOHealthCheck)obj).m_policies)
         && m_customPings.equals(((CFGOHealthCheck)obj).m_customPings);
      }

   @Override
   public int hashCode()
      {
      // Hashes the same two lists that equals compares, so equal settings hash equally.
      return HashCodeUtil.hash(HashCodeUtil.hash(0, m_policies), m_customPings);
      }
   }
