package internal.osp.framework.configuration;

import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Comparator;

import javax.security.auth.x500.X500Principal;

/**
 * The field of a TLS client certificate that is matched against a configured subject value, with
 * the comparison rule of each field.
 */
public enum TlsClientAuthCertField
   implements
      XMLEnum<TlsClientAuthCertField>
   {
   /**
    * No field is matched.
    */
   NONE("none", String.CASE_INSENSITIVE_ORDER),
   /**
    * The subject distinguished name, compared in canonical form.
    */
   SUBJECT_DN("subjectDN", new DnComparator()),
   /**
    * A DNS name of the subject alternative names, compared ignoring case.
    */
   SAN_DNS("sanDNS", String.CASE_INSENSITIVE_ORDER),
   /**
    * A URI of the subject alternative names, compared exactly.
    */
   SAN_URI("sanURI", Comparator.<String>naturalOrder()),
   /**
    * An IP address of the subject alternative names, compared as addresses.
    */
   SAN_IP("sanIP", new IpComparator()),
   /**
    * An e-mail address of the subject alternative names, compared ignoring case.
    */
   SAN_EMAIL("sanEmail", String.CASE_INSENSITIVE_ORDER);

   /**
    * The string representation used in the XML.
    */
   private final String m_xml;

   /**
    * Compares a configured value with a value of the certificate.
    */
   private final Comparator<String> m_comparator;

   /**
    * The comparator is the matching rule of the field; the XML string is what configuration files
    * hold.
    */
   TlsClientAuthCertField(String xml, Comparator<String> comparator)
      {
      m_xml = xml;
      m_comparator = comparator;
      }

   /**
    * Gets the comparator that decides whether a configured value matches a certificate value of
    * this field. Null values sort first, so a null only matches a null.
    *
    * @return The comparator.
    */
   public Comparator<String> getComparator()
      {
      // A null sorts before any string and two nulls are equal. The wrapped comparators call
      // methods on their arguments, so they rely on this wrapper never to pass them a null.
      return Comparator.nullsFirst(m_comparator);
      }

   @Override
   public TlsClientAuthCertField fromXml(String value)
      {
      return XMLEnumImpl.fromXml(value, this);
      }

   public String toXml()
      {
      return m_xml;
      }

   @Override
   public TlsClientAuthCertField[] enumValues()
      {
      return values();
      }

   /**
    * Compares distinguished names in their canonical form; names that do not parse are compared
    * as text ignoring case.
    */
   private static final class DnComparator
      implements
         Comparator<String>
      {
      @Override
      public int compare(String first, String second)
         {
         try
            {
            // The canonical form lowercases and normalises spacing, so "CN=Foo, O=Bar" matches
            // "cn=foo,o=bar".
            return new X500Principal(first).getName(X500Principal.CANONICAL)
               .compareTo(new X500Principal(second).getName(X500Principal.CANONICAL));
            }
         catch (IllegalArgumentException e)
            {
            // When either name does not parse, both fall back to text, so an unparsable configured
            // name can still match an identical certificate string.
            return first.compareToIgnoreCase(second);
            }
         }
      }

   /**
    * Compares IP addresses by their bytes, so that different spellings of an address match;
    * values that are not literal addresses are compared as text ignoring case.
    */
   private static final class IpComparator
      implements
         Comparator<String>
      {
      @Override
      public int compare(String first, String second)
         {
         byte[] firstAddress = toAddress(first);
         byte[] secondAddress = toAddress(second);
         // A literal address and a value that is not a literal address are compared as text, and
         // then they only match when the text is the same.
         if (firstAddress == null || secondAddress == null)
            {
            return first.compareToIgnoreCase(second);
            }
         // The bytes are compared in order, so "::1" matches "0:0:0:0:0:0:0:1"; a 4 byte address
         // never equals a 16 byte one.
         return Arrays.compare(firstAddress, secondAddress);
         }

      private static byte[] toAddress(String value)
         {
         String text = value.trim();
         // Only literal addresses are accepted, so no name lookup takes place.
         if (!text.matches("[0-9.]+") && text.indexOf(':') < 0)
            {
            return null;
            }
         try
            {
            return InetAddress.getByName(text).getAddress();
            }
         catch (UnknownHostException | SecurityException e)
            {
            // A value that cannot be parsed gives null, and the caller then compares the values as
            // text.
            return null;
            }
         }
      }
   }
