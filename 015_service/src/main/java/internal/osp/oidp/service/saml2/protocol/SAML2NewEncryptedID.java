/*
 * Holds a NewID name identifier that is encrypted inline inside a samlp NewEncryptedID element.
 * The public constructor wraps a plain name ID for sending and takes the recipient certificate and
 * encryption parameters from the key descriptor. createElement then appends the NewID child and
 * encrypts it in place. Parsing objects are created through getFactory, which captures a key
 * resolver, and parse reads the NewID child through the SAML2NameID factory. getIdentifier
 * decrypts on demand before returning that child.
 */
package internal.osp.oidp.service.saml2.protocol;

import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLEncryptableObject;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlEncParameters;
import internal.osp.common.xml.w3c.LibraryKeyResolver;
import internal.osp.oidp.configuration.protocol.saml2.SAML2PConstants;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.HasXmlEncryptionParameters;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.saml2.SAML2Encryptable;
import internal.osp.oidp.service.saml2.assertion.SAML2NameID;
import internal.osp.oidp.service.saml2.assertion.SAML2NameIDType;
import internal.osp.oidp.service.saml2.provider.metadata.SAML2KeyDescriptor;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The NewEncryptedID element: an encrypted NewID name identifier.
 */
@SuppressWarnings("serial")
public final class SAML2NewEncryptedID extends SAML2Encryptable
{
   /**
    * Plain NewID, set by the outgoing constructor or by parse; it is also the object
    * getEncryptableObject hands to the encryption base class.
    */
   private SAML2NameIDType m_NameIdentifier;
   /**
    * Never null after construction, because setEncryptionParameters replaces null with default
    * parameters.
    */
   private XmlEncParameters m_encParams;

   public static XMLBaseFactory<SAML2NewEncryptedID> getFactory(final LibraryKeyResolver keyResolver,
                                                                final MeProvider meProvider,
                                                                final NIDPAuthenticationService authService,
                                                                final Properties securityProperties)
   {
      // Each call builds a new factory whose newInstance passes the captured key resolver, plus
      // the factory's provider, service and properties, to the parsing constructor.
      return new SAML2PFactoryBase<SAML2NewEncryptedID>("NewEncryptedID", meProvider, authService, securityProperties)
      {
         @Override
         public SAML2NewEncryptedID newInstance(Element e)
         {
            return new SAML2NewEncryptedID(e, keyResolver, getMeProvider(), getService(), getSecurityProperties());
         }
      };
   }

   /**
    * Constructor for an outgoing element
    */
   public SAML2NewEncryptedID(SAML2NameIDType nameID,
                              HasXmlEncryptionParameters hasXmlEncParams,
                              SAML2KeyDescriptor keysDescriptor,
                              String id,
                              NIDPAuthenticationService authService,
                              Properties securityProperties)
   {
      // keysDescriptor must be non-null, since its certificate is read before anything else
      // happens.
      super(keysDescriptor.getCertificate(), "NewEncryptedID", SAML2PConstants.SAMLP_NS, authService, securityProperties);

      // With a null name ID no NewID is set and createElement emits the element with nothing
      // encrypted.
      if (nameID != null)
         setNameIdentifier(new SAML2NameID(nameID, "NewID", SAML2PConstants.SAMLP_NS));

      // Parameters are derived from the caller's encryption settings together with the recipient's
      // key descriptor.
      setEncryptionParameters(getXmlEncParameters(hasXmlEncParams, keysDescriptor));
      return;
   }

   /**
    * standard parsing ctor
    */
   private SAML2NewEncryptedID(Element e,
                               LibraryKeyResolver keyResolver,
                               MeProvider p,
                               NIDPAuthenticationService as,
                               Properties securityProperties)
   {
      super(e, p, keyResolver, as, securityProperties);
      // Default encryption parameters
      setEncryptionParameters(null);
   }

   protected void parse(Element e)
   {
      // The NewID child is expected in the samlp namespace and is parsed with the local provider.
      setNameIdentifier((SAML2NameIDType)newInstance(e, SAML2NameID.getFactory("NewID", SAML2PConstants.SAMLP_NS, getMeProvider())));
      return;
   }

   protected XmlEncParameters getEncryptionParameters()
   {
      return m_encParams;
   }

   protected void setEncryptionParameters(XmlEncParameters x)
   {
      m_encParams = x != null ? x : new XmlEncParameters();
      return;
   }

   protected SAML2NameIDType getNameIdentifier()
   {
      return m_NameIdentifier;
   }

   protected void setNameIdentifier(SAML2NameIDType n)
   {
      m_NameIdentifier = n;
      return;
   }

   public SAML2NameIDType getIdentifier()
   {
      try
      {
         // Decryption is attempted only while the object is not yet decrypted; after that the
         // stored identifier is returned directly.
         if (!isDecrypted())
            doDecrypt();
      }
      catch (Exception e)
      {
         // Decryption failures are ignored; the current identifier is returned.
      }
      return getNameIdentifier();
   }

   protected XMLEncryptableObject getEncryptableObject()
   {
      return getNameIdentifier();
   }

   @Override
   public void validate(ValidationMessages ve)
   {
      try (ValidationMessages vs = ve.pushContext(this))
      {
         super.validate(vs);

         SAML2NameIDType nameId = getNameIdentifier();
         if (nameId == null)
            vs.addError("No NewID instance found.");

         validate(vs, nameId);
      }
      return;
   }

   @Override
   public Element createElement(Document das)
   {
      Element e = super.createElement(das);
      // The plain NewID is appended first, then found again by namespace and local name so it can
      // be encrypted where it sits.
      append(e, getNameIdentifier());

      // Encrypt the NewID child inline
      Element id = XMLUtil.getChildElementNS(e, getNamespace(), "NewID");
      // With no name identifier there is no NewID child, and the element is returned with nothing
      // encrypted.
      if (id != null)
         appendEncryption(id, getEncryptionParameters());

      return e;
   }
}
