package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;

/**
 * The types of configuration objects a {@link CFGOReference} can refer to. Most types identify
 * their objects by a string identifier; integer types by a numeric one.
 */
public enum ReferenceType
   implements
      XMLEnum<ReferenceType>
   {
   /**
    * No valid type; given to references whose type is missing or unknown.
    */
   INVALID("invalid", false),
   /**
    * A tenant of the framework.
    */
   TENANT("tenant", false),
   /**
    * A service of a tenant.
    */
   SERVICE("service", false),
   /**
    * An HTTP interface of a tenant.
    */
   HTTP_INTERFACE("httpInterface", false),
   /**
    * A symmetric key, identified by its numeric index.
    */
   SYMMETRIC_KEY("symmetricKey", true),
   /**
    * A persistent storage definition.
    */
   PERSISTENT_STORAGE("persistentStorage", false),
   /**
    * An authentication source.
    */
   AUTHENTICATION_SOURCE("authenticationSource", false),
   /**
    * An authentication contract.
    */
   AUTH_CONTRACT("authContract", false),
   /**
    * A captcha definition.
    */
   CAPTCHA("captcha", false),
   /**
    * A contract executable.
    */
   CONTRACT_EXECUTABLE("contractExecutable", false),
   /**
    * An image set.
    */
   IMAGE_SET("imageSet", false),
   /**
    * A URL definition.
    */
   URL("url", false),
   /**
    * A user lookup definition.
    */
   USER_LOOKUP("userLookup", false);

   /**
    * The string representation used in the XML.
    */
   private final String m_xml;

   /**
    * Whether references of this type use numeric identifiers.
    */
   private final boolean m_integer;

   /**
    * The xml string is what toXml writes, so changing it changes the configuration format.
    * Renaming the constant does not.
    */
   ReferenceType(String xml, boolean integer)
      {
      m_xml = xml;
      m_integer = integer;
      }

   /**
    * Gets whether references of this type use numeric identifiers rather than strings.
    *
    * @return True for numeric identifiers.
    */
   public boolean isInteger()
      {
      // Only SYMMETRIC_KEY is numeric. References of that type go through the int overloads of
      // ReferenceResolver.
      return m_integer;
      }

   @Override
   public ReferenceType fromXml(String value)
      {
      return XMLEnumImpl.fromXml(value, this);
      }

   public String toXml()
      {
      return m_xml;
      }

   @Override
   public ReferenceType[] enumValues()
      {
      // values() returns a new array on every call, so callers may change it without affecting the
      // enum.
      return values();
      }
   }
