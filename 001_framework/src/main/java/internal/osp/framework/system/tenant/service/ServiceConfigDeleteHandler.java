/*
 * Handles a DELETE request that removes one service from the requesting tenant's current
 * configuration. handle resolves the tenant and service from the thread-local request context and
 * the CURRENT cached configuration. It refuses the request when the tenant comes from a .jar, or
 * when removal would leave no authentication service or no supplier of system-level
 * administrators. It then stops the running service and calls removeService, and writes the
 * changed configuration back to the cache, the context and the tenant. removeService deletes the
 * service's files on disk and takes the service and its reference element out of the tenant's
 * object model and XML source.
 */
package internal.osp.framework.system.tenant.service;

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
import internal.osp.framework.UIResponder;
import internal.osp.framework.authentication.AuthService;
import internal.osp.framework.config.OSPConfigurationCache;
import internal.osp.framework.config.SystemConfiguration;
import internal.osp.framework.configuration.ConfigurationUtil;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.CFGOUtil;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.framework.configuration.service.CFGOService;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.RequestEndpointImpl;
import internal.osp.framework.handler.ServiceEndpointData;
import internal.osp.framework.handler.ServiceEndpointDataSpecifier;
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
 * Handler removing a single service from a tenant configuration.
 */
public class ServiceConfigDeleteHandler
        extends RequestEndpointImpl
{
    /**
     * Event description for logging and reporting. Formatted by the tenant name, service name.
     */
    public static final String SERVICE_DELETE_HANDLER_DESCRIPTION =
            "Remove service ''{1}'' under tenant ''{0}''";

    /**
     * Endpoint definer
     */
    private static final EndpointData ENDPOINT = new ServiceEndpointData(
            (new ServiceEndpointDataSpecifier()).setName("{$no-name}")
                    .setTaxonomy(XdasTaxonomy.XDAS_AE_REMOVE_SERVICE)
                    .setEventName("DeleteConfiguration")
                    .setEventDescription(SERVICE_DELETE_HANDLER_DESCRIPTION)
                    .setAllowedMethods(HttpUtil.HttpMethod.DELETE)
                    .setModifiesSysConfig(true));

    /**
     * Xpath template for selecting service references in the tenant config.
     */
    private static final String TEMPLATE_SERVICE_REF_XPATH =
            "child::"
                    + CFGOReference.getFactory().getQName().toString()
                    + "[@refId=''{0}'' and @type=''" + ReferenceType.SERVICE.toXml() + "'']";

    /*
     * Implementation
     */
    @Override
    public EndpointData getEndpointData()
    {
        return ENDPOINT;
    }

    /**
     * Removes the given service and any service element reference to that service in the given tenant configuration
     * <p>
     * External files used only by that service are removed, directories recursively.
     * </p>
     *
     * @param cache         Configuration cache
     * @param configuration Current system configuration
     * @param tenant        Tenant instance
     * @param service       Service instance
     * @param builder       Logging message builder
     * @param depth         Initial message depth
     *
     * @throws CoreRequestException On remove failure
     */
    public static void removeService(OSPConfigurationCache cache,
                                     SystemConfiguration configuration,
                                     CFGOTenant tenant,
                                     CFGOService service,
                                     LogMessageBuilder builder,
                                     int depth)
            throws CoreRequestException
    {
        //  Check for other services delivered by the same tenant to identify external resources owned by the
        //  service to be deleted

        Collection<File> otherServiceFiles = new HashSet<>();
        // Collects the canonical form of every external file used by the tenant's other services,
        // so a file shared with another service is kept. Canonical paths make different spellings
        // of the same file compare equal in the set.
        try
        {
            for (CFGOService otherService : tenant.getServices())
            {
                // Services are matched by id, so the service being removed is left out and its own
                // files cannot protect themselves from deletion.
                if (otherService.getId().equals(service
                        .getId()))
                {
                    continue;
                }
                for (File file : otherService.getExternalFiles())
                {
                    otherServiceFiles.add(file.getCanonicalFile());
                }
            }
        }
        catch (IOException exc)
        {
            // One path that cannot be resolved aborts the whole removal before any file has been
            // deleted.
            throw new CoreRequestException(
                    "Error resolving other service external files",
                    exc);
        }

        // Failures here do not abort the removal: an IOException for one file is logged and the
        // loop goes on to the next file.
        for (File file : service.getExternalFiles())
        {
            try
            {
                // Canonicalized so the lookup uses the same form as the entries in
                // otherServiceFiles.
                file = file.getCanonicalFile();
                if (!otherServiceFiles.contains(file)
                        && file.exists())
                {
                    StringUtil.toStringTerse(builder, "Removing", file, depth);
                    // File.delete removes only empty directories, so a directory's contents are
                    // purged before the directory itself is deleted.
                    if (file.isDirectory())
                    {
                        FileUtil
                                .purgeDirectory(file);
                    }
                    // A failed delete is only logged at depth + 1 and does not raise an exception.
                    if (file.exists()
                            && !file.delete())
                    {
                        StringUtil.messageTerse(builder, "Removal failed", depth + 1);
                    }
                }
            }
            catch (IOException exc)
            {
                // The logged name is the canonical path when canonicalization succeeded and the
                // original path otherwise.
                StackUtil.logThrowable(builder,
                        "Error attempting to remove file " + file,
                        exc,
                        depth);
            }
        }

        // The directory holding the service's config file is the service's own location when it
        // has one. Otherwise it is the tenant's CURRENT service config directory, derived from the
        // tenant base directory under this system.
        File serviceConfigFile = service.getLocation();
        if (serviceConfigFile == null)
        {
            try
            {
                serviceConfigFile = OSPConfigurationCache.constructServiceConfigDir(
                        cache.getTenantBaseDir(configuration.getSystem(),
                                tenant.getId()),
                        OSPConfigurationCache.Configuration.CURRENT, tenant);
            }
            catch (CoreExceptionWithOutcome exc)
            {
                throw new CoreRequestException(exc);
            }
        }
        // The file name is the service id followed directly by "cfg.xml", so id "mail" gives
        // "mailcfg.xml" inside that directory.
        serviceConfigFile = new File(serviceConfigFile, service.getId() + "cfg.xml");
        StringUtil.toStringTerse(builder, "Removing", serviceConfigFile, depth);
        // A missing config file is not an error. A failed delete is only logged.
        if (serviceConfigFile.exists()
                && !serviceConfigFile.delete())
        {
            StringUtil.messageTerse(builder, "Removal failed", depth + 1);
        }

        //  Remove the service reference from the object and the XML

        tenant.removeService(service.getId());
        // Both the service object and the tenant's reference to it are dropped from the in-memory
        // tenant. The file deletions above have already happened and are not undone if a later
        // step throws.
        tenant.removeServiceReference(service.getId());

        // When the tenant keeps no XML source, only the object model is changed. Otherwise the
        // source is re-parsed, edited and replaced so it matches the objects.
        if (tenant.getXmlSource() != null)
        {
            Document document;
            try
            {
                document = XMLUtil.documentFromInputStream(tenant.getXmlSource().getByteStream());
            }
            catch (XmlParseException exc)
            {
                throw new CoreRequestException(
                        "Error parsing tenant XML",
                        exc);
            }
            Element element = document.getDocumentElement();
            // The root element must be the tenant element. Any other root fails the request with a
            // service-failure outcome.
            if (!CFGOTenant.QNAME_TENANT.matches(element))
            {
                throw new CoreRequestException(
                        "Tenant XML is invalid",
                        XdasOutcome.XDAS_OUT_SERVICE_FAILURE);
            }
            XPathExpression xpathExpression;
            try
            {
                // MessageFormat turns the doubled quotes in the template into single quotes. For
                // id "mail" the expression selects direct children of the tenant element that are
                // reference elements with refId 'mail' and the service reference type.
                xpathExpression = CFGOUtil
                        .getCfgoXPathExpression(
                                MessageFormat.format(TEMPLATE_SERVICE_REF_XPATH,
                                        service.getId()));
            }
            catch (CoreException exc)
            {
                throw new CoreRequestException(exc);
            }
            // The matches are collected into a collection first and then removed one by one, each
            // together with its surrounding whitespace.
            Collection<Element> results = XPathCollections.newCollection(element, xpathExpression);
            for (Element result : results)
            {
                XMLUtil.removeWithWhitespace(element, result);
            }
            // The edited document is serialized into a memory buffer that starts at 2048 bytes.
            // The try-with-resources block closes the buffer after its bytes are copied.
            try (MemoryOutputStream outputStream = new MemoryOutputStream(2048))
            {
                try
                {
                    XMLUtil
                            .documentToStream(document,
                                    outputStream,
                                    SystemHandlerUtil.CONFIG_SERIALIZATION_PARAMS);
                }
                catch (XmlTransformException exc)
                {
                    throw new CoreRequestException(exc);
                }
                // The new input source replaces the old one, so later readers of the tenant XML no
                // longer see the removed reference.
                tenant.setXmlSource(ConfigurationUtil.newInputSource(outputStream.toByteArray()));
            }
        }
    }

    /**
     * The request goes through these steps in order: context lookup, denial checks, stopping the
     * running service, removing the definition, storing the configuration, and sending a
     * no-content response. Every denial throws before the service is stopped or anything is
     * changed.
     */
    @Override
    public void handle()
            throws CoreRequestException
    {
        //  Get all needed context, with a sanity check on the tenant

        OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();
        // A request without a tenant fails with a service-error outcome.
        OSPTenant sourceTenant = requestContext.getTenant();
        if (sourceTenant == null)
        {
            throw new CoreRequestException("No tenant", XdasOutcome.XDAS_OUT_SERVICE_ERROR);
        }

        OSPConfigurationCache cache = SetConfigurationUtil.getConfigCache();
        SystemConfiguration sysConfiguration;
        try
        {
            // A failure to read the CURRENT configuration from the cache is wrapped in a
            // CoreRequestException.
            sysConfiguration = cache.get(OSPConfigurationCache.Configuration.CURRENT);
        }
        catch (CoreExceptionWithOutcome exc)
        {
            throw new CoreRequestException(exc);
        }
        // Looks up the tenant configuration by the running tenant's id. A null result means the
        // tenant is absent from the current configuration.
        CFGOTenant tenant = sysConfiguration.getSystem().getTenant(sourceTenant.getId());
        if (tenant == null)
        {
            throw new CoreRequestException(
                    "Unable to get current tenant configuration",
                    XdasOutcome.XDAS_OUT_SERVICE_ERROR);
        }

        // The service to delete is the one named by the request context's service id.
        CFGOService service = tenant.getService(requestContext.getServiceId());
        if (service == null)
        {
            throw new CoreRequestException(
                    "Unable to get service configuration from tenant",
                    XdasOutcome.XDAS_OUT_SERVICE_ERROR);
        }

        //  Validate the delete circumstances
        //  A service may not be deleted directly if its owning tenant was contained by a .jar

        try (LogMessageBuilder builder = new LogMessageBuilder(Level.FINER, Level.FINEST, sourceTenant.getLogging()))
        {
            StringUtil.messageTerse(builder, "DELETE service request", 0);
            StringUtil.toStringTerse(builder, "Service", service.getId(), 1);
            StringUtil.toStringTerse(builder, "Tenant", sourceTenant.getId(), 1);

            // A tenant loaded from a .jar is refused here, before any state changes.
            if (SystemHandlerUtil.getTenantJar(cache, sysConfiguration, tenant) != null)
            {
                throw new CoreRequestException("A service whose owning tenant is contained in a .jar file may not be directly removed. The .jar must be modified and the modified tenant (or system) definition must then be uploaded via a PUT request.");
            }

            //  Refuse to remove the last authentication service or the last supplier of system-level administrators

            if (requestContext.getService() instanceof AuthService)
            {
                // A count below two means this tenant has at most one authentication service. Only
                // then are other tenants scanned. With two or more, another one remains in this
                // tenant and both checks are skipped.
                int authServiceCount = 0;
                for (OSPService check : sourceTenant.getServices())
                {
                    if (check instanceof AuthService)
                    {
                        authServiceCount++;
                    }
                }
                if (authServiceCount < 2)
                {
                    // ospLevel is true when this tenant's admin scope is OSP, which means another
                    // tenant must also supply OSP-level administrators.
                    boolean ospLevel = sysConfiguration.getSystem().getTenantConfig(sourceTenant.getId())
                            .getAdminScope()
                            == CFGOOSP.AdminScope.OSP;
                    boolean otherAuth = false;
                    boolean otherOspLevel = false;
                    // Both loops stop early once the needed facts are found. When ospLevel is
                    // false, the first authentication service in any other tenant ends the scan.
                    // When it is true, the scan goes past authentication services in non-OSP
                    // tenants until it finds one in an OSP-scoped tenant.
                    for (Iterator<OSPTenant> iter = OSPContext.getOSPContext().getTenants().iterator();
                         ((!otherAuth)
                                 || (ospLevel && !otherOspLevel))
                                 && iter.hasNext();)
                    {
                        OSPTenant scanTenant = iter.next();
                        if (scanTenant
                                .getId()
                                .equals(sourceTenant.getId()))
                        {
                            // The requesting tenant is skipped because its own services were
                            // already counted above.
                            continue;
                        }
                        for (Iterator<OSPService> svcIter = scanTenant.getServices().iterator();
                             ((!otherAuth)
                                     || (ospLevel && !otherOspLevel))
                                     && svcIter.hasNext();)
                        {
                            OSPService svc = svcIter.next();
                            if (svc instanceof AuthService)
                            {
                                otherAuth = true;
                                // The |= keeps otherOspLevel true once any scanned tenant with an
                                // authentication service has OSP admin scope.
                                otherOspLevel |= sysConfiguration.getSystem().getTenantConfig(scanTenant.getId())
                                        .getAdminScope() == CFGOOSP.AdminScope.OSP;
                            }
                        }
                    }
                    // No authentication service in any other tenant: the request is denied with
                    // status 403.
                    if (!otherAuth)
                    {
                        StringUtil
                                .messageTerse(builder,
                                        "Denied: may not delete only authentication service in system",
                                        1);
                        throw new CoreRequestException(
                                "May not delete the only authentication service in the system.",
                                XdasOutcome.XDAS_OUT_DENIAL,
                                403);
                    }
                    // Other authentication services exist, but none of them sits in an OSP-scoped
                    // tenant while this tenant is one, so the request is denied with status 403.
                    if (ospLevel
                            && !otherOspLevel)
                    {
                        StringUtil
                                .messageTerse(builder,
                                        "Denied: may not delete the only supplier of system-level administrators",
                                        1);
                        throw new CoreRequestException(
                                "May not delete the only supplier of system-level administrators.",
                                XdasOutcome.XDAS_OUT_DENIAL,
                                403);
                    }
                }
            }

            //  Stop the service to be deleted

            StringUtil.messageTerse(builder, "Stopping service", 1);
        }
        try
        {
            // The running service is stopped by tenant and service id before its files and
            // definition are removed. This happens outside the first log builder, which has
            // already been closed.
            OSPContext.getOSPContext().stop(sourceTenant.getId(), service.getId());
        }
        catch (Throwable exc)
        {
            // Any Throwable from stopping, errors included, is wrapped. At this point no file or
            // configuration has been changed yet.
            throw new CoreRequestException("Unexpected error stopping service", exc);
        }

        // A new log builder covers the removal phase, because the first one was closed before the
        // stop.
        try (LogMessageBuilder builder = new LogMessageBuilder(Level.FINER, Level.FINEST, sourceTenant.getLogging()))
        {
            StringUtil.messageTerse(builder, "Service stop for " + service.getId() + " successful", 0);
            StringUtil.messageTerse(builder, "Remove service definition", 1);

            //  Remove the service

            removeService(cache, sysConfiguration, tenant, service, builder, 2);

            try
            {
                // Writing back to the cache as CURRENT stores the removal; removeService changed
                // only the in-memory configuration objects.
                cache.put(OSPConfigurationCache.Configuration.CURRENT, sysConfiguration);
                // The running tenant takes it too, so that its restarts do not start the service again.
                OSPContext.getOSPContext().setConfig(sysConfiguration);
                sourceTenant.setConfig(sysConfiguration.getSystem().getTenantConfig(sourceTenant.getId()));
            }
            catch (CoreExceptionWithOutcome exc)
            {
                throw new CoreRequestException(exc);
            }

            // Sends an empty success response. It is reached only when removal and every
            // configuration update have succeeded.
            UIResponder.noContentResponse();
        }
    }
}
