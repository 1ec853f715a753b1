package internal.osp.oidp.service.saml.core.protocol;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents a SAMLP Status element.
 */
public class SAMLPStatus extends XMLBase
{
   /**
    * One shared factory is enough here because a status needs no provider or service context.
    */
   private static final XMLBaseFactory<SAMLPStatus> FACTORY = new SAMLPBaseFactory<SAMLPStatus>("Status")
   {
      @Override
      public SAMLPStatus newInstance(final Element element)
      {
         return new SAMLPStatus(element);
      }
   };

   public static XMLBaseFactory<SAMLPStatus> getFactory()
   {
      return FACTORY;
   }

   /**
    * Defaults to a Success code, but any constructor may then replace it, including with null.
    */
   private SAMLPStatusCode m_statusCode = new SAMLPStatusCode(); // required
   private String m_statusMessage;
   private String m_statusDetail;

   /**
    * Creates a new Status with status code "Success".
    */
   public SAMLPStatus()
   {
      this(null, null, new SAMLPStatusCode());
   }

   /**
    * Create a new Status with the status code "status".
    *
    * @param status the status code.
    */
   public SAMLPStatus(final String status)
   {
      this(null, null, new SAMLPStatusCode(status, null));
   }

   /**
    * Create a new Status with status code topLevel and sub-status sublevel.
    *
    * @param topLevel the top level code.
    * @param subLevel the sub level code.
    */
   public SAMLPStatus(final String topLevel, final String subLevel)
   {
      this(null, null, new SAMLPStatusCode(topLevel, subLevel));
   }

   public SAMLPStatus(final String statusMessage, final String statusDetail, final SAMLPStatusCode statusCode)
   {
      super("Status", SAMLPConstants.SAMLP_NS);

      setStatusMessage(statusMessage);
      setStatusDetail(statusDetail);
      setStatusCode(statusCode);
   }

   /**
    * Reads a Status element from XML.
    *
    * @param element the status element.
    */
   protected SAMLPStatus(final Element element)
   {
      super(element);

      // Parsing a StatusCode child is required, unlike the message and detail, which are read as
      // optional text.
      setStatusCode(newRequiredInstance(element, SAMLPStatusCode.getFactory()));
      parseStatusDetails(element);

      // The message is read in this element's namespace, while the detail above and the elements
      // written by createElement use the SAMLP namespace directly.
      setStatusMessage(XMLUtil.getNS(element, getNamespace(), "StatusMessage"));
   }

   /**
    * Returns whether the status is "Success".
    *
    * @return true if {@link #getStatusCode() getStatusCode()}.{@link SAMLPStatusCode#getSuccess() getSuccess()}
    */
   public boolean getSuccess()
   {
      return m_statusCode.getSuccess();
   }

   /**
    * Returns the status code.
    *
    * @return the status code.
    */
   public SAMLPStatusCode getStatusCode()
   {
      return m_statusCode;
   }

   /**
    * Returns the status message.
    *
    * @return the status message.
    */
   public String getStatusMessage()
   {
      return m_statusMessage;
   }

   /**
    * Returns the status detail.
    *
    * @return the status detail.
    */
   public String getStatusDetail()
   {
      return m_statusDetail;
   }

   public void setStatusDetail(String statusDetail)
   {
      m_statusDetail = statusDetail;
   }

   /**
    * Sets the status code.
    *
    * @param value the new status code.
    */
   public void setStatusCode(SAMLPStatusCode value)
   {
      m_statusCode = value;
   }

   /**
    * Sets the status message.
    *
    * @param value the new status message.
    */
   public void setStatusMessage(String value)
   {
      m_statusMessage = value;
   }

   @Override
   public void validate(final ValidationMessages messages)
   {
      try (final ValidationMessages nested = messages.pushContext(this))
      {
         super.validate(nested);

         validate(nested, getStatusCode());
      }
   }

   @Override
   public Element createElement(final Document doc)
   {
      final Element element = super.createElement(doc);

      append(element, getStatusCode());

      // Null or undefined message and detail values are left out of the XML rather than written as
      // empty elements.
      if (StringUtil.isDefined(getStatusMessage()))
      {
         XMLUtil.setNS(element, SAMLPConstants.SAMLP_NS, "StatusMessage", getStatusMessage());
      }

      appendStatusDetails(element);

      return element;
   }

   /**
    * Protected so that a subclass can read the status detail in a different form;
    * appendStatusDetails is the matching writer.
    */
   protected void parseStatusDetails(Element element)
   {
      setStatusDetail(XMLUtil.getNS(element, SAMLPConstants.SAMLP_NS, "StatusDetail"));
   }

   /**
    * Returns the appended detail element, or null when no detail is defined.
    */
   protected Element appendStatusDetails(Element element)
   {
      Element statusDetailElem = null;

      if (StringUtil.isDefined(getStatusDetail()))
      {
         statusDetailElem = XMLUtil.setNS(element, SAMLPConstants.SAMLP_NS, "StatusDetail", getStatusDetail());
      }

      return statusDetailElem;
   }
}
