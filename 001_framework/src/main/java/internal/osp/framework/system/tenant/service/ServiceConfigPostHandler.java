/*
 * Creates a new service under the request's tenant from a POST body that is either one service XML
 * document or a zip archive holding that XML plus related files. handle checks the tenant, the
 * service id from the path and the body, and backs up the tenant's tenantcfg.xml and services
 * directory. It then parses the new service into the current configuration, through postZip for
 * zips, and stores that configuration back in the cache as CURRENT. After that it pushes the
 * configuration to the running context to start the service. If starting throws, the services
 * directory is purged, the backup restored and the tenant restarted; the backup is closed in the
 * finally block once it exists.
 */
package internal.osp.framework.system.tenant.service;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreInvalidDataException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.net.content.ZipContent;
import internal.atlaslite.jcce.net.content.ZipInputStreamContent;
import internal.atlaslite.jcce.util.FileUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.atlaslite.jcce.xml.exception.XmlParseException;
import internal.osp.framework.FileBackup;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.UIResponder;
import internal.osp.framework.config.OSPConfigurationCache;
import internal.osp.framework.config.SystemConfiguration;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.configuration.service.CFGOService;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.RequestEndpointImpl;
import internal.osp.framework.handler.ServiceEndpointData;
import internal.osp.framework.handler.ServiceEndpointDataSpecifier;
import internal.osp.framework.system.SetConfigurationUtil;
import internal.osp.framework.system.SystemHandlerUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.zip.ZipEntry;

public class ServiceConfigPostHandler extends RequestEndpointImpl {

	/**
	 * Event description template; the text places the tenant at {0} and the service at {1}.
	 */
	public static final String SERVICE_POST_HANDLER_DESCRIPTION = "Create service ''{1}'' under tenant ''{0}''";

	/**
	 * Endpoint metadata: any name ("*"), POST only, audited as a service install and flagged as
	 * changing the system configuration.
	 */
	private static final EndpointData ENDPOINT = new ServiceEndpointData(
			new ServiceEndpointDataSpecifier().setName("*").setTaxonomy(XdasTaxonomy.XDAS_AE_INSTALL_SERVICE)
					.setEventName("PostConfiguration").setEventDescription(SERVICE_POST_HANDLER_DESCRIPTION)
					.setAllowedMethods(HttpUtil.HttpMethod.POST).setModifiesSysConfig(true));


	/**
	 * Reads the service XML out of the zip, parses it into sysConfig for this tenant, checks its
	 * id and hands the zip's other files to handleExternalFiles; a caller that already knows the
	 * zip root can pass it to skip root detection, and must use the returned FileBackup in place
	 * of the one passed in, as handle does.
	 */
	public static FileBackup postZip(final OSPConfigurationCache configCache, final FileBackup fileBackup, final SystemConfiguration sysConfig, final String newServiceId, final CFGOTenant cfgOTenant, final ZipContent zipContent, File zipRoot, final LogMessageBuilder lmb, final int indent) throws CoreRequestException {

		// With no root given, the root is derived from the zip against the tenant's base
		// directory; any error there is rethrown as a request failure.
		if (zipRoot == null) {
			try {
				zipRoot = SystemHandlerUtil.getZipRoot(zipContent, configCache, configCache.getTenantBaseDir(sysConfig.getSystem(), cfgOTenant.getId()));
			} catch (CoreExceptionWithOutcome coreExceptionWithOutcome) {
				throw new CoreRequestException(coreExceptionWithOutcome);
			}
			if (zipRoot == null) {
				throw new CoreRequestException("Unable to resolve zip data root", XdasOutcome.XDAS_OUT_INVALID_INPUT);
			}

			// The resolved root is only logged when it was computed here, not when the caller
			// supplied it.
			StringUtil.toStringTerse(lmb, "Zip root", zipRoot, indent);
		}

		File configDir = configCache.getCurrentConfigServicesDirectory(cfgOTenant.getId());
		// The file name is the id with "cfg.xml" appended and no separator, so id "billing" gives
		// "billingcfg.xml" inside the current services directory.
		File servicesFile = new File(configDir, newServiceId + "cfg.xml");
		ZipEntry servicesEntry;
		try {
			// The on-disk services file is mapped to its entry relative to zipRoot; a null result
			// means the zip lacks the service XML and is rejected just below.
			servicesEntry = SystemHandlerUtil.findEntryInZip(zipContent, servicesFile, zipRoot);
		} catch (IOException e) {
			throw new CoreRequestException("Error finding service XML entry in zip data", e);
		}
		if (servicesEntry == null) {
			throw new CoreRequestException("Missing service XML in zip data", XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT);
		}

		CFGOService newService;
		try {
			// Parse errors and invalid data are reported as invalid input, while outcome-bearing
			// exceptions keep their own outcome.
			newService = configCache.setService(sysConfig, cfgOTenant, zipContent.getInputStream(servicesEntry), lmb, indent);
		} catch (CoreExceptionWithOutcome coreExceptionWithOutcome) {
			throw new CoreRequestException(coreExceptionWithOutcome);
		} catch (XmlParseException | CoreInvalidDataException e) {
			throw new CoreRequestException("Error setting new service in tenant", XdasOutcome.XDAS_OUT_INVALID_INPUT, e);
		}

		// The XML may declare a different id than the request path. If so, the request fails as a
		// mismatch, even when a service with the path id already exists.
		if (!newServiceId.equals(newService.getId())) {
			throw new CoreRequestException("Service identifier mismatch", XdasOutcome.XDAS_OUT_INVALID_INPUT);
		}

		// The new service is tied to the current services directory, the same directory the
		// services file was looked up in.
		newService.setLocation(configDir);

		try {
			// The null second argument marks that there is no previous service to compare against,
			// as this is a create.
			return SystemHandlerUtil.handleExternalFiles(fileBackup, null, newService, zipContent, zipRoot, lmb, indent);
		} catch (IOException e) {
			throw new CoreRequestException("Error handling external files from new service", XdasOutcome.XDAS_OUT_INVALID_INPUT, e);
		}
	}


	@Override
	public EndpointData getEndpointData() { return ENDPOINT; }

	@Override
	public void handle() throws CoreRequestException {

		// Declared outside the try so the finally block can close it; it stays null when the
		// request fails before the backup is set up, and then nothing is closed.
		FileBackup fileBackup = null;

		final OSPRequestContext ospRequestContext = OSPRequestContext.getThreadLocal();

		try {
			final OSPConfigurationCache configCache = SetConfigurationUtil.getConfigCache();

			final OSPTenant requestTenant = ospRequestContext.getTenant();
			if (requestTenant == null) {
				throw new CoreRequestException("No tenant", XdasOutcome.XDAS_OUT_SERVICE_ERROR);
			}

			// The first path element is the id of the service to create; an undefined value per
			// StringUtil.isDefined is rejected.
			final String newServiceId = ospRequestContext.getFirstPathElement();
			if (!StringUtil.isDefined(newServiceId)) {
				throw new CoreRequestException("No service identifier", XdasOutcome.XDAS_OUT_SERVICE_ERROR);
			}

			// These carry the prepared configuration out of the logging block, so the service is
			// started only after that log builder is closed; the block either assigns both or
			// throws.
			SystemConfiguration sysConfig2;
			CFGOTenant cfgOTenant2;

			try (LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER, Level.FINEST, requestTenant.getLogging())) {
				StringUtil.messageTerse(lmb, "POST service configuration request", 0);
				StringUtil.toStringTerse(lmb, "Service", newServiceId, 1);
				StringUtil.toStringTerse(lmb, "Tenant", requestTenant.getId(), 1);

				if (!ospRequestContext.existsContentData()) {
					throw new CoreRequestException("Content data must not be empty.", XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT);
				}

				try {
					final InputStream contentDataIS = ospRequestContext.getContentDataInputStream();
					// APPLICATION_XML is passed as the fallback content type, so the XML branch
					// below is the default.
					final MediaType mediaType = ospRequestContext.getContentType(MediaType.APPLICATION_XML);

					final SystemConfiguration sysConfig = configCache.get(OSPConfigurationCache.Configuration.CURRENT);

					// The tenant is looked up by the request's tenant id in the current
					// configuration, not taken from the runtime tenant object checked above.
					final CFGOTenant cfgOTenant = sysConfig.getSystem().getTenant(ospRequestContext.getTenantId());
					if (cfgOTenant == null) {
						throw new CoreRequestException("Error obtaining requested tenant from current configuration", XdasOutcome.XDAS_OUT_SERVICE_FAILURE);
					}

					// Tenants whose configuration comes from a .jar are refused here, before any
					// backup is made.
					if (SystemHandlerUtil.getTenantJar(configCache, sysConfig, cfgOTenant) != null) {
						throw new CoreRequestException("A service whose owning tenant is contained in a .jar file may not be directly created. The .jar must be modified and the modified tenant (or system) definition must then be uploaded via a PUT request.");
					}

					// Set up fail-safe backup
					fileBackup = new FileBackup();
					// Both the tenant XML and the whole services directory are backed up before
					// anything changes, so a failed start can restore both.
					fileBackup.backup(new File(configCache.getCurrentConfigTenantDirectory(cfgOTenant.getId()), "tenantcfg.xml"));
					fileBackup.backup(configCache.getCurrentConfigServicesDirectory(cfgOTenant.getId()));

					// Media types are compared by identity, so only these two constants are
					// accepted and anything else ends in the unsupported-type error.
					if (mediaType == MediaType.APPLICATION_ZIP) {
						fileBackup = postZip(configCache, fileBackup, sysConfig, newServiceId, cfgOTenant, new ZipInputStreamContent(contentDataIS), null, lmb, 1);
					}
					else if (mediaType == MediaType.APPLICATION_XML) {
						// The XML branch repeats postZip's parse, id check and location step, but
						// has no external files to handle.
						CFGOService newService = configCache.setService(sysConfig, cfgOTenant, contentDataIS, lmb, 1);
						if (!newServiceId.equals(newService.getId())) {
							throw new CoreRequestException("Service identifier mismatch", XdasOutcome.XDAS_OUT_INVALID_INPUT);
						}
						newService.setLocation(configCache.getCurrentConfigServicesDirectory(cfgOTenant.getId()));
					}
					else {
						throw new CoreRequestException("Unsupported content type", XdasOutcome.XDAS_OUT_POLICY_VIOLATION);
					}

					// The changed configuration becomes CURRENT before the start attempt, and is
					// then read back from the cache for the start step.
					configCache.put(OSPConfigurationCache.Configuration.CURRENT, sysConfig);

					sysConfig2 = configCache.get(OSPConfigurationCache.Configuration.CURRENT);
					cfgOTenant2 = cfgOTenant;

					StringUtil.messageTerse(lmb, "Starting new service", 1);
				}
				catch (CoreRequestException e) {
					// Request exceptions are rethrown unchanged so the Throwable handler below
					// does not wrap them a second time.
					throw e;
				}
				catch (CoreExceptionWithOutcome coreExceptionWithOutcome) {
					throw new CoreRequestException(coreExceptionWithOutcome);
				}
				catch (Throwable t) {
					StackUtil.logThrowable(lmb, "Unexpected error", t, 1);
					throw new CoreRequestException("Unexpected error responding to service POST request", t);
				}
			}

			try {
				// Installs the new configuration, then starts the tenant's new service; only if
				// both succeed is a 204-style empty response sent.
				OSPContext.getOSPContext().setConfig(sysConfig2);
				OSPContext.getOSPContext().set(cfgOTenant2.getId(), newServiceId);

				UIResponder.noContentResponse();
			}
			catch (Throwable t) {
				try (LogMessageBuilder lmb = new LogMessageBuilder(Level.SEVERE, Level.FINEST, requestTenant.getLogging())) {
					StringUtil.messageTerse(lmb, "New service " + newServiceId + " failed to start", 0);
					StackUtil.logThrowable(lmb, "Service start error", t, 1);
					StringUtil.messageTerse(lmb, "Attempting to remove service definition", 1);

					// The services directory is emptied first so files written for the new service
					// do not remain once the backed-up files are restored.
					FileUtil.purgeDirectory(configCache.getCurrentConfigServicesDirectory(cfgOTenant2.getId()));

					try {
						fileBackup.restore();
					} catch (IOException ioException) {
						StackUtil.logThrowable(lmb, "Failed to restore backup", ioException, 1);
						// If the files cannot be restored, the request fails with that error and
						// no restart is attempted.
						throw new CoreRequestException("New service failed to start; unable to reload previous configuration", XdasOutcome.XDAS_OUT_INVALID_INPUT, ioException);
					}

					try {
						final SystemConfiguration sysConfig = configCache.get(OSPConfigurationCache.Configuration.CURRENT);
						// The configuration is read again from the cache, and only the tenant is
						// restarted via the one-argument set.
						final CFGOOSP.TenantConfig tenantConfig = sysConfig.getSystem().getTenantConfig(cfgOTenant2.getId());
						if (tenantConfig == null) {
							throw new CoreExceptionWithOutcome("Tenant not found after configuration reload.", XdasOutcome.XDAS_OUT_SERVICE_ERROR);
						}

						OSPContext.getOSPContext().setConfig(sysConfig);
						OSPContext.getOSPContext().set(tenantConfig.getId());

						StringUtil.messageTerse(lmb, "Restored tenant configuration started", 1);
					}
					catch (CoreExceptionWithOutcome coreExceptionWithOutcome) {
						StackUtil.logThrowable(lmb, "Failed to restore and restart prior tenant configuration", coreExceptionWithOutcome, 1);
						throw new CoreRequestException(coreExceptionWithOutcome);
					}
					catch (Throwable th) {
						StackUtil.logThrowable(lmb, "Unable to restore and restart working tenant configuration", th, 1);
					}
				}
				throw new CoreRequestException("New service failed to start", XdasOutcome.XDAS_OUT_INVALID_INPUT, t);
			}
		}
		finally {
			// The backup is closed on success and failure alike; a close error is logged and does
			// not replace the request's outcome.
			if (fileBackup != null) {
				try {
					fileBackup.close();
				} catch (IOException ioException) {
					StackUtil.logThrowable("Error removing configuration backup", ioException, ospRequestContext.getTenant().getLogging());
				}
			}
		}
	}
}
