/*
 * Builds and reads opaque SAML subject identifiers that carry an authentication source id and a
 * principal id. The encoding constructor joins the two through SubjectIdUtil and XORs the UTF-8
 * bytes with the target entity id. It encrypts them with AES-GCM under the tenant's key or the
 * shared fallback, prefixes the GCM tag length and IV, Base64Url-encodes the result and puts '_'
 * in front, capped at 256 characters. The decoding constructor undoes these steps with the same
 * entity id and tenant, trying an optional second key after the first. The getters return fields
 * set once by either constructor.
 */
package internal.osp.oidp.service.saml2;

import internal.atlaslite.jcce.crypto.CryptoException;
import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPKeys;
import internal.osp.framework.configuration.crypto.SymmetricKeyIdentifiers;
import internal.osp.framework.crypto.NoSuchKeyException;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.protocol.SubjectIdUtil;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * A class that represents an encoded and encrypted SAML subject ID that includes both the authentication source
 * identifier and a unique identifier for the principal.
 */
public class SubjectId
{
  private static final String ENC_ALG = "AES";
  private static final String ENC_XFORM = ENC_ALG + "/GCM/NoPadding";

  /**
   * Marks the encoded form. Decoding rejects any id whose first character differs, and strips it
   * before Base64Url decoding.
   */
  private static final char START_CHAR = '_';

  private final String m_id;
  private final String m_authSourceId;
  private final String m_principalId;

  public SubjectId(final NIDPPrincipal principal, final String entityId, final KeyLibrary keyLibrary)
    throws NoSuchKeyException, SAML2InvalidSubjectIdException, CryptoException, IllegalArgumentException
  {
    // The tenant id comes from the principal's service, so decoding must be given that same tenant
    // to find the same key.
    this(principal.getAuthId(), principal.getGuid(), entityId, keyLibrary, principal.getService().getTenant().getId());
  }

  public SubjectId(final String authSourceId, final String principalId, final String entityId,
                   final KeyLibrary keyLibrary, final String tenantId)
      throws NoSuchKeyException, CryptoException, IllegalArgumentException, SAML2InvalidSubjectIdException
  {
    if (!StringUtil.isDefined(authSourceId))
    {
      throw new IllegalArgumentException("Authentication source identifer may not be null or empty");
    }

    if (!StringUtil.isDefined(principalId))
    {
      throw new IllegalArgumentException("Principal identifer may not be null or empty");
    }

    if (!StringUtil.isDefined(entityId))
    {
      throw new IllegalArgumentException("Target entity identifer may not be null or empty");
    }

    if (keyLibrary == null)
    {
      throw new IllegalArgumentException("Key library may not be null");
    }

    m_authSourceId = authSourceId;
    m_principalId = principalId;

    // XORs the plaintext with the entity id bytes, cycling through them. With a 3-byte entity id,
    // data bytes 0, 3 and 6 use ebuf[0], and bytes 1 and 4 use ebuf[1]. Decoding repeats the same
    // XOR, so it needs the identical entity id to get the text back.
    byte[] subjIdData = StringUtil.toBytes(SubjectIdUtil.toSubjectId(authSourceId, principalId), StringUtil.UTF_8);
    final byte[] ebuf = StringUtil.toBytes(entityId, StringUtil.UTF_8);
    for (int i = 0, j = 0; i < subjIdData.length; i++)
    {
      subjIdData[i] ^= ebuf[j++];
      if (j >= ebuf.length)
      {
        j = 0;
      }
    }

    // Key 120 is always the one used for encryption: the tenant's own, else the shared one.
    String keyAlias = OSPKeys.constructKeyAlias(ENC_ALG, tenantId, SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_STRONGEST);
    if (!keyLibrary.containsAlias(keyAlias))
    {
      keyAlias = OSPKeys.constructKeyAlias(ENC_ALG, SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_STRONGEST);
    }
    final SecretKey identifierKey = (SecretKey) keyLibrary.getKey(keyAlias);
    if (identifierKey == null)
    {
      // If neither alias yields a key, this is an error; the id is never produced unencrypted.
      throw new NoSuchKeyException(SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_STRONGEST, ENC_ALG);
    }

    byte[] iv;
    int ivLen;
    byte[] encryptedData;
    try
    {
      final Cipher identifierCipher = Cipher.getInstance(ENC_XFORM);
      // No IV is passed, so the cipher provider chooses one. It is read back from the parameters
      // because decoding needs it to rebuild the GCMParameterSpec.
      identifierCipher.init(Cipher.ENCRYPT_MODE, identifierKey);

      final GCMParameterSpec gcmSpec = identifierCipher.getParameters().getParameterSpec(GCMParameterSpec.class);
      iv = gcmSpec.getIV();
      ivLen = gcmSpec.getTLen();

      encryptedData = identifierCipher.doFinal(subjIdData);
    }
    catch (final GeneralSecurityException | ClassCastException e)
    {
      throw new CryptoException("Unexpected error generating SAML subject identifier", e);
    }

    // The layout is one byte holding the GCM tag length in bits, then the IV, then the ciphertext
    // with its tag. A 128-bit tag is stored as the byte -128 and read back as 128 by the decoder's
    // 0xff mask.
    final byte[] cipherText = new byte[encryptedData.length + iv.length + 1];
    cipherText[0] = (byte) ivLen;
    System.arraycopy(iv, 0, cipherText, 1, iv.length);
    System.arraycopy(encryptedData, 0, cipherText, iv.length + 1, encryptedData.length);

    final StringBuilder sb = new StringBuilder(256);
    sb.append(START_CHAR).append(Base64Url.encode(cipherText));
    // The 256-character cap is checked on the final string, including the leading '_'. The decoder
    // rejects longer ids with the same limit.
    if (sb.length() > 256)
    {
      throw new SAML2InvalidSubjectIdException("Generated identifier value is too long (> 256 characters)");
    }

    m_id = sb.toString();
  }

  /**
   * Decodes an identifier made by the constructor above, reversing each step with the same entity
   * id and tenant.
   */
  public SubjectId(final String id, final String entityId, final KeyLibrary keyLibrary, final String tenantId)
      throws NoSuchKeyException, CryptoException, SAML2InvalidSubjectIdException, IllegalArgumentException
  {
    // The id's shape is checked before the arguments, so a malformed id reports
    // SAML2InvalidSubjectIdException even when the key library is null.
    if (!StringUtil.isDefined(id) || id.length() < 4)
    {
      throw new SAML2InvalidSubjectIdException("Subject identifier is null or too short");
    }
    else if (id.length() > 256)
    {
      throw new SAML2InvalidSubjectIdException("Subject identifier is too long");
    }
    else if (id.charAt(0) != START_CHAR)
    {
      throw new SAML2InvalidSubjectIdException("Subject identifier does not start with the expected character");
    }
    else if (!StringUtil.isDefined(entityId))
    {
      throw new IllegalArgumentException("Target entity identifer may not be null or empty");
    }
    else if (keyLibrary == null)
    {
      throw new IllegalArgumentException("Key library may not be null");
    }

    m_id = id;

    // Keys are tried in insertion order: the required identifier key first, then the optional
    // alternative.
    final Collection<SecretKey> ivKeys = new ArrayList<>(2);

    // Key 120, the tenant's own else the shared one as in encoding, is required; key 79 is
    // optional and only tried after it.
    String keyAlias = OSPKeys.constructKeyAlias(ENC_ALG, tenantId, SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_STRONGEST);
    if (!keyLibrary.containsAlias(keyAlias))
    {
      keyAlias = OSPKeys.constructKeyAlias(ENC_ALG, SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_STRONGEST);
    }
    final SecretKey identifierKey = (SecretKey) keyLibrary.getKey(keyAlias);
    if (identifierKey == null)
    {
      throw new NoSuchKeyException(SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_STRONGEST, ENC_ALG);
    }
    ivKeys.add(identifierKey);

    // An optional alternative key is also tried when decrypting.
    final String alternativeKeyAlias = OSPKeys.constructKeyAlias(ENC_ALG, SymmetricKeyIdentifiers.AGED_ID_ENCRYPTION_STRONGEST);
    // The alternative key is looked up only under the shared alias with no tenant, and its absence
    // is not an error.
    final SecretKey alternativeIdentifierKey = (SecretKey) keyLibrary.getKey(alternativeKeyAlias);
    if (alternativeIdentifierKey != null)
    {
      ivKeys.add(alternativeIdentifierKey);
    }

    byte[] cipherText;
    try
    {
      cipherText = Base64Url.decode(id.substring(1));
    }
    catch (final IllegalArgumentException e)
    {
      throw new SAML2InvalidSubjectIdException("Error decoding Base64", e);
    }
    // At least 16 bytes keeps the encrypted-data length (total minus the 13 header bytes)
    // positive. Shorter input would make the array size below negative.
    if (cipherText.length < 16)
    {
      throw new SAML2InvalidSubjectIdException("Decrypted subject identifier data is too short");
    }

    // The decoder always takes a 12-byte IV after the tag-length byte, so the encoded IV must be
    // 12 bytes for the offsets to line up.
    final byte[] iv = new byte[12];
    final byte[] encryptedData = new byte[cipherText.length - (iv.length + 1)];
    final int ivLen = (int) cipherText[0] & 0x000000ff;
    System.arraycopy(cipherText, 1, iv, 0, iv.length);
    System.arraycopy(cipherText, iv.length + 1, encryptedData, 0, encryptedData.length);

    byte[] decrypted = null;
    try
    {
      final Cipher identifierCipher = Cipher.getInstance(ENC_XFORM);
      final GCMParameterSpec gcmSpec = new GCMParameterSpec(ivLen, iv);
      // Each key is tried until one decrypts. A failure on a key that has a successor is
      // swallowed; a failure on the last key throws CryptoException. So decrypted is non-null once
      // the loop ends.
      for (final Iterator<SecretKey> i = ivKeys.iterator(); decrypted == null && i.hasNext(); )
      {
        identifierCipher.init(Cipher.DECRYPT_MODE, i.next(), gcmSpec);
        try
        {
          decrypted = identifierCipher.doFinal(encryptedData);
        }
        catch (final Throwable t)
        {
          if (!i.hasNext())
          {
            throw new CryptoException("Unexpected error decoding subject identifier", t);
          }
        }
      }
    }
    catch (final GeneralSecurityException e)
    {
      throw new CryptoException("Unexpected error decoding SAML subject identifier", e);
    }

    final byte[] ebuf = StringUtil.toBytes(entityId, StringUtil.UTF_8);
    // Repeats the encoder's cyclic XOR with the entity id bytes, which undoes it because XOR is
    // its own inverse.
    for (int i = 0, j = 0; i < decrypted.length; i++)
    {
      decrypted[i] ^= ebuf[j++];
      if (j >= ebuf.length)
      {
        j = 0;
      }
    }

    final String[] items = SubjectIdUtil.parse(StringUtil.toString(decrypted, StringUtil.UTF_8));
    // The decoded text must split into exactly two parts: the authentication source id, then the
    // principal id.
    if (items.length != 2)
    {
      throw new SAML2InvalidSubjectIdException("Invalid subject identifier: invalid syntax");
    }

    m_authSourceId = items[0];
    m_principalId = items[1];
  }

  /**
   * Returns the encoded subject identifier value.
   *
   * @return The encoded subject identifier value
   */
  public String getId()
  {
    return m_id;
  }

  /**
   * Returns the authentication source component of the subject identifier.
   *
   * @return The authentication source component of the subject identifier
   */
  public String getAuthSourceId()
  {
    return m_authSourceId;
  }

  /**
   * Returns the unique component or attributes of the subject identifier.
   *
   * @return The unique component or attributes of the subject identifier
   */
  public String getPrincipalId()
  {
    return (m_principalId);
  }
}
