/*
 * Models a SAML SubjectLocality element that carries an IP address and a DNS name as plain
 * strings. FACTORY builds instances from elements through the private constructor, which copies
 * both attributes, and createElement writes them back. validate and buildString are not
 * overridden.
 */
package internal.osp.oidp.service.saml2.assertion;

import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class SAML2SubjectLocality extends XMLBase {
   private String m_IPAddress;
   private String m_DNSAddress;

   /**
    * Although declared after the instance fields, it is static, so it is initialized when the
    * class loads, before any instance exists.
    */
   private static final XMLBaseFactory<SAML2SubjectLocality> FACTORY=new SAML2BaseFactory<SAML2SubjectLocality>("SubjectLocality") {
      @Override
      public SAML2SubjectLocality newInstance(Element pElement) { return new SAML2SubjectLocality(pElement); }
   };
   public static XMLBaseFactory<SAML2SubjectLocality> getFactory() { return SAML2SubjectLocality.FACTORY; }

   public SAML2SubjectLocality() {
      super("SubjectLocality",SAML2AssertionConstants.SAML_NS);
   }
   private SAML2SubjectLocality(final Element pElement) {
      super(pElement);
      setIPAddress(XMLUtil.getAttributeNS(pElement,Namespace.NULL,"IPAddress"));
      setDNSAddress(XMLUtil.getAttributeNS(pElement,Namespace.NULL,"DNSAddress"));
   }
   public String getIPAddress() { return this.m_IPAddress; }
   public void setIPAddress(final String ipAddress) { this.m_IPAddress = ipAddress; }
   public String getDNSAddress() { return this.m_DNSAddress; }
   public void setDNSAddress(final String dnsAddress) { this.m_DNSAddress = dnsAddress; }

   @Override
   public Element createElement(final Document pDoc) {
      Element ret=super.createElement(pDoc);
      // The fields are read directly rather than through the getters, unlike in the sibling
      // classes.
      XMLUtil.setAttributeNS(ret,Namespace.NULL,"IPAddress",this.m_IPAddress);
      XMLUtil.setAttributeNS(ret,Namespace.NULL,"DNSAddress",this.m_DNSAddress);
      return ret;
   }
}
