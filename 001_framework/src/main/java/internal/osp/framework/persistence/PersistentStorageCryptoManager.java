package internal.osp.framework.persistence;

import internal.atlaslite.jcce.crypto.CryptoException;
import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.jose.SingleAlgValidator;
import internal.atlaslite.jcce.jose.SingleSecretKeySelector;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwa.JWDecryptionException;
import internal.atlaslite.jcce.jwe.GenericJWE;
import internal.atlaslite.jcce.jwe.GenericJWEFactory;
import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.util.RandomUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPKeys;
import internal.osp.framework.configuration.crypto.SymmetricKeyIdentifiers;
import internal.osp.framework.configuration.persistence.PersistentStorage;

import java.io.IOException;
import java.security.Key;
import java.text.MessageFormat;
import java.util.Properties;

import javax.crypto.SecretKey;

/**
 * Manages encryption and decryption operations for values in persistent storage.
 */
public class PersistentStorageCryptoManager
{
  /**
   * Constructs a new instance to support the specified tenant.
   *
   * @param tenantId   The id of the tenant.
   * @param keys       The key library.
   * @param properties The general properties, if any.
   * @param storage    The underlying storage.
   * @return The instance.
   * @throws IllegalArgumentException If the storage or the key library is not specified.
   * @throws CoreInitializationException       If an error occurs while creating the instance.
   */
  public static PersistentStorageCryptoManager newInstance(final String tenantId, final KeyLibrary keys, final Properties properties, final PersistentStorage storage) throws CoreInitializationException
  {
    // Storage is checked before the key library, so a call missing both reports the storage.
    if (storage == null)
    {
      throw new IllegalArgumentException("Storage not specified.");
    }
    if (keys == null)
    {
      throw new IllegalArgumentException("KeyLibrary not specified.");
    }
    // Checked IO and crypto failures from the constructor, including from the marker check, are
    // wrapped so callers handle a single initialization exception type.
    try
    {
      return new PersistentStorageCryptoManager(tenantId, keys, properties, storage);
    }
    catch (final IOException | CryptoException exception)
    {
      throw new CoreInitializationException("Error initializing persistent storage crypto manager.", exception);
    }
  }

  /**
   * Create a new instance.
   *
   * @param tenantId   The id of the tenant.
   * @param keys       The key library.
   * @param properties The general properties, if any.
   * @param storage    The underlying storage.
   * @throws IOException        If an error occurs while creating the instance.
   * @throws CryptoException    If an error occurs while creating the instance.
   */
  private PersistentStorageCryptoManager(final String tenantId, final KeyLibrary keys, final Properties properties, final PersistentStorage storage) throws IOException, CryptoException
  {
    m_tenantId = tenantId;
    m_keys = keys;
    m_storage = storage;
    // Get the maximum permitted content encryption key size.
    final Object maxKeySizeValue = (properties == null) ? null : properties.get("AESMaxKeySize");
    Integer maxKeySize = (maxKeySizeValue == null) ? null : Integer.valueOf(maxKeySizeValue.toString().trim());
    if (maxKeySize == null)
    {
      maxKeySize = 256;
    }
    // Determine the content encryption algorithm
    final String contentAlg;
    // Any size other than 192 or 256 falls through to 128, so an unknown value such as 512 selects
    // A128GCM instead of failing.
    switch (maxKeySize)
    {
      case 128:
      default:
        contentAlg = "A128GCM";
        break;

      case 192:
        contentAlg = "A192GCM";
        break;

      case 256:
        contentAlg = "A256GCM";
        break;
    }
    m_contentAlg = contentAlg;
    // With tenant "t1" the marker name is "pscm.t1.primary.value".
    m_markerValueName = MessageFormat.format(MARKER_VALUE_NAME_TEMPLATE, tenantId);
    // Determine if keys have rolled
    m_didKeysRoll = checkForRolledKeys();
  }

  /**
   * The id of the tenant.
   *
   * @return The tenant's id.
   */
  protected String getTenantId()
  {
    return m_tenantId;
  }

  /**
   * The key library.
   *
   * @return The key library.
   */
  protected KeyLibrary getKeys()
  {
    return m_keys;
  }

  /**
   * The content encryption algorithm.
   *
   * @return The algorithm.
   */
  protected String getContentAlg()
  {
    return m_contentAlg;
  }

  /**
   * The underlying storage.
   *
   * @return The storage.
   */
  protected PersistentStorage getStorage()
  {
    return m_storage;
  }

  /**
   * The name of the marker value.
   *
   * @return The name.
   */
  protected String getMarkerValueName()
  {
    return m_markerValueName;
  }

  /**
   * Checks to determine if the keys have rolled since the crypto manager was last instantiated.
   *
   * @return An indication if the keys rolled.
   * @throws IOException If an error occurs during check.
   * @throws CryptoException  If an error occurs during check.
   */
  private TernaryValue checkForRolledKeys() throws IOException, CryptoException
  {
    // Get marker data
    final String markerData = getStorage().getStringValue(getMarkerValueName());
    if (StringUtil.isDefined(markerData))
    {
      // Attempt to decrypt with current keys
      try
      {
        // Key strength 120 selects the current key set and 79 the previous set, as used throughout
        // this class.
        decryptValue(markerData, SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_STRONGEST);
        // NOTE: This is the main execution path.
        //       This is where most invocations should terminate.
        return TernaryValue.FALSE;
      }
      catch (final JWDecryptionException exception)
      {
        // Unable to decrypt with current keys, now trying previous keys
        if (getKey(SymmetricKeyIdentifiers.AGED_ID_ENCRYPTION_STRONGEST) == null)
        {
          // No previous keys are available, so the state of the keys cannot be
          // determined. Re-generate the marker and report the state as undefined.
          getStorage().setValue(getMarkerValueName(), createMarker());
          return TernaryValue.UNDEFINED;
        }
        else
        {
          // Have previous keys, try to decrypt with those
          try
          {
            // A marker that only the previous keys can decrypt means the keys changed since it was
            // written; it is rewritten with the current keys so the next start reports FALSE.
            decryptValue(markerData, SymmetricKeyIdentifiers.AGED_ID_ENCRYPTION_STRONGEST);
            // The keys rolled
            getStorage().setValue(getMarkerValueName(), createMarker());
            return TernaryValue.TRUE;
          }
          catch (final JWValidationException | JSONParseException exception2)
          {
            // Handled below
          }
        }
      }
      catch (final JWValidationException | JSONParseException exception)
      {
        // A malformed or invalid marker, as opposed to a wrong key, is treated as fatal rather
        // than regenerated.
        throw new CryptoException("Error validating marker data.", exception);
      }
      // It is most likely the case where the decryption was unsuccessful with the latest keys
      // and unsuccessful with the old keys, but it could be the case where an error occured
      // decrypting with the old keys.  In any case, the state of the keys isn't discernible.
      // Stash a new marker to avoid having to go through this logic again.
      getStorage().setValue(getMarkerValueName(), createMarker());
      return TernaryValue.UNDEFINED;
    }
    else
    {
      // Store the marker
      getStorage().setValue(getMarkerValueName(), createMarker());
      // No marker yet, as on first start for this tenant, counts as not rolled; a marker is
      // written so later starts have something to test.
      return TernaryValue.FALSE;
    }
  }

  /**
   * Creates a new marker representation
   *
   * @return The marker data.
   * @throws CryptoException If an error occurs while creating the marker.
   */
  private String createMarker() throws CryptoException
  {
    // The marker is 32 random bytes, Base64url encoded and encrypted with the current keys; only
    // whether it decrypts matters, not its content.
    return encryptValue(Base64Url.encode(RandomUtil.generateRandomByteArray(MARKER_SIZE)));
  }

  /**
   * Gets an indication if the keys rolled since this object was initially instantiated.
   *
   * @return <code>TRUE</code> if the keys rolled; <code>FALSE</code> if not; <code>UNDEFINED</code> if unknown.
   */
  public TernaryValue didKeysRoll()
  {
    return m_didKeysRoll;
  }

  /**
   * Encrypts the specified plaintext value.
   *
   * @param plaintextValue The plaintext value.
   * @return The encrypted value.
   * @throws CryptoException If an error occurs while encrypting.
   */
  public String encryptValue(final String plaintextValue) throws CryptoException
  {
    // Encryption always uses the current key set; the previous set is only ever used to decrypt.
    final SecretKey encryptionKey = getKey(SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_STRONGEST);
    if (encryptionKey == null)
    {
      throw new IllegalStateException("Encryption key unavailable.");
    }
    final GenericJWE jwe = GenericJWEFactory.getInstance().newInstance();
    try
    {
      // Direct key agreement: the secret key is used as the content encryption key, so no key is
      // wrapped into the token.
      jwe.setKeyManagement("dir", (Key)null);
      jwe.setCEK(getContentAlg(), encryptionKey);
      jwe.setRawPayload(StringUtil.toUTF8Bytes(plaintextValue));
      return jwe.getCompactSerialization();
    }
    catch (final JWValidationException | IllegalStateException | IOException exception)
    {
      throw new CryptoException("Error encrypting data.", exception);
    }
  }

  /**
   * Decrypts the specified ciphertext value.
   *
   * @param encryptedValue The ciphertext value.
   * @return The plaintext value.
   * @throws CryptoException If an error occurs while decrypting.
   */
  public String decryptValue(final String encryptedValue) throws CryptoException
  {
    // Null or empty input is rejected as an argument error before any key lookup.
    if (!StringUtil.isDefined(encryptedValue))
    {
      throw new IllegalArgumentException("No encrypted data.");
    }
    try
    {
      return decryptValue(encryptedValue, SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_STRONGEST);
    }
    catch (final JWDecryptionException e0)
    {
      // Unable to decrypt with current keys, now trying previous keys but
      // not storing any additional marker data at this point
      if (getKey(SymmetricKeyIdentifiers.AGED_ID_ENCRYPTION_STRONGEST) == null)
      {
        throw new CryptoException("Error decrypting data.", e0);
      }
      else
      {
        try
        {
          return decryptValue(encryptedValue, SymmetricKeyIdentifiers.AGED_ID_ENCRYPTION_STRONGEST);
        }
        catch (final JWValidationException | JSONParseException e1)
        {
          throw new CryptoException("Error decrypting data.", e1);
        }
      }
    }
    catch (final JWValidationException | JSONParseException exception0)
    {
      throw new CryptoException("Error decrypting data.", exception0);
    }
  }

  /**
   * Generate a new encrypted value if necessary and possible.
   * This method can be used to get re-encrypted data.  If there is no previous set of keys available,
   * or the data cannot be decrypted with it, this method will attempt to decrypt the data with the
   * current set and return the original passed ciphertext value.
   * If the data can be decrypted with the previous set of keys, a new encrypted ciphertext value will be returned.
   *
   * @param encryptedValue The encrypted value.
   * @return The re-encrypted value.
   * @throws CryptoException If an error occurs while re-encrypting.
   */
  public String updateEncryptedValue(final String encryptedValue) throws CryptoException
  {

    // Values that decrypt with the previous keys are re-encrypted with the current ones; this is
    // how stored data migrates after a roll.
    if (getKey(SymmetricKeyIdentifiers.AGED_ID_ENCRYPTION_STRONGEST) != null)
    {
      try
      {
        final String plaintextValue = decryptValue(encryptedValue, SymmetricKeyIdentifiers.AGED_ID_ENCRYPTION_STRONGEST);
        return encryptValue(plaintextValue);
      }
      catch (JWDecryptionException e)
      {
        // Not encrypted with the previous keys; checked against the current keys below
      }
      catch (JWValidationException | JSONParseException e1)
      {
        throw new CryptoException("Error decrypting data.", e1);
      }
    }
    // no previous keys, or no rolling required

    try
    {
      // Confirms the value is readable with the current keys and returns it unchanged, avoiding a
      // needless rewrite.
      decryptValue(encryptedValue, SymmetricKeyIdentifiers.RESERVED_ID_ENCRYPTION_STRONGEST);
      return encryptedValue;
    }
    catch (Throwable e2)
    {
      throw new CryptoException("Error decrypting data.", e2);
    }
  }

  /**
   * Decrypts the specified ciphertext value.
   *
   * @param encryptedValue The ciphertext value.
   * @param keyStrength    The key strength that should be used to decrypt the value.
   * @return The plaintext value.
   * @throws JWDecryptionException      If an error occurs while decrypting.
   * @throws JWValidationException If an error occurs while validating the value.
   * @throws JSONParseException    If an error occurs while decrypting.
   */
  private String decryptValue(final String encryptedValue, final int keyStrength) throws JWDecryptionException, JWValidationException, JSONParseException
  {
    final SecretKey decryptionKey = getKey(keyStrength);
    if (decryptionKey == null)
    {
      throw new IllegalStateException("Encryption key unavailable.");
    }

    // The validator accepts only the "dir" algorithm, matching how encryptValue produces tokens.
    final GenericJWE jwe = GenericJWEFactory.getInstance().newInstance(encryptedValue,
      new SingleAlgValidator("dir"),
      new SingleSecretKeySelector(decryptionKey));
    return StringUtil.toUTF8String(jwe.getRawPayload());
  }

  /**
   * Gets the key for the specified strength.
   *
   * @param keyStrength The key strength.
   * @return The key, if any.
   */
  private SecretKey getKey(final int keyStrength)
  {
    // A tenant-specific alias is tried first; the tenant-independent alias of the same strength is
    // the fallback.
    final String tenantAlias = OSPKeys.constructKeyAlias("AES", getTenantId(), keyStrength);
    SecretKey key = (SecretKey)getKeys().getKey(tenantAlias);
    // No key for the specific tenant, falling back to the key that supports any tenant
    if (key == null)
    {
      final String alias = OSPKeys.constructKeyAlias("AES", keyStrength);
      key = (SecretKey)getKeys().getKey(alias);
    }

    // Null when neither alias exists; callers treat that as no key for this strength.
    return key;
  }

  /**
   * The id of the tenant.
   */
  private final String m_tenantId;
  /**
   * The key library.
   */
  private final KeyLibrary m_keys;
  /**
   * The content encryption algorithm.
   */
  private final String m_contentAlg;
  /**
   * The underlying storage.
   */
  private final PersistentStorage m_storage;
  /**
   * The name of the marker value.
   */
  private final String m_markerValueName;
  /**
   * Indicates if the keys have rolled.
   */
  private final TernaryValue m_didKeysRoll;
  /**
   * The template used to construct the name of the marker value.
   */
  private static final String MARKER_VALUE_NAME_TEMPLATE = "pscm.{0}.primary.value";
  /**
   * The size of the marker data (in bytes).
   */
  private static final int MARKER_SIZE = 32;
}
