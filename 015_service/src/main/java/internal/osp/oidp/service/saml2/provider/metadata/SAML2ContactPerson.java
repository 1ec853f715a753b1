/*
 * Maps a SAML 2 metadata ContactPerson element to and from an object. It holds a contactType
 * attribute and the Company, GivenName, SurName, EmailAddress and TelephoneNumber children.
 * Parsing goes through FACTORY into the private constructor, which reads each part. createElement
 * writes the parts back in the same order, so a parsed instance can be serialized again. validate,
 * getLoggableName and buildString only read the stored values. The email and phone lists are owned
 * by the instance: setters copy into them, and getters hand out read-only views.
 */
package internal.osp.oidp.service.saml2.provider.metadata;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class SAML2ContactPerson extends XMLBase
{
   /**
    * One shared factory is enough, because a contact person needs neither an authentication
    * service nor security properties; it only binds the ContactPerson local name to the parsing
    * constructor.
    */
   private static final XMLBaseFactory<SAML2ContactPerson> FACTORY = new SAML2MDBaseFactory<SAML2ContactPerson>("ContactPerson")
   {
      @Override
      public SAML2ContactPerson newInstance(Element element)
      {
         return new SAML2ContactPerson(element);
      }
   };

   public static final XMLBaseFactory<SAML2ContactPerson> getFactory()
   {
      return (FACTORY);
   }

   private String m_contactType;
   private String m_company;
   private String m_givenName;
   private String m_surname;
   /**
    * Both lists are final and setters refill them through CollectionUtil.copy instead of replacing
    * them, so read-only views handed out earlier keep showing the current contents.
    */
   private final Collection<String> m_emailAddresses = new ArrayList<>();
   private final Collection<String> m_phoneNumbers = new ArrayList<>();

   /**
    * Starts an empty element in the SAML 2 metadata namespace; all other parts stay unset until
    * their setters are called.
    */
   public SAML2ContactPerson(String contactType)
   {
      super("ContactPerson", SAML2MetadataConstants.SAML2_NS_MD);
      setContactType(contactType);
   }
   /**
    * Reads contactType as an unqualified attribute and every child in the namespace this object
    * reports through getNamespace, using the same names createElement writes.
    */
   private SAML2ContactPerson(Element element)
   {
      super(element);
      setContactType(XMLUtil.getAttributeNS(element, Namespace.NULL, "contactType"));
      setCompany(XMLUtil.getNS(element, getNamespace(), "Company"));
      setGivenName(XMLUtil.getNS(element, getNamespace(), "GivenName"));
      setSurName(XMLUtil.getNS(element, getNamespace(), "SurName"));
      setEmailAddresses(XMLUtil.getAllNS(element, getNamespace(), "EmailAddress"));
      setPhoneNumbers(XMLUtil.getAllNS(element, getNamespace(), "TelephoneNumber"));
   }

   public String getContactType()
   {
      return (m_contactType);
   }
   public void setContactType(String value)
   {
      m_contactType = value;
   }
   /**
    * Returns a view of the same list as getTelephoneNumbers, so the two getters always agree.
    */
   public Collection<String> getPhoneNumbers()
   {
      return (Collections.unmodifiableCollection(m_phoneNumbers));
   }
   public void setPhoneNumbers(Collection<? extends String> values)
   {
      CollectionUtil.copy(m_phoneNumbers, values);
   }
   public void setEmailAddresses(Collection<? extends String> values)
   {
      CollectionUtil.copy(m_emailAddresses, values);
   }

   public void setCompany(String value)
   {
      m_company = value;
   }
   public String getCompany()
   {
      return (m_company);
   }
   public void setGivenName(String value)
   {
      m_givenName = value;
   }
   public String getGivenName()
   {
      return (m_givenName);
   }
   public void setSurName(String value)
   {
      m_surname = value;
   }
   public String getSurName()
   {
      return (m_surname);
   }
   /**
    * A null address is skipped; duplicates are kept, because the backing list is an ArrayList.
    */
   public void addEmailAddress(String emailAddress)
   {
      if (emailAddress != null)
      {
         m_emailAddresses.add(emailAddress);
      }
   }
   public void addTelephoneNumber(String telephoneNumber)
   {
      if (telephoneNumber != null)
      {
         m_phoneNumbers.add(telephoneNumber);
      }
   }
   public Collection<String> getEmailAddresses()
   {
      return (Collections.unmodifiableCollection(m_emailAddresses));
   }
   public Collection<String> getTelephoneNumbers()
   {
      return (Collections.unmodifiableCollection(m_phoneNumbers));
   }

   /**
    * The pushed context is closed by try-with-resources even if a check throws; beyond the base
    * checks, only a defined contact type is required.
    */
   @Override
   public void validate(ValidationMessages messages)
   {
      try (ValidationMessages ctx = messages.pushContext(this))
      {
         super.validate(ctx);
         if (!StringUtil.isDefined(getContactType()))
         {
            ctx.addError("Missing contact type.");
         }
      }
   }

   @Override
   public Element createElement(Document doc)
   {
      // Children are written in the order the parsing constructor reads them, with each list
      // expanded to one element per entry.
      final Element element = super.createElement(doc);
      XMLUtil.setAttributeNS(element, Namespace.NULL, "contactType", getContactType());
      XMLUtil.setNS(element, getNamespace(), "Company", getCompany());
      XMLUtil.setNS(element, getNamespace(), "GivenName", getGivenName());
      XMLUtil.setNS(element, getNamespace(), "SurName", getSurName());
      XMLUtil.setAllNS(element, getNamespace(), "EmailAddress", getEmailAddresses());
      XMLUtil.setAllNS(element, getNamespace(), "TelephoneNumber", getPhoneNumbers());
      return (element);
   }

   /**
    * Adds a value only if StringUtil considers it defined, and puts a semicolon in front only when
    * something is already in the buffer.
    */
   private void append(StringBuilder buf, String value)
   {
      if (StringUtil.isDefined(value))
      {
         if (buf.length() > 0)
         {
            buf.append(';');
         }
         buf.append(value);
      }
   }

   /**
    * Given "given", surname "sur", type "technical", no company, no email and phone "100", the
    * result is "given sur;technical;100". Only the first email and the first phone are included,
    * and a missing name drops the leading space.
    */
   @Override
   public String getLoggableName()
   {
      final StringBuilder buf = new StringBuilder(256);
      if (StringUtil.isDefined(getGivenName()))
      {
         buf.append(getGivenName());
      }
      if (StringUtil.isDefined(getSurName()))
      {
         if (buf.length() > 0)
         {
            buf.append(' ');
         }
         buf.append(getSurName());
      }
      append(buf, getContactType());
      append(buf, getCompany());
      append(buf, CollectionUtil.getFirst(getEmailAddresses()));
      append(buf, CollectionUtil.getFirst(getPhoneNumbers()));
      return (buf.toString());
   }

   /**
    * Each field goes on its own line one level deeper than the base output, and each list is
    * collapsed into one string.
    */
   @Override
   public StringBuilder buildString(StringBuilder buf, int indent)
   {
      buf = super.buildString(buf, indent);
      StringUtil.toString(buf, "Contact type", getContactType(), indent+1);
      StringUtil.toString(buf, "Company", getCompany(), indent+1);
      StringUtil.toString(buf, "Given name", getGivenName(), indent+1);
      StringUtil.toString(buf, "Surname", getSurName(), indent+1);
      StringUtil.toString(buf, "Email addresses", StringUtil.toSingleString(getEmailAddresses()), indent+1);
      StringUtil.toString(buf, "Phone numbers", StringUtil.toSingleString(getPhoneNumbers()), indent+1);
      return (buf);
   }
}
