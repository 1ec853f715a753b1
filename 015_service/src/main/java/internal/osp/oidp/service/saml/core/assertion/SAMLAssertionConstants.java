/*
 * Holds the SAML 1.0 assertion vocabulary as string constants: the assertion namespace with its
 * "saml" prefix, element and attribute local names, fixed version values, and the URIs for
 * authentication methods and subject confirmation methods. Other classes in this package use these
 * names when building or parsing assertion XML; for example, SAMLAttributeBase writes
 * AttributeName and AttributeNamespace with them. The public URI constants are built by joining
 * the private prefixes with a suffix, so changing a prefix changes every URI built from it.
 */
package internal.osp.oidp.service.saml.core.assertion;

import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.NamespacePrefix;
import internal.atlaslite.jcce.xml.w3c.NamespaceURI;

public class SAMLAssertionConstants {
   /**
    * Base URN for the assertion namespace; adding "assertion" gives
    * "urn:oasis:names:tc:SAML:1.0:assertion".
    */
   private static final String SAML1               = "urn:oasis:names:tc:SAML:1.0:";
   /**
    * Prefix for authentication method identifiers; for example, SAML1_AM + "password" gives
    * "urn:oasis:names:tc:SAML:1.0:am:password".
    */
   private static final String SAML1_AM            = "urn:oasis:names:tc:SAML:1.0:am:";
   /**
    * Prefix for the subject confirmation method identifiers in the SAML_CONF_ constants below.
    */
   private static final String SAML1_CM            = "urn:oasis:names:tc:SAML:1.0:cm:";
   /**
    * Prefix for authentication methods named by an RFC number, with the number appended directly
    * after the colon.
    */
   private static final String IETF_RFC            = "urn:ietf:rfc:";
   private static final NamespacePrefix SAML_NS_PREFIX      = NamespacePrefix.get("saml");

   /**
    * Default namespace for assertion elements built in code; SAMLAttribute's two-argument
    * constructor uses it, and SAMLAttributeBase uses its URI string as the default attribute
    * namespace.
    */
   public static final Namespace SAML_NS             = Namespace.get(NamespaceURI.get(SAML1+"assertion"), SAML_NS_PREFIX);


   /**
    * Local names of assertion elements, without the namespace prefix.
    */
   public static final String ELM_SAML_ASSERTION = "Assertion";
   public static final String ELM_SAML_CONDITIONS = "Conditions";
   public static final String ELM_SAML_CONDITION = "Condition";
   public static final String ELM_SAML_AUDRESCOND = "AudienceRestrictionCondition";
   public static final String ELM_SAML_AUD = "Audience";
   public static final String ELM_SAML_AUTHSTATEMENT = "AuthenticationStatement";
   public static final String ELM_SAML_ATTRSTATEMENT = "AttributeStatement";
   public static final String ELM_SAML_NAMEIDENTIFIER = "NameIdentifier";
   public static final String ELM_SAML_SUBJECT = "Subject";
   public static final String ELM_SAML_SUBJECTLOC = "SubjectLocality";
   public static final String ELM_SAML_SUBCONF = "SubjectConfirmation";
   public static final String ELM_SAML_CONFDATA = "SubjectConfirmationData";
   public static final String ELM_SAML_CONFMETH = "ConfirmationMethod";
   public static final String ELM_SAML_ATTRDES = "AttributeDesignator";
   public static final String ELM_SAML_ATTRIBUTE = "Attribute";
   public static final String ELM_SAML_ATTRVAL = "AttributeValue";
   public static final String ELM_SAML_ADVICE = "Advice";

   /**
    * Local names of XML attributes on assertion elements; SAMLAttributeBase reads and writes
    * AttributeName and AttributeNamespace in the null namespace.
    */
   public static final String ATTR_SAML_MAJVER = "MajorVersion";
   public static final String ATTR_SAML_MINVER = "MinorVersion";
   public static final String ATTR_SAML_ASID = "AssertionID";
   public static final String ATTR_SAML_IINST = "IssueInstant";
   public static final String ATTR_SAML_ISSUER = "Issuer";
   public static final String ATTR_SAML_NBEFORE = "NotBefore";
   public static final String ATTR_SAML_NONORAFTER = "NotOnOrAfter";
   public static final String ATTR_SAML_AUTHINST = "AuthenticationInstant";
   public static final String ATTR_SAML_AUTHMETHOD = "AuthenticationMethod";
   public static final String ATTR_SAML_RESOURCE = "Resource";
   public static final String ATTR_SAML_NAME = "Name";
   public static final String ATTR_SAML_ATTRNAME = "AttributeName";
   public static final String ATTR_SAML_ATTRNS = "AttributeNamespace";
   public static final String ATTR_SAML_NAMEQUAL = "NameQualifier";
   public static final String ATTR_SAML_NAMEFORMAT = "Format";
   public static final String ATTR_SAML_XSITYPE = "type";
   public static final String ATTR_SAML_IPADDR = "IPAddress";
   public static final String ATTR_SAML_DNSADDR = "DNSAddress";

   /**
    * Values for MajorVersion and MinorVersion, together giving version 1.0.
    */
   public static final String ATTR_SAML_MAJVER_VAL = "1";
   public static final String ATTR_SAML_MINVER_VAL = "0";
   public static final String ATTR_SAML_NAMEFORMAT_X509 = "#X509SubjectName";
   public static final String ATTR_SAML_STRINGTYPE = "string";

   /**
    * Authentication method URIs; each is one of the prefixes above plus a fixed suffix.
    */
   public static final String ATTR_SAML_AUTHMETHOD_PASSWORD = SAML1_AM+"password";
   public static final String ATTR_SAML_AUTHMETHOD_KERBEROS = IETF_RFC+"1510";
   public static final String ATTR_SAML_AUTHMETHOD_SECURE_REMOTE_PASSWORD = IETF_RFC+"2945";
   public static final String ATTR_SAML_AUTHMETHOD_HARDWARE_TOKEN = SAML1_AM+"HardwareToken";
   public static final String ATTR_SAML_AUTHMETHOD_TLS_CERT = IETF_RFC+"2246";
   public static final String ATTR_SAML_AUTHMETHOD_X509 = SAML1_AM+"X509-PKI";
   public static final String ATTR_SAML_AUTHMETHOD_PGP = SAML1_AM+"PGP";
   public static final String ATTR_SAML_AUTHMETHOD_SPKI = SAML1_AM+"SPKI";
   public static final String ATTR_SAML_AUTHMETHOD_XKMS = SAML1_AM+"XKMS";
   public static final String ATTR_SAML_AUTHMETHOD_XML_DIGITAL_SIG = IETF_RFC+"3075";
   public static final String ATTR_SAML_AUTHMETHOD_UNSPECIFIED = SAML1_AM+"unspecified";

   /**
    * Subject confirmation method URIs, all under the SAML1_CM prefix.
    */
   public static final String SAML_CONF_HOK = SAML1_CM+"holder-of-key";
   public static final String SAML_CONF_SV = SAML1_CM+"sender-vouches";
   public static final String SAML_CONF_AFCT = SAML1_CM+"artifact";
   public static final String SAML_CONF_AFCT_DEP = SAML1_CM+"artifact-01";
   public static final String SAML_CONF_BER = SAML1_CM+"bearer";
}
