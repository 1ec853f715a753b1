package internal.osp.framework.system.tenant;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.FileUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.atlaslite.jcce.xml.exception.XmlParseException;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XPathCollections;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPService;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.StandardTrustImpl;
import internal.osp.framework.UIResponder;
import internal.osp.framework.authentication.AuthService;
import internal.osp.framework.config.OSPConfigurationCache;
import internal.osp.framework.config.SystemConfiguration;
import internal.osp.framework.configuration.ConfigurationUtil;
import internal.osp.framework.configuration.HasExternalFile;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.CFGOUtil;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.framework.configuration.service.CFGOService;
import internal.osp.framework.exception.OSPForbiddenException;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.HasRequiredAuthorization;
import internal.osp.framework.handler.RequestEndpointImpl;
import internal.osp.framework.handler.TenantEndpointData;
import internal.osp.framework.handler.TenantEndpointDataSpecifier;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.servlet.ExternalResourcesSupportFactory;
import internal.osp.framework.system.SetConfigurationUtil;
import internal.osp.framework.system.SystemHandlerUtil;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;

import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Handle a DELETE request for a tenant configuration.
 */
public class TenantConfigDeleteHandler
	extends RequestEndpointImpl
{
	/**
	 * Event description.
	 */
	public final static String TENANT_DELETE_HANDLER_DESCRIPTION = "Remove tenant ''{0}''";

	/**
	 * Endpoint data.
	 */
	private final static EndpointData ENDPOINT =
		new TenantEndpointData(
			new TenantEndpointDataSpecifier()
				.setName("{$no-name}")
				.setTaxonomy(XdasTaxonomy.XDAS_AE_REMOVE_SERVICE)
				.setEventName("DeleteConfiguration")
				.setEventDescription(TENANT_DELETE_HANDLER_DESCRIPTION)
				.setRequiredAuthorization(HasRequiredAuthorization.SYSTEM_ADMINISTRATOR)
				.setAllowedMethods(HttpUtil.HttpMethod.DELETE)
				.setModifiesSysConfig(true));

	@Override
	public EndpointData getEndpointData()
	{
		return ENDPOINT;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * The workflow is:
	 * <ul>
	 * <li>Ensure that this isn't a use case we need to disallow.
	 * <li>Stop the tenant.
	 * <li>Keep the resources that are in use by other tenants.
	 * <li>Remove the resources associated with the tenant.
	 * <li>Update the system configuration.
	 * </ul>
	 */
	@Override
	public void handle()
		throws CoreRequestException
	{
		// Make sure the request resolved a tenant.
		OSPTenant tenant =
			OSPRequestContext.getThreadLocal().getTenant();

		if (tenant == null)
		{
			throw new CoreRequestException(
				"No tenant",
				XdasOutcome.XDAS_OUT_SERVICE_ERROR);
		}

		// Get the current system configuration.
		OSPConfigurationCache configCache =
			SetConfigurationUtil.getConfigCache();
		SystemConfiguration configuration;
		try
		{
			configuration = configCache.get(OSPConfigurationCache.Configuration.CURRENT);
		}
		catch (CoreExceptionWithOutcome cewo)
		{
			throw new CoreRequestException(cewo);
		}

		// Get the tenant configuration that maps onto our existing tenant.
		CFGOTenant cfgTenant =
			configuration.getSystem().getTenant(tenant.getId());

		if (cfgTenant == null)
		{
			throw new CoreRequestException(
				"Unable to get current tenant configuration",
				XdasOutcome.XDAS_OUT_SERVICE_ERROR);
		}

		// Check that the delete is allowed.
		try (LogMessageBuilder lmb =
			new LogMessageBuilder(Level.FINER, Level.FINEST, tenant.getLogging()))
		{
			StringUtil.messageTerse(lmb, "DELETE tenant request", 0);
			StringUtil.toStringTerse(lmb, "Tenant", tenant.getId(), 1);

			// Reject an attempt to delete the last tenant.
			if (configuration.getSystem().getTenants().size() == 1)
			{
				// A system must keep at least one tenant, so a one-entry tenant list always
				// rejects the delete.
				throw new OSPForbiddenException("May not delete the only tenant");
			}

			// Reject an attempt to delete a tenant when the system configuration
			// is contained in a .jar.
			if (ExternalResourcesSupportFactory.getExternalContextFile() != null)
			{
				throw new CoreRequestException(
					"A tenant referenced by a system configuration that is contained " +
					"in a .jar may not be directly removed. Instead, the system .jar " +
					"must be modified and uploaded via a PUT request.");
			}

			// Reject an attempt to delete the only tenant that has an
			// authentication service.

			// Does the tenant we are removing have an auth service?
			boolean	hasAuth = false;
			for (OSPService sa : tenant.getServices())
			{
				if (sa instanceof AuthService)
				{
					hasAuth = true;
					break;
				}
			}

			if (hasAuth)
			{
				// Search for another tenant that has an authentication service
				// and also an admin domain.
				boolean	tenantWithAuthFound = false;
				boolean	hasAdminDomain = false;

				// The loop stops once another started tenant with an auth service and an
				// admin-scope tenant have both been seen, or when the list is exhausted.
				for (Iterator<CFGOOSP.TenantConfig> itTenants =
							configuration.getSystem().getTenantConfigs().iterator();
						!(tenantWithAuthFound && hasAdminDomain) && itTenants.hasNext();)
				{
					CFGOOSP.TenantConfig tenantCfg =
						itTenants.next();

					// Skip the tenant being deleted so it can't satisfy its own replacement check.
					if (!tenant.getId().equals(tenantCfg.getId()))
					{
						hasAdminDomain |=
							(tenantCfg.getAdminScope() == CFGOOSP.AdminScope.OSP);

						// Retrieve the tenant, if started.
						OSPTenant otherTenant =
							OSPContext.getOSPContext().getTenant(tenantCfg.getId());

						// Tenants that are configured but not started have no loaded services and
						// never count as providing authentication.
						if (otherTenant != null)
						{
							// Search the loaded tenant.
							for (Iterator<OSPService> itServices =
										otherTenant.getServices().iterator();
									!tenantWithAuthFound && itServices.hasNext();)
							{
								OSPService si = itServices.next();
								if (si instanceof AuthService)
								{
									tenantWithAuthFound = true;
								}
							}
						}
					}
				}

				if (!tenantWithAuthFound)
				{
					throw new OSPForbiddenException(
						"May not delete only tenant with authentication service");
				}
				else if (!hasAdminDomain)
				{
					throw new OSPForbiddenException(
						"May not delete only tenant that provides system administrators");
				}
			}

			StringUtil.messageTerse(lmb, "Stopping tenant", 1);
		}

		// Stop the tenant so that we can remove its contents.
		try
		{
			// Stopping happens only after every rejection check has passed, so a forbidden delete
			// leaves the tenant running.
			OSPContext.getOSPContext().stop(tenant.getId());
		}
		catch (Throwable throwable)
		{
			throw new CoreRequestException(
				"Unexpected error stopping tenant",
				throwable);
		}

		// The tenant has been stopped. Remove it, changing the system
		// configuration along the way.
		try (LogMessageBuilder lmb =
			new LogMessageBuilder(Level.FINER, Level.FINEST, OSPLogging.getLogger()))
		{
			StringUtil.messageTerse(lmb, "Tenant stop for " +
				tenant.getLoggableName() + " successful", 0);
			StringUtil.messageTerse(lmb, "Remove tenant definition", 1);
			removeTenant(configCache, configuration, cfgTenant, lmb, 2);
		}

		// Store the modified system configuration in the configuration cache.
		try
		{
			// The configuration is changed in place by removeTenant; it is stored back here.
			configCache.put(OSPConfigurationCache.Configuration.CURRENT, configuration);
			// The running system takes it too, so that it no longer lists the tenant.
			OSPContext.getOSPContext().setConfig(configuration);
		}
		catch (CoreExceptionWithOutcome cewo)
		{
			throw new CoreRequestException(cewo);
		}

		UIResponder.noContentResponse();
	}

	/**
	 * A common access point for removing a {@link CFGOTenant tenant configuration}
	 * and associated resources from a {@link SystemConfiguration system configuration}.
	 *
	 * @param configCache {@link OSPConfigurationCache}
	 * @param configuration {@link SystemConfiguration}
	 * @param cfgTenant {@link CFGOTenant}
	 * @param lmb {@link LogMessageBuilder}
	 * @param indentSteps <code>int</code>
	 *
	 * @throws CoreRequestException Thrown by underlying call.
	 */
	public static void removeTenant(
		OSPConfigurationCache configCache, SystemConfiguration configuration,
		CFGOTenant cfgTenant, LogMessageBuilder lmb, int indentSteps)
		throws CoreRequestException
	{
		// The tenant .jar, if the tenant has one.
		File jarFile =
			SystemHandlerUtil.getTenantJar(configCache, configuration, cfgTenant);

		// Build a list of resources that are used by all other tenants so that the
		// tenant being removed doesn't remove needed resources.
		Collection<File> retainedResources = new HashSet<>();

		// Files named by the bootstrap, the system and every other tenant and its services are
		// retained, so a resource shared with the deleted tenant is never removed.
		getExtFiles(retainedResources, configuration.getBootstrap(), lmb, indentSteps);
		getExtFiles(retainedResources, configuration.getSystem(), lmb, indentSteps);

		for (CFGOTenant tc : configuration.getSystem().getTenants())
		{
			if (!cfgTenant.getId().equals(tc.getId()))
			{
				getExtFiles(retainedResources, tc, lmb, indentSteps);

				for (CFGOService service : tc.getServices())
				{
					getExtFiles(retainedResources, service, lmb, indentSteps);
				}
			}
		}

		// Add the shared keystores to the retained list.
		retainedResources.addAll(StandardTrustImpl.getSharedKeystores());

		// Identify the base directory of the tenant. If it is the context
		// directory, it is treated as absent.
		File contextDir =
			configCache.getConfigurationLocator().getContextDir();
		File tenantDir = null;

		try
		{
			tenantDir =
				configCache.getTenantBaseDir(
					configuration.getSystem(),
					cfgTenant.getId());
		}
		catch (CoreExceptionWithOutcome cewo)
		{
			throw new CoreRequestException(cewo);
		}

		// A tenant rooted at the context directory has no private directory; treating it as null
		// keeps the purge below from wiping the whole context.
		if (contextDir.equals(tenantDir))
		{
			tenantDir = null;
		}

		// Walk the tenant's services capturing non-retained external resources
		// that lie outside the tenant directory.
		Collection<File> removeResourceSet = new HashSet<>();
		Iterator<CFGOService> itServices = cfgTenant.getServices().iterator();

		while (itServices.hasNext())
		{
			CFGOService cfgService = itServices.next();
			Iterator<File> itResources =
				cfgService.getExternalFiles().iterator();

			while (itResources.hasNext())
			{
				File file = itResources.next();
				try
				{
					// On failure the non-canonical path is kept, which may then fail to match a
					// canonical entry in the retained set.
					file = file.getCanonicalFile();
				}
				catch (IOException ioe)
				{
					StackUtil.logThrowable(
						lmb, "Unexpected error resolving service external file", ioe,
						indentSteps);
				}

				// With no tenant directory nothing is collected; files inside the tenant directory
				// are skipped here because the whole directory is purged later.
				if (!retainedResources.contains(file) && tenantDir != null
					&& !FileUtil.contains(tenantDir, file))
				{
					removeResourceSet.add(file);
				}
			}
		}

		// Capture the tenant's own external resources the same way.
		Iterator<File> itResources =
			cfgTenant.getExternalFiles().iterator();

		while (itResources.hasNext())
		{
			File file = itResources.next();
			try
			{
				file = file.getCanonicalFile();
			}
			catch (IOException ioe)
			{
				StackUtil.logThrowable(
					lmb, "Unexpected error resolving tenant external file", ioe,
					indentSteps);
			}

			if (!retainedResources.contains(file) && tenantDir != null
				&& !FileUtil.contains(tenantDir, file))
			{
				removeResourceSet.add(file);
			}
		}

		// Now it's time to delete the captured resources.
		for (Iterator<File> itRemove =
					removeResourceSet.iterator(); itRemove.hasNext();)
		{
			File file = itRemove.next();

			StringUtil.toStringTerse(lmb, "Removing", file, indentSteps);

			// Empty directories so that they can be deleted.
			if (file.isDirectory())
			{
				// File.delete fails on a non-empty directory, so its contents are purged first.
				FileUtil.purgeDirectory(file);
			}

			// Deletion failures are only logged; the removal continues so the configuration still
			// drops the tenant.
			if (file.exists() && !file.delete())
			{
				StringUtil.messageTerse(lmb, "Removal failed", indentSteps + 1);
			}
		}

		// Remove the tenant and its reference from the system configuration.
		configuration.getSystem().removeTenant(cfgTenant.getId());
		// Both the tenant definition and the system's reference to it are removed so the system
		// configuration keeps no dangling reference.
		configuration.getSystem().removeTenantReference(cfgTenant.getId());

		// If we are running with tenant .jars, remove the file. Otherwise, purge
		// the tenant directory and delete it.
		if (jarFile != null)
		{
			StringUtil.toStringTerse(lmb, "Removing", jarFile, indentSteps);
			if (!jarFile.delete())
			{
				StringUtil.messageTerse(lmb, "Removal failed", indentSteps + 1);
			}
		}
		else
		{
			// When the tenant directory was nulled for being the context directory, the current
			// configuration tenant directory is removed instead.
			File confDir =
				(tenantDir == null ?
					configCache.getCurrentConfigTenantDirectory(cfgTenant.getId()) :
					tenantDir);
			StringUtil.toStringTerse(lmb, "Removing", confDir, indentSteps);
			FileUtil.purgeDirectory(confDir);
			if (!confDir.delete())
			{
				StringUtil.messageTerse(lmb, "Removal failed", indentSteps + 1);
			}
		}

		// If the system configuration has an XML source, remove the tenant
		// references from it.
		if (configuration.getSystem().getXmlSource() != null)
		{
			Document	sysDoc;

			try
			{
				sysDoc =
					XMLUtil.documentFromInputStream(
						configuration.getSystem().getXmlSource().getByteStream());
			}
			catch (XmlParseException xpe)
			{
				throw new CoreRequestException(
					"Error parsing system XML", xpe);
			}

			Element	elmSystem =
				sysDoc.getDocumentElement();

			// The root must be the OSP system element before tenant references are searched
			// beneath it.
			if (!CFGOOSP.QNAME_OSP.matches(elmSystem))
			{
				throw new CoreRequestException(
					"System XML is invalid",
					XdasOutcome.XDAS_OUT_SERVICE_FAILURE);
			}

			XPathExpression xpathTenants;
			try
			{
				xpathTenants =
					CFGOUtil.getCfgoXPathExpression(
						MessageFormat.format(TEMPLATE_TENANT_REF_XPATH, cfgTenant.getId()));
			}
			catch (CoreException ce)
			{
				throw new CoreRequestException(ce);
			}

			// Every reference whose refId equals the tenant id and whose type is tenant is
			// removed, so duplicates are all dropped.
			for (Iterator<Element> itTenant =
						XPathCollections
							.<Element>newCollection(elmSystem, xpathTenants).iterator();
					itTenant.hasNext();)
			{
				Element	elmTenant =
					itTenant.next();

				// Surrounding whitespace goes with the element so the serialized XML doesn't keep
				// blank gaps.
				XMLUtil.removeWithWhitespace(elmSystem, elmTenant);
			}

			// Serialize the updated document back as the XML source.
			try (MemoryOutputStream mos = new MemoryOutputStream(2048))
			{
				try
				{
					XMLUtil.documentToStream(sysDoc, mos, SystemHandlerUtil.CONFIG_SERIALIZATION_PARAMS);
				}
				catch (XmlTransformException xte)
				{
					throw new CoreRequestException(xte);
				}
				// The stored XML source is replaced so it stays consistent with the in-memory
				// tenant removal.
				configuration.getSystem().setXmlSource(
					ConfigurationUtil.newInputSource(mos.toByteArray()));
			}
		}
	}

	/**
	 * Add the canonical external files of a configuration object to a collection.
	 *
	 * @param files <code>Collection&lt;File&gt;</code> target.
	 * @param havingFiles {@link HasExternalFile} some CFGO object having files.
	 * @param lmb {@link LogMessageBuilder}
	 * @param indentSteps <code>int</code>
	 */
	private static void getExtFiles(
		Collection<File> files, HasExternalFile havingFiles, LogMessageBuilder lmb,
		int indentSteps)
	{
		// A null configuration object contributes no files.
		if (havingFiles != null)
		{
			Iterator<File> itFile = havingFiles.getExternalFiles().iterator();
			while (itFile.hasNext())
			{
				File file = itFile.next();

				try
				{
					file = file.getCanonicalFile();
				}
				catch (IOException ioe)
				{
					StackUtil.logThrowable(
						lmb, "Unexpected error resolving external file", ioe,
						indentSteps);
				}

				// A file that fails to canonicalize is still added in its original form.
				files.add(file);
			}
		}
	}

	/**
	 * XPath template for the tenant reference elements in a system
	 * configuration that match a particular tenant id.
	 */
	private final static String TEMPLATE_TENANT_REF_XPATH =
		"child::" + CFGOReference.getFactory().getQName().toString() +
			"[@refId=''{0}'' and @type=''" + ReferenceType.TENANT.toXml() + "'']";
}
