/*
 * Handles a GET request for one service's configuration in the requesting tenant, answering with
 * XML or a zip archive. handle resolves the tenant and service from the CURRENT cached
 * configuration and walks the request's accept types in order. The first type that produces a
 * response wins: XML sends the serialized service configuration, and zip collects entries through
 * getZipEntries and writes them as an archive. Zip and jar requests are refused with 406 when the
 * tenant comes from a .jar. getZipEntries adds the service's config file and, for services with
 * external files, each of those files.
 */
package internal.osp.framework.system.tenant.service;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.net.content.OctetStringContentWriter;
import internal.atlaslite.jcce.net.content.ZipContentWriter;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.framework.config.OSPConfigurationCache;
import internal.osp.framework.config.SystemConfiguration;
import internal.osp.framework.configuration.ConfigurationUtil;
import internal.osp.framework.configuration.HasExternalFile;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.configuration.service.CFGOService;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.RequestEndpointImpl;
import internal.osp.framework.handler.ServiceEndpointData;
import internal.osp.framework.handler.ServiceEndpointDataSpecifier;
import internal.osp.framework.system.SetConfigurationUtil;
import internal.osp.framework.system.SystemConfigGetHandler;
import internal.osp.framework.system.SystemHandlerUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.zip.ZipEntry;

/**
 * Handler returning the configuration of a single service of a tenant.
 */
public class ServiceConfigGetHandler
        extends RequestEndpointImpl
{
    /**
     * Event description for logging and reporting. Formatted by the tenant name, service name.
     */
    public static final String SERVICE_V2_GETHANDLER_DESCRIPTION =
            "Get configuration for service ''{1}'' under tenant ''{0}''";

    /**
     * Endpoint definer
     */
    private static final EndpointData ENDPOINT = new ServiceEndpointData(
            (new ServiceEndpointDataSpecifier()).setName("{$no-name}")
                    .setTaxonomy(XdasTaxonomy.XDAS_AE_QUERY_SERVICE_CONFIG)
                    .setEventName("GetConfiguration_v2")
                    .setEventDescription(SERVICE_V2_GETHANDLER_DESCRIPTION)
                    .setAllowedMethods(HttpUtil.HttpMethod.GET));


    /*
     * Implementation
     */
    @Override
    public EndpointData getEndpointData()
    {
        return ENDPOINT;
    }

    /**
     * Fills the given map with the given service's configuration and external resource data
     *
     * @param map     Map for zip entries
     * @param service Service
     * @param tenant  Tenant owning the service
     * @param cache   Configuration cache
     * @param builder Logging message builder
     * @param depth   Initial log message depth
     *
     * @throws IOException           On reader error
     * @throws XmlTransformException On XML error
     */
    public static void getZipEntries(Map<ZipEntry, InputStream> map,
                               CFGOService service,
                               CFGOTenant tenant,
                               OSPConfigurationCache cache,
                               LogMessageBuilder builder,
                               int depth)
            throws XmlTransformException, IOException
    {
        // The config file is taken from the service's own location, or from the tenant's current
        // services directory when the service has none.
        File serviceConfigFile = service.getLocation();
        if (serviceConfigFile == null)
        {
            serviceConfigFile = cache.getCurrentConfigServicesDirectory(tenant.getId());
        }
        // The file name is the service id followed directly by "cfg.xml", for example
        // "mailcfg.xml" for id "mail".
        serviceConfigFile = new File(serviceConfigFile, service.getId() + "cfg.xml");

        SystemHandlerUtil.addConfigToZip(map, serviceConfigFile, service, builder, depth);
        // Only services implementing HasExternalFile contribute their external files. Any other
        // service yields only the config entry.
        if (service instanceof HasExternalFile)
        {
            for (File file : ((HasExternalFile)service).getExternalFiles())
            {
                SystemHandlerUtil.addFileToZip(map, file, builder, depth);
            }
        }
    }

    /**
     * Handles a service configuration request. The response is {@code application/xml} or {@code application/zip},
     * following the first supported type among the requested accept types.
     *
     * @throws CoreRequestException On request exception
     */
    @Override
    public void handle()
            throws CoreRequestException
    {
        OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();
        try (LogMessageBuilder builder = new LogMessageBuilder(
                Level.FINER, Level.FINEST,
                requestContext.getTenant().getLogging()))
        {
            // Every failure inside this block ends as a CoreRequestException, so the caller sees a
            // single exception type.
            try
            {
                StringUtil.messageTerse(builder, "Get service configuration request", 0);
                StringUtil.toStringTerse(builder, "Service", requestContext.getServiceId(), 1);
                StringUtil.toStringTerse(builder, "Tenant", requestContext.getTenantId(), 1);

                OSPConfigurationCache cache = SetConfigurationUtil.getConfigCache();
                SystemConfiguration configuration =
                        cache.get(OSPConfigurationCache.Configuration.CURRENT);

                // The tenant id comes from the request context. A tenant missing from the current
                // configuration fails with a service-failure outcome.
                CFGOTenant tenant = configuration.getSystem().getTenant(requestContext.getTenantId());
                if (tenant == null)
                {
                    throw new CoreRequestException(
                            "Error obtaining requested tenant from current configuration",
                            XdasOutcome.XDAS_OUT_SERVICE_FAILURE);
                }

                CFGOService service = tenant.getService(OSPRequestContext.getThreadLocal().getServiceId());
                if (service == null)
                {
                    throw new CoreRequestException(
                            "Error obtaining requested service from current configuration",
                            XdasOutcome.XDAS_OUT_SERVICE_FAILURE);
                }

                // Accept types are walked in the returned order, with application/xml supplied as
                // the default type, so the first supported type decides the response format.
                Collection<MediaType> acceptTypes = requestContext
                        .getAcceptTypes(MediaType.APPLICATION_XML, SystemConfigGetHandler.ACCEPTABLE_TYPES);
                StringUtil.toStringLabeledVerbose(builder, "Requested media types", acceptTypes, 1);
                for (MediaType type : acceptTypes)
                {
                    // Types are compared by identity against the MediaType constants.
                    if (type == MediaType.APPLICATION_XML)
                    {
                        //  application/xml

                        SystemHandlerUtil.logServiceSource(cache, service, tenant, builder, 1);

                        // The XML body is the serialized in-memory service configuration, not the
                        // file on disk. logServiceSource only records its source in the log.
                        UIResponder
                                .response(new OctetStringContentWriter(ConfigurationUtil.getSerializedData(service),
                                        type,
                                        null));
                        return;
                    }
                    // The .jar check applies to both zip and java-archive types.
                    if ((type == MediaType.APPLICATION_ZIP)
                            || (type == MediaType.APPLICATION_X_JAR))
                    {
                        //  application/zip | application/java-archive

                        if(SystemHandlerUtil
                                .getTenantJar(cache, configuration, tenant) != null)
                        {
                            throw new CoreRequestException(
                                    "The configuration for a service belonging to a tenant whose " +
                                            "configuration is contained in a .jar file must be obtained by the " +
                                            "requesting the tenant configuration .jar or .zip, or by requesting " +
                                            "the system configuration .jar or .zip if the system configuration is " +
                                            "also contained in the same .jar file.",
                                    XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                    406);
                        }

                        // Only zip builds a response here. A java-archive type that passes the
                        // .jar check writes nothing, so the loop moves on to the next accepted
                        // type.
                        if (type == MediaType.APPLICATION_ZIP)
                        {
                            // The TreeMap keeps entries sorted by ZIP_ENTRY_COMPARATOR, so the
                            // archive is written in that order. Entries that compare equal replace
                            // one another.
                            Map<ZipEntry, InputStream> zipFileMap = new TreeMap<>(
                                    SystemHandlerUtil.ZIP_ENTRY_COMPARATOR);

                            StringUtil.labelVerbose(builder, "Zip entry sources", 1);

                            getZipEntries(zipFileMap, service, tenant, cache, builder, 2);

                            ZipContentWriter writer = new ZipContentWriter();
                            SystemHandlerUtil.addToZip(writer, zipFileMap.entrySet(), builder, 1);
                            // The disposition header is set before the response is written.
                            SystemHandlerUtil.addZipFileDispositionHeader(service, tenant);
                            UIResponder.response(writer);
                            return;
                        }
                    }
                }
                // Reached when no accepted type produced a response. The request fails with 406.
                throw new CoreRequestException(
                        "Requested content type is not supported",
                        XdasOutcome.XDAS_OUT_INVALID_INPUT,
                        406);
            }
            catch (CoreRequestException exc)
            {
                // Request exceptions are rethrown unchanged so that their outcome and status are
                // kept.
                throw exc;
            }
            catch (Throwable exc)
            {
                // Any other failure, such as an IO, XML or runtime error, is logged with its stack
                // and wrapped in a generic request exception.
                StackUtil.logThrowable(
                        builder,
                        "Unexpected error servicing get service configuratio request",
                        exc,
                        1);
                throw new CoreRequestException(
                        "Unexpected error while servicing request",
                        exc);
            }
        }
    }
}
