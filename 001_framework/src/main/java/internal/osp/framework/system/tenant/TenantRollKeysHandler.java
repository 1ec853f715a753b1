package internal.osp.framework.system.tenant;

import internal.atlaslite.jcce.crypto.HmacAlgorithm;
import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.net.content.MultipartFormData;
import internal.atlaslite.jcce.net.headers.HttpContentType;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.LoadKeyStoreParams;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.FileBackup;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPKeys;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.OSPTrustUtil;
import internal.osp.framework.UIResponder;
import internal.osp.framework.config.OSPConfigurationCache;
import internal.osp.framework.config.SystemConfiguration;
import internal.osp.framework.configuration.PasswordLoader;
import internal.osp.framework.configuration.crypto.SymmetricKeyIdentifiers;
import internal.osp.framework.configuration.schema.CFGOKeyStore;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.crypto.OSPKeyManager;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.HasRequiredAuthorization;
import internal.osp.framework.handler.TenantEndpointData;
import internal.osp.framework.handler.TenantEndpointDataSpecifier;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.system.SetConfigurationUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.crypto.SecretKey;

/**
 * The endpoint <code>PUT rollkeys</code> handler.
 */
public class TenantRollKeysHandler
	extends TenantRollKeysBase
{
	/*
	 * JavaDoc inherited.
	 */
	@Override
	public EndpointData getEndpointData() { return(ENDPOINT); }

	/**
	 * Determine if a keystore contains secret keys.
	 * 
	 * @param keystoreInfo	The keystore.
	 * @param tenantConfig	The tenant.
	 * @return	<code>true</code> if the keystore has any secret keys.
	 * @throws CoreRequestException
	 */
	private static boolean hasSecretKeys(KeyStoreInfo keystoreInfo, CFGOTenant tenantConfig)
		throws CoreRequestException
	{
		try (PasswordHolder keyPass = keystoreInfo.getKeyPass())
		{
			// Signing keystores are checked against the signing index set. Every other use is
			// checked against the encryption index set.
			Collection<Integer> indexes = (keystoreInfo.getConfig().getUse() == CFGOKeyStore.KeyStoreUse.SIGNING) ?
											SymmetricKeyIdentifiers.SIGNING_INDEXES :
											SymmetricKeyIdentifiers.ENCRYPTION_INDEXES;

			boolean haveKeys = false;

			// The keys are matched case-insensitively, so an alias built by constructKeyAlias
			// matches the stored alias whatever case the keystore kept. The value holds the alias
			// exactly as stored, and that is what getKey is given.
			Map<String, String> mapAlias = new TreeMap<>(StringUtil.CS_CASE_IGNORE_COMPARATOR);

			for (String alias : Collections.list(keystoreInfo.getKeyStore().aliases()))
				mapAlias.put(alias, alias);

			if (keystoreInfo.getConfig().getUse() == CFGOKeyStore.KeyStoreUse.SIGNING)
			{
				// The HashSet removes algorithms that appear in both the tenant list and the
				// defaults, so no alias pair is looked up twice.
				Collection<HmacAlgorithm> algorithms = new HashSet<>();
				algorithms.addAll(tenantConfig.getMACAlgorithms());
				algorithms.addAll(OSPKeys.DEFAULT_MAC_ALGORITHMS);

				for(Iterator<Integer> itIndex = indexes.iterator(); !haveKeys && itIndex.hasNext(); )
				{
					int index = itIndex.next();

					for(Iterator<HmacAlgorithm> itAlg = algorithms.iterator(); !haveKeys && itAlg.hasNext(); )
					{
						HmacAlgorithm alg = itAlg.next();

						String keyAlias = OSPKeys.constructKeyAlias(alg, tenantConfig.getId(), index);
						if (mapAlias.containsKey(keyAlias))
						{
							// The tenant-specific alias is tried first. If it exists, the continue
							// skips the shared alias for this algorithm, even when the entry found
							// is not a secret key. The loops stop as soon as one secret key is
							// found.
							haveKeys = (keystoreInfo.getKeyStore().getKey(mapAlias.get(keyAlias), keyPass.getPassword()) instanceof SecretKey);
							continue;
						}

						// This is the shared alias without the tenant id, checked only when no
						// tenant-specific alias exists for this algorithm and index.
						keyAlias = OSPKeys.constructKeyAlias(alg, index);
						if (mapAlias.containsKey(keyAlias))
							haveKeys = (keystoreInfo.getKeyStore().getKey(mapAlias.get(keyAlias), keyPass.getPassword()) instanceof SecretKey);
					}
				}
			}
			else // KeyStoreUse.ENCRYPTING
			{
				// The case-ignoring TreeSet treats names that differ only in case as one
				// algorithm, so each is checked once.
				Collection<String> algorithms = new TreeSet<String>(StringUtil.CS_CASE_IGNORE_COMPARATOR);
				algorithms.addAll(tenantConfig.getEncryptionAlgorithms());
				algorithms.addAll(OSPKeys.DEFAULT_ENC_ALGORITHMS);

				for(Iterator<Integer> itIndex = indexes.iterator(); !haveKeys && itIndex.hasNext(); )
				{
					int index = itIndex.next();

					for(Iterator<String> itAlg = algorithms.iterator(); !haveKeys && itAlg.hasNext(); )
					{
						String alg = itAlg.next();

						// The rules match the signing branch: tenant alias first, then the shared
						// alias, and stop on the first secret key.
						String keyAlias = OSPKeys.constructKeyAlias(alg, tenantConfig.getId(), index);
						if (mapAlias.containsKey(keyAlias))
						{
							haveKeys = (keystoreInfo.getKeyStore().getKey(mapAlias.get(keyAlias), keyPass.getPassword()) instanceof SecretKey);
							continue;
						}

						keyAlias = OSPKeys.constructKeyAlias(alg, index);
						if (mapAlias.containsKey(keyAlias))
							haveKeys = (keystoreInfo.getKeyStore().getKey(mapAlias.get(keyAlias), keyPass.getPassword()) instanceof SecretKey);
					}
				}
			}

			// This is false when no candidate alias exists or when every matching entry is not a
			// secret key, for example a key pair.
			return(haveKeys);
		}
		catch(GeneralSecurityException gse)
		{
			throw new CoreRequestException("Error examining keys in keystore " + keystoreInfo.getConfig().getKeyStore(), gse);
		}
	}

	/**
	 * Create private key derived keys in a keystore.
	 * 
	 * @param keystoreInfo	The info on/of the keystore.
	 * @param parameters	The parameters for rolling keys.
	 * @param tenantConfig	The tenant configuration.
	 * @param logger	The logger.
	 * @param indent	The indentation level.
	 * @throws CoreRequestException
	 */
	private void createDerivedKeys(KeyStoreInfo keystoreInfo, Parameters parameters, CFGOTenant tenantConfig,
								   LogMessageBuilder logger, int indent)
		throws CoreRequestException
	{
		StringUtil.labelTerse(logger, "Instantiate in keystore private-key derived symmetric keys for rolling",
							  indent);

		StringUtil.toStringTerse(logger, "Keystore", keystoreInfo.getFile(), indent + 1);
		StringUtil.toStringTerse(logger, "Use", keystoreInfo.getConfig().getUse(), indent + 1);

		OSPKeyManager km = null;

		try (PasswordHolder keyPass = keystoreInfo.getKeyPass())
		{
			// The key password holder is closed when this block ends, so the manager gets it only
			// while it is being built.
			km = new OSPKeyManager(tenantConfig.getId(), keystoreInfo.getKeyStore(),
								   keystoreInfo.getFile().getAbsolutePath(), keyPass,
								   keystoreInfo.getConfig().getUses(), logger.asCommonLogger(indent + 1));
		}
		catch(GeneralSecurityException gse)
		{
			throw new CoreRequestException("Error attempting to instantiate derived secret keys in keystore " +
										   keystoreInfo.getConfig().getKeyStore(),
										   XdasOutcome.XDAS_OUT_INVALID_INPUT, gse);
		}

		// The derived keys come from the keystore's configured key pair alias.
		km.setAlias(keystoreInfo.getConfig().getKeyPairAlias());
		km.setOptions(parameters);
    	// The keystore acts as its own source of keys for the transfer.
    	km.setSourceKeyStoreData(keystoreInfo);
    	try
    	{
    		km.execute(OSPKeyManager.Command.TRANSFERKEYS);
    	}
    	catch(IllegalArgumentException iae)
    	{
			// An IllegalArgumentException from the manager is reported as invalid input, using its
			// own message.
			throw new CoreRequestException(iae.getMessage(),
	    		   						   XdasOutcome.XDAS_OUT_INVALID_INPUT);
    	}
		catch(GeneralSecurityException | IOException ex)
		{
			throw new CoreRequestException("Error attempting to instantiate derived secret keys in keystore " +
						   				   keystoreInfo.getConfig().getKeyStore(), ex);
		}
	}

	/**
	 * Automatically roll keystore keys.
	 * 
	 * @param parameters	The command parameters.
	 * @param keystoreInfos	All applicable keystores used by the tenant.
	 * @param tenantConfig	The tenant configuration.
	 * @param logger	The logger.
	 * @param indent	Indentation level.
	 * @throws CoreRequestException
	 */
	private void autoRoll(Parameters parameters,
						  Collection<? extends KeyStoreInfo> keystoreInfos,
						  CFGOTenant tenantConfig, LogMessageBuilder logger, int indent)
		throws CoreRequestException
	{
		for(KeyStoreInfo keystoreInfo : keystoreInfos)
		{
			// The use label is built only when terse logging is on. Signing is the fallback label.
			if (logger.isLoggableTerse())
			{
				String use = "signing";
				if (keystoreInfo.getConfig().getUse() == CFGOKeyStore.KeyStoreUse.ENCRYPTING)
					use = "encryption";
				else if (keystoreInfo.getConfig().getUse() == CFGOKeyStore.KeyStoreUse.TLS)
					use = "TLS client";

				StringUtil.labelTerse(logger, "Roll " + use + " keys in " + keystoreInfo.getFile(),
									  indent);
			}

			OSPKeyManager km;
			try (PasswordHolder keyPass = keystoreInfo.getKeyPass())
			{
				km = new OSPKeyManager(tenantConfig.getId(), keystoreInfo.getKeyStore(),
									   keystoreInfo.getFile().getAbsolutePath(), keyPass,
									   keystoreInfo.getConfig().getUses(), logger.asCommonLogger(indent + 1));
			}
			catch(GeneralSecurityException gse)
			{
				throw new CoreRequestException("Error creating key manager instance for keystore " +
											   keystoreInfo.getConfig().getKeyStore(), gse);
			}

			// The alias is set only when asymmetric keys are included. Otherwise, the manager gets
			// no key pair alias.
			if (parameters.isIncludeAsymmetricKeys())
				km.setAlias(keystoreInfo.getKeyAlias());

			// TLS keystores always use the fixed CLIENT_TLS_OPTIONS. The request's include flags
			// apply only to signing and encryption keystores.
			if (keystoreInfo.getConfig().getUse() != CFGOKeyStore.KeyStoreUse.TLS)
				km.setOptions(parameters);
			else
				km.setOptions(CLIENT_TLS_OPTIONS);

			try
			{
				km.execute(OSPKeyManager.Command.ROLLKEYS);
			}
			catch(IllegalArgumentException iae)
			{
				// Here an IllegalArgumentException maps to insufficient input, not invalid input
				// as in createDerivedKeys.
				throw new CoreRequestException(iae.getMessage(),
	    		   						   XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT);
			}
			catch(GeneralSecurityException | IOException gse)
			{
				throw new CoreRequestException("Error rolling keys in " + keystoreInfo.getConfig().getKeyStore(),
											   gse);
			}
		}
	}

	/**
	 * Automatically rolling keys based on supplied source keystore.
	 * 
	 * @param parameters	The command parameters.
	 * @param keystoreInfos	All applicable keystores used by the tenant.
	 * @param tenantConfig	The tenant configuration.
	 * @param logger	The logger.
	 * @param indent	Indentation level.
	 * @throws CoreRequestException
	 */
	private void rollFromSource(Parameters parameters,
								Collection<? extends KeyStoreInfo> keystoreInfos,
								CFGOTenant tenantConfig, LogMessageBuilder logger, int indent)
		throws CoreRequestException
	{
		for(KeyStoreInfo keystoreInfo : keystoreInfos)
		{
			// The signing alias is the default. Encryption and TLS keystores replace it with their
			// own field.
			String keyAlias = parameters.getSigningKeyAlias();

			String use = "signing";
			if (keystoreInfo.getConfig().getUse() == CFGOKeyStore.KeyStoreUse.ENCRYPTING)
			{
				use = "encryption";
				keyAlias = parameters.getEncryptionKeyAlias();
			}
			else if (keystoreInfo.getConfig().getUse() == CFGOKeyStore.KeyStoreUse.TLS)
			{
				use = "TLS client";
				keyAlias = parameters.getTlsKeyAlias();
			}

			StringUtil.labelTerse(logger, "Roll " + use + " keys", indent);
			StringUtil.toStringTerse(logger, "Target keystore", keystoreInfo.getFile(), indent + 1);

			// Each target keystore needs its own alias. A missing one fails the whole request
			// before that keystore is changed.
			if (!StringUtil.isDefined(keyAlias))
			{
				String errmsg = "Missing replacement key alias for " + use;
				StringUtil.messageTerse(logger, errmsg, indent + 1);
				throw new CoreRequestException(errmsg, XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT);
			}

			OSPKeyManager km;
			try (PasswordHolder keyPass = keystoreInfo.getKeyPass())
			{
				km = new OSPKeyManager(tenantConfig.getId(), keystoreInfo.getKeyStore(),
									   keystoreInfo.getFile().getAbsolutePath(), keyPass,
									   keystoreInfo.getConfig().getUses(), logger.asCommonLogger(indent + 1));
			}
			catch(GeneralSecurityException gse)
			{
				throw new CoreRequestException("Error creating key manager instance for keystore " +
											   keystoreInfo.getConfig().getKeyStore(), gse);
			}

			if (parameters.isIncludeAsymmetricKeys())
				km.setAlias(keystoreInfo.getKeyAlias());

			// A new source is built for each keystore, so each one gets the alias for its use. All
			// of them share the same uploaded keystore and passwords.
			km.setSourceKeyStoreData(new ReplacementKeyStoreInfo(OSPRequestContext.getThreadLocal().
																 getTenant().getPasswordLoader(),
																 parameters, keyAlias));

			if (keystoreInfo.getConfig().getUse() != CFGOKeyStore.KeyStoreUse.TLS)
				km.setOptions(parameters);
			else
				km.setOptions(CLIENT_TLS_OPTIONS);

			try
			{
				km.execute(OSPKeyManager.Command.ROLLKEYS);
			}
			catch(IllegalArgumentException iae)
			{
				throw new CoreRequestException(iae.getMessage(),
	    		   						   XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT);
			}
			catch(GeneralSecurityException | IOException gse)
			{
				throw new CoreRequestException("Error rolling keys in " + keystoreInfo.getConfig().getKeyStore(),
											   gse);
			}
		}
	}

	/**
	 * Roll the tenant's keys.
	 * 
	 * @param parameters	The parameters for rolling keys.
	 * @param activeConfig	The active configuration. 
	 * @param tenantConfig	The tenant configuration, to determine applicable keystores.
	 * @param logger	The logger.
	 * @param indent	Indentation level.
	 * @return	A configuration backup that can be used to reverse the establishment and updates.
	 * @throws CoreRequestException
	 */
	private FileBackup rollKeys(Parameters parameters, OSPConfigurationCache activeConfig,
								CFGOTenant tenantConfig, LogMessageBuilder logger, int indent)
		throws CoreRequestException
	{
		final Collection<KeyStoreInfo> keystoreInfos = loadKeystores(parameters, activeConfig, tenantConfig);

		for(KeyStoreInfo keystoreInfo : keystoreInfos)
		{
			// TLS keystores are skipped. A signing or encryption keystore with no secret key yet
			// gets derived keys first, so the roll below has symmetric keys to replace.
			if ((keystoreInfo.getConfig().getUse() != CFGOKeyStore.KeyStoreUse.TLS) && (!hasSecretKeys(keystoreInfo, tenantConfig)))
				createDerivedKeys(keystoreInfo, parameters, tenantConfig, logger, indent);
		}

		// A null keystore means the request uploaded none. Keys are then rolled in place.
		// Otherwise, replacement keys come from the uploaded keystore.
		if (parameters.getKeystore() == null)
			autoRoll(parameters, keystoreInfos, tenantConfig, logger, indent);
		else
			rollFromSource(parameters, keystoreInfos, tenantConfig, logger, indent);

		// The backup is created only after every roll has succeeded. A failure earlier leaves
		// configBackup null in handle, so nothing is restored.
		final FileBackup configBackup = new FileBackup();

		saveKeystores(keystoreInfos, configBackup, logger, indent);

		return(configBackup);
	}

	/*
	 * JavaDoc inherited.
	 */
	@Override
	public void handle()
		throws CoreRequestException
	{
		// This is true only between stopping the tenant and a successful start. The catch block
		// uses it to decide whether to try starting the tenant again.
		boolean restartNeeded = false;
		OSPRequestContext context = OSPRequestContext.getThreadLocal();
		OSPTenant tenant = context.getTenant();
		FileBackup configBackup = null;
		SystemConfiguration desiredConfig = null;

		try
		{
			final OSPConfigurationCache desiredConfigs = SetConfigurationUtil.getConfigCache();
			desiredConfig = desiredConfigs.get(OSPConfigurationCache.Configuration.CURRENT);

			Parameters params;
				// This logger writes to the tenant's logging. It is closed before the tenant is
				// stopped.
				try (LogMessageBuilder logger = new LogMessageBuilder(Level.FINER, Level.FINEST, tenant.getLogging()))
				{
					StringUtil.messageTerse(logger, "Roll tenant cryptographic keys", 0);
					StringUtil.toStringTerse(logger, "Tenant", context.getTenantId(), 1);

					// Form-urlencoded is passed as the default type. A request with no content
					// type is parsed from the URL form, without a keystore.
					MediaType contentType = context.getContentType(MediaType.APPLICATION_FORM_URLENCODED);
					if (contentType == MediaType.APPLICATION_FORM_URLENCODED)
						params = new Parameters(context);
					else if (contentType == MediaType.MULTIPART_FORMDATA)
					{
						// Multipart requests must carry a body. An empty one is rejected before
						// parsing.
						if (!context.existsContentData())
							throw new CoreRequestException("No content supplied",
														   XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT);

						params = new Parameters(MultipartFormData.fromStream(context.getContentDataInputStream(),
																			new HttpContentType(context.getRequest().
																												 getHeader("Content-Type"))));
					}
					else
					{
						// The 415 status marks a content type this endpoint does not accept.
						throw new CoreRequestException("Unsupported content type", XdasOutcome.XDAS_OUT_INVALID_INPUT,
													   415);
					}

					StringUtil.toStringVerbose(logger, "Parameters", params, 1);

					// The backup is stored before any restart, so a failed restart can still
					// restore the keystore files.
					configBackup = rollKeys(params, desiredConfigs, tenant.getTenantConfiguration(), logger, 1);

					if (params.isRestartTenant())
					{
						StringUtil.messageTerse(logger, "Stopping tenant", 1);
					}
				}

				if (params.isRestartTenant())
				{
					// Once the tenant is stopped, restartNeeded records that a restart is owed.
					// The messages now go to the system logger, because the tenant may not be able
					// to log.
					tenant.stop(false);
					restartNeeded = true;
					try (LogMessageBuilder logger = new LogMessageBuilder(Level.FINER, Level.FINEST, OSPLogging.getLogger()))
					{
						StringUtil.messageTerse(logger, "Continuing roll tenant cryptographic keys request", 0);
						StringUtil.messageTerse(logger, "Restarting tenant", 1);
					}
					// The tenant's entry is read from the current configuration. If it is missing,
					// the request fails, and the restart in the catch block is skipped by the same
					// null check.
					CFGOOSP.TenantConfig tenantConfig = desiredConfig.getSystem().getTenantConfig(tenant.getId());
					if (tenantConfig == null)
						throw new CoreExceptionWithOutcome("Tenant configuration not found.", XdasOutcome.XDAS_OUT_SERVICE_ERROR);
					// Marking everything dirty makes the new start reload the whole tenant
					// configuration, including the keystores just rolled.
					tenantConfig.getConfig().markAllDirty();
					OSPContext.getOSPContext().setConfig(desiredConfig);
					tenant.startTenant();
					// Clearing the flag after a successful start stops the catch block from
					// starting the tenant a second time.
					restartNeeded = false;
				}

			UIResponder.noContentResponse();
		}
		catch(Throwable t)
		{
			// Every failure, including a failed restart, comes here. Restore runs first, and the
			// restart attempt follows it.
			try (LogMessageBuilder logger = new LogMessageBuilder(Level.SEVERE, OSPLogging.getLogger()))
			{
				StackUtil.logThrowable(logger, "Roll tenant keys failed", t, 0);
				StringUtil.message(logger, "Attempting to undo any changes", 1);
				if (configBackup != null)
				{
					try
					{
						configBackup.restore();
					}
					catch(IOException ioe)
					{
						StackUtil.logThrowable(logger, "Failed to restore backup", ioe, 1);
						// If the restore fails, this new exception replaces the original, and no
						// restart is attempted.
						throw new CoreRequestException("Roll tenant keys failed; unable to fully restore previous configuration",
													   XdasOutcome.XDAS_OUT_INVALID_INPUT, ioe);
					}
				}

				if (restartNeeded)
					StringUtil.messageTerse(logger, "Attempting to restart tenant", 1);
			}

			// The restart is best effort. Its own failure is swallowed so the original error is
			// the one reported.
			if (restartNeeded && (desiredConfig.getSystem().getTenantConfig(tenant.getId()) != null))
			{
				try
				{
					tenant.startTenant();
				}
				catch(Throwable tt)
				{
					// Ignore failure
				}
			}

			// Request exceptions are rethrown unchanged. Outcome exceptions are wrapped so they
			// keep their outcome. Anything else is reported as invalid input.
			if (t instanceof CoreRequestException)
				throw((CoreRequestException)t);
			else if (t instanceof CoreExceptionWithOutcome)
				throw new CoreRequestException((CoreExceptionWithOutcome)t);
			else
				throw new CoreRequestException("Roll tenant keys failed", XdasOutcome.XDAS_OUT_INVALID_INPUT, t);
		}
		finally
		{
			// The backup is closed on success and on failure. In the failure case this happens
			// after any restore.
			if (configBackup != null)
			{
				try
				{
					configBackup.close();
				}
				catch(IOException ioe)
				{
					// The context still gives the tenant's logging here, even if the tenant was
					// stopped.
					StackUtil.logThrowable("Error removing configuration backup", ioe, context.getTenant().getLogging());
				}
			}
		}
	}

	/**
	 * Description of the roll keys command.
	 */
	private static final String TENANT_ROLL_KEYS_DESCRIPTION = "Roll cryptographic keys for tenant ''{0}''";

	/**
	 * The endpoint data for the roll keys command.
	 */
	private static final EndpointData ENDPOINT =
		new TenantEndpointData(new TenantEndpointDataSpecifier().setName("rollkeys").
													   setTaxonomy(XdasTaxonomy.XDAS_AE_MODIFY_SERVICE_CONFIG).
													   setEventName("RollKeys").
													   setEventDescription(TENANT_ROLL_KEYS_DESCRIPTION).
													   setRequiredAuthorization(HasRequiredAuthorization.ADMINISTRATORS).
													   setAllowedMethods(HttpUtil.HttpMethod.PUT).
													   setUserRequest(false));

	private static final String FIELD_KEYSTORE = "keystore";
	private static final String FIELD_STORETYPE = "storetype";
	private static final String FIELD_STOREPASS = "storepass";
	private static final String FIELD_SIGNING_KEY_ALIAS = "signingKeyAlias";
	private static final String FIELD_ENCRYPTION_KEY_ALIAS = "encryptionKeyAlias";
	private static final String FIELD_TLS_KEY_ALIAS = "tlsKeyAlias";
	private static final String FIELD_KEYPASS = "keypass";

	/**
	 * Handler parameters.
	 */
	static class Parameters
		extends ParametersBase
	{
		/**
		 * Constructor with no specifiers.
		 * 
		 * @param context	The request context.
		 */
		Parameters(OSPRequestContext context)
		{
			// This is the URL-form case. None of the keystore fields are read, so getKeystore is
			// always null and rollKeys rolls in place.
			super(context);

			m_storeType = null;
			m_storePass = null;
			m_signingKeyAlias = null;
			m_encryptionKeyAlias = null;
			m_tlsKeyAlias = null;
			m_keyPass = null;

			// No keystore
			m_keystore = null;
		}

		/**
		 * Constructor with specifiers.
		 * 
		 * @param data	The multipart form data holding the parameters, including the keystore if
		 * 				one is provided (optional). Boolean fields default to <code>true</code>.
		 * @throws CoreRequestException
		 */
		Parameters(MultipartFormData data)
			throws CoreRequestException
		{
			// Each flag defaults to true when its field is absent or empty. See getBoolean.
			super(getBoolean(data, "includeSigningKeys"), getBoolean(data, "includeEncryptionKeys"),
				  getBoolean(data, "includeClientTlsKeys"), getBoolean(data, "includeSymmetricKeys"),
				  getBoolean(data, "includeAsymmetricKeys"), getBoolean(data, "restartTenant"));

			m_storeType = getString(data, FIELD_STORETYPE);
			m_storePass = getString(data, FIELD_STOREPASS);
			m_signingKeyAlias = getString(data, FIELD_SIGNING_KEY_ALIAS);
			m_encryptionKeyAlias = getString(data, FIELD_ENCRYPTION_KEY_ALIAS);
			m_tlsKeyAlias = getString(data, FIELD_TLS_KEY_ALIAS);
			m_keyPass = getString(data, FIELD_KEYPASS);

			// Get the keystore.
			byte[] bs = null;
			String filename = null;
			MultipartFormData.FieldValue keystore = data.getFirstFieldValue(FIELD_KEYSTORE);
			if (keystore != null)
			{
				// Only a Java keystore or an octet stream is accepted for the keystore part. Any
				// other media type gets a 415 error.
				if ((keystore.getMediaType() != MediaType.APPLICATION_X_JAVA_KEYSTORE) &&
					(keystore.getMediaType() != MediaType.APPLICATION_OCTET_STREAM))
				{
					throw new CoreRequestException("Invalid keystore field Content-Type",
											   	   XdasOutcome.XDAS_OUT_INVALID_INPUT, 415);
				}

				bs = keystore.getOctets();
				// A file name exists only for a file part. It is used later to infer the keystore
				// type.
				if (keystore instanceof MultipartFormData.FileFieldValue)
					filename = ((MultipartFormData.FileFieldValue)keystore).getFilename();
			}

			// If no keystore provided, then must not supply additional info
			KeyStore ks = null;
			// Sending any keystore-related field requires both the keystore and its password. For
			// example, signingKeyAlias alone fails with "Missing keystore". Because getKeyPass
			// falls back to the store password, a store password without a keystore fails the same
			// way.
			if (!ArrayUtil.isEmpty(bs) || StringUtil.isDefined(getStoreType()) ||
				StringUtil.isDefined(getStorePass()) ||
				StringUtil.isDefined(getSigningKeyAlias()) ||
				StringUtil.isDefined(getEncryptionKeyAlias()) ||
				StringUtil.isDefined(getTlsKeyAlias()) ||
				StringUtil.isDefined(getKeyPass()))
			{
				if (ArrayUtil.isEmpty(bs))
				{
					throw new CoreRequestException("Missing keystore", XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT);
				}

				if (!StringUtil.isDefined(getStorePass()))
				{
					throw new CoreRequestException("Missing keystore password",
												   XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT);
				}

				String type = getStoreType();
				if (!StringUtil.isDefined(type))
					type = LoadKeyStoreParams.inferType(filename);
				try
				{
					ks = KeyStore.getInstance(type);
				}
				catch(KeyStoreException kse)
				{
					throw new CoreRequestException("Invalid keystore type", XdasOutcome.XDAS_OUT_INVALID_INPUT, kse);
				}

				try(MemoryInputStream mis = new MemoryInputStream(bs))
				{
					final PasswordLoader loader = OSPRequestContext.getThreadLocal().getTenant().getPasswordLoader();
					// The store password is a spec resolved through the tenant's password loader,
					// not used as given.
					try (PasswordHolder pass = OSPTrustUtil.getPassword(getStorePass(), loader))
					{
						ks.load(mis, pass.getPassword());
					}
				}
				catch(Throwable t)
				{
					// Every load failure is reported as invalid input, including a bad type, a
					// wrong password or corrupt bytes.
					throw new CoreRequestException("Error loading keystore", XdasOutcome.XDAS_OUT_INVALID_INPUT, t);
				}
			}

			m_keystore = ks;
		}

		/**
		 * Parse a boolean field value.
		 * 
		 * @param data	The multipart form data.
		 * @param field	The name of the field to get the boolean value of.
		 * @return	The boolean value; defaults to <code>true</code>
		 */
		private static boolean getBoolean(MultipartFormData data, String field)
		{
			// An absent or empty field means true. Only "false", in any case, gives false. For
			// example, "False" gives false, while "no" and "0" give true.
			boolean bValue = true;
			MultipartFormData.FieldValue fv = data.getFirstFieldValue(field);
			if (fv != null)
			{
				String s = fv.getStringValue();
				if (StringUtil.isDefined(s))
				{
					bValue = Boolean.parseBoolean(s);

					// Any value other than "false" is treated as true
					if (!bValue && !Boolean.FALSE.toString().equalsIgnoreCase(s))
						bValue = true;
				}
			}

			return(bValue);
		}

		/**
		 * Get the specified field value as a string.
		 * 
		 * @param data	The multipart form data.
		 * @param field	The name of the field to get the value of.
		 * @return	The value as a string. Returns <code>null</code> if the field is not present.
		 */
		private static String getString(MultipartFormData data, String field)
		{
			MultipartFormData.FieldValue fv = data.getFirstFieldValue(field);

			// An empty value is turned into null, so an empty field counts as not supplied.
			return((fv != null) ? StringUtil.notEmpty(fv.getStringValue()) : null);
		}

		/**
		 * Get the specified keystore.
		 * 
		 * @return	The keystore; may be <code>null</code> if no keystore was supplied.
		 */
		public KeyStore getKeystore()
			{ return(m_keystore); }

		/**
		 * Get the supplied keystore type.
		 * 
		 * @return	The type of the supplied keystore. <code>null</code> indicates the type is inferred from the file name.
		 */
		public String getStoreType()
			{ return(m_storeType); }

		/**
		 * Get the supplied keystore password.
		 * 
		 * @return	The keystore password; may be <code>null</code> if no keystore was supplied.
		 */
		public String getStorePass()
			{ return(m_storePass); }

		/**
		 * Get the supplied key alias used as the default signing key pair.
		 * 
		 * @return	The alias of the keypair to use for default signing; may be <code>null</code>.
		 */
		public String getSigningKeyAlias()
			{ return(m_signingKeyAlias); }

		/**
		 * Get the supplied key alias used as the default encryption key pair.
		 * 
		 * @return	The alias of the keypair to use for default encryption; may be <code>null</code>.
		 */
		public String getEncryptionKeyAlias()
			{ return(m_encryptionKeyAlias); }

		/**
		 * Get the supplied key alias used as the TLS client key pair.
		 * 
		 * @return	The alias of the keypair to use for TLS client; may be <code>null</code>.
		 */
		public String getTlsKeyAlias()
			{ return(m_tlsKeyAlias); }

		/**
		 * Get the supplied keypass.
		 * 
		 * @return	The key pair(s) password; falls back to the keystore password if none was supplied.
		 */
		public String getKeyPass()
			{ return((m_keyPass != null) ? m_keyPass : getStorePass()); }

		/**
		 * Indicate whether to skip rolling asymmetric keys.
		 * 
		 * @return	<code>true</code> if to skip rolling asymmetric keys.
		 * @see internal.osp.framework.system.tenant.TenantRollKeysBase.ParametersBase#isNoKeyPairs()
		 */
		@Override
		public boolean isNoKeyPairs()
		{
			// This is the inverse of the include flag, so an absent includeAsymmetricKeys field
			// means key pairs are rolled.
			return(!isIncludeAsymmetricKeys());
		}

		/**
		 * Indicate whether to skip rolling symmetric keys.
		 * 
		 * @return	<code>true</code> if to skip rolling symmetric keys.
		 * @see internal.osp.framework.system.tenant.TenantRollKeysBase.ParametersBase#isNoSymKeys()
		 */
		@Override
		public boolean isNoSymKeys()
		{
			return(!isIncludeSymmetricKeys());
		}

		/*
		 * JavaDoc inherited.
		 */
		@Override
		public StringBuilder buildString(StringBuilder builder, int indent)
		{
			// Append the supplied keystore details to the base description
			StringBuilder sb = super.buildString(builder, indent);
			// Keystore details are logged only when a keystore was loaded. Both passwords go
			// through the sensitive formatter.
			if (getKeystore() != null)
			{
				StringUtil.toString(sb, "Keystore supplied in request", true, indent + 1);
				StringUtil.toString(sb, "Type", getStoreType(), indent + 2);
				StringUtil.toStringSensitive(sb, "Keystore password", getStorePass(), indent + 2);
				StringUtil.toString(sb, "Signing key pair alias", getSigningKeyAlias(), indent + 2);
				StringUtil.toString(sb, "Encryption key pair alias", getEncryptionKeyAlias(), indent + 2);
				StringUtil.toString(sb, "TLS client key pair alias", getTlsKeyAlias(), indent + 2);
				StringUtil.toStringSensitive(sb, "Key pair(s) password", getKeyPass(), indent + 2);
			}

			return(sb);
		}

		private final KeyStore m_keystore;
		private final String m_storeType;
		private final String m_storePass;
		private final String m_signingKeyAlias;
		private final String m_encryptionKeyAlias;
		private final String m_tlsKeyAlias;
		private final String m_keyPass;
	}

	/**
	 * Implementation of the source keystore for automatic key roll replacement keys.
	 */
	private static class ReplacementKeyStoreInfo
		implements OSPKeyManager.SourceKeyStoreData
	{
		/**
		 * Constructor.
		 * 
		 * @param passwordLoader	A password loader to use to load the password.
		 * @param params		The parameters specification.
		 * @param alias			The key alias.
		 */
		private ReplacementKeyStoreInfo(PasswordLoader passwordLoader,
										Parameters params, String alias)
		{
			m_passwordLoader = passwordLoader;
			m_params = params;
			m_alias = alias;
		}

		/**
		 * Get the supporting password loader.
		 * 
		 * @return	The loader to use along with the spec to load the password.
		 */
		protected PasswordLoader getPasswordLoader()
			{ return(m_passwordLoader); }

		/*
		 * JavaDoc inherited.
		 * @see internal.osp.framework.crypto.OSPKeyManager.SourceKeyStoreData#getKeystorePath()
		 */
		@Override
		public String getKeystorePath()
		{
			// This is a label for log output, since the uploaded keystore has no file path.
			return("supplied in request");
		}

		/*
		 * JavaDoc inherited.
		 * @see internal.osp.framework.crypto.OSPKeyManager.SourceKeyStoreData#getStorePass()
		 */
		@Override
		public PasswordHolder getStorePass()
		{
			// With no store password, a holder wrapping null is returned. Parsing rejects a
			// keystore sent without a password, so this arises only for requests without a
			// keystore.
			if (StringUtil.isDefined(m_params.getStorePass()))
				return(OSPTrustUtil.getPassword(m_params.getStorePass(), getPasswordLoader()));
			return(new PasswordHolder(null));
		}

	/*
	 * JavaDoc inherited.
	 * @see internal.osp.framework.crypto.OSPKeyManager.SourceKeyStoreData#getStoreType()
	 */
		@Override
		public String getStoreType()
		{
			return(m_params.getStoreType());
		}

		/*
		 * JavaDoc inherited.
		 * @see internal.osp.framework.crypto.OSPKeyManager.SourceKeyStoreData#getProviderName()
		 */
			@Override
			public String getProviderName()
				{ return(null); }

		/*
		 * JavaDoc inherited.
		 * @see internal.osp.framework.crypto.OSPKeyManager.SourceKeyStoreData#getKeyAlias()
		 */
		@Override
		public String getKeyAlias()
			{ return(m_alias); }

		/*
		 * JavaDoc inherited.
		 * @see internal.osp.framework.crypto.OSPKeyManager.SourceKeyStoreData#getKeyPass()
		 */
		@Override
		public PasswordHolder getKeyPass()
		{
			String keyPass = m_params.getKeyPass();
			// This follows Parameters.getKeyPass: with no key password, the store password is
			// used.
			if (!StringUtil.isDefined(keyPass))
				return(getStorePass());
			return(OSPTrustUtil.getPassword(keyPass, getPasswordLoader()));
		}

		/*
		 * JavaDoc inherited.
		 * @see internal.osp.framework.crypto.OSPKeyManager.SourceKeyStoreData#getKeyStore()
		 */
		@Override
		public KeyStore getKeyStore()
			{ return(m_params.getKeystore()); }

		private final PasswordLoader m_passwordLoader;
		private final Parameters m_params;
		private final String m_alias;
	}
}
