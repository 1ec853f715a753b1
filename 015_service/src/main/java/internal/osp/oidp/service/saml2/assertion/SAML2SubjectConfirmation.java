/*
 * Models a SAML SubjectConfirmation element: a Method URI plus an optional SubjectConfirmationData
 * child. The shared FACTORY feeds the private constructor, which reads the Method attribute and
 * the child from an element. createElement writes them back in the same shape, and validate and
 * buildString walk the same two parts. Both constructors leave a method in place, defaulting to
 * the bearer URN.
 */
package internal.osp.oidp.service.saml2.assertion;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SAML2SubjectConfirmation extends XMLBase {
   /**
    * One factory instance is shared by every caller, including the Subject collection through its
    * getItemFactory.
    */
   private static final XMLBaseFactory<SAML2SubjectConfirmation> FACTORY=new SAML2BaseFactory<SAML2SubjectConfirmation>("SubjectConfirmation") {
      @Override
      public SAML2SubjectConfirmation newInstance(Element pElement) { return new SAML2SubjectConfirmation(pElement); }
   };

   public static XMLBaseFactory<SAML2SubjectConfirmation> getFactory() { return SAML2SubjectConfirmation.FACTORY; }

   private String m_Method;
   private SAML2SubjectConfirmationData m_Data;

   public SAML2SubjectConfirmation() {
      super("SubjectConfirmation",SAML2AssertionConstants.SAML_NS);
      m_Method="urn:oasis:names:tc:SAML:2.0:cm:bearer";
   }
   private SAML2SubjectConfirmation(final Element pElement) {
      super(pElement);
      // An absent Method attribute falls back to bearer through setMethod rather than being left
      // null.
      setMethod(XMLUtil.getAttributeNS(pElement,Namespace.NULL,"Method"));
      // The SubjectConfirmationData child is looked up through its own factory, and whatever comes
      // back is stored as given.
      setData(newInstance(pElement,SAML2SubjectConfirmationData.getFactory()));
   }
   public void setMethod(final String method) { this.m_Method = StringUtil.isDefined(method) ? method : "urn:oasis:names:tc:SAML:2.0:cm:bearer"; }
   public String getMethod() { return this.m_Method; }
   public void setData(final SAML2SubjectConfirmationData data) { this.m_Data = data; }
   public SAML2SubjectConfirmationData getSubjectConfirmationData() { return this.m_Data; }
   @Override
   public void validate(final ValidationMessages pMessages) {
      try (ValidationMessages vms=pMessages.pushContext(this)) {
         super.validate(vms);
         if (!StringUtil.isDefined(getMethod())) {
            vms.addError("Missing method.");
         }
         // Validation of the child goes through the inherited helper, inside the same pushed
         // context.
         validate(vms,getSubjectConfirmationData());
      }
   }

   @Override
   public Element createElement(final Document pDoc) {
      Element ret=super.createElement(pDoc);
      XMLUtil.setAttributeNS(ret,Namespace.NULL,"Method",getMethod());
      // The child is appended after the Method attribute is set, as the element's only child.
      append(ret,getSubjectConfirmationData());
      return ret;
   }
   @Override
   public StringBuilder buildString(final StringBuilder pBuilder, final int pDepth) {
      StringBuilder ret=super.buildString(pBuilder,pDepth);
      StringUtil.toString(ret,"Method",getMethod(),pDepth+1);
      StringUtil.toString(ret,getSubjectConfirmationData(),pDepth+1);
      return ret;
   }
}
