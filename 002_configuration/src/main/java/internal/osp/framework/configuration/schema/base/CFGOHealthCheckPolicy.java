package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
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
 * The policy of a health check component, identified by the component identifier: whether the
 * component is reported in the health check and in the heartbeat. An undefined setting is taken
 * from the enclosing configurations.
 */
public class CFGOHealthCheckPolicy
   extends
      XMLBase
   implements
      HasId
   {
   private static final String TAG_NAME = "Policy";
   private static final String ATTR_ID = "id";
   private static final String ATTR_HEALTH_CHECK = "healthCheck";
   private static final String ATTR_HEART_BEAT = "heartBeat";

   private static final XMLBaseFactory<CFGOHealthCheckPolicy> FACTORY = new XMLBaseFactoryImpl<CFGOHealthCheckPolicy>(CFGOConstants.CFGO_NS, TAG_NAME)
      {
      @Override
      public CFGOHealthCheckPolicy newInstance(Element element)
         {
         return new CFGOHealthCheckPolicy(element);
         }
      };

   /**
    * Gets the factory used to create and parse policy elements.
    *
    * @return The factory.
    */
   public static XMLBaseFactory<CFGOHealthCheckPolicy> getFactory()
      {
      return FACTORY;
      }

   /**
    * The element may appear any number of times within its parent.
    */
   public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_MORE = new ElementDefStaticChild(TAG_NAME, CFGOConstants.CFGO_NS, Cardinality.ZEROORMORE);

   /**
    * Final and without a setter, so a policy's identifier never changes after construction.
    * Lookups by identifier in the enclosing settings depend on this.
    */
   private final String m_id;
   private TernaryValue m_healthCheck = TernaryValue.UNDEFINED;
   private TernaryValue m_heartBeat = TernaryValue.UNDEFINED;

   /**
    * Creates a policy that leaves both settings undefined.
    *
    * @param id The identifier of the health check component.
    */
   public CFGOHealthCheckPolicy(String id)
      {
      super(TAG_NAME, CFGOConstants.CFGO_NS);
      // The identifier is not checked here. A missing one is accepted and reported later by
      // validate.
      m_id = id;
      }

   /**
    * Creates a copy.
    *
    * @param src The policy to copy.
    */
   public CFGOHealthCheckPolicy(CFGOHealthCheckPolicy src)
      {
      super(src);
      m_id = src.getId();
      setHealthCheck(src.getHealthCheck());
      setHeartBeat(src.getHeartBeat());
      }

   private CFGOHealthCheckPolicy(Element element)
      {
      super(element);
      // Null when the attribute is absent. validate then reports the missing identifier.
      m_id = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_ID);
      // A missing attribute gives UNDEFINED, which means the setting is taken from the enclosing
      // configurations.
      setHealthCheck(XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_HEALTH_CHECK, TernaryValue.UNDEFINED));
      setHeartBeat(XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_HEART_BEAT, TernaryValue.UNDEFINED));
      }

   @Override
   public String getId()
      {
      return m_id;
      }

   /**
    * Gets whether the component is reported in the health check.
    *
    * @return TRUE or FALSE, or UNDEFINED to take the setting from the enclosing configurations.
    */
   public TernaryValue getHealthCheck()
      {
      return m_healthCheck;
      }

   public void setHealthCheck(TernaryValue value)
      {
      // Null maps to UNDEFINED, so the getters never return null and equals can compare the values
      // with ==.
      m_healthCheck = (value != null) ? value : TernaryValue.UNDEFINED;
      }

   /**
    * Gets whether the component is reported in the heartbeat.
    *
    * @return TRUE or FALSE, or UNDEFINED to take the setting from the enclosing configurations.
    */
   public TernaryValue getHeartBeat()
      {
      return m_heartBeat;
      }

   public void setHeartBeat(TernaryValue value)
      {
      m_heartBeat = (value != null) ? value : TernaryValue.UNDEFINED;
      }

   /**
    * Only the identifier is required. Both settings default to UNDEFINED.
    */
   private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = CollectionUtil.finalCollection(
      new AttrDefString(ATTR_ID, Required.REQUIRED),
      new AttrDefEnum(ATTR_HEALTH_CHECK, TernaryValue.UNDEFINED).defaultValue(TernaryValue.UNDEFINED),
      new AttrDefEnum(ATTR_HEART_BEAT, TernaryValue.UNDEFINED).defaultValue(TernaryValue.UNDEFINED));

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
   public void validate(ValidationMessages messages)
      {
      try (ValidationMessages tempMessages = messages.pushContext(this))
         {
         super.validate(tempMessages);
         // Covers both a policy parsed without an id attribute and one built with a null
         // identifier.
         if (!StringUtil.isDefined(getId()))
            {
            tempMessages.addError("Missing health check component identifier.");
            }
         }
      }

   @Override
   public Element createElement(Document document)
      {
      Element element = super.createElement(document);
      XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ID, getId());
      // UNDEFINED is passed as the default value for both settings.
      XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_HEALTH_CHECK, getHealthCheck(), TernaryValue.UNDEFINED);
      XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_HEART_BEAT, getHeartBeat(), TernaryValue.UNDEFINED);
      return element;
      }

   @Override
   public StringBuilder buildString(StringBuilder buffer, int indent)
      {
      buffer = super.buildString(buffer, indent);
      StringUtil.toString(buffer, "Component", getId(), indent + 1);
      StringUtil.toString(buffer, "Health check", getHealthCheck(), indent + 1);
      StringUtil.toString(buffer, "Heartbeat", getHeartBeat(), indent + 1);
      return buffer;
      }

   @Override
   public boolean equals(Object obj)
      {
      if (this == obj)
         return true;
      if (obj instanceof CFGOHealthCheckPolicy)
         {
         CFGOHealthCheckPolicy that = (CFGOHealthCheckPolicy)obj;
         // Identifiers are compared with areReferencesEqual, not the IgnoreCase variant used for
         // TCP addresses.
         return StringUtil.areReferencesEqual(getId(), that.getId())
            && (getHealthCheck() == that.getHealthCheck())
            && (getHeartBeat() == that.getHeartBeat());
         }
      return false;
      }

   @Override
   public int hashCode()
      {
      // Hashes the same three fields that equals compares, so equal policies hash equally.
      return HashCodeUtil.hash(HashCodeUtil.hash(HashCodeUtil.hash(0, getId()), getHealthCheck()), getHeartBeat());
      }
   }
