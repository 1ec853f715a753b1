package internal.osp.oidp.service.saml2.provider.metadata;

import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.QName;

/**
 * Namespaces and names of SAML metadata.
 */
public final class SAML2MetadataConstants
{
   /** SAML 2.0 metadata namespace, bound to the "md" prefix. */
   public static final Namespace SAML2_NS_MD = Namespace.get("urn:oasis:names:tc:SAML:2.0:metadata", "md");

   /** SAML 1.x metadata profile namespace (SAML 1.x source ID extension), bound to "saml1md". */
   public static final Namespace SAML1_NS_MD = Namespace.get("urn:oasis:names:tc:SAML:profiles:v1metadata", "saml1md");

   /** The EncryptionMethod child of a KeyDescriptor. */
   public static final QName ENCRYPTION_METHOD = new QName("EncryptionMethod", SAML2_NS_MD);

   /**
    * Holds only constants. The private constructor prevents instances.
    */
   private SAML2MetadataConstants()
   {
   }
}
