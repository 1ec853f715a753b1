/*
 * Replaces the configuration of an existing service of the request's tenant from a PUT body that
 * is either the service XML or a zip archive. For XML, handle backs up the service's cfg.xml,
 * parses the new XML into the current configuration and checks the id. For zips, putZip looks for
 * a replacement XML with getServiceData, only when the tenant is not in a .jar, backs that file up
 * and passes the zip to handleExternalFiles. A success flag decides the rest: on a change the
 * configuration is stored as CURRENT and pushed to the running context to restart the service,
 * otherwise a JSON "No changes." reply is sent. If that step throws, any backup is restored and
 * the service restarted; the backup is closed in the finally block.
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
import internal.osp.framework.OSPResponse;
import internal.osp.framework.UIResponder;
import internal.osp.framework.config.OSPConfigurationCache;
import internal.osp.framework.config.SystemConfiguration;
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

public class ServiceConfigPutHandler extends RequestEndpointImpl {

	/**
	 * Event description template; the text places the tenant at {0} and the service at {1}.
	 */
	public static final String SERVICE_PUT_HANDLER_DESCRIPTION = "Put configuration for service ''{1}'' under tenant ''{0}''";

	/**
	 * Endpoint metadata: PUT only, audited as a service configuration change and flagged as
	 * changing the system configuration.
	 */
	private static final EndpointData ENDPOINT = new ServiceEndpointData(
			new ServiceEndpointDataSpecifier().setName("{$no-name}").setTaxonomy(XdasTaxonomy.XDAS_AE_MODIFY_SERVICE_CONFIG)
					.setEventName("PutConfiguration").setEventDescription(SERVICE_PUT_HANDLER_DESCRIPTION)
					.setAllowedMethods(HttpUtil.HttpMethod.PUT).setModifiesSysConfig(true));


	/**
	 * Returns a stream for the zip entry holding this service's XML, or null when no entry
	 * matches.
	 */
	public static InputStream getServiceData(final String serviceIdentifier, final CFGOTenant cfgOTenant, final ZipContent zipContent) {

		// The expected path is the tenant's services path in zip terms followed by the id and
		// "cfg.xml" with no separator.
		final String serviceRelPath = SystemHandlerUtil.getTenantConfigServicesZipPath(cfgOTenant) + serviceIdentifier + "cfg.xml";

		ZipEntry ze0 = null;
		for (Object entry : zipContent.getEntries()) {
			ZipEntry ze = (ZipEntry) entry;
			String path = FileUtil.normalizePath(ze.getName());
			// Each entry name is normalized and cut at its last "WEB-INF", so a leading folder of
			// any depth is ignored; entries without "WEB-INF" never match.
			final int idx = path.lastIndexOf("WEB-INF");
			if (idx >= 0 && FileUtil.comparePaths(path.substring(idx), serviceRelPath) == 0) {
				ze0 = ze;
				// The first matching entry wins; later duplicates are not examined.
				break;
			}
		}

		if (ze0 != null) {
			return zipContent.getInputStream(ze0);
		}

		return null;
	}

	/**
	 * Unlike postZip this throws its checked exceptions as they are and leaves mapping them to
	 * handle; the returned backup is null when nothing was backed up, which handle reads as "no
	 * changes".
	 */
	public static FileBackup putZip(final OSPConfigurationCache configCache, FileBackup fileBackup, final SystemConfiguration sysConfig, final CFGOService cfgOService, final CFGOTenant cfgOTenant, final ZipContent zipContent, File zipRoot, final LogMessageBuilder lmb, final int indent) throws IOException, XmlParseException, CoreInvalidDataException, CoreExceptionWithOutcome {

		if (zipRoot == null) {
			zipRoot = SystemHandlerUtil.getZipRoot(zipContent, configCache, configCache.getTenantBaseDir(sysConfig.getSystem(), cfgOTenant.getId()));
			if (zipRoot == null) {
				throw new CoreExceptionWithOutcome("Unable to resolve zip data root", XdasOutcome.XDAS_OUT_INVALID_INPUT);
			}
			StringUtil.toStringTerse(lmb, "Zip root", zipRoot, indent);
		}

		// Prepare for service config XML change

		File location = cfgOService.getLocation();
		if (location == null) {
			// A service without a recorded location is given the tenant's CURRENT service
			// configuration directory, derived from the tenant base directory.
			location = OSPConfigurationCache.constructServiceConfigDir(configCache.getTenantBaseDir(sysConfig.getSystem(), cfgOTenant.getId()), OSPConfigurationCache.Configuration.CURRENT, cfgOTenant);
		}

		CFGOService cfgOService2 = null;

		// For .jar tenants the service XML in the zip is ignored, but external files are still
		// processed below with no new service.
		if (SystemHandlerUtil.getTenantJar(configCache, sysConfig, cfgOTenant) == null) {
			final InputStream servicesIS = getServiceData(cfgOService.getId(), cfgOTenant, zipContent);
			if (servicesIS != null) {
				StringUtil.messageTerse(lmb, "New service definition in zip content", indent);

				// cfgOService2 stays null when the zip holds no matching XML, so
				// handleExternalFiles then gets only the existing service.
				cfgOService2 = configCache.setService(sysConfig, cfgOTenant, servicesIS, lmb, indent + 1);
				if (!cfgOService.getId().equals(cfgOService2.getId())) {
					throw new CoreRequestException("Service identifier mismatch", XdasOutcome.XDAS_OUT_INVALID_INPUT);
				}
				cfgOService2.setLocation(location);

				File svcCfgFile = new File(location, cfgOService.getId() + "cfg.xml");

				// The backup is created only when there is a service file to protect; a null
				// passed in stays null if the zip has no service XML.
				if (fileBackup == null) {
					fileBackup = new FileBackup();
				}
				fileBackup.backup(svcCfgFile);
			}
		} else {
			StringUtil.messageTerse(lmb, "Tenant is contained in .jar; ignoring any service XML in .zip", indent);
		}

		return SystemHandlerUtil.handleExternalFiles(fileBackup, cfgOService, cfgOService2, zipContent, zipRoot, lmb, indent);
	}

	@Override
	public EndpointData getEndpointData() { return ENDPOINT; }

	@Override
	public void handle() throws CoreRequestException {

		final OSPRequestContext rq = OSPRequestContext.getThreadLocal();

		FileBackup fileBackup = null;

		// Set only when a change was applied; it chooses between storing and restarting and the
		// "No changes." reply.
		boolean success = false;

		try {
			OSPConfigurationCache configCache = SetConfigurationUtil.getConfigCache();

			SystemConfiguration sysConfig2;
			CFGOTenant cfgOTenant2;
			CFGOService cfgOService2;

			// rq.getTenant() is used without a null check here, unlike the POST handler.
			try (LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER, Level.FINEST, rq.getTenant().getLogging())) {
				StringUtil.messageTerse(lmb, "Put service configuration request", 0);
				StringUtil.toStringTerse(lmb, "Service", rq.getServiceId(), 1);
				StringUtil.toStringTerse(lmb, "Tenant", rq.getTenantId(), 1);

				if (!rq.existsContentData()) {
					throw new CoreRequestException("Content data must not be empty.", XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT);
				}

				// The body stream is closed when this block ends, including on every error path.
				try (InputStream contentDataIS = rq.getContentDataInputStream()) {
					MediaType mediaType = rq.getContentType(MediaType.APPLICATION_XML);

					final SystemConfiguration sysConfig = configCache.get(OSPConfigurationCache.Configuration.CURRENT);

					final CFGOTenant cfgOTenant = sysConfig.getSystem().getTenant(rq.getTenantId());
					if (cfgOTenant == null) {
						throw new CoreRequestException("Error obtaining requested tenant from current configuration", XdasOutcome.XDAS_OUT_SERVICE_FAILURE);
					}

					CFGOService cfgOService = cfgOTenant.getService(OSPRequestContext.getThreadLocal().getServiceId());
					if (cfgOService == null) {
						throw new CoreRequestException("Error obtaining requested service from current configuration", XdasOutcome.XDAS_OUT_SERVICE_FAILURE);
					}

					if (mediaType == MediaType.APPLICATION_ZIP) {
						// A non-null backup is taken to mean something in the zip was applied; the
						// service is then fetched again by id from the tenant, so the restart uses
						// the object the tenant holds after the update.
						fileBackup = putZip(configCache, null, sysConfig, cfgOService, cfgOTenant, new ZipInputStreamContent(contentDataIS), null, lmb, 1);
						if (fileBackup != null) {
							cfgOService = cfgOTenant.getService(cfgOService.getId());
							success = true;
						}
					}
					else if (mediaType == MediaType.APPLICATION_XML) {

						// The .jar check applies only to this branch; putZip handles .jar tenants
						// by skipping the XML.
						if (SystemHandlerUtil.getTenantJar(configCache, sysConfig, cfgOTenant) != null) {
							throw new CoreRequestException("A service whose owning tenant is contained in a .jar file may not be directly modified. The .jar must be modified and the modified tenant (or system) definition must then be uploaded via a PUT request.");
						}

						// Set up fail-safe backup
						fileBackup = new FileBackup();
						File configDir = configCache.getCurrentConfigServicesDirectory(cfgOTenant.getId());
						// Only this service's own XML file is backed up, not the whole services
						// directory.
						fileBackup.backup(new File(configDir, cfgOService.getId() + "cfg.xml"));

						final String serviceId = cfgOService.getId();
						cfgOService = configCache.setService(sysConfig, cfgOTenant, contentDataIS, lmb, 1);
						if (!serviceId.equals(cfgOService.getId())) {
							throw new CoreRequestException("Service identifier mismatch", XdasOutcome.XDAS_OUT_INVALID_INPUT);
						}
						success = true;
					}
					else {
						throw new CoreRequestException("Unsupported content type", XdasOutcome.XDAS_OUT_POLICY_VIOLATION);
					}

					if (success) {
						// Only a real change is written back as CURRENT; in the no-change branch
						// the configuration is left as read.
						configCache.put(OSPConfigurationCache.Configuration.CURRENT, sysConfig);

						sysConfig2 = configCache.get(OSPConfigurationCache.Configuration.CURRENT);
						cfgOTenant2 = cfgOTenant;
						cfgOService2 = cfgOService;

						StringUtil.messageTerse(lmb, "Stopping current service and starting updated service", 1);
					} else {
						sysConfig2 = sysConfig;
						cfgOTenant2 = cfgOTenant;
						cfgOService2 = cfgOService;

						StringUtil.messageTerse(lmb, "Update resulted in no changes; service is unchanged", 1);
					}
				}
				catch (CoreInvalidDataException | XmlParseException e) {
					// Parse and invalid-data errors, including those from putZip, become
					// invalid-input failures.
					throw new CoreRequestException("Invalid service configuration XML", XdasOutcome.XDAS_OUT_INVALID_INPUT, e);
				}
				catch (CoreRequestException e) {
					// Request exceptions, such as the id mismatch, pass through unchanged so the
					// Throwable handler does not wrap them.
					throw e;
				}
				catch (CoreExceptionWithOutcome coreExceptionWithOutcome) {
					throw new CoreRequestException(coreExceptionWithOutcome);
				}
				catch (Throwable t) {
					StackUtil.logThrowable(lmb, "Unexpected error", t, 1);
					throw new CoreRequestException("Unexpected error responding to service put request", t);
				}
			}

			try {
				// The no-change path sends a JSON success message under this endpoint's event name
				// instead of restarting the service.
				if (success) {
					OSPContext.getOSPContext().setConfig(sysConfig2);
					OSPContext.getOSPContext().set(cfgOTenant2.getId(), cfgOService2.getId());
					UIResponder.noContentResponse();
				} else {
					UIResponder.response(new OSPResponse(getEndpointData().getEventName(), OSPResponse.newSuccessMessage("No changes.")), MediaType.APPLICATION_JSON);
				}
			}
			catch (Throwable t) {
				// A failure while sending the "No changes." reply also lands here, with a null
				// backup, so restore is skipped but a restart is still attempted.
				try (LogMessageBuilder lmb = new LogMessageBuilder(Level.SEVERE, rq.getTenant().getLogging()))
				{
					StackUtil.logThrowable(lmb, "Updated service configuration failed to start", t, 0);
					StringUtil.message(lmb, "Attempting to restore previous configuration", 1);

					if (fileBackup != null) {
						try {
							fileBackup.restore();
						} catch (IOException ioException) {
							StackUtil.logThrowable(lmb, "Failed to restore backup", ioException, 1);
							// If the files cannot be restored, the request fails with that error
							// and no restart is attempted.
							throw new CoreRequestException("Updated service failed to start; unable to reload previous configuration", XdasOutcome.XDAS_OUT_INVALID_INPUT, ioException);
						}
					}

					try {
						// The configuration is read again from the cache, and the same tenant and
						// service are restarted.
						final SystemConfiguration sysConfig = configCache.get(OSPConfigurationCache.Configuration.CURRENT);

						OSPContext.getOSPContext().setConfig(sysConfig);
						OSPContext.getOSPContext().set(cfgOTenant2.getId(), cfgOService2.getId());

						StringUtil.messageTerse(lmb, "Restored service configuration started", 1);
					}
					catch (CoreExceptionWithOutcome coreExceptionWithOutcome) {
						StackUtil.logThrowable(lmb, "Failed to restore and restart prior service configuration", coreExceptionWithOutcome, 1);
						throw new CoreRequestException(coreExceptionWithOutcome);
					}
					catch (Throwable th) {
						StackUtil.logThrowable(lmb, "Unable to restore and restart working service configuration", th, 1);
					}
				}
				throw new CoreRequestException("Updated service failed to start", XdasOutcome.XDAS_OUT_INVALID_INPUT, t);
			}
		}
		finally {
			// The backup is closed on every outcome when one was created; a close error is only
			// logged.
			if (fileBackup != null) {
				try {
					fileBackup.close();
				} catch (IOException ioException) {
					StackUtil.logThrowable("Error removing configuration backup", ioException, rq.getTenant().getLogging());
				}
			}
		}
	}
}
