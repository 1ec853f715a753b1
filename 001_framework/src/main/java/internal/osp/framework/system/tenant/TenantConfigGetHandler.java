package internal.osp.framework.system.tenant;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.io.file.FilePathBuilder;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.net.content.OctetStringContentWriter;
import internal.atlaslite.jcce.net.content.ZipContentWriter;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.FileUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlSerializationConfig;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.framework.config.ConfigurationLocator;
import internal.osp.framework.config.OSPConfigurationCache;
import internal.osp.framework.config.SystemConfiguration;
import internal.osp.framework.configuration.ConfigurationUtil;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.CFGOUtil;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.framework.configuration.service.CFGOService;
import internal.osp.framework.exception.OSPForbiddenException;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.RequestEndpointImpl;
import internal.osp.framework.handler.TenantEndpointData;
import internal.osp.framework.handler.TenantEndpointDataSpecifier;
import internal.osp.framework.servlet.ExternalResourcesSupport;
import internal.osp.framework.servlet.ExternalResourcesSupportFactory;
import internal.osp.framework.system.SetConfigurationUtil;
import internal.osp.framework.system.SystemConfigGetHandler;
import internal.osp.framework.system.SystemHandlerUtil;
import internal.osp.framework.system.tenant.service.ServiceConfigGetHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.zip.ZipEntry;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A service which will return the current configuration of a tenant.  It will provide the
 * configuration in XML format if application/xml is requested.  If application/zip or application/java-archive
 * is requested it will provide a .zip or .jar file which contains one or more files which
 * contain the configuration of the tenant.  If the tenant configuration was loaded from a
 * .jar file, that .jar is returned as is (or included in the .zip); otherwise the .zip or .jar
 * is generated from the in-memory configuration together with the resources found under
 * WEB-INF and the servlet context root.
 */
@SuppressWarnings("synthetic-access")
public class TenantConfigGetHandler extends RequestEndpointImpl
{
	public static final String TENANT_V2_GETHANDLER_DESCRIPTION = "Get configuration for tenant ''{0}''";

	private static final EndpointData ENDPOINT = new TenantEndpointData(
		new TenantEndpointDataSpecifier()
			.setName("{$no-name}")
			.setTaxonomy(XdasTaxonomy.XDAS_AE_QUERY_SERVICE_CONFIG)
			.setEventName("GetConfiguration_v2")
			.setEventDescription(TENANT_V2_GETHANDLER_DESCRIPTION)
			.setAllowedMethods(HttpUtil.HttpMethod.GET));

	private static final String TENANT_REF_XPATH_TEMPLATE = "//" + CFGOReference.getFactory().getQName().toString() + "[@refId=''{0}'' and @type=''" + ReferenceType.TENANT.toXml() + "'']";

	private static final Collection<? extends String> WEB_INF_SUB_DIRS = CollectionUtil.finalCollection(
		"lib", "classes", "resources");

	private static final Collection<? extends String> ROOT_SUB_DIRS = CollectionUtil.finalCollection(
		"images", "jsp", "js", "META-INF");

	@Override
	public EndpointData getEndpointData()
	{
		return ENDPOINT;
	}


	/**
	 * Generates a collection of files which represents the input CFGOTenant object
	 * 
	 * @param zip The map into which the ZIP entries and the streams providing their content are added
	 * @param cfgoTenant a given tenant objects
	 * @param cache A tenant cache from which to create a new tenant configuration file
	 * @param builder A string builder into which trace output is sent
	 * @param depth The logging depth of operations performed as part of this method
	 * @throws XmlTransformException Thrown if there is a problem transforming XML data
	 * @throws IOException Thrown if there is a problem obtaining an output stream
	 * @throws CoreExceptionWithOutcome Thrown if there is a problem obtaining an output stream
	 */
	public static void getZipEntries(Map<ZipEntry, InputStream> zip,
		CFGOTenant cfgoTenant,
		OSPConfigurationCache cache,
		LogMessageBuilder builder,
		int depth) throws XmlTransformException, IOException, CoreExceptionWithOutcome
	{
		SystemConfiguration currentConfig =
			cache.get(OSPConfigurationCache.Configuration.CURRENT);
		File dirTenant = cfgoTenant.getLocation();
		File fileTenantConfig = null;
		File fileTenantJar = SystemHandlerUtil.getTenantJar(cache, currentConfig, cfgoTenant);

		// A tenant without a recorded location falls back to its directory in the current
		// configuration, so dirTenant is set before it is used below.
		if (dirTenant == null)
			dirTenant = cache.getCurrentConfigTenantDirectory(cfgoTenant.getId());

		// A tenant .jar, when present, is added as is instead of a generated tenantcfg.xml.
		if (fileTenantJar != null)
			SystemHandlerUtil.addFileToZip(zip, fileTenantJar, builder, depth);
		else
		{
			fileTenantConfig = new File(dirTenant, "tenantcfg.xml");
			SystemHandlerUtil.addConfigToZip(zip, fileTenantConfig, cfgoTenant, builder, depth);
		}

		for (File file: cfgoTenant.getExternalFiles())
			SystemHandlerUtil.addFileToZip(zip, file, builder, depth);

		// Services and web resources are added only when the zip is built from the in-memory
		// configuration. When a tenant .jar exists, only the .jar and the external files are
		// added.
		if (fileTenantJar == null)
		{
			for (CFGOService service: cfgoTenant.getServices())
				ServiceConfigGetHandler.getZipEntries(zip, service, cfgoTenant, cache, builder, depth);

			// Walk up from the tenant directory to the nearest ancestor named WEB-INF. Only the
			// first match is used. If there is no such ancestor, no WEB-INF or root resources are
			// added.
			for (File root = dirTenant; root != null; root = root.getParentFile())
			{
				if ("WEB-INF".equals(root.getName()))
				{
					addFiles(zip, root, WEB_INF_SUB_DIRS, builder, depth);
					File parent = root.getParentFile();

					if (parent != null)
						addFiles(zip, parent, ROOT_SUB_DIRS, builder, depth);

					break;
				}
			}
		}
	}

	private static void addFiles(Map<ZipEntry, InputStream> zip,
		File root,
		Collection<? extends String> subDirs,
		LogMessageBuilder logger,
		int depth) throws IOException
	{
		// Each subdirectory is listed separately, and every listed file is added to the zip.
		for (String subDir: subDirs)
			for (File fileSub: FileUtil.list(new File(root, subDir)))
				SystemHandlerUtil.addFileToZip(zip, fileSub, logger, depth);
	}


	/**
	 * To support separate configuration of the system and tenant cases, a resource
	 * will be added to a tenant's .zip or .jar file which will identify which
	 * tenant reference will need to be updated in the system configuration file to
	 * reference the deployed tenant .zip or .jar file.  In this way the
	 * actual tenant configuration can be managed independently from the
	 * configuration reference.
	 * 
	 * @param zip The ZIP entries to which we're going to add the tenant ref
	 * @param tenant The tenant whose reference is being requested
	 * @param cache The configuration cache from which to obtain the system configuration
	 * @param builder Builder into which output is sent
	 * @param depth The depth of output
	 * @throws IOException thrown if there is a problem creating the input stream to the results
	 * @throws CoreException Thrown if there is a problem creating the input stream to the results
	 * @throws XPathExpressionException Thrown if there is a problem finding the tenant reference
	 */
	private void addTenantReference(Map<ZipEntry, InputStream> zip,
		CFGOTenant tenant,
		OSPConfigurationCache cache,
		LogMessageBuilder builder,
		int depth) throws IOException, CoreException, XPathExpressionException
	{
		SystemConfiguration sysConfig =
			cache.get(OSPConfigurationCache.Configuration.CURRENT);
		CFGOReference ref =
			sysConfig.getSystem().getExternalReference(tenant.getId(), ReferenceType.TENANT);

		// A tenant with no external tenant reference in the system configuration gets no
		// tenantref.xml entry.
		if (ref == null)
			return;

		if (sysConfig.getSystem().getLocation() == null)
		{
			// Create the current configuration
			cache.getCurrentConfigDirectory();
		}

		File fileTenantJar = null;
		ZipEntry zipEntry = null;

		if ((fileTenantJar = SystemHandlerUtil.getTenantJar(cache, sysConfig, tenant)) != null)
		{
			ConfigurationLocator cl = cache.getConfigurationLocator();

			// When the tenant .jar is the external context file of a file-based external source,
			// zipEntry stays null and no tenantref.xml is added.
			if (cl.getSource() != ConfigurationLocator.ConfigurationSource.EXTERNAL ||
				cl.getExternalSource() != ExternalResourcesSupport.ExternalSource.FILE ||
				!fileTenantJar.equals(ExternalResourcesSupportFactory.getExternalContextFile()))
			{
				// The reference is placed under the common root of the entries already collected,
				// so it sits beside them. For example, a root of /app gives
				// /app/WEB-INF/conf/<current dir name>/<tenant id>/tenantref.xml. Without a common
				// root the path is relative, starting at WEB-INF.
				File zipRoot = SystemHandlerUtil.findZipCommonRoot(zip.keySet());
				FilePathBuilder fpb = zipRoot != null
					? new FilePathBuilder(zipRoot).append("WEB-INF")
					: new FilePathBuilder("WEB-INF");
				File fileTenantRef = fpb.append("conf").append(OSPConfigurationCache.Configuration.CURRENT.getDirName()).append(tenant.getId())
					.append("tenantref.xml").toFile();
				zipEntry = new ZipEntry(fileTenantRef.getPath());
			}
		}
		else
		{
			File dirTenant = tenant.getLocation();

			if (dirTenant == null)
				dirTenant = cache.getCurrentConfigTenantDirectory(tenant.getId());

			File file = new File(dirTenant, "tenantref.xml");
			// In the generated case the entry name is the canonical path of tenantref.xml in the
			// tenant directory, unlike the path built from the zip root in the .jar case.
			zipEntry = new ZipEntry(file.getCanonicalPath());
		}

		if (zipEntry != null)
		{
			// Serialize the system configuration into a new document so the tenant reference can be located
			Document document = XMLUtil.newDocument();
			Element xml = ConfigurationUtil.append(document, sysConfig.getSystem());
			String xpath = MessageFormat.format(TENANT_REF_XPATH_TEMPLATE, tenant.getId());
			// The reference is looked up in a freshly serialized copy of the system configuration,
			// so the node returned belongs to that document.
			Element ref2 = (Element)CFGOUtil.getCfgoXPathExpression(xpath).evaluate(xml, XPathConstants.NODE);

			// If the XPath finds no node, the reference object is serialized on its own with no
			// parent.
			if (ref2 == null)
				ref2 = ref.append(null);

			// The namespace is declared on the reference element itself so that the serialized
			// fragment carries its own namespace declaration.
			XMLUtil.declareNamespace(ref2, XMLUtil.getQName(ref2).getNamespace());

			// Now that we have the reference, we have to convert it to a string and get it into a stream for the zip file
			try (MemoryOutputStream stream = new MemoryOutputStream(512))
			{
				XMLUtil.toStream(ref2, stream, new XmlSerializationConfig()
					.omitDeclaration(true)
					.cleanupNamespaceDecls(true)
					.indent(true));
				StringUtil.toStringVerbose(builder, zipEntry.getName(), depth);
				
				try (MemoryInputStream entryStream = new MemoryInputStream(stream.toByteArray()))
				{
					zip.put(zipEntry, entryStream);
				}
			}
		}
	}

	/**
	 * Appends the given tenant and all deep dependencies
	 * 
	 * @param parent The parent node under which the tenant is to be appended
	 * @param tenant The tenant to be appended
	 * @param cache Configuration cache from which we are generating the tenant
	 * @param builder Buffer to which logging is made
	 * @param depth The depth at which logs are generated
	 * @return The child node which was created under the parent node and to which the tenant was appended
	 * @throws XmlTransformException Thrown if there is a problem appending the object to the parent
	 * @throws IOException Thrown if there is a problem logging the source of the tenant or its services
	 */
    public static Element append(Node parent,
    	CFGOTenant tenant,
		OSPConfigurationCache cache,
		LogMessageBuilder builder,
		int depth) throws XmlTransformException, IOException
	{
    	SystemHandlerUtil.logTenantSource(cache, tenant, builder, depth);
    	Element tenantNode = ConfigurationUtil.append(parent, tenant);
        
		// Each service is logged one level deeper than its tenant and appended under the tenant
		// node, in the order getServices returns them.
		for (CFGOService service: tenant.getServices())
		{
	    	SystemHandlerUtil.logServiceSource(cache, service, tenant, builder, depth + 1);
	        ConfigurationUtil.append(tenantNode, service);
		}

		return tenantNode;
	}

	@Override
	public void handle() throws CoreRequestException
	{
		OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();

		// Messages go to the requesting tenant's logging at FINER, and verbose detail at FINEST.
		try (LogMessageBuilder builder = new LogMessageBuilder(Level.FINER, Level.FINEST, requestContext.getTenant().getLogging()))
		{
			StringUtil.messageTerse(builder, "Get tenant configuration request", 0);
			StringUtil.toStringTerse(builder, "Tenant", requestContext.getTenantId(), 1);

			try
			{
				OSPConfigurationCache cache = SetConfigurationUtil.getConfigCache();
				SystemConfiguration config =
					cache.get(OSPConfigurationCache.Configuration.CURRENT);
				CFGOTenant tenant = config.getSystem().getTenant(requestContext.getTenantId());

				// An unknown tenant id is reported as a service failure rather than as invalid
				// input.
				if (tenant == null)
					throw new CoreRequestException("Error obtaining requested tenant from current configuration", XdasOutcome.XDAS_OUT_SERVICE_FAILURE);

				// A tenant that supplies system administrators may have its configuration read
				// only by a system administrator.
				if (SystemHandlerUtil.isTenantSysAdminSupplier(OSPContext.getOSPContext().getConfig(), requestContext.getTenant()) &&
					!requestContext.isRequestorSysAdmin())
				{
					throw new OSPForbiddenException("Only a system administrator may obtain the configuration for a tenant that supplies system administrators.");
				}

				Collection<MediaType> acceptTypes = requestContext.getAcceptTypes(MediaType.APPLICATION_ZIP, SystemConfigGetHandler.ACCEPTABLE_TYPES);
				StringUtil.toStringLabeledVerbose(builder, "Requested media types", acceptTypes, 1);

				// The first acceptable type in the order returned is used. Types that are neither
				// XML nor zip or .jar are skipped, and a request with no usable type ends in a
				// 406.
				for (MediaType type: acceptTypes)
				{
					if (type == MediaType.APPLICATION_XML)
					{
						// A new document is created for each request, and the tenant node becomes
						// its child, so the owner document holds only this tenant and its
						// services.
						Element tenantNode = append(XMLUtil.newDocument(), tenant, cache, builder, 1);
						UIResponder.xmlResponse(XMLUtil.getOwnerDocument(tenantNode), SystemHandlerUtil.CONFIG_SERIALIZATION_PARAMS);
						return;
					}
					else if (type == MediaType.APPLICATION_ZIP || type == MediaType.APPLICATION_X_JAR)
					{
						File tenantJar = SystemHandlerUtil.getTenantJar(cache, config, tenant);

						if (tenantJar != null)
						{
							// A tenant .jar that is also the external context file would hold the
							// system configuration too, so the request is rejected with 406.
							if (tenantJar.equals(ExternalResourcesSupportFactory.getExternalContextFile()))
							{
								throw new CoreRequestException("The configuration for a tenant contained in a .jar file whose .jar also contains the active system must be obtained by requesting the system configuration .jar or .zip.",
									XdasOutcome.XDAS_OUT_INVALID_INPUT,
									406);
							}

							// Only a .jar request returns the tenant .jar byte for byte. A zip
							// request with a tenant .jar falls through and builds a zip that
							// contains that .jar.
							if (type == MediaType.APPLICATION_X_JAR)
							{
								StringUtil.toStringTerse(builder, "Configuration .jar", tenantJar, 1);
								OctetStringContentWriter contentWriter = new OctetStringContentWriter(ConfigurationUtil.getFileData(tenantJar), type, null);
								SystemHandlerUtil.addFileAttachmentDispositionHeader(tenantJar);
								UIResponder.response(contentWriter);
								return;
							}
						}

						// Entries are kept ordered by the comparator. Two entries the comparator
						// treats as equal share one slot, and the later put replaces the earlier
						// stream.
						Map<ZipEntry, InputStream> zip = new TreeMap<>(SystemHandlerUtil.ZIP_ENTRY_COMPARATOR);
						StringUtil.labelVerbose(builder, "Zip entry sources", 1);
						getZipEntries(zip, tenant, cache, builder, 2);
						// This must run after getZipEntries, because the tenantref.xml path is
						// derived from the common root of the entries already present.
						addTenantReference(zip, tenant, cache, builder, 2);

						// Now generate the ZIP content
						ZipContentWriter zipResponse = new ZipContentWriter(type);
						SystemHandlerUtil.addToZip(zipResponse, zip.entrySet(), builder, 1);
						SystemHandlerUtil.addZipFileDispositionHeader(tenant);
						UIResponder.response(zipResponse);
						return;
					}
				}

				throw new CoreRequestException("Requested content type is not supported", XdasOutcome.XDAS_OUT_INVALID_INPUT, 406);
			}
			catch (CoreRequestException e)
			{
				throw e;
			}
			catch (Throwable t)
			{
				StackUtil.logThrowable(builder, "Unexpected error servicing get tenant configuratio request", t, 1);
				throw new CoreRequestException("Unexpected error while servicing request", t);
			}
		}
	}
}
