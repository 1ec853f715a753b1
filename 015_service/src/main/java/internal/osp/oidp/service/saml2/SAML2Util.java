/*
 * Guesses a SAML NameID format URN for a subject name by testing it in a fixed order: plain email
 * address, LDAP distinguished name, domain-qualified Windows name, Kerberos principal. The first
 * test that matches decides. A null or undefined name, or one that matches no test, gets the
 * unspecified format.
 */
package internal.osp.oidp.service.saml2;

import internal.atlaslite.jcce.util.StringUtil;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

public abstract class SAML2Util
{
  private SAML2Util()
  {
  }

  public static String guessNameFormat(final String name)
  {
    String ret = null;
    if (StringUtil.isDefined(name))
    {
      if (name.indexOf('@') > 0)
      {
        try
        {
          final InternetAddress address = new InternetAddress(name, true);
          // Only a single bare address counts. A group, or an address with a display name such as
          // "Bob <bob@host>", falls through to the later checks.
          if (!address.isGroup() && !StringUtil.isDefined(address.getPersonal()))
          {
            final String addrString = address.getAddress();
            // A slash in the local part keeps names like host/name@REALM out of the email format,
            // leaving them for the later tests.
            if (addrString.substring(0, addrString.indexOf('@')).indexOf('/') < 0)
            {
              ret = "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress";
            }
          }
        }
        catch (final AddressException e)
        {
          // ignore, try again
        }
      }

      if (ret == null)
      {
        try
        {
          final LdapName ldapName = new LdapName(name);
          // @todo: further reduce false positives here?
          ret = "urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName";
        }
        catch (final InvalidNameException e)
        {
          // ignore, try again
        }
      }

      if (ret == null)
      {
        // Check for Windows domain-qualified name.
        final int indexBS = name.indexOf('\\');
        if (indexBS > 0 && name.indexOf('\\', indexBS + 1) < 0)
        {
          ret = "urn:oasis:names:tc:SAML:1.1:nameid-format:WindowsDomainQualifiedName";
        }
      }

      if (ret == null)
      {
        // Check for Kerberos principal-realm format.
        if (name.indexOf('@') > 0 && name.indexOf('<') < 0 && name.indexOf('>') < 0)
        {
          // Kerberos format is "username@REALM".
          ret = "urn:oasis:names:tc:SAML:2.0:nameid-format:kerberos";
        }
      }
    }

    return (ret != null) ? ret : "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";
  }
}
