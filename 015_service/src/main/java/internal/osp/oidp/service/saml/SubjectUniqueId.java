package internal.osp.oidp.service.saml;

import internal.atlaslite.jcce.crypto.CryptoException;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.configuration.crypto.SymmetricKeyIdentifiers;
import internal.osp.framework.crypto.NoSuchKeyException;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;

/**
 * A subject unique identifier, represented externally as an opaque string value that is encrypted and signed
 * by the service crypto provider.
 * <p>
 * The internal representation is a <em>textual</em> string that decomposes into these values, delimited by '#'
 * with escape character '\':
 * </p>
 * <ul>
 *   <li>issuer id: The identifier for the issuer</li>
 *   <li>name: The value name</li>
 *   <li>name format: The format for the name (optional)</li>
 *   <li>name qualifer: An additional qualifier to the name (optional)</li>
 * </ul>
 */
public class SubjectUniqueId implements HasBuildString
{
  private final static char ESCAPE = '\\', DELIM = '#';

  /**
   * Create a SubjectUniqueId from an opaque value
   * @param service the service whose crypto provider decrypts the value
   * @param opaqueValue the opaque value
   * @return a properly configured SubjectUniqueId
   * @throws CoreException if the value cannot be decrypted or lacks issuer or name
   */
  public static SubjectUniqueId fromOpaqueValue(NIDPAuthenticationService service, String opaqueValue) throws CoreException
  {
    // The opaque value is decoded as standard Base64 here, but getOpaqueValue writes it with
    // Base64Url; a round trip only works if Base64Util.decode accepts the URL-safe alphabet.
    byte [] plainBytes;
    try
    {
      // Decode and decrypt the opaque value; an error in this step is either an internal error or an error from a tampered token
      plainBytes = service.getTenant().getCryptoProvider().verifyAndDecrypt(
          Base64Util.decode(opaqueValue));
    }
    catch (IllegalArgumentException | NoSuchKeyException | InvalidKeyException
           | CryptoException | NoSuchAlgorithmException exception)
    {
      throw new CoreException(
          new LoggableMessage("Error creating subject unique identifier from opaque value", Level.SEVERE), exception);
    }

    Collection<String> parts = new ArrayList<>(4);
    String plainString = StringUtil.toUTF8String(plainBytes);
 
    // Split the string on unescaped delimiters, removing the escape characters.
    boolean escaped = false; // whether the next character is taken literally
    StringBuilder part = new StringBuilder(128); // current part
    for (int i = 0; i < plainString.length(); i++)
    {
      char currentChar = plainString.charAt(i);
      if (escaped)
      {
        part.append(currentChar);
        escaped = false;
      }
      else if (currentChar == ESCAPE && i + 1 < plainString.length())
      {
        // The escape itself is dropped; the following character is taken literally
        escaped = true;
      }
      else if (currentChar == DELIM)
      {
        // Store the current part and reset for the next part, without the delimiter itself
        parts.add(part.toString());
        part.setLength(0);
      }
      else
      {
        part.append(currentChar);
      }
    }
    // Append any content in the final part
    if (part.length() > 0)
    {
      parts.add(part.toString());
    }

    // Now check the values in the collected parts
    String issuerId = null, name = null, nameFormat = null, nameQualifier = null;
    Iterator<String> partIter = parts.iterator();
    if (partIter.hasNext()) issuerId = partIter.next();
    if (partIter.hasNext()) name = partIter.next();
    if (partIter.hasNext()) nameFormat = partIter.next();
    if (partIter.hasNext()) nameQualifier = partIter.next();
    // Issuer and name are mandatory
    if (!StringUtil.isDefined(issuerId) || !StringUtil.isDefined(name))
    {
      // Both empty and missing values are rejected, so the check matches the one in the
      // constructor.
      throw new CoreException(
          new LoggableMessage("Invalid subject unique identifier value: missing issuer or name", Level.SEVERE));
    }

    return new SubjectUniqueId(service, issuerId, name, nameFormat, nameQualifier);
  }

  
  private final NIDPAuthenticationService m_service;
  private final String m_issuerId, m_name, m_nameFormat, m_nameQualifier;

  public SubjectUniqueId(NIDPAuthenticationService service, String issuerId, String name,
                               String nameFormat, String nameQualifier)
  {
    // The only required parts are issuer id and name
    if (!StringUtil.isDefined(issuerId)) throw new IllegalArgumentException("Missing issuer identifier");
    if (!StringUtil.isDefined(name)) throw new IllegalArgumentException("Missing subject identifier");
    
    m_service = service;
    m_issuerId = issuerId;
    m_name = name;
    // Empty format and qualifier values are normalized with notEmpty, so getOpaqueValue's
    // isDefined checks omit them.
    m_nameFormat = StringUtil.notEmpty(nameFormat);
    m_nameQualifier = StringUtil.notEmpty(nameQualifier);
  }

  protected NIDPAuthenticationService getService()
  {
    return m_service;
  }

  /**
   * Return the "opaque value" contents, as the string encrypted and signed by the service crypto provider.
   *
   * @return the unique ID as an opaque, encrypted string value in URL-safe Base64
   * @throws CoreException if the value cannot be encrypted
   */
  public String getOpaqueValue() throws CoreException
  {
    StringBuilder issuerPart = new StringBuilder(256);
    
    // Only the delimiter is escaped here; decoding depends on escapeCharacter also escaping the
    // escape character itself, otherwise a backslash in a value would change the meaning of the
    // next character.
    issuerPart.append(StringUtil.escapeCharacter(getIssuerId(), ESCAPE, DELIM));
    issuerPart.append(DELIM);

    issuerPart.append(StringUtil.escapeCharacter(getName(), ESCAPE, DELIM));
    // The delimiter after the name is always written, so a value without a format or qualifier
    // ends in "#", and that trailing empty part is dropped when decoding.
    issuerPart.append(DELIM);
    
    if (StringUtil.isDefined(getNameFormat()))
    {
      issuerPart.append(StringUtil.escapeCharacter(getNameFormat(), ESCAPE, DELIM));
    }

    if (StringUtil.isDefined(getNameQualifier()))
    {
      // When a qualifier is present but no format is, this gives "iss#name##qual", which decodes
      // back into an empty format.
      issuerPart.append(DELIM); // separator needed only when a qualifier follows
      issuerPart.append(StringUtil.escapeCharacter(getNameQualifier(), ESCAPE, DELIM));
    }

    byte [] utf8Bytes = StringUtil.toUTF8Bytes(issuerPart);
    byte [] encryptedContents;
    try
    {
      // The two numeric arguments are passed to the crypto provider unchanged; fromOpaqueValue
      // relies on verifyAndDecrypt accepting whatever this call produces.
      encryptedContents = getService().getTenant().getCryptoProvider().encryptAndSign(utf8Bytes, SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_STRONGEST, SymmetricKeyIdentifiers.RESERVED_ID_SIGNING_STRONGEST);
    }
    catch (NoSuchKeyException | InvalidKeyException | CryptoException | NoSuchAlgorithmException exception)
    {
      throw new CoreException(new LoggableMessage("Error generating unique principal identifier from subject",
                                                  Level.SEVERE), exception);
    }

    return Base64Url.encode(encryptedContents);
  }

  /**
   * @return the issuerId
   */
  public String getIssuerId()
  {
    return m_issuerId;
  }

  /**
   * @return the name ID string value
   */
  public String getName()
  {
    return m_name;
  }

  /**
   * The name format of the ID, or null for default.
   * @return a URI string describing the type of the value, or null
   */
  public String getNameFormat()
  {
    return m_nameFormat;
  }

  /**
   * The qualifier scoping the namespace of the name identifier.
   * @return null, or the qualifier of the domain in which the subject identifier is located
   */
  public String getNameQualifier()
  {
    return m_nameQualifier;
  }

  
  // -- String Building ---------------------------------------------------------------------------------------------------------

  @Override
  public StringBuilder buildString(StringBuilder buffer, int indent)
  {

    StringUtil.toStringSimpleClass(buffer, this, indent);
    StringUtil.toString(buffer, "Issuer", getIssuerId(), indent + 1);
    StringUtil.toString(buffer, "Name", getName(), indent + 1);
    StringUtil.toString(buffer, "Name format", getNameFormat(), indent + 1);
    StringUtil.toString(buffer, "Name qualifier", getNameQualifier(), indent + 1);

    return buffer;
  }

  @Override
  public final String toString()
  {
    return buildString(new StringBuilder(512), 0).toString();
  }

}
