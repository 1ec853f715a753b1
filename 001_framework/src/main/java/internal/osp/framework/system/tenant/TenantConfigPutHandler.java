package internal.osp.framework.system.tenant;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.exception.CoreInvalidDataException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.io.file.FilePathBuilder;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.net.content.ZipContent;
import internal.atlaslite.jcce.net.content.ZipInputStreamContent;
import internal.atlaslite.jcce.resolver.VariableReferenceResolver;
import internal.atlaslite.jcce.stream.TeeInputStream;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.FileUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationException;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.atlaslite.jcce.xml.exception.XmlParseException;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XPathCollections;
import internal.atlaslite.jcce.xml.w3c.XmlSerializationConfig;
import internal.osp.framework.FileBackup;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPResponse;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.UIResponder;
import internal.osp.framework.config.ConfigurationLocator;
import internal.osp.framework.config.OSPConfigurationCache;
import internal.osp.framework.config.SystemConfiguration;
import internal.osp.framework.configuration.ConfigurationUtil;
import internal.osp.framework.configuration.HasExternalReference;
import internal.osp.framework.configuration.HasFileLocation;
import internal.osp.framework.configuration.PasswordLoader;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.CFGOUtil;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.framework.configuration.service.CFGOService;
import internal.osp.framework.configuration.service.ServiceFactory;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.RequestEndpointImpl;
import internal.osp.framework.handler.TenantEndpointData;
import internal.osp.framework.handler.TenantEndpointDataSpecifier;
import internal.osp.framework.logging.OSPCommonLogger;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.servlet.ExternalResourcesSupport;
import internal.osp.framework.servlet.ExternalResourcesSupportFactory;
import internal.osp.framework.system.SetConfigurationUtil;
import internal.osp.framework.system.SystemHandlerUtil;
import internal.osp.framework.system.tenant.service.ServiceConfigPutHandler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.zip.ZipEntry;

import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Request endpoint implementation for an HTTP PUT of the configuration of
 * the current tenant.
 */
public class TenantConfigPutHandler extends RequestEndpointImpl
{
    /**
     * Gets XDAS event description template used when putting tenant
     * configuration.
     */
    public static final String TENANT_PUT_HANDLER_DESCRIPTION =
        "Put configuration for tenant ''{0}''";

    /**
     * EndpointData for this endpoint implementation.
     */
    private static final EndpointData ENDPOINT = (new TenantEndpointData(
        (new TenantEndpointDataSpecifier())
        .setName("{$no-name}")
        .setTaxonomy(XdasTaxonomy.XDAS_AE_MODIFY_SERVICE_CONFIG)
        .setEventName("PutConfiguration")
        .setEventDescription(TENANT_PUT_HANDLER_DESCRIPTION)
        .setAllowedMethods(HttpUtil.HttpMethod.PUT)
        .setModifiesSysConfig(true)));

    /**
     * Gets the maximum allowed tenant .jar size accepted by the endpoint
     * in bytes, 100MB.
     */
    private static final long MAX_JAR_SIZE = 100 * 1024 * 1024;

    /**
     * Gets the {@link CFGOReference} xpath expression text for use against
     * {@link CFGOTenant} XML text of unresolved tenants.
     */
    private static final String SERVICE_REF_XPATH =
        CFGOReference.getFactory().getQName().toString() +
            "[@type='" + ReferenceType.SERVICE.toXml() + "']";

    /**
     * Gets the {@link CFGOReference} xpath expression for use against
     * {@link CFGOTenant} XML of unresolved tenants.
     */
    private static final XPathExpression SERVICE_REF_EXP;
    /**
     * The expression is compiled once at class load; a failure becomes IllegalStateException, so
     * the class cannot be initialised with an unusable service reference query.
     */
    static
    {
        try
        {
            // Selects reference elements of type service, for example a child reference with type
            // set to the service value, within an unresolved tenant document.
            SERVICE_REF_EXP =
                CFGOUtil.getCfgoXPathExpression(SERVICE_REF_XPATH);
        }
        catch (CoreException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public EndpointData getEndpointData()
    {
        return ENDPOINT;
    }

    /**
     * Gets the tenant configuration properties file for given tenant,
     * relative to the given reference's directory or current configuration
     * directory if that has no location.  If no properties file reference
     * exists then null is returned.  The properties file is specified by an
     * external tenant reference with a named value whose name is
     * "propertiesFile".
     *
     * @param configCache configuration provider, not null
     * @param reference relevant system configuration reference (if any), null
     * if there is none
     * @param tenant tenant to get tenant properties file path for
     * @return tenant configured properties file else null
     * @param <T> configuration type
     * @throws IOException if an I/O error occurs
     * @throws CoreRequestException if a request error occurs
     */
    private static <T extends HasExternalReference & HasFileLocation>
    File getTenantPropertiesFile(
        OSPConfigurationCache configCache,
        T reference,
        CFGOTenant tenant)
        throws IOException, CoreRequestException
    {
        // Stays null when there is no reference, no tenant reference, or no "propertiesFile"
        // value.
        File propFile = null;
        // A null reference means no system reference exists, so no properties file can be looked
        // up.
        CFGOReference tref = reference != null ?
            reference.getExternalReference(
                tenant.getId(), ReferenceType.TENANT) : null;

        // System reference exists; find properties file
        if (tref != null)
        {
            // Reference location is the base directory, else the current
            // configuration directory
            File baseDir = ((HasFileLocation)reference).getLocation();
            // A reference without its own location is resolved against the current configuration
            // directory instead.
            if (baseDir == null)
            {
                baseDir = configCache.getCurrentConfigDirectory();
            }

            String propFileRef =
                tref.getNamedValues().get("propertiesFile");
            if (StringUtil.isDefined(propFileRef))
            {
                propFile = new File(propFileRef);
                // A relative path such as "tenant.properties" is resolved against baseDir, giving
                // baseDir/tenant.properties.
                if (!propFile.isAbsolute())
                {
                    propFile = new File(baseDir, propFile.getPath());
                }
                // Canonical form makes the current and updated paths comparable when they are
                // handed to handleExternalFiles.
                propFile = propFile.getCanonicalFile();
            }
        }

        return propFile;
    }

    /**
     * Handles system tenant referenced properties files, as mapped between
     * current and replacement configuration, returning updated backup.  If no
     * updated system is given and the requestor is a system administrator,
     * the updated properties file reference is taken from the tenant
     * reference in the given zip data.
     *
     * @param backup backup handler in which to backup files to be updated,
     * null if no backup handling exists yet
     * @param configCache current configuration cache, not null
     * @param currentSystem current system configuration
     * @param updatedSystem updated system configuration, null if the current
     * tenant is being updated
     * @param updatedTenant updated tenant configuration, not null
     * @param zipData updated zip data
     * @param tenantDataDir zip data tenant root directory
     * @param logBuilder log builder with which to write diagnostics
     * @param indent log messaging indent level
     * @return file backup handler
     * @throws CoreRequestException if an error occurs
     * @throws IOException if an I/O error occurs
     */
    private static FileBackup handleTenantReference(
        FileBackup backup,
        OSPConfigurationCache configCache,
        CFGOOSP currentSystem,
        CFGOOSP updatedSystem,
        CFGOTenant updatedTenant,
        ZipContent zipData,
        File tenantDataDir,
        LogMessageBuilder logBuilder,
        int indent)
        throws IOException, CoreRequestException
    {
        File currentTenantPropFile =
            getTenantPropertiesFile(
                configCache, currentSystem, updatedTenant);
        File updatedTenantPropFile = null;
        // With an updated system the path comes from that system's reference; otherwise only a
        // system administrator may change it through the zip's tenantref.xml.
        if (updatedSystem != null)
        {
            updatedTenantPropFile = getTenantPropertiesFile(
                configCache, updatedSystem, updatedTenant);
        }
        else if (OSPRequestContext.getThreadLocal().isRequestorSysAdmin())
        {
            File baseDir = configCache.getCurrentConfigDirectory();

            // See if updated zip data references a properties file
            ZipEntry systemRefZipEntry =
                SystemHandlerUtil.findEntryInZip(
                    zipData,
                    new File(
                        configCache.getCurrentConfigTenantDirectory(
                            updatedTenant.getId()),
                        "tenantref.xml"),
                    tenantDataDir);

            // Updated tenant uses system references; get tenant reference
            if (systemRefZipEntry != null)
            {
                CFGOReference tref =
                    TenantHandlerUtil.loadReferenceFromEntry(
                        zipData,
                        systemRefZipEntry,
                        updatedTenant.getId(),
                        updatedTenant.getProperties());

                String propFileRef =
                    tref.getNamedValues().get("propertiesFile");

                // System reference defines a properties file; resolve relative
                // to system configuration
                if (StringUtil.isDefined(propFileRef))
                {
                    // Resolve references if any
                    if (VariableReferenceResolver.anyReferences(propFileRef))
                    {
                        // Variables are resolved from the updated tenant's own properties before
                        // the path is interpreted, so a relative result still lands under baseDir.
                        propFileRef =
                            VariableReferenceResolver.resolveReferences(
                                propFileRef, updatedTenant.getProperties());
                    }

                    // Resolve defined path
                    File propFile = new File(propFileRef);
                    if (!propFile.isAbsolute())
                    {
                        propFile = new File(
                            baseDir, propFile.getPath());
                    }
                    // Without a tenantref.xml entry or a "propertiesFile" value this stays null,
                    // and the current properties file is treated as having no replacement.
                    updatedTenantPropFile = propFile.getCanonicalFile();
                }
            }
        }

        // Handle the system reference
        return SystemHandlerUtil.handleExternalFiles(
            backup,
            currentTenantPropFile != null ?
                SystemHandlerUtil.getExternalFileImpl(
                    currentTenantPropFile) : null,
            updatedTenantPropFile != null ?
                SystemHandlerUtil.getExternalFileImpl(
                    updatedTenantPropFile) : null,
            zipData,
            tenantDataDir,
            logBuilder,
            indent);
    }

    /**
     * Gets the tenant configuration from given expanded tenant {@code jar}
     * {@link File}, updating the backup as needed to remove the expanded
     * directory.
     *
     * @param jar jar file with tenant configuration data, not null
     * @param backup backup with which to register removal of the expanded
     * directory, not null
     * @param configCache configuration provider, not null
     * @param configuration working configuration, not null
     * @param tenantId tenant identifier
     * @param logBuilder log builder for diagnostic messaging
     * @param indent log messaging indent level
     * @return tenant configuration
     * @throws CoreRequestException if an error occurs
     */
    private static CFGOTenant getTenantFromJar(
        File jar,
        FileBackup backup,
        OSPConfigurationCache configCache,
        SystemConfiguration configuration,
        String tenantId,
        LogMessageBuilder logBuilder,
        int indent)
        throws CoreRequestException
    {
        // Expand the jar to a temporary directory
        File tempDir = ExternalResourcesSupportFactory.expandJar(
            jar, "temp-" + tenantId);
        // Registered straight after expansion so the temporary directory is removed with the
        // backup even if loading below throws.
        backup.registerForRemoval(tempDir);

        CFGOTenant result = null;
        ConfigurationLocator locator =
            configCache.getConfigurationLocator();

        // See if this is for the current jar
        if (locator.getSource() ==
            ConfigurationLocator.ConfigurationSource.EXTERNAL &&
            locator.getExternalSource() ==
                ExternalResourcesSupport.ExternalSource.FILE &&
            jar.equals(ExternalResourcesSupportFactory.
                getExternalContextFile()))
        {
            // Get the new tenant configuration
            File confDir = new FilePathBuilder(tempDir)
                .append("WEB-INF")
                .toAbsoluteFile();

            // When the jar is the running external context, the whole system is loaded from the
            // expanded WEB-INF and the tenant taken from it.
            OSPConfigurationCache originalTempConfigCache =
                new OSPConfigurationCache(confDir);

            // Load the new system configuration
            SystemConfiguration tempConfig = null;
            try
            {
                tempConfig = originalTempConfigCache.get(
                    OSPConfigurationCache.Configuration.CURRENT);
            }
            catch (CoreExceptionWithOutcome e)
            {
                throw new CoreRequestException(e);
            }
            // Null when the expanded system does not define this tenant.
            result = tempConfig.getSystem().getTenant(tenantId);
        }
        else // Replacing tenant jar that is not the current jar
        {
            // Update tenant reference to point to the temp location
            CFGOReference origRef = configuration.getSystem()
                .getExternalReference(tenantId, ReferenceType.TENANT);
            // A copy is taken so the live system reference is not altered; a fresh tenant
            // reference is used when none exists.
            CFGOReference ref = (origRef != null ?
                new CFGOReference(origRef) :
                new CFGOReference(tenantId, ReferenceType.TENANT));
            // The jar file path is dropped and the temporary directory set instead, so properties
            // and configuration are read from the expanded content.
            ref.removeNamedValue("configFile");
            try
            {
                ref.getNamedValues().add("configDir",
                    tempDir.getCanonicalPath());
            }
            catch (IOException e)
            {
                throw new CoreRequestException("Unexpected error",
                    XdasOutcome.XDAS_OUT_SERVICE_ERROR, e);
            }

            // Clear any previous reference configuration class loader
            configCache.getTenantClassLoaderSupplier()
                .clearTenantClassLoader(tenantId);

            Properties props;
            PasswordLoader passLoader;
            try
            {
                // Load tenant properties
                OSPConfigurationCache.TenantProperties tenantProps =
                    configCache.getTenantPropertiesLoader(
                        ref, configCache.loadBootstrapProperties());
                props = tenantProps.getProperties();
                passLoader = tenantProps.getPasswordLoader();
            }
            catch (ValidationException | CoreExceptionWithOutcome e)
            {
                throw new CoreRequestException(e);
            }

            // Load the tenant configuration
            File cfgFile = new FilePathBuilder(tempDir)
                .append("WEB-INF")
                .append("conf")
                .append(
                    OSPConfigurationCache.Configuration.CURRENT.getDirName())
                .append(tenantId)
                .append("tenantcfg.xml")
                .toAbsoluteFile();

            // passAttrs stays null when there is no password loader, so no secure attributes are
            // processed while loading.
            ArrayList passAttrs = null;
            if (passLoader != null)
            {
                // Get list of secure attributes
                passAttrs = new ArrayList<>();
                // origRef is dereferenced here, so this path assumes the system already has a
                // tenant reference whenever a password loader is configured.
                CFGOUtil.getPasswordAttrs(passAttrs, null, null,
                    configCache.getTenantClassLoaderSupplier()
                        .getTenantClassLoader(origRef.getRefId()));
            }

            try
            {
                // Loaded with properties resolved against the temporary reference; the tenant
                // class loader is cleared both before and after so no loader built from temporary
                // files is kept.
                result = (CFGOTenant)ConfigurationUtil.loadConfigFile(cfgFile,
                    CFGOTenant.getFactory(
                        configCache.getTenantClassLoaderSupplier()),
                    props, passAttrs);
            }
            catch (XmlParseException | FileNotFoundException
                | CoreInitializationException e)
            {
                throw new CoreRequestException(
                    "Error loading updated tenant configuration from .jar", e);
            }

            // Clear class loader loaded for this tenant
            configCache.getTenantClassLoaderSupplier()
                .clearTenantClassLoader(tenantId);
        }

        return result;
    }

    /**
     * Puts a zip archived tenant configuration.
     *
     * @param configCache configuration provider, not null
     * @param backup backup instance with which to register changes, null if
     * no changes have been previously tracked for an update
     * @param configuration current system configuration, not null
     * @param currentTenant current tenant to be replaced (by identifier) by
     * configuration content, not null
     * @param zipData zip data that is of a well-known format, or from which
     * a tenant configuration document can be loaded, not null
     * @param dataRoot zipped tenant data root location, null to automatically
     * resolve
     * @param logBuilder log builder for diagnostic logging, not null
     * @param indent log messaging indent level
     * @return backup handler with registered changes, possibly null
     * @throws CoreExceptionWithOutcome if an unexpected error occurs or
     * {@code dataRoot} is not specified and cannot be resolved
     * @throws IOException if an I/O error occurs
     * @see SystemHandlerUtil#getZipRoot(ZipContent, OSPConfigurationCache, File)
     */
    public static FileBackup putZip(
        OSPConfigurationCache configCache,
        FileBackup backup,
        SystemConfiguration configuration,
        CFGOTenant currentTenant,
        ZipContent zipData,
        File dataRoot,
        LogMessageBuilder logBuilder,
        int indent)
        throws CoreExceptionWithOutcome, IOException
    {
        // Resolved from the zip against the tenant base directory only when the caller gave no
        // root.
        if (dataRoot == null)
        {
            dataRoot = SystemHandlerUtil.getZipRoot(zipData, configCache,
                configCache.getTenantBaseDir(
                    configuration.getSystem(), currentTenant.getId()));
            if (dataRoot == null)
            {
                throw new CoreExceptionWithOutcome(
                    "Unable to resolve zip data root",
                    XdasOutcome.XDAS_OUT_INVALID_INPUT);
            }
            StringUtil.toStringTerse(logBuilder, "Zip root", dataRoot, indent);
        }

        // Tenant jar
        CFGOTenant updatedTenant = null;
        // A non-null jar means the tenant is configured through a jar, and the zip must then
        // contain an entry with the same file name.
        File jar = SystemHandlerUtil.getTenantJar(configCache, configuration,
            currentTenant);

        // Tenant is configured via a .jar
        if (jar != null)
        {
            // Find the jar in the zip data
            ZipEntry tenantJarEntry = SystemHandlerUtil.findEntryByName(
                zipData, jar.getName());

            // tenantJarEntry is used without a null check, so a zip without the jar fails here.
            backup = SystemHandlerUtil.handleExternalFiles(backup,
                SystemHandlerUtil.getExternalFileImpl(jar),
                SystemHandlerUtil.getExternalFileImpl(
                    new File(tenantJarEntry.getName())),
                zipData, dataRoot, logBuilder, indent);

            // Get the updated tenant configuration from the new jar
            updatedTenant = getTenantFromJar(jar, backup, configCache,
                configuration, currentTenant.getId(), logBuilder, indent);
        }
        else // Standard tenant behavior
        {
            // Get current tenant location
            File currentTenantDir = currentTenant.getLocation();
            // A tenant with no explicit location falls back to the default current configuration
            // directory under the tenant base directory.
            if (currentTenantDir == null)
            {
                // No location set on tenant; try default location
                currentTenantDir = OSPConfigurationCache.constructTenantConfigDir(
                    configCache.getTenantBaseDir(configuration.getSystem(),
                        currentTenant.getId()),
                    OSPConfigurationCache.Configuration.CURRENT, currentTenant);
            }

            // Get tenant configuration from zip
            updatedTenant = getTenantConfig(currentTenant.getId(),
                configCache, configuration, zipData, logBuilder, indent);
            // A zip without tenantcfg.xml keeps the current tenant; its services are still
            // compared below, giving no replacements for matching identifiers.
            if (updatedTenant != null)
            {
                // Set the new content location
                updatedTenant.setLocation(currentTenantDir);

                // Backup the current configuration file
                File tenantCfgFile =
                    new File(currentTenantDir, "tenantcfg.xml");
                if (backup == null)
                {
                    backup = new FileBackup();
                }
                // The existing tenantcfg.xml is backed up before the cache is updated, so a start
                // failure can put it back.
                backup.backup(tenantCfgFile);
            }
            else
            {
                updatedTenant = currentTenant;
            }
        }

        // Handle any changes in the external tenant reference being handled
        // by a system
        backup = handleTenantReference(
            SystemHandlerUtil.handleExternalFiles(backup, currentTenant,
                updatedTenant, zipData, dataRoot, logBuilder, indent),
            configCache, configuration.getSystem(), null, currentTenant,
            zipData, dataRoot, logBuilder, indent);

        // Handle service changes
        Map<String, CFGOService> currentServices =
            new HashMap<String, CFGOService>();
        for (CFGOService currentService : currentTenant.getServices())
        {
            currentServices.put(currentService.getId(), currentService);
        }

        // For all services, see if the new impl differs from the current impl
        Map<String, CFGOService> updatedFiles =
            Collections.emptyMap();
        if (updatedTenant != null)
        {
            updatedFiles = new HashMap<String, CFGOService>();
            for (CFGOService updatedService : updatedTenant.getServices())
            {
                updatedFiles.put(
                    updatedService.getId(), updatedService);
            }
        }

        // Handle any required external reference changes
        for (CFGOService currentService : currentServices.values())
        {
            // Every current service is compared with its replacement by identifier; a missing
            // replacement is passed as null, meaning it was removed.
            backup = SystemHandlerUtil.handleExternalFiles(
                backup, currentService,
                updatedFiles.get(currentService.getId()),
                zipData, dataRoot, logBuilder, indent);
        }
        for (CFGOService updatedFile : updatedFiles.values())
        {
            // Services present only in the update are handled as new, with a null current side.
            if (currentServices.get(updatedFile.getId()) == null)
            {
                backup = SystemHandlerUtil.handleExternalFiles(backup,
                    null, updatedFile, zipData, dataRoot, logBuilder, indent);
            }
        }

        // Update the configuration cache after install to complete
        OSPConfigurationCache.set(configuration.getSystem(), updatedTenant);
        return backup;
    }

    /**
     * Puts the tenant configuration from content data that is a jar.
     *
     * @param configCache configuration provider, not null
     * @param backup backup instance with which to register changes, null if
     * no changes have been previously tracked for an update
     * @param configuration current system configuration, not null
     * @param currentTenant current tenant to be replaced (by identifier) by
     * configuration content, not null
     * @param contentData jar data, not null
     * @param logBuilder log builder for diagnostic logging, not null
     * @param indent log messaging indent level
     * @return backup handler with backup changes associated (if any), it is the
     * callers responsibility to perform registered actions for any changes
     * introduced
     * @throws CoreRequestException if an unexpected error occurs or current
     * tenant is not configured via a jar
     */
    private static FileBackup putJar(
        OSPConfigurationCache configCache,
        FileBackup backup,
        SystemConfiguration configuration,
        CFGOTenant currentTenant,
        InputStream contentData,
        LogMessageBuilder logBuilder,
        int indent)
        throws CoreRequestException
    {
        // Determine jar location
        File jarFile;

        ConfigurationLocator locator =
            configCache.getConfigurationLocator();
        // For an external file source, the jar being replaced is always the external context file,
        // whatever the tenant reference says.
        if (locator.getSource() ==
            ConfigurationLocator.ConfigurationSource.EXTERNAL &&
            locator.getExternalSource() ==
                ExternalResourcesSupport.ExternalSource.FILE)
        {
            jarFile = ExternalResourcesSupportFactory.getExternalContextFile();
        }
        else
        {
            // See if current tenant is configured with a jar and where it is
            CFGOReference ref =
                configuration.getSystem().getExternalReference(
                    currentTenant.getId(), ReferenceType.TENANT);
            // Otherwise only a tenant reference with a "configFile" value counts as jar
            // configured; a relative value is resolved against the system location.
            if (ref != null &&
                StringUtil.isDefined(
                    ref.getNamedValues().get("configFile")))
            {
                jarFile = new File(
                    ref.getNamedValues().get("configFile"));
                if (!jarFile.isAbsolute())
                {
                    jarFile = new File(configuration.getSystem().getLocation(),
                        jarFile.getPath());
                }
            }
            else
            {
                throw new CoreRequestException(
                    "Tenant is not configured via a .jar file.");
            }
        }

        if (backup == null)
        {
            backup = new FileBackup();
        }

        // Handle the current tenant jar file
        try
        {
            StringUtil.toStringTerse(logBuilder, "Backing up", jarFile,
                indent);
            // Backed up before the file is overwritten so a failed start can put the old jar back.
            backup.backup(jarFile);
        }
        catch (IOException e)
        {
            throw new CoreRequestException(
                "Error backing up current .jar file '" + jarFile + "'.",
                XdasOutcome.XDAS_OUT_SERVICE_ERROR, e);
        }

        // Write the new jar to the configuration location
        StringUtil.toStringTerse(logBuilder, "Writing", jarFile, indent);
        try (OutputStream outputStream =
            new BufferedOutputStream(new FileOutputStream(jarFile));)
        {
            // Copying stops at MAX_JAR_SIZE, 100 * 1024 * 1024 = 104857600 bytes.
            FileUtil.readAll(outputStream, contentData, MAX_JAR_SIZE);
        }
        catch (IOException e)
        {
            throw new CoreRequestException(
                "Error writing updated .jar file '" + jarFile + "'.",
                XdasOutcome.XDAS_OUT_SERVICE_ERROR, e);
        }

        StringUtil.messageTerse(logBuilder, "Expanding to temporary directory",
            indent);

        // Expand the jar and register for removal to this temporary directory
        ExternalResourcesSupportFactory.expandJar(
            jarFile, currentTenant.getId(), backup);
        return backup;
    }


    // -- Package-Level Operations --------------------------------------------

    /**
     * Gets tenant configuration from given zip data that is well-known directory
     * structure nested within given, if any data.  If given zip data does not
     * contain a {@code tenantcfg.xml} file, meaning that the zip data is not an
     * updated tenant configuration, then null is returned.  Otherwise the
     * tenant configuration and its referenced services are loaded.
     *
     * @param tenantId tenant identifier
     * @param configCache configuration provider, not null
     * @param configuration working configuration, not null
     * @param zipData zip data that is of a well-known format, not null
     * @param logBuilder log builder for recording diagnostic messaging
     * @param indent log messaging indent level
     * @return tenant configuration, null if {@code zipData} does not contain
     * a {@code tenantcfg.xml} file
     * @throws CoreRequestException if an unexpected error occurs
     */
    public static CFGOTenant getTenantConfig(
        String tenantId,
        OSPConfigurationCache configCache,
        SystemConfiguration configuration,
        ZipContent zipData,
        LogMessageBuilder logBuilder,
        int indent)
        throws CoreRequestException
    {
        CFGOTenant tenantConfig = null;

        // Get the tenant configuration file
        String tenantCfgPath =
            SystemHandlerUtil.getTenantConfigZipPath(tenantId) +
                "tenantcfg.xml";

        ZipEntry tenantCfgZipEntry = null;
        try
        {
            // The entry path is the tenant's well-known zip directory followed by tenantcfg.xml; a
            // null entry means the zip is not a tenant update and null is returned.
            tenantCfgZipEntry = zipData.getEntry(tenantCfgPath);
        }
        catch (IOException e)
        {
            throw new CoreRequestException(
                "Error obtaining tenant configuration from zip data",
                XdasOutcome.XDAS_OUT_INVALID_INPUT, e);
        }
        if (tenantCfgZipEntry != null)
        {
            try
            {
                // The request tenant, or on a system request the running tenant of this id,
                // provides the password loader and class loader used to find secure attributes;
                // a new tenant has neither.
                OSPTenant requestTenant = getPasswordTenant(tenantId);

                // Collect secure attributes if a password loader is configured
                ArrayList passAttrs = null;
                if (requestTenant != null && requestTenant.getPasswordLoader() != null)
                {
                    // Get list of secure attributes
                    passAttrs = new ArrayList<>();
                    CFGOUtil.getPasswordAttrs(passAttrs, null, null,
                        requestTenant.getTenantConfiguration().getClassLoader());
                }

                // Load the configuration
                try
                {
                    tenantConfig = (CFGOTenant)ConfigurationUtil.loadConfigStream(
                        zipData.getInputStream(tenantCfgZipEntry),
                        CFGOTenant.getFactory(
                            configCache.getTenantClassLoaderSupplier()),
                        configCache.loadTenantProperties(
                            tenantId, configuration), passAttrs);
                }
                catch (XmlParseException | CoreInitializationException e)
                {
                    throw new CoreRequestException(
                        "Error loading tenant configuration from zip data",
                        XdasOutcome.XDAS_OUT_INVALID_INPUT, e);
                }

                // Load the tenant's services
                if (!CollectionUtil.isEmpty(tenantConfig.
                    getServiceReferences()))
                {
                    // Find service content streams
                    Collection<InputStream> svcStreams =
                        new ArrayList<InputStream>(tenantConfig.
                            getServiceReferences().size());
                    for (CFGOReference serviceRef :
                        tenantConfig.getServiceReferences())
                    {
                        InputStream serviceStream =
                            ServiceConfigPutHandler.getServiceData(
                                serviceRef.getRefId(), tenantConfig, zipData);
                        // Services with no content in the zip are skipped, not reported as errors.
                        if (serviceStream != null)
                        {
                            svcStreams.add(serviceStream);
                        }
                    }

                    // Load services
                    try
                    {
                        configCache.setServices(configuration, tenantConfig,
                            svcStreams, logBuilder, indent);
                    }
                    catch (XmlParseException | CoreInvalidDataException e)
                    {
                        throw new CoreRequestException(
                            "Error loading service configuration",
                            XdasOutcome.XDAS_OUT_FAILURE, e);
                    }
                }
            }
            catch (CoreRequestException e)
            {
                // Rethrown so the more general CoreExceptionWithOutcome catch below does not wrap
                // it again.
                throw e;
            }
            catch (CoreExceptionWithOutcome e)
            {
                throw new CoreRequestException(e);
            }
        }

        return tenantConfig;
    }

    /**
     * Returns the tenant whose password loader reads a tenant document: the
     * request's tenant, else (on a system request) the running tenant of that
     * identifier.
     *
     * @param tenantId identifier of the tenant document
     * @return tenant, or <code>null</code> for a new tenant
     */
    private static OSPTenant getPasswordTenant(String tenantId)
    {
        OSPRequestContext requestCtx = OSPRequestContext.getThreadLocal();
        return requestCtx.tenantExists() ? requestCtx.getTenant()
            : OSPContext.getOSPContext().getTenant(tenantId);
    }

    /**
     * Gets tenant configuration from given XML content data stream.
     *
     * @param configCache configuration provider, not null
     * @param configuration current system configuration, not null
     * @param contentData XML content data to be copied at least once, not null
     * @return tenant configuration
     * @throws CoreRequestException if an unexpected error occurs
     */
    public static CFGOTenant getTenantConfig(
        OSPConfigurationCache configCache,
        SystemConfiguration configuration,
        InputStream contentData)
        throws CoreRequestException
    {
        // Copy of the raw content, used when no service is embedded
        MemoryOutputStream memStream = new MemoryOutputStream(2048);

        // Parse the document while copying the raw content
        Document xmlDoc = null;
        try
        {
            // The tee keeps an exact copy of the request bytes, which is reloaded unchanged when
            // the document has no service references.
            xmlDoc = XMLUtil.documentFromInputStream(
                new TeeInputStream(contentData, memStream));
        }
        catch (XmlParseException e)
        {
            throw new CoreRequestException(
                "Error parsing tenant XML",
                XdasOutcome.XDAS_OUT_INVALID_INPUT, e);
        }

        XMLBaseFactory factory = CFGOTenant.getFactory(
            configCache.getTenantClassLoaderSupplier());

        Element tenantElement = xmlDoc.getDocumentElement();
        if(!factory.matches(tenantElement))
        {
            throw new CoreRequestException(
                "Invalid tenant configuration xml (no tenant element)",
                XdasOutcome.XDAS_OUT_INVALID_INPUT);
        }

        // Get tenant ID
        String tenantId = XMLUtil.getAttributeNS(
            tenantElement, Namespace.NULL, "id");
        OSPRequestContext requestCtx = OSPRequestContext.getThreadLocal();
        // A tenant document whose id differs from the request tenant is rejected; with no request
        // tenant no identifier check is made.
        if (requestCtx.tenantExists() && !StringUtil.areReferencesEqual(
            tenantId, requestCtx.getTenantId()))
        {
            throw new CoreRequestException(
                "Invalid tenant configuration xml (incorrect identifier)",
                XdasOutcome.XDAS_OUT_INVALID_INPUT);
        }

        InputStream tenantContentData = null;
        Collection<InputStream> serviceContentData = Collections.emptyList();

        // Get service references
        Collection<Element> services =
            XPathCollections.newCollection(tenantElement, SERVICE_REF_EXP);
        if (!CollectionUtil.isEmpty(services))
        {
            // Get reference strings for duplicate determination, throwing
            // exception if any duplicates are found
            Collection<String> addedServiceIds = new LinkedHashSet<String>(
                CollectionUtil.getHashInitialCapacity(services.size()));
            for (Element serviceElement : services)
            {
                CFGOReference ref =
                    CFGOReference.getFactory().newInstance(serviceElement);
                // The XPath already selects service references, so a null or differently typed
                // result is treated as an internal error with status 500.
                if (ref == null || ref.getType() != ReferenceType.SERVICE)
                {
                    // Internal unexpected error; typed as a service reference
                    throw new CoreRequestException(
                        "Unexpected error constructing reference from element",
                        XdasOutcome.XDAS_OUT_SERVICE_ERROR, 500);
                }
                else if (addedServiceIds.contains(ref.getRefId()))
                {
                    throw new CoreRequestException(
                        "Duplicate service reference in tenant XML",
                        XdasOutcome.XDAS_OUT_INVALID_INPUT);
                }
                addedServiceIds.add(ref.getRefId());
            }

            // Remove the embedded service elements from the tenant element
            ClassLoader classLoader = null;
            OSPTenant currentTenant = OSPRequestContext.getThreadLocal().getTenant();
            if (currentTenant != null)
            {
                classLoader = currentTenant.getTenantConfiguration().getClassLoader();
            }

            // Embedded service elements are found by the executable element names known to
            // ServiceFactory, using the current tenant's class loader when there is one.
            Collection<QName> elementNames =
                ConfigurationUtil.getExecutableElementNames(
                    ServiceFactory.class,
                    classLoader);
            Collection<Element> addedServices = new ArrayList<Element>();
            for (QName elementName : elementNames)
            {
                Element elem = XMLUtil.getChildElementNS(
                    tenantElement, elementName);
                if (null != elem)
                {
                    addedServices.add(elem);
                    // Removed before serialization, so the tenant is loaded without them and each
                    // service is set separately below.
                    tenantElement.removeChild(elem);
                }
            }

            // Serialize tenant
            XmlSerializationConfig xmlText = (new XmlSerializationConfig())
                .indent(true)
                .omitDeclaration(true);
            MemoryOutputStream out = new MemoryOutputStream(2048);
            try
            {
                XMLUtil.toStream(tenantElement, out, xmlText);
            }
            catch (XmlTransformException e)
            {
                // Internal unexpected error
                throw new CoreRequestException(
                    "Unexpected error serializing tenant XML",
                    XdasOutcome.XDAS_OUT_SERVICE_ERROR, 500, e);
            }
            tenantContentData = new MemoryInputStream(out.toByteArray());

            // Capture services as input streams
            serviceContentData = new ArrayList<InputStream>(addedServices.size());
            for (Element addedServiceElement : addedServices)
            {
                try
                {
                    // The same buffer is reused for each service, so it is reset before every
                    // element is written.
                    out.reset();
                    XMLUtil.toStream(addedServiceElement, out, xmlText);
                    serviceContentData.add(
                        new MemoryInputStream(out.toByteArray()));
                }
                catch (XmlTransformException | IOException e)
                {
                    // Internal unexpected error
                    throw new CoreRequestException(
                        "Unexpected error serializing service XML",
                        XdasOutcome.XDAS_OUT_SERVICE_ERROR, 500, e);
                }
            }
        }
        else
        {
            // With no service references the original bytes are used, not a reserialized document.
            tenantContentData = new MemoryInputStream(memStream.toByteArray());
        }

        // The request tenant, or on a system request the running tenant of this id
        OSPTenant requestTenant = getPasswordTenant(tenantId);

        // Collect secure attributes if a password loader is configured
        ArrayList passAttrs = null;
        if (requestTenant != null && requestTenant.getPasswordLoader() != null)
        {
            // Get list of secure attributes
            passAttrs = new ArrayList<>();
            CFGOUtil.getPasswordAttrs(passAttrs, null, null,
                requestTenant.getTenantConfiguration().getClassLoader());
        }

        // Load tenant separate from service configurations
        CFGOTenant tenantConfig = null;
        try
        {
            // Load the configuration
            tenantConfig = (CFGOTenant)ConfigurationUtil.loadConfigStream(tenantContentData,
                CFGOTenant.getFactory(
                    configCache.getTenantClassLoaderSupplier()),
                configCache.loadTenantProperties(tenantId, configuration), passAttrs);
        }
        catch (CoreExceptionWithOutcome e)
        {
            // The cause is not passed on; only the message and reason reach the request exception.
            throw new CoreRequestException(e.getMessage(), e.getReason());
        }
        catch (XmlParseException | CoreInitializationException e)
        {
            throw new CoreRequestException(
                "Error loading tenant configuration from XML",
                XdasOutcome.XDAS_OUT_INVALID_INPUT);
        }

        // Load the services if given
        if (!CollectionUtil.isEmpty(serviceContentData))
        {
            // Use appropriate logger for log messaging
            OSPCommonLogger logger = null;
            // Service loading is logged to the tenant's own logger when a request tenant exists,
            // otherwise to the general logger.
            if (requestCtx.tenantExists())
            {
                logger = requestCtx.getTenant().getLogging();
            }
            else
            {
                logger = OSPLogging.getLogger();
            }
            try (LogMessageBuilder logBuilder =
                new LogMessageBuilder(Level.INFO, Level.FINEST, logger);)
            {
                configCache.setServices(configuration, tenantConfig,
                    serviceContentData, logBuilder, 0);
            }
            catch (CoreExceptionWithOutcome e)
            {
                throw new CoreRequestException(
                    e.getMessage(),
                    e.getReason(),
                    e.getCause());
            }
            catch (XmlParseException | CoreInvalidDataException e)
            {
                throw new CoreRequestException(
                    "Error setting services in tenant",
                    e);
            }
        }

        return tenantConfig;
    }


    // -- RequestEndpoint ------------------------------------------------------

    @Override
    public void handle() throws CoreRequestException
    {
        // Get session tenant context to resolve the endpoint tenant
        OSPRequestContext requestCtx = OSPRequestContext.getThreadLocal();

        FileBackup backup = null;
        boolean changed = false;
        MediaType dataType = null;
        SystemConfiguration currentSystem = null;
        // Stays zero; nested steps log at level 1 to sit beneath the request header line.
        int indent = 0;
        try
        {
            // Put the tenant config
            OSPTenant currentTenant = requestCtx.getTenant();

            OSPConfigurationCache configCache =
                SetConfigurationUtil.getConfigCache();

            try (LogMessageBuilder logBuilder =
                new LogMessageBuilder(Level.FINER, Level.FINEST,
                    currentTenant.getLogging()))
            {
                StringUtil.messageTerse(logBuilder,
                    "Put tenant configuration request", 0);
                StringUtil.toStringTerse(logBuilder,
                    "Tenant", requestCtx.getTenantId(), 1);

                // Content data is required
                if (!requestCtx.existsContentData())
                {
                    // Checked before any configuration is read or backed up, so an empty request
                    // changes nothing and leaves backup null.
                    throw new CoreRequestException(
                        "Content data must not be empty.",
                        XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT);
                }

                try
                {
                    // Get configuration
                    currentSystem = configCache.get(
                        OSPConfigurationCache.Configuration.CURRENT);

                    InputStream contentData =
                        requestCtx.getContentDataInputStream();

                    // See what kind of content: zip, XML or jar
                    dataType = requestCtx.getContentType(
                        MediaType.APPLICATION_XML);
                    // The content type defaults to XML when the request gives none; any type other
                    // than zip, XML or jar is rejected.
                    if (dataType == MediaType.APPLICATION_ZIP)
                    {
                        ZipInputStreamContent zipData = new ZipInputStreamContent(
                            contentData);

                        backup = putZip(configCache, null, currentSystem,
                            currentTenant.getTenantConfiguration(),
                            zipData, null, logBuilder, 1);
                        // putZip returns null when it registered no file changes, and that is
                        // taken to mean the tenant is unchanged.
                        changed = (backup != null);
                    }
                    else if (dataType == MediaType.APPLICATION_XML)
                    {
                        // The current tenantcfg.xml is backed up before parsing, so a later start
                        // failure can restore it even though the file is replaced through the
                        // cache.
                        backup = new FileBackup();
                        File rootDir = configCache
                            .getCurrentConfigTenantDirectory(currentTenant.getId());
                        backup.backup(
                            new File(rootDir, "tenantcfg.xml"));
                        CFGOTenant tenantConfig = getTenantConfig(
                            configCache, currentSystem, contentData);
                        OSPConfigurationCache.set(
                            currentSystem.getSystem(), tenantConfig);
                        changed = true;
                    }
                    else if (dataType == MediaType.APPLICATION_X_JAR)
                    {
                        backup = putJar(configCache, null, currentSystem,
                            currentTenant.getTenantConfiguration(), contentData,
                            logBuilder, 1);
                        changed = true;
                    }
                    else
                    {
                        throw new CoreRequestException(
                            "Unsupported content type");
                    }
                }
                catch (CoreRequestException e)
                {
                    // Already the right type; rethrown so the generic Throwable catch below does
                    // not wrap it a second time.
                    throw e;
                }
                catch (CoreExceptionWithOutcome e)
                {
                    throw new CoreRequestException(e);
                }
                catch (Throwable t)
                {
                    // Anything unexpected is logged with its stack before being wrapped, because
                    // the request exception alone may not carry enough detail.
                    StackUtil.logThrowable(logBuilder, "Unexpected error",
                        t, 1);
                    throw new CoreRequestException(
                        "Unexpected error responding to tenant put request", t);
                }
            }

            // Set the configuration in the cache
            try (LogMessageBuilder logBuilder =
                new LogMessageBuilder(Level.FINER, Level.FINEST,
                    currentTenant.getLogging()))
            {
                try
                {
                    if (changed)
                    {
                        // A jar upload is not put into the cache here because putJar already wrote
                        // the new jar over the configured file; every other type puts the updated
                        // system so the following get returns it.
                        if (dataType != MediaType.APPLICATION_X_JAR)
                        {
                            // Put the tenant
                            configCache.put(OSPConfigurationCache.CURRENT, currentSystem);
                        }
                        // Re-read after the put so the tenant start below and the failure recovery
                        // work from the configuration the cache now holds.
                        currentSystem = configCache.get(
                            OSPConfigurationCache.CURRENT);

                        StringUtil.messageTerse(logBuilder,
                            "Stopping current tenant and starting updated tenant",
                            1);

                    } else {
                        StringUtil.messageTerse(logBuilder,
                            "Update resulted in no changes; tenant is unchanged",
                            1);
                    }
                }
                catch (CoreRequestException e)
                {
                    throw e;
                }
                catch (CoreExceptionWithOutcome e)
                {
                    throw new CoreRequestException(e);
                }
                catch (Throwable t)
                {
                    StackUtil.logThrowable(logBuilder, "Unexpected error",
                        t, 1);
                    throw new CoreRequestException(
                        "Unexpected error responding to tenant put request", t);
                }
            }

            // Start the tenant
            try
            {
                // Start only when something changed; if any step below throws, the catch restores
                // the backup, reloads the current configuration and restarts the previous tenant
                // before failing the request.
                if (changed)
                {
                    CFGOOSP.TenantConfig tenantConfig =
                        currentSystem.getSystem().getTenantConfig(
                            currentTenant.getId());
                    if (tenantConfig == null)
                    {
                        throw new CoreExceptionWithOutcome(
                            "Failed to find updated tenant configuration.",
                            XdasOutcome.XDAS_OUT_SERVICE_ERROR);
                    }
                    OSPContext.getOSPContext().setConfig(currentSystem);
                    OSPContext.getOSPContext().set(tenantConfig.getId());

                    // Response
                    UIResponder.noContentResponse();
                } else {
                    UIResponder.response(new OSPResponse(getEndpointData()
                        .getEventName(), OSPResponse.newSuccessMessage("No changes.")),
                        MediaType.APPLICATION_JSON);
                }
            }
            catch (Throwable t0)
            {
                // Attempt to start the previous configuration
                try (LogMessageBuilder logBuilder =
                    new LogMessageBuilder(Level.SEVERE, OSPLogging.getLogger()))
                {
                    StackUtil.logThrowable(logBuilder,
                        "Updated tenant configuration failed to start", t0, 0);

                    StringUtil.message(logBuilder,
                        "Attempting to restore previous configuration", 1);
                    if (backup != null)
                    {
                        try
                        {
                            backup.restore();
                        }
                        catch (IOException e)
                        {
                            StackUtil.logThrowable(
                                logBuilder, "Failed to restore backup", e, 1);
                            // If the files cannot be restored there is no point reloading, so the
                            // request fails at once without trying to restart anything.
                            throw new CoreRequestException(
                                "Updated tenant failed to start; " +
                                    "unable to reload previous configuration",
                                    XdasOutcome.XDAS_OUT_INVALID_INPUT, e);
                        }
                    }

                    try
                    {
                        // Reload the configuration in case a configuration
                        // document was replaced
                        currentSystem = configCache.get(
                            OSPConfigurationCache.Configuration.CURRENT);
                        OSPContext.getOSPContext().setConfig(currentSystem);
                        // Restore previous tenant configuration if required
                        if (dataType != MediaType.APPLICATION_X_JAR)
                        {
                            CFGOOSP.TenantConfig restoredTenantConfig =
                                currentSystem.getSystem().getTenantConfig(
                                        currentTenant.getId());
                            if (restoredTenantConfig == null)
                            {
                                throw new CoreExceptionWithOutcome(
                                        "Tenant not found after configuration reload.",
                                        XdasOutcome.XDAS_OUT_SERVICE_ERROR);
                            }
                            OSPContext.getOSPContext().set(restoredTenantConfig.getId());
                        } else { // Just start the old tenant
                            currentTenant.getTenantConfiguration().markAllDirty();
                            currentTenant.startTenant();
                        }
                        StringUtil.messageTerse(logBuilder,
                            "Restored tenant configuration started", 1);
                    }
                    catch (CoreExceptionWithOutcome e)
                    {
                        StackUtil.logThrowable(logBuilder,
                            "Failed to restore and restart prior tenant configuration",
                            e, 1);

                        throw new CoreRequestException(e);
                    }
                    catch (Throwable t1)
                    {
                        // Failures other than CoreExceptionWithOutcome during recovery are only
                        // logged, so the final exception below still reports the original start
                        // failure.
                        StackUtil.logThrowable(logBuilder,
                            "Unable to restore and restart working tenant configuration",
                            t1, 1);
                    }

                    // Reached even after a successful restore, so the request still reports that
                    // the updated tenant failed to start, with the original throwable as cause.
                    throw new CoreRequestException(
                        "Updated tenant failed to start",
                        XdasOutcome.XDAS_OUT_INVALID_INPUT, t0);
                }
            }
        }
        finally
        {
            // Close any backup resources
            if (backup != null)
            {
                try
                {
                    // Runs on every path, success or failure, so backup resources are released
                    // exactly once whether or not a restore happened.
                    backup.close();
                }
                catch (IOException e)
                {
                    StackUtil.logThrowable("Error removing configuration backup",
                        e, requestCtx.getTenant().getLogging());
                }
            }
        }
    }
}
