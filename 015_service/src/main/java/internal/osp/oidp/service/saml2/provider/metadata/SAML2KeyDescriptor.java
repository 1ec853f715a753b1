/*
 * Models a SAML 2 KeyDescriptor together with its EncryptionMethod children. When built from a
 * certificate used for encryption, it works out which key management and content encryption
 * algorithms to advertise, filtered by the omit setting and the maximum AES key size. When parsed,
 * each EncryptionMethod is sorted into one of the two sets by its Algorithm URI, and OAEP details
 * are read for the two OAEP key transports. createElement writes the key management entries first
 * and the content encryption URIs after them. Both sets keep insertion order and drop entries that
 * are equal to one already present.
 */
package internal.osp.oidp.service.saml2.provider.metadata;

import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlDSig;
import internal.atlaslite.jcce.xml.w3c.XmlEnc;
import internal.osp.common.crypto.KeyUse;
import internal.osp.common.crypto.OSPKeyDescriptor;
import internal.osp.framework.OSPKeys;
import internal.osp.oidp.configuration.protocol.CFGProtocolEncryptableBase;
import internal.osp.oidp.configuration.protocol.saml2.CFGSAML2Protocol;
import internal.osp.oidp.configuration.protocol.xmlenc.CFGDigestMethod;
import internal.osp.oidp.configuration.protocol.xmlenc.CFGKeyManagementAlgorithm;
import internal.osp.oidp.configuration.protocol.xmlenc.CFGMGF;
import internal.osp.oidp.configuration.protocol.xmlenc.CFGOAEPparams;
import internal.osp.oidp.service.protocol.provider.metadata.KeyDescriptor;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SAML2KeyDescriptor extends KeyDescriptor
{
   private static final XMLBaseFactory<SAML2KeyDescriptor> FACTORY = new SAML2MDBaseFactory<SAML2KeyDescriptor>("KeyDescriptor")
   {
      @Override
      public SAML2KeyDescriptor newInstance(Element element)
      {
         return new SAML2KeyDescriptor(element);
      }
   };

   public static final XMLBaseFactory<SAML2KeyDescriptor> getFactory()
   {
      return (FACTORY);
   }

   /**
    * With TRUE, every algorithm is omitted. With XMLENC11, only algorithms that XmlEnc reports as
    * XML Encryption 1.1 are omitted. Any other value, through the default label, keeps the
    * algorithm; the position of default among the cases has no effect. A null value would throw,
    * so callers replace null first.
    */
   private static boolean omitAlg(String alg, CFGProtocolEncryptableBase.OmitEncryptionMethods omitEncMethods)
   {
      switch (omitEncMethods)
      {
      case TRUE:
         return (true);
      default:
         return (false);
      case XMLENC11:
         return (XmlEnc.is11Alg(alg));
      }
   }

   /**
    * LinkedHashSet keeps the sorted order from the constructor for output and drops duplicates.
    */
   private final Collection<CFGKeyManagementAlgorithm> m_kmAlgs = new LinkedHashSet<>();
   private Collection<String> m_ceAlgs = new LinkedHashSet<>();

   /**
    * Constructs an instance from a key.
    * @param cert an X509Certificate
    * @param use the key's use
    * @param omitEncMethods flags whether to omit certain encryption methods
    * @param securityProperties security properties
    */
   public SAML2KeyDescriptor(X509Certificate cert, KeyUse use,
         CFGProtocolEncryptableBase.OmitEncryptionMethods omitEncMethods,
         Properties securityProperties)
   {
      super(cert, "KeyDescriptor", SAML2MetadataConstants.SAML2_NS_MD, use);
      // Null is replaced with the protocol default before omitAlg runs, because a switch on a null
      // enum throws NullPointerException.
      if (omitEncMethods == null)
      {
         omitEncMethods = CFGSAML2Protocol.DEFAULT_OMIT_METADATA_ENCRYPTION_METHODS;
      }
      // Only encryption keys get EncryptionMethod entries; with TRUE nothing is added at all, and
      // signing keys never get any.
      if (getUse() == KeyUse.ENCRYPTION && omitEncMethods != CFGProtocolEncryptableBase.OmitEncryptionMethods.TRUE)
      {
         final String keyAlgorithm = getCertificate().getPublicKey().getAlgorithm();
         // Key management algorithms are only offered for RSA keys; any other key type gets
         // content encryption algorithms only.
         if ("RSA".equals(keyAlgorithm))
         {
            final List<String> rsaList = new ArrayList<>(XmlEnc.getKeyManagementAlgorithms().size());
            for (String kmAlg : XmlEnc.getKeyManagementAlgorithms())
            {
               if (XmlEnc.isRSAAlgorithm(kmAlg) && !omitAlg(kmAlg, omitEncMethods))
               {
                  rsaList.add(kmAlg);
               }
            }
            // The list is sorted before it is added so the insertion-ordered set, and therefore
            // the XML output, follows XmlEnc's comparator order.
            Collections.sort(rsaList, XmlEnc.KEY_MANAGEMENT_ALG_COMPARATOR);
            for (String rsa : rsaList)
            {
               CFGKeyManagementAlgorithm algDesc = new CFGKeyManagementAlgorithm(keyAlgorithm, rsa);
               // The XML Encryption 1.1 RSA-OAEP URI is advertised twice: once with SHA-256 digest
               // and MGF1-SHA256, then as a copy with SHA-512 and MGF1-SHA512. The copy keeps the
               // first entry in the set unchanged. Every other RSA algorithm gets a single entry
               // with no digest or MGF.
               if ("http://www.w3.org/2009/xmlenc11#rsa-oaep".equals(rsa))
               {
                  algDesc.setDigestMethod(new CFGDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256"));
                  algDesc.setMGF(new CFGMGF("http://www.w3.org/2009/xmlenc11#mgf1sha256"));
                  addKeyManagementAlgorithm(algDesc);
                  algDesc = new CFGKeyManagementAlgorithm(algDesc);
                  algDesc.setDigestMethod(new CFGDigestMethod("http://www.w3.org/2001/04/xmlenc#sha512"));
                  algDesc.setMGF(new CFGMGF("http://www.w3.org/2009/xmlenc11#mgf1sha512"));
               }
               addKeyManagementAlgorithm(algDesc);
            }
         }
         // Non-AES algorithms pass regardless of size. An AES algorithm is kept only if its exact
         // key size is at most this limit; for example, with a limit of 128 an algorithm of size
         // 256 is dropped.
         int maxCEKeySize = OSPKeys.getMaxAesKeySize(securityProperties);
         final List<String> ceList = new ArrayList<>(XmlEnc.getContentEncryptionAlgorithms().size());
         for (String alg : XmlEnc.getContentEncryptionAlgorithms())
         {
            if (!omitAlg(alg, omitEncMethods) && (!XmlEnc.isAESAlgorithm(alg) || XmlEnc.getExactKeySize(alg) <= maxCEKeySize))
            {
               ceList.add(alg);
            }
         }
         Collections.sort(ceList, XmlEnc.CONTENT_ENCRYPTION_ALG_COMPARATOR);
         setContentEncryptionAlgorithms(ceList);
      }
   }
   public SAML2KeyDescriptor(OSPKeyDescriptor key,
         CFGProtocolEncryptableBase.OmitEncryptionMethods omitEncMethods,
         Properties securityProperties)
   {
      this(key.getCertificate(), key.getUse(), omitEncMethods, securityProperties);
   }
   /**
    * EncryptionMethod elements without a defined Algorithm are ignored. Any URI that XmlEnc does
    * not recognize as key management is treated as content encryption.
    */
   private SAML2KeyDescriptor(Element element)
   {
      super(element);
      for (Element encMethod : XMLUtil.getChildElementsNS(element, SAML2MetadataConstants.ENCRYPTION_METHOD))
      {
         final String alg = XMLUtil.getAttributeNS(encMethod, Namespace.NULL, "Algorithm");
         if (StringUtil.isDefined(alg))
         {
            if (XmlEnc.isKeyManagementAlgorithm(alg))
            {
               addKeyManagementAlgorithm(parseKMAlg(encMethod, alg));
            }
            else
            {
               addContentEncryptionAlgorithm(alg);
            }
         }
      }
   }
   /**
    * The key type is "EC" when XmlEnc reports an EC algorithm and "RSA" otherwise. DigestMethod,
    * MGF and OAEPparams children are read only for the two OAEP URIs and ignored for every other
    * algorithm. OAEPparams text that fails Base64 decoding leaves the parameters unset.
    */
   private static CFGKeyManagementAlgorithm parseKMAlg(Element encMethod, String alg)
   {
      String keyAlg = "RSA";
      if (XmlEnc.isECAlgorithm(alg))
      {
         keyAlg = "EC";
      }
      CFGKeyManagementAlgorithm algDesc = new CFGKeyManagementAlgorithm(keyAlg, alg);
      if ("http://www.w3.org/2009/xmlenc11#rsa-oaep".equals(alg) || "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p".equals(alg))
      {
         Element elem = XMLUtil.getChildElementNS(encMethod, XmlDSig.DIGEST_METHOD);
         if (elem != null)
         {
            algDesc.setDigestMethod(new CFGDigestMethod(XMLUtil.getAttributeNS(elem, Namespace.NULL, "Algorithm")));
         }
         elem = XMLUtil.getChildElementNS(encMethod, XmlEnc.MGF);
         if (elem != null)
         {
            algDesc.setMGF(new CFGMGF(XMLUtil.getAttributeNS(elem, Namespace.NULL, "Algorithm")));
         }
         elem = XMLUtil.getChildElementNS(encMethod, XmlEnc.OAEP_PARAMS);
         if (elem != null)
         {
            String oaepText = XMLUtil.getText(elem);
            if (StringUtil.isDefined(oaepText))
            {
               try
               {
                  algDesc.setOAEPparams(new CFGOAEPparams(Base64Util.decode(oaepText)));
               }
               catch (IllegalArgumentException ex)
               {
               }
            }
         }
      }
      return (algDesc);
   }

   public Collection<? extends CFGKeyManagementAlgorithm> getKeyManagementAlgorithms()
   {
      return (CollectionUtil.unmodifiableCollection(m_kmAlgs));
   }
   public void setKeyManagementAlgorithms(Collection<? extends CFGKeyManagementAlgorithm> value)
   {
      CollectionUtil.copy(m_kmAlgs, value);
   }
   public void addKeyManagementAlgorithm(CFGKeyManagementAlgorithm algDesc)
   {
      if (algDesc != null)
      {
         m_kmAlgs.add(algDesc);
      }
   }
   /**
    * Matches by the descriptor's equals, so it removes only an entry equal to the argument, not
    * other entries that share the same URI.
    */
   public boolean removeKeyManagementAlgorithm(CFGKeyManagementAlgorithm algDesc)
   {
      return (m_kmAlgs.remove(algDesc));
   }
   /**
    * Removes every entry whose URI matches, for example both RSA-OAEP digest variants at once. It
    * returns true if at least one entry was removed, and false for an undefined argument.
    */
   public boolean removeKeyManagementAlgorithm(String alg)
   {
      boolean result = false;
      if (StringUtil.isDefined(alg))
      {
         Iterator<CFGKeyManagementAlgorithm> it = m_kmAlgs.iterator();
         while (it.hasNext())
         {
            if (alg.equals(it.next().getAlgorithm()))
            {
               it.remove();
               result = true;
            }
         }
      }
      return (result);
   }
   public Collection<? extends String> getContentEncryptionAlgorithms()
   {
      return (Collections.unmodifiableCollection(m_ceAlgs));
   }
   public void setContentEncryptionAlgorithms(Collection<? extends String> value)
   {
      CollectionUtil.copy(m_ceAlgs, value);
   }
   /**
    * Undefined values are skipped, and a URI that is already present is not added again.
    */
   public void addContentEncryptionAlgorithm(String alg)
   {
      if (StringUtil.isDefined(alg))
      {
         m_ceAlgs.add(alg);
      }
   }
   public boolean removeContentEncryptionAlgorithm(String alg)
   {
      return (m_ceAlgs.remove(alg));
   }

   /**
    * Each key management entry becomes an EncryptionMethod with optional DigestMethod, MGF and
    * Base64 OAEPparams children, each written only when non-empty. Content encryption URIs follow
    * as bare EncryptionMethod elements, matching what the parsing constructor expects.
    */
   @Override
   public Element createElement(Document doc)
   {
      final Element element = super.createElement(doc);
      for (CFGKeyManagementAlgorithm algDesc : getKeyManagementAlgorithms())
      {
         Element encMethod = XMLUtil.appendChildNS(element, SAML2MetadataConstants.ENCRYPTION_METHOD);
         XMLUtil.setAttributeNS(encMethod, Namespace.NULL, "Algorithm", algDesc.getAlgorithm());
         if (!algDesc.getDigestMethod().isEmpty())
         {
            XMLUtil.setAttributeNS(XMLUtil.appendChildNS(encMethod, XmlDSig.DIGEST_METHOD), Namespace.NULL, "Algorithm", algDesc.getDigestMethod().getAlgorithm());
         }
         if (!algDesc.getMGF().isEmpty())
         {
            XMLUtil.setAttributeNS(XMLUtil.appendChildNS(encMethod, XmlEnc.MGF), Namespace.NULL, "Algorithm", algDesc.getMGF().getAlgorithm());
         }
         if (!algDesc.getOAEPparams().isEmpty())
         {
            XMLUtil.setText(XMLUtil.appendChildNS(encMethod, XmlEnc.OAEP_PARAMS),
                  Base64Util.encode(algDesc.getOAEPparams().getParams()));
         }
      }
      for (String alg : getContentEncryptionAlgorithms())
      {
         XMLUtil.setAttributeNS(XMLUtil.appendChildNS(element, SAML2MetadataConstants.ENCRYPTION_METHOD), Namespace.NULL, "Algorithm", alg);
      }
      return (element);
   }

   /**
    * Key management descriptors are written through their own string form, while content
    * encryption URIs go under a label, both one level deeper than the base output.
    */
   @Override
   public StringBuilder buildString(StringBuilder buf, int indent)
   {
      buf = super.buildString(buf, indent);
      StringUtil.toString(buf, getKeyManagementAlgorithms(), indent+1);
      StringUtil.toStringLabeled(buf, "Content encryption algorithms", getContentEncryptionAlgorithms(), indent+1);
      return (buf);
   }
}
