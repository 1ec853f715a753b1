package internal.osp.framework.system.tenant;

import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.LoadKeyStoreParams;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.FileBackup;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPTrustUtil;
import internal.osp.framework.TrustImpl;
import internal.osp.framework.config.OSPConfigurationCache;
import internal.osp.framework.configuration.PasswordLoader;
import internal.osp.framework.configuration.schema.CFGOKeyStore;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.configuration.schema.KeyStoreResolver;
import internal.osp.framework.crypto.OSPKeyManager;
import internal.osp.framework.handler.RequestEndpointImpl;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * This is a base class for the classes responsible for generating new private/public and secret keys to replace the old ones.
 */
abstract class TenantRollKeysBase extends RequestEndpointImpl
{
  protected static final String FIELD_INCLUDE_SIGNING_KEYS = "includeSigningKeys";
  protected static final String FIELD_INCLUDE_ENCRYPTION_KEYS = "includeEncryptionKeys";
  protected static final String FIELD_INCLUDE_CLIENT_TLS_KEYS = "includeClientTlsKeys";
  protected static final String FIELD_INCLUDE_SYMMETRIC_KEYS = "includeSymmetricKeys";
  protected static final String FIELD_INCLUDE_ASYMMETRIC_KEYS = "includeAsymmetricKeys";
  protected static final String FIELD_RESTART_TENANT = "restartTenant";

  /**
   * Client TLS rolling replaces key pairs only and never symmetric keys.
   */
  protected static final OSPKeyManager.KeyManagerOptions CLIENT_TLS_OPTIONS = new OSPKeyManager.KeyManagerOptions()
  {
    @Override
    public boolean isNoKeyPairs()
    {
      return false;
    }

    @Override
    public boolean isNoSymKeys()
    {
      return true;
    }
  };

  /**
   * Loads all enabled key stores referenced by a tenant's configuration whose uses are selected by the request parameters. Signing key stores are
   * included if {@link ParametersBase#isIncludeSigningKeys()} is set, encryption key stores if {@link ParametersBase#isIncludeEncryptionKeys()} is set,
   * and TLS key stores if both {@link ParametersBase#isIncludeClientTlsKeys()} and {@link ParametersBase#isIncludeAsymmetricKeys()} are set.
   *
   * @param params The parameters of the request
   * @param configCache The config cache used to locate the tenant's base directory when the tenant has no key store resolver
   * @param cfgTenant The tenant's config element
   * @return The loaded key stores as configured per parameter flags
   * @throws CoreRequestException If a keystore cannot be loaded
   */
  protected Collection<KeyStoreInfo> loadKeystores(ParametersBase params, OSPConfigurationCache configCache, CFGOTenant cfgTenant) throws CoreRequestException
  {
    KeyStoreResolver resolver = cfgTenant.getKeyStoreResolver();
    if (resolver == null)
      resolver = TrustImpl.newKeyStoreResolver(cfgTenant, configCache.getTenantBaseDir(cfgTenant.getId()));

    Collection<KeyStoreInfo> result = new ArrayList<>();
    Map<File, KeyStore> keystores = new HashMap<>();
    for (CFGOKeyStore kstore : cfgTenant.getKeyStores())
    {
      if (!kstore.isEnabled())
        continue;
      // A key store is skipped unless at least one of its uses is selected; TLS use counts only
      // when both client TLS and asymmetric keys are requested.
      if ((!kstore.getUses().contains(CFGOKeyStore.KeyStoreUse.SIGNING) || !params.isIncludeSigningKeys()) && (!kstore.getUses().contains(CFGOKeyStore.KeyStoreUse.ENCRYPTING) || !params.isIncludeEncryptionKeys())
          && (!kstore.getUses().contains(CFGOKeyStore.KeyStoreUse.TLS) || !params.isIncludeClientTlsKeys() || !params.isIncludeAsymmetricKeys()))
        continue;

      // A null resolved file means the store cannot be located, and it is left out of the result
      // without an error.
      File ksfile = resolver.resolveKeyStore(new File(kstore.getKeyStore()));
      if (ksfile != null)
      {
        PasswordLoader loader = OSPRequestContext.getThreadLocal().getTenant().getPasswordLoader();
        // Several config entries can point to the same file; the store is loaded once per file and
        // shared, so a change made through one entry is seen by all.
        KeyStore keyStore = keystores.get(ksfile);
        if (keyStore == null)
        {
          LoadKeyStoreParams kstoreParams;
          // The password holder is closed right after the load parameters are built, so the
          // parameters must not need it afterward.
          try (PasswordHolder keystorePass = OSPTrustUtil.getPassword(kstore.getKeyStorePassword(), loader))
          {
            kstoreParams = new LoadKeyStoreParams(ksfile, keystorePass, kstore.getType());
          }
          try
          {
            keyStore = kstoreParams.getKeyStore();
          }
          catch (KeyStoreException e)
          {
            throw new CoreRequestException("Error loading keystore " + kstore.getKeyStore(), e);
          }
          keystores.put(ksfile, keyStore);
        }
        result.add(new KeyStoreInfo(loader, kstore, ksfile, keyStore));
      }
    }

    return result;
  }

  /**
   * This method backs up each key store file and then saves the key store to it, once per file.
   *
   * @param keyStores The key stores to be saved to their separate source files
   * @param backup The backup instance to use to handle backing up files before they are written to
   * @param message The log message to which messages will be added
   * @param indent The indent level for said messages
   * @throws CoreRequestException If the save fails
   */
  protected void saveKeystores(Collection<? extends KeyStoreInfo> keyStores, FileBackup backup, LogMessageBuilder message, int indent) throws CoreRequestException
  {
    // Files, not config entries, are tracked, so a shared key store file is backed up and written
    // only once.
    Collection<File> saved = new HashSet<>();

    for (KeyStoreInfo ksInfo : keyStores)
    {
      // If we've already written to this keystore, don't do it again.
      if (saved.contains(ksInfo.getFile()))
        continue;

      StringUtil.toStringVerbose(message, "Backing up", ksInfo.getFile(), indent);
      try
      {
        // The backup is taken before the file is opened for writing, because opening it truncates
        // the old contents.
        backup.backup(ksInfo.getFile());
      }
      catch (IOException iox)
      {
        throw new CoreRequestException("Error backing up file " + ksInfo.getConfig().getKeyStore(), iox);
      }
      StringUtil.toStringVerbose(message, "Saving", ksInfo.getFile(), indent);
      // The store is written with the store password of the first entry seen for that file.
      try (OutputStream keystoreOut = new BufferedOutputStream(new FileOutputStream(ksInfo.getFile())))
      {
        try (PasswordHolder keystorePass = ksInfo.getStorePass())
        {
          ksInfo.getKeyStore().store(keystoreOut, keystorePass.getPassword());
        }
      }
      catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException rex)
      {
        throw new CoreRequestException("Error storing updated keystore " + ksInfo.getConfig().getKeyStore(), rex);
      }

      saved.add(ksInfo.getFile());
    }
  }

  /*
   * Common base providing the request parameters shared by the key rolling handlers.
   */
  protected static class ParametersBase implements OSPKeyManager.KeyManagerOptions, HasBuildString
  {
    private final boolean m_includeSigningKeys;
    private final boolean m_includeEncryptionKeys;
    private final boolean m_includeClientTlsKeys;
    private final boolean m_includeSymmetricKeys;
    private final boolean m_includeAsymmetricKeys;
    private final boolean m_restartTenant;

    /**
     * Every flag defaults to true when the request leaves it out, so a bare request rolls all key
     * kinds and restarts the tenant.
     */
    protected ParametersBase(OSPRequestContext requestContext)
    {
      this(requestContext.getBooleanParameter(FIELD_INCLUDE_SIGNING_KEYS, true), requestContext.getBooleanParameter(FIELD_INCLUDE_ENCRYPTION_KEYS, true), requestContext.getBooleanParameter(FIELD_INCLUDE_CLIENT_TLS_KEYS, true), requestContext.getBooleanParameter(FIELD_INCLUDE_SYMMETRIC_KEYS, true), requestContext.getBooleanParameter(FIELD_INCLUDE_ASYMMETRIC_KEYS, true), requestContext.getBooleanParameter(FIELD_RESTART_TENANT, true));
    }

    protected ParametersBase(boolean includeSigningKeys, boolean includeEncryptionKeys, boolean includeClientTlsKeys, boolean includeSymmetricKeys, boolean includeAsymmetricKeys, boolean restartTenant)
    {
      m_includeSigningKeys = includeSigningKeys;
      m_includeEncryptionKeys = includeEncryptionKeys;
      m_includeClientTlsKeys = includeClientTlsKeys;
      m_includeSymmetricKeys = includeSymmetricKeys;
      m_includeAsymmetricKeys = includeAsymmetricKeys;
      m_restartTenant = restartTenant;
    }

    public boolean isIncludeSigningKeys()
    {
      return m_includeSigningKeys;
    }

    public boolean isIncludeEncryptionKeys()
    {
      return m_includeEncryptionKeys;
    }

    public boolean isIncludeClientTlsKeys()
    {
      return m_includeClientTlsKeys;
    }

    public boolean isIncludeSymmetricKeys()
    {
      return m_includeSymmetricKeys;
    }

    public boolean isIncludeAsymmetricKeys()
    {
      return m_includeAsymmetricKeys;
    }

    public boolean isRestartTenant()
    {
      return m_restartTenant;
    }

    @Override
    public boolean isNoKeyPairs()
    {
      // The key manager options are taken from the asymmetric and symmetric flags; the other flags
      // only steer which stores are loaded.
      return !isIncludeAsymmetricKeys();
    }

    @Override
    public boolean isNoSymKeys()
    {
      return !isIncludeSymmetricKeys();
    }

    /*
     * (non-Javadoc)
     *
     * @see internal.atlaslite.jcce.interfaces.base.HasBuildString#buildString(java.lang.StringBuilder, int)
     */
    @Override
    public StringBuilder buildString(StringBuilder sb, int indent)
    {
      StringUtil.label(sb, "Request parameters", indent);
      StringUtil.toString(sb, "Include signing keys", isIncludeSigningKeys(), indent + 1);
      StringUtil.toString(sb, "Include encryption keys", isIncludeEncryptionKeys(), indent + 1);
      StringUtil.toString(sb, "Include client TLS keys", isIncludeClientTlsKeys(), indent + 1);
      StringUtil.toString(sb, "Include symmetric keys", isIncludeSymmetricKeys(), indent + 1);
      StringUtil.toString(sb, "Include asymmetric keys", isIncludeAsymmetricKeys(), indent + 1);
      StringUtil.toString(sb, "Restart tenant", isRestartTenant(), indent + 1);

      return sb;
    }

    @Override
    public final String toString()
    {
      return buildString(new StringBuilder(128), 0).toString();
    }
  }

  /*
   * Convey information about a key store and the file that it can be saved to.
   */
  protected static class KeyStoreInfo implements OSPKeyManager.SourceKeyStoreData
  {
    private final PasswordLoader m_passwordLoader;
    private final CFGOKeyStore m_config;
    private final File m_file;
    private final KeyStore m_keystore;

    /**
     * Create a new instance
     *
     * @param passwordLoader The password loader used to obtain the keystore and key passwords
     * @param config The config element that represents this keystore
     * @param file The file containing this keystore
     * @param keyStore The keystore itself
     */
    KeyStoreInfo(PasswordLoader passwordLoader, CFGOKeyStore config, File file, KeyStore keyStore)
    {
      m_passwordLoader = passwordLoader;
      m_config = config;
      m_file = file;
      m_keystore = keyStore;
    }

    protected PasswordLoader getPasswordLoader()
    {
      return m_passwordLoader;
    }

    public CFGOKeyStore getConfig()
    {
      return m_config;
    }

    public File getFile()
    {
      return m_file;
    }

    @Override
    public KeyStore getKeyStore()
    {
      return m_keystore;
    }

    @Override
    public String getKeystorePath()
    {
      return getFile().getAbsolutePath();
    }

    @Override
    public PasswordHolder getStorePass()
    {
      return OSPTrustUtil.getPassword(getConfig().getKeyStorePassword(), getPasswordLoader());
    }

    @Override
    public String getStoreType()
    {
      return getKeyStore().getType();
    }

    @Override
    public String getProviderName()
    {
      // Null leaves the choice of provider to the default lookup.
      return null;
    }

    @Override
    public String getKeyAlias()
    {
      return getConfig().getKeyPairAlias();
    }

    @Override
    public PasswordHolder getKeyPass()
    {
      String keyPass = getConfig().getKeyPairPassword();
      if (!StringUtil.isDefined(keyPass))
        return getStorePass();

      return OSPTrustUtil.getPassword(keyPass, getPasswordLoader());
    }
  }
}
