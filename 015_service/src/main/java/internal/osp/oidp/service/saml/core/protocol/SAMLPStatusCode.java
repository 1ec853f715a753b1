package internal.osp.oidp.service.saml.core.protocol;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents a SAMLP StatusCode element.
 */
public final class SAMLPStatusCode extends XMLBase
{
   private static final XMLBaseFactory<SAMLPStatusCode> FACTORY = new SAMLPBaseFactory<SAMLPStatusCode>("StatusCode")
   {
      @Override
      public SAMLPStatusCode newInstance(final Element element)
      {
         return new SAMLPStatusCode(element);
      }
   };

   public static XMLBaseFactory<SAMLPStatusCode> getFactory()
   {
      return FACTORY;
   }

   private String m_topLevelStatus; // required
   private String m_secondLevelStatus; // optional

   /**
    * Creates a new StatusCode with the value "Success".
    */
   public SAMLPStatusCode()
   {
      // The default code is the namespace-qualified QName for Success, while parsed codes are
      // stored with the namespace stripped. getSuccess compares against plain "Success".
      this(SAMLPConstants.SAMLP_NS.constructQName("Success"), null);
   }

   /**
    * Creates a new StatusCode with the topLevel and subLevel status.
    *
    * @param topLevelStatus the top-level status.
    * @param secondLevelStatus the second-level status.
    */
   public SAMLPStatusCode(final String topLevelStatus, final String secondLevelStatus)
   {
      super("StatusCode", SAMLPConstants.SAMLP_NS);

      setTopLevelStatus(topLevelStatus);
      setSecondLevelStatus(secondLevelStatus);
   }

   /**
    * Reads a StatusCode from XML.
    *
    * @param element the StatusCode element
    */
   private SAMLPStatusCode(final Element element)
   {
      super(element);

      // The namespace prefix is stripped, so for example a parsed "samlp:Success" is stored as
      // "Success".
      setTopLevelStatus(XMLUtil.stripNS(XMLUtil.getAttributeNS(element, Namespace.NULL, "Value")));

      // A second-level code is read only when the top-level code is not Success; the second-level
      // value keeps its prefix.
      if (!getSuccess())
      {
         Element subStatus = XMLUtil.getChildElementNS(element, SAMLPConstants.SAMLP_NS, "StatusCode");

         if (subStatus != null)
         {

            setSecondLevelStatus(XMLUtil.getAttributeNS(subStatus, Namespace.NULL, "Value"));
         }
      }
   }

   /**
    * Returns whether the status was "Success".
    */
   public boolean getSuccess()
   {
      // The comparison ignores case and needs the value to be exactly "Success" with no prefix.
      return StringUtil.isDefined(getTopLevelStatus()) && getTopLevelStatus().equalsIgnoreCase("Success");
   }

   /**
    * Gets the top-level status.
    *
    * @return the top-level status.
    */
   public String getTopLevelStatus()
   {
      return m_topLevelStatus;
   }

   /**
    * Gets the second-level status.
    *
    * @return the second-level status.
    */
   public String getSecondLevelStatus()
   {
      return m_secondLevelStatus;
   }

   /**
    * Sets the top-level status.
    *
    * @param value the new top-level status.
    */
   public void setTopLevelStatus(String value)
   {
      m_topLevelStatus = value;
   }

   /**
    * Sets the second-level status.
    *
    * @param value the second-level status.
    */
   public void setSecondLevelStatus(String value)
   {
      m_secondLevelStatus = value;
   }

   @Override
   public void validate(final ValidationMessages messages)
   {
      try (final ValidationMessages nested = messages.pushContext(this))
      {
         super.validate(nested);

         // Validation reports a missing top-level code, but createElement still writes the Value
         // attribute without checking it.
         if (!StringUtil.isDefined(getTopLevelStatus()))
         {
            nested.addError("Missing status.");
         }
      }
   }

   @Override
   public Element createElement(Document doc)
   {
      final Element element = super.createElement(doc);

      XMLUtil.setAttributeNS(element, Namespace.NULL, "Value", getTopLevelStatus());
      // Only a non-null second-level status adds a nested StatusCode child; an empty string still
      // adds the child.
      if (getSecondLevelStatus() != null)
      {
         final Element subStatusElement = XMLUtil.appendChildNS(element, SAMLPConstants.SAMLP_NS, "StatusCode");
         XMLUtil.setAttributeNS(subStatusElement, Namespace.NULL, "Value", getSecondLevelStatus());
      }

      return element;
   }
}
