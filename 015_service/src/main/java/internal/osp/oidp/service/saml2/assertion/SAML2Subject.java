/*
 * Represents a SAML Subject element: one name identifier plus a collection of SubjectConfirmation
 * entries, which the inherited collection holds and builds through getItemFactory. Parsing runs
 * from getFactory's anonymous factory into the private constructor, which lets the superclass read
 * the element and then extracts the name identifier from the same element. When a document is
 * built, firstContent writes the identifier before the confirmations, while validate and
 * buildString cover the collection first and the identifier second. Each name setter swaps in a
 * whole new identifier, so only the last form set is kept.
 */
package internal.osp.oidp.service.saml2.assertion;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.ConfigXmlCollection;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.common.xml.w3c.XmlDecryptionException;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

import org.w3c.dom.Element;

public class SAML2Subject extends ConfigXmlCollection<SAML2SubjectConfirmation> {
   private final NIDPAuthenticationService m_service;
   /**
    * Every setter replaces this whole field, and it is never null after setNameIdentifier has run;
    * an instance from the public constructor holds null until a setter is called.
    */
   private SAML2NameIdentifier m_NameIdentifier;

   public static XMLBaseFactory<SAML2Subject> getFactory(final MeProvider me, final NIDPAuthenticationService service, final Properties securityProperties) {
      return new SAML2BaseFactory<SAML2Subject>("Subject",service,securityProperties) {
         @Override
         public SAML2Subject newInstance(final Element pElement) {
            // The me value comes from the enclosing call, while the service and security
            // properties are read back from the base factory they were handed to.
            return new SAML2Subject(pElement,me,getService(),getSecurityProperties());
         }
      };
   }

   public SAML2Subject(final NIDPAuthenticationService service) {
      super("Subject",SAML2AssertionConstants.SAML_NS);
      this.m_service = service;
   }
   private SAML2Subject(final Element pElement, final MeProvider me, final NIDPAuthenticationService service, final Properties securityProperties) {
      super(pElement,securityProperties);
      // This must be assigned before the next line, because the getService() call there reads this
      // field.
      this.m_service = service;
      setNameIdentifier(SAML2NameIdentifier.create(pElement,me,getService(),getSecurityProperties()));
   }

   protected NIDPAuthenticationService getService() { return this.m_service; }
   protected XMLBaseFactory<SAML2SubjectConfirmation> getItemFactory() { return SAML2SubjectConfirmation.getFactory(); }

   /**
    * A null argument becomes a freshly created identifier, so clearing leaves an empty holder in
    * place rather than null.
    */
   protected void setNameIdentifier(final SAML2NameIdentifier nameIdentifier) { this.m_NameIdentifier=nameIdentifier != null ? nameIdentifier : SAML2NameIdentifier.create(); }
   protected SAML2NameIdentifier getNameIdentifier() { return this.m_NameIdentifier; }

   public SAML2BaseID getBaseID() { return getNameIdentifier().getBaseID(); }
   public SAML2NameID getNameID() throws XmlDecryptionException { return getNameIdentifier().getNameID(); }
   public void setBaseID(final SAML2BaseID baseID) {
      if (baseID != null) {
         setNameIdentifier(SAML2NameIdentifier.create(baseID));
      } else {
         // Passing null clears any earlier BaseID, NameID or EncryptedID alike.
         setNameIdentifier(null);
      }
   }
   public void setNameID(final SAML2NameID nameID) {
      if (nameID != null) {
         // This replaces any BaseID or EncryptedID set earlier, because the holder keeps only one
         // form.
         setNameIdentifier(SAML2NameIdentifier.create(nameID));
      } else {
         setNameIdentifier(null);
      }
   }
   public void setNameID(final SAML2EncryptedID encryptedID) {
      if (encryptedID != null) {
         setNameIdentifier(SAML2NameIdentifier.create(encryptedID));
      } else {
         setNameIdentifier(null);
      }
   }
   public Collection<? extends SAML2SubjectConfirmation> getSubjectConfirmation() { return getValues(); }
   public void addSubjectConfirmation(final SAML2SubjectConfirmation subjectconfirmation) { addValue(subjectconfirmation); }

   @Override
   public void validate(final ValidationMessages pMessages) {
      // Messages from the collection and from the identifier are recorded under this element's
      // context, which try-with-resources closes even if validation throws.
      try (ValidationMessages vms=pMessages.pushContext(this)) {
         super.validate(vms);
         SAML2Subject.this.validate(vms,getNameIdentifier());
      }
   }
   @Override
   protected void firstContent(Element pElement) {
      // The identifier is appended before super.firstContent adds the confirmations, which matches
      // the SAML schema order of identifier first, then SubjectConfirmation.
      SAML2Subject.this.append(pElement,getNameIdentifier());
      super.firstContent(pElement);
   }
   @Override
   public StringBuilder buildString(final StringBuilder pBuilder, final int pDepth) {
      StringBuilder ret=super.buildString(pBuilder,pDepth);
      // The identifier is printed one level deeper than the element, after the collection's own
      // text.
      StringUtil.toString(ret,getNameIdentifier(),pDepth+1);
      return ret;
   }
}
