/*
 * Models a SAML SubjectConfirmationData element as five attributes: two instants held as long
 * values and three strings. The private constructor, reached through FACTORY, copies each
 * attribute from an element, and createElement writes the same five back, so a parsed instance
 * round-trips through its setters and getters. No validate override is present, so these values
 * are not checked in this class.
 */
package internal.osp.oidp.service.saml2.assertion;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SAML2SubjectConfirmationData extends XMLBase {
   private static final XMLBaseFactory<SAML2SubjectConfirmationData> FACTORY=new SAML2BaseFactory<SAML2SubjectConfirmationData>("SubjectConfirmationData") {
      @Override
      public SAML2SubjectConfirmationData newInstance(Element pElement) { return new SAML2SubjectConfirmationData(pElement); }
   };

   public static XMLBaseFactory<SAML2SubjectConfirmationData> getFactory() { return SAML2SubjectConfirmationData.FACTORY; }

   /**
    * This is parsed with the inherited getDateAttributeNS, and an instance from the public
    * constructor holds 0 until it is set.
    */
   private long m_NotBefore;
   /**
    * Holds NotOnOrAfter, the instant from which the confirmation no longer applies in SAML;
    * buildString labels it "Not after".
    */
   private long m_NotOnOrAfter;
   /**
    * Recipient, InResponseTo and Address are kept as raw strings, with no parsing or checks in
    * this class.
    */
   private String m_Recipient;
   private String m_Address;
   private String m_InResponseTo;

   public SAML2SubjectConfirmationData() {
      super("SubjectConfirmationData",SAML2AssertionConstants.SAML_NS);
   }
   private SAML2SubjectConfirmationData(final Element pElement) {
      super(pElement);
      setNotBefore(getDateAttributeNS(pElement,Namespace.NULL,"NotBefore"));
      setNotOnOrAfter(getDateAttributeNS(pElement,Namespace.NULL,"NotOnOrAfter"));
      setRecipient(XMLUtil.getAttributeNS(pElement,Namespace.NULL,"Recipient"));
      setInResponseTo(XMLUtil.getAttributeNS(pElement,Namespace.NULL,"InResponseTo"));
      setAddress(XMLUtil.getAttributeNS(pElement,Namespace.NULL,"Address"));
   }
   public long getNotBefore() { return this.m_NotBefore; }
   public long getNotOnOrAfter() { return this.m_NotOnOrAfter; }
   public void setNotBefore(final long notBefore) { this.m_NotBefore = notBefore; }
   public void setNotOnOrAfter(final long notOnOrAfter) { this.m_NotOnOrAfter = notOnOrAfter; }
   public void setRecipient(final String recipient) { this.m_Recipient = recipient; }
   public String getRecipient() { return this.m_Recipient; }
   public void setAddress(final String address) { this.m_Address = address; }
   public String getAddress() { return this.m_Address; }
   public void setInResponseTo(final String inResponseTo) { this.m_InResponseTo = inResponseTo; }
   public String getInResponseTo() { return this.m_InResponseTo; }

   @Override
   public Element createElement(final Document pDoc) {
      Element ret=super.createElement(pDoc);
      // The last argument is 0L, which is also the value an unset long field holds by Java's
      // default.
      XMLUtil.setDateAttributeNS(ret,Namespace.NULL,"NotBefore",getNotBefore(),0L);
      XMLUtil.setDateAttributeNS(ret,Namespace.NULL,"NotOnOrAfter",getNotOnOrAfter(),0L);
      // The attribute order here differs from buildString, which prints Address before
      // InResponseTo; XML attribute order carries no meaning.
      XMLUtil.setAttributeNS(ret,Namespace.NULL,"Recipient",getRecipient());
      XMLUtil.setAttributeNS(ret,Namespace.NULL,"InResponseTo",getInResponseTo());
      XMLUtil.setAttributeNS(ret,Namespace.NULL,"Address",getAddress());
      return ret;
   }
   @Override
   public StringBuilder buildString(final StringBuilder pBuilder, final int pDepth) {
      StringBuilder ret=super.buildString(pBuilder,pDepth);
      StringUtil.toStringDate(ret,"Not before",getNotBefore(),pDepth+1);
      StringUtil.toStringDate(ret,"Not after",getNotOnOrAfter(),pDepth+1);
      StringUtil.toString(ret,"Recipient",getRecipient(),pDepth+1);
      StringUtil.toString(ret,"Address",getAddress(),pDepth+1);
      StringUtil.toString(ret,"In response to",getInResponseTo(),pDepth+1);
      return ret;
   }
}
