/*
 * Applies an administrator's PUT of the whole system configuration, sent either as XML or as a zip
 * archive. XML goes through the stream form of getSystemConfig, which splits the document into
 * bootstrap, OSP and tenant parts, loads each one and joins them again. Zip content goes through
 * putZip, which reads the config files from the archive, handles external files and updates
 * existing tenants or creates new ones. Both paths back up the config files, store the result as
 * CURRENT in the cache and let handle restart the OSP context. If the restart fails, handle
 * restores the backup and restarts with the cache's CURRENT entry.
 */
package internal.osp.framework.system;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.net.content.ZipContent;
import internal.atlaslite.jcce.net.content.ZipInputStreamContent;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationException;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.atlaslite.jcce.xml.exception.XmlParseException;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XPathCollections;
import internal.osp.framework.FileBackup;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.framework.config.OSPConfigurationCache;
import internal.osp.framework.config.SystemConfiguration;
import internal.osp.framework.configuration.ConfigurationUtil;
import internal.osp.framework.configuration.schema.CFGOBootstrap;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.CFGOUtil;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.OSPHandler;
import internal.osp.framework.handler.RequestEndpointImpl;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.system.tenant.TenantConfigPostHandler;
import internal.osp.framework.system.tenant.TenantConfigPutHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.zip.ZipEntry;

import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Handles a PUT operation for the deployment system configuration.
 */
public class SystemConfigPutHandler extends RequestEndpointImpl
{
	/**
	 * Description for putting the system configuration
	 */
	public static final String SYSTEM_PUT_HANDLER_DESCRIPTION = "Put the system configuration.";

	// Endpoint Data
	private static final EndpointData ENDPOINT;
	/**
	 * XPath text comes from the qualified names of the OSP and tenant elements; the static block
	 * compiles each one once and reuses it for every request.
	 */
	private static final String OSP_XPATH = CFGOOSP.QNAME_OSP.toString();
	private static final String TENANT_XPATH = CFGOTenant.QNAME_TENANT.toString();
	private static final XPathExpression OSP_EXP;
	private static final XPathExpression TENANT_EXP;

	static
	{
		ENDPOINT = new EndpointData( //
				new EndpointDataSpecifier() //
						.setName("{$no-name}")
						.setTaxonomy(XdasTaxonomy.XDAS_AE_MODIFY_SERVICE_CONFIG)
						.setEventName("PutConfiguration") //
						.setEventDescription(SYSTEM_PUT_HANDLER_DESCRIPTION) //
						.setRequiredAuthorization(OSPHandler.OSP_ADMINISTRATORS) //
						.setAllowedMethods(HttpUtil.HttpMethod.PUT) //
		);

		// A failure to compile either expression is rethrown unchecked, so the class fails to
		// initialize instead of running with null expressions.
		try
		{
			OSP_EXP = CFGOUtil.getCfgoXPathExpression(OSP_XPATH);
			TENANT_EXP = CFGOUtil.getCfgoXPathExpression(TENANT_XPATH);
		}
		catch (CoreException e)
		{
			throw new RuntimeException(e);
		}

	}

	@Override
	public EndpointData getEndpointData()
	{
		return ENDPOINT;
	}

	/**
	 * The systemBackup passed in may be null and is created here only when the zip carries an OSP
	 * or bootstrap config. Each helper returns the backup it used and that value replaces the
	 * local one, so callers must keep the returned reference. depth is the indent level handed to
	 * the log builder.
	 */
	private static FileBackup putZip(
		OSPConfigurationCache cfg,
		FileBackup systemBackup,
		SystemConfiguration currentConfig,
		ZipContent content,
		File zipRoot,
		LogMessageBuilder llm,
		int depth)
		throws CoreExceptionWithOutcome, IOException
	{
		// handle passes null, so the data root is worked out from the archive; an unresolvable
		// root is rejected as invalid input.
		if (zipRoot == null)
		{
			zipRoot = SystemHandlerUtil.getZipRoot(content, cfg);

			if (zipRoot == null)
			{
				throw new CoreExceptionWithOutcome("Unable to resolve zip data root", XdasOutcome.XDAS_OUT_INVALID_INPUT);
			}

			StringUtil.toStringTerse(llm, "Zip root", zipRoot, depth);
		}

		// Null when the archive has no ospcfg.xml entry; a bootstrapcfg.xml on its own also yields
		// null. In that case no config files are backed up and both new parts stay null.
		SystemConfiguration newConfig = getSystemConfig(cfg, content, llm, depth);

		CFGOOSP newOsp = null;
		CFGOBootstrap newBootstrap = null;

		if (newConfig != null)
		{
			newOsp = newConfig.getSystem();
			newBootstrap = newConfig.getBootstrap();

			if (newOsp != null || newBootstrap != null)
			{
				File configDir = cfg.getCurrentConfigDirectory();

				if (systemBackup == null)
				{
					systemBackup = new FileBackup();
				}

				// Files are backed up before anything changes so that handle can put them back if
				// the new configuration fails to start.
				if (newOsp != null)
				{
					systemBackup.backup(new File(configDir, "ospcfg.xml"));
				}

				if (newBootstrap != null)
				{
					systemBackup.backup(new File(configDir, "bootstrapcfg.xml"));
				}
			}
		}

		// Handle external files for the system
		systemBackup =
			SystemHandlerUtil.handleExternalFiles(
				systemBackup,
				currentConfig.getBootstrap(),
				newBootstrap,
				content,
				zipRoot,
				llm,
				depth);

		// The same step for the OSP config runs after the bootstrap one, with the same backup
		// threaded through both calls.
		systemBackup =
			SystemHandlerUtil.handleExternalFiles(
				systemBackup,
				currentConfig.getSystem(),
				newOsp,
				content,
				zipRoot,
				llm,
				depth);

		// Obtain tenant configuration data from system config, it contains the references
		SystemConfiguration updatedSystemConfig = OSPConfigurationCache.newConfiguration(
			newOsp == null ? currentConfig.getSystem() : newOsp,
			newBootstrap == null ? currentConfig.getBootstrap() : newBootstrap);

		// Keyed by tenant id from the configuration before the update. For example, with current
		// tenants {a, b} and new references {b, c}, a and b get the update loop and c is created.
		Map<String, CFGOTenant> referencedTenants = new HashMap<>();

		for (CFGOTenant t : currentConfig.getSystem().getAllTenants())
		{
			referencedTenants.put(t.getId(), t);
		}

		// Tenant referenced after update should be created from file
		Collection<CFGOReference> refsToAdd = new HashSet<>();

		// References present after the update but absent before are collected here; the loop
		// below iterates only existing tenants, and the collected ones are created after it.
		for (CFGOReference r : updatedSystemConfig.getSystem().getTenantReferences())
		{
			// The HashSet merges repeated reference objects that are equal, so a tenant is not
			// created twice.
			if (!referencedTenants.containsKey(r.getRefId()))
			{
				refsToAdd.add(r);
			}
		}

		// update system config with referenced tenant configs
		for (CFGOTenant existingTenant : referencedTenants.values())
		{
			systemBackup =
				TenantConfigPutHandler.putZip(
					cfg,
					systemBackup,
					updatedSystemConfig,
					existingTenant,
					content,
					zipRoot,
					llm,
					depth);
		}

		// Each new tenant is created from its files in the zip, as a tenant POST creates it
		for (CFGOReference r : refsToAdd)
		{
			TenantConfigPostHandler.postZip(cfg, systemBackup, updatedSystemConfig, r.getRefId(), r, content, llm, depth);
		}

		// The merged config becomes CURRENT; handle reads it back from the cache to restart the
		// context.
		cfg.put(OSPConfigurationCache.CURRENT, updatedSystemConfig);

		return systemBackup;
	}

	/**
	 * Reads bootstrapcfg.xml before ospcfg.xml because the bootstrap properties and the
	 * password-loader flag are needed to load the OSP file. Returns null when the archive has no
	 * ospcfg.xml.
	 */
	private static SystemConfiguration getSystemConfig(
		final OSPConfigurationCache cfg,
		final ZipContent zipContent,
		LogMessageBuilder llm,
		int depth)
		throws CoreRequestException
	{
		//get bootstrap config
		String bootstrapCfgZipPath = SystemHandlerUtil.getSystemConfigZipPath() + "bootstrapcfg.xml";

		ZipEntry bsZipEntry = null;
		try
		{
			bsZipEntry = zipContent.getEntry(bootstrapCfgZipPath);
		}
		catch (IOException e)
		{
			throw new CoreRequestException(
				"Error obtaining bootstramp configuration from zip data",
				XdasOutcome.XDAS_OUT_INVALID_INPUT,
				e);
		}

		Properties oldProps = null;
		CFGOBootstrap bootstrap = null;
		//Loading the config data from the file stream
		if (bsZipEntry != null)
		{
			try
			{
				final OSPConfigurationCache.BootstrapProperties tuple =
					cfg.loadBootstrapConfig(
						OSPConfigurationCache.Configuration.CURRENT,
						zipContent.getInputStream(bsZipEntry));
				oldProps = tuple.getProperties();
				bootstrap = tuple.getBootstrap();
			}
			catch (CoreExceptionWithOutcome e)
			{
				throw new CoreRequestException(e);
			}
			catch (ValidationException e)
			{
				throw new CoreRequestException(
					"Error getting bootstrap properties",
					XdasOutcome.XDAS_OUT_INVALID_INPUT,
					e);
			}
		}

		//get OSP config
		String ospZipPath = SystemHandlerUtil.getSystemConfigZipPath() + "ospcfg.xml";

		ZipEntry sysZipEntry = null;
		try
		{
			sysZipEntry = zipContent.getEntry(ospZipPath);
		}
		catch (IOException e)
		{
			throw new CoreRequestException(
				"Error obtaining system configuration from zip data",
				XdasOutcome.XDAS_OUT_INVALID_INPUT,
				e);
		}

		if (sysZipEntry != null)
		{
			boolean passwordLoader = false;

			// The flag comes from the uploaded bootstrap when there is one, otherwise from the
			// bootstrap of the current configuration; with neither it stays false.
			if (bootstrap != null)
			{
				passwordLoader = bootstrap.isUsePasswordLoader();
			}
			else
			{
				try
				{
					final SystemConfiguration currentConfig = cfg.get(OSPConfigurationCache.Configuration.CURRENT);
					passwordLoader =
						currentConfig.getBootstrap() != null && currentConfig.getBootstrap().isUsePasswordLoader();
				}
				catch (CoreExceptionWithOutcome e)
				{
					throw new CoreRequestException(e);
				}
			}

			ArrayList passwordAttrs = null;
			if (passwordLoader)
			{
				passwordAttrs = new ArrayList<>();
				// The list is filled only when the password loader is on; otherwise null is passed
				// to loadConfigStream.
				CFGOUtil.getPasswordAttrs(passwordAttrs, null, null, null);
			}

			CFGOOSP osp = null;

			try
			{
				osp =
					ConfigurationUtil.loadConfigStream(
						zipContent.getInputStream(sysZipEntry),
						CFGOOSP.getFactory(cfg.getTenantClassLoaderSupplier()),
						oldProps,
						passwordAttrs);
			}
			catch (XmlParseException | CoreInitializationException e)
			{
				throw new CoreRequestException(
					"Error loading system configuration from XML",
					XdasOutcome.XDAS_OUT_INVALID_INPUT,
					e);
			}

			return OSPConfigurationCache.newConfiguration(osp, bootstrap);
		}

		return null;
	}

	/**
	 * The root must be either a bootstrap element with a nested OSP element or an OSP element. The
	 * OSP element and each tenant element are cut out of their parents, so every part is
	 * serialized and loaded on its own. Tenant elements are kept by their id attribute. Only
	 * tenants the loaded OSP config references are attached, so an unreferenced tenant element is
	 * dropped. With two tenants of the same id, the later one replaces the earlier in the map.
	 */
	private static SystemConfiguration getSystemConfig(
		final OSPConfigurationCache cfg,
		final SystemConfiguration currentConfig,
		final InputStream xmlStream)
		throws CoreRequestException
	{
		Document putDoc = null;

		try
		{
			putDoc = XMLUtil.documentFromInputStream(xmlStream);
		}
		catch (XmlParseException e)
		{
			throw new CoreRequestException("Error parsing system XML", XdasOutcome.XDAS_OUT_INVALID_INPUT, e);
		}

		Element root = putDoc.getDocumentElement();

		Element bootstrapE = null;
		Element ospE = null;
		XMLBaseFactory ospFactory = CFGOOSP.getFactory(cfg.getTenantClassLoaderSupplier());

		if (CFGOBootstrap.getFactory().matches(root))
		{
			bootstrapE = root;
			// Takes the first OSP match under the bootstrap root, which is null when there is
			// none.
			ospE = CollectionUtil.getFirst(XPathCollections.newCollection(bootstrapE, OSP_EXP));

			if (ospE != null)
			{
				// The OSP child is removed before the root is serialized, so the bootstrap load
				// sees the bootstrap element without it.
				bootstrapE.removeChild(ospE);
			}
		}
		else if (ospFactory.matches(root))
		{
			ospE = root;
		}

		// A root matching neither factory also ends up here, because ospE stays null.
		if (ospE == null)
		{
			throw new CoreRequestException(
				"Invalid system configuration XML: no " + ospFactory.getLocalName() + " element was found",
				XdasOutcome.XDAS_OUT_INVALID_INPUT);
		}

		//Process bootstrap
		CFGOBootstrap bootstrap = null;
		Properties bootstrapProps = null;

		if (bootstrapE != null)
		{
			MemoryOutputStream bsOs = new MemoryOutputStream(2048);

			try
			{
				XMLUtil.toStream(root, bsOs, true);
			}
			catch (XmlTransformException e)
			{
				throw new CoreRequestException("Error re-serializing bootstrap XML", e);
			}

			OSPConfigurationCache.BootstrapProperties tuple;

			try
			{
				tuple =
					cfg.loadBootstrapConfig(
						OSPConfigurationCache.Configuration.CURRENT,
						new MemoryInputStream(bsOs.toByteArray()));
			}
			catch (CoreExceptionWithOutcome e)
			{
				throw new CoreRequestException(e);
			}

			bootstrap = tuple.getBootstrap();

			try
			{
				bootstrapProps = tuple.getProperties();
			}
			catch (ValidationException e)
			{
				throw new CoreRequestException("Error getting bootstrap properties", e);
			}
		}

		//Process tenants
		MemoryOutputStream tenantOs = new MemoryOutputStream(2048);
		Collection<Element> tenants = XPathCollections.newCollection(ospE, TENANT_EXP);
		Map<String, InputStream> tenantMap = Collections.emptyMap();

		if (!CollectionUtil.isEmpty(tenants))
		{
			tenantMap = new HashMap<>(CollectionUtil.getHashInitialCapacity(tenants.size()));

			try
			{
				for (Element tenant : tenants)
				{
					tenantOs.reset();

					// Removing each tenant from the OSP element means the later OSP serialization
					// contains no tenant elements; tenants come back only through the references.
					ospE.removeChild(tenant);

					XMLUtil.toStream(tenant, tenantOs, true);

					// The id is read in no namespace; a missing or empty id rejects the whole
					// request.
					String tenantId = XMLUtil.getAttributeNS(tenant, Namespace.NULL, "id");

					if (!StringUtil.isDefined(tenantId))
					{
						throw new CoreRequestException(
							"Tenant element missing identifier",
							XdasOutcome.XDAS_OUT_INVALID_INPUT);
					}

					tenantMap.put(tenantId, new MemoryInputStream(tenantOs.toByteArray()));
				}
			}
			catch (XmlTransformException | IOException e)
			{
				throw new CoreRequestException("Error re-serializing tenant data", e);
			}
		}

		//Process OSP
		try
		{
			tenantOs.reset();

			XMLUtil.toStream(ospE, tenantOs, true);
		}
		catch (XmlTransformException | IOException e)
		{
			throw new CoreRequestException("Error re-serializing system data", e);
		}

		boolean passwordLoader = false;

		if (bootstrap != null)
		{
			passwordLoader = bootstrap.isUsePasswordLoader();
		}
		else
		{
			// When there is no uploaded bootstrap, the flag comes from the current bootstrap.
			passwordLoader = currentConfig.getBootstrap() != null && currentConfig.getBootstrap().isUsePasswordLoader();
		}

		ArrayList passwordAttrs = null;
		if (passwordLoader)
		{
			passwordAttrs = new ArrayList<>();
			CFGOUtil.getPasswordAttrs(passwordAttrs, null, null, null);
		}

		CFGOOSP config = null;

		try
		{
			config =
				ConfigurationUtil.loadConfigStream(
					new MemoryInputStream(tenantOs.toByteArray()),
					ospFactory,
					bootstrapProps,
					passwordAttrs);
		}
		catch (XmlParseException | CoreInitializationException e)
		{
			throw new CoreRequestException(
				"Error constructing system configuration from re-serialized data",
				e);
		}

		//Create each tenant configuration
		for (final CFGOReference r : config.getTenantReferences())
		{
			final InputStream tenantStream = tenantMap.get(r.getRefId());

			// A reference whose tenant element was not in the document is rejected, so every
			// reference in the result has a tenant attached.
			if (tenantStream == null)
			{
				throw new CoreRequestException(
					"Missing data for referenced tenant '" + r.getRefId() + '\'',
					XdasOutcome.XDAS_OUT_INVALID_INPUT);
			}

			CFGOTenant tenant = TenantConfigPutHandler.getTenantConfig(cfg, currentConfig, tenantStream);

			OSPConfigurationCache.set(config, tenant);
		}

		return OSPConfigurationCache.newConfiguration(config, bootstrap);
	}

	/**
	 * Works in two phases. The first builds and stores the new config and turns any failure into a
	 * CoreRequestException. The second restarts the context and rolls back on failure. The backup
	 * from the first phase is closed in the finally block of the second.
	 */
	@Override
	public void handle()
		throws CoreRequestException
	{
		OSPRequestContext context = OSPRequestContext.getThreadLocal();

		OSPConfigurationCache configCache = SetConfigurationUtil.getConfigCache();

		FileBackup systemBackup = null;

		try (LogMessageBuilder llm = new LogMessageBuilder(Level.FINER, Level.FINEST, OSPLogging.getLogger()))
		{
			StringUtil.messageTerse(llm, "Put system configuration request", 0);

			// An empty body is rejected before any backup is made or the cache is touched.
			if (!context.existsContentData())
			{
				throw new CoreRequestException(
					"Content data must not be empty.",
					XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT);
			}

			try (InputStream contentStream = context.getContentDataInputStream())
			{
				MediaType contentType = context.getContentType(MediaType.APPLICATION_XML);

				SystemConfiguration currentConfig = configCache.get(OSPConfigurationCache.Configuration.CURRENT);
				SystemConfiguration updatedConfig = null;

				// Zip content starts with no backup and no data root; putZip resolves the root
				// itself, logging at depth 1.
				if (contentType == MediaType.APPLICATION_ZIP)
				{
					systemBackup = putZip(
						configCache,
						null,
						currentConfig,
						new ZipInputStreamContent(contentStream),
						null,
						llm,
						1);
				}
				else if (contentType == MediaType.APPLICATION_XML)
				{
					//Back up current config
					systemBackup = new FileBackup();
					// ospcfg.xml is always backed up for XML uploads; bootstrapcfg.xml is backed up
					// when the document also carries bootstrap data.
					File configDir = configCache.getCurrentConfigDirectory();
					systemBackup.backup(new File(configDir, "ospcfg.xml"));

					updatedConfig = getSystemConfig(configCache, currentConfig, contentStream);

					// The bootstrap file is backed up only after parsing shows that the upload
					// carried a bootstrap element.
					if (updatedConfig.getBootstrap() != null)
					{
						systemBackup.backup(new File(configDir, "bootstrapcfg.xml"));
					}

					//Mark all as dirty
					updatedConfig.getSystem().markAllDirty();

					//Store updated config
					configCache.put(OSPConfigurationCache.CURRENT, updatedConfig);
				}
				else
				{
					throw new CoreRequestException("Unsupported content type");
				}
			}
			catch (CoreRequestException e)
			{
				// Request exceptions pass through unchanged, other core exceptions are wrapped,
				// and anything else is logged before being wrapped.
				throw e;
			}
			catch (CoreExceptionWithOutcome ex)
			{
				throw new CoreRequestException(ex);
			}
			catch (Throwable t)
			{
				StackUtil.logThrowable(llm, "Unexpected error", t, 1);

				throw new CoreRequestException("Unexpected error responding to system put request", t);
			}
		}

		try
		{
			SystemConfiguration updatedConfig = configCache.get(OSPConfigurationCache.CURRENT);

			// Restarts the context with the cache's CURRENT entry, which either branch above has
			// just replaced.
			OSPContext.getOSPContext().reset(updatedConfig, true);

			// build response
			UIResponder.noContentResponse();
		}
		catch (Throwable t)
		{
			try (LogMessageBuilder llm = new LogMessageBuilder(Level.SEVERE, OSPLogging.getLogger()))
			{
				StackUtil.logThrowable(llm, "Updated system configuration failed to start", t, 0);
				StringUtil.message(llm, "Attempting to restore previous configuration", 1);

				//re-apply prior configuration
				if (systemBackup != null)
				{
					try
					{
						// A restore failure throws at once, so the restart with the prior
						// configuration is not tried.
						systemBackup.restore();
					}
					catch (IOException ex)
					{
						StackUtil.logThrowable(llm, "Failed to restore backup", ex, 1);

						throw new CoreRequestException(
							"Updated system failed to start; unable to reload previous configuration",
							XdasOutcome.XDAS_OUT_INVALID_INPUT,
							ex);
					}
				}

				//Restart with prior configuration
				try
				{
					// CURRENT is read again after the files are restored and used to restart the
					// context, this time with false.
					SystemConfiguration priorConfig = configCache.get(OSPConfigurationCache.Configuration.CURRENT);

					OSPContext.getOSPContext().reset(priorConfig, false);

					StringUtil.messageTerse(llm, "Restored system configuration started", 1);
				}
				catch (CoreExceptionWithOutcome ex)
				{
					StackUtil.logThrowable(
						llm,
						"Failed to restore and restart prior system configuration",
						ex,
						1);

					throw new CoreRequestException(ex);
				}
				catch (Throwable ex)
				{
					// Other errors from the rollback restart are only logged, so control goes on
					// to the failure thrown below.
					StackUtil.logThrowable(llm, "Unable to restore and restart working system configuration", ex, 1);
				}
			}

			// Even after a successful rollback, the request fails with the original startup error
			// as its cause.
			throw new CoreRequestException("Updated system failed to start", XdasOutcome.XDAS_OUT_INVALID_INPUT, t);
		}
		finally
		{
			if (systemBackup != null)
			{
				try
				{
					// Close errors are logged and not thrown, so they cannot hide the request's
					// result.
					systemBackup.close();
				}
				catch (Throwable t)
				{
					StackUtil.logThrowable("Unexpected error", t, OSPLogging.getLogger());
				}
			}
		}
	}
}
