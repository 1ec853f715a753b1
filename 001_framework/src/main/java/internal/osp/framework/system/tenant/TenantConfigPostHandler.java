/*
 * Creates a new tenant from an uploaded zip, sent either as a raw zip body or as a file field in
 * multipart form data, on an administrator's POST request. handle reads the tenant id from the
 * first path element and creates a FileBackup. It then calls postZip directly, or calls
 * postMultipart, which checks the form fields, builds an optional starting tenant reference and
 * then calls postZip. postZip chooses the tenant's context directory, merges reference values from
 * the zip and unpacks files through one of two entry filters. It then loads tenantcfg.xml and the
 * service configs, sets the tenant into the in-memory system and validates it there. Only after
 * that does handle store the configuration and either reload or start the tenant; on any Throwable
 * it restores the backup and rethrows, and it closes the backup on both paths.
 */
package internal.osp.framework.system.tenant;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.net.content.MultipartFormData;
import internal.atlaslite.jcce.net.content.ZipContent;
import internal.atlaslite.jcce.net.content.ZipInputStreamContent;
import internal.atlaslite.jcce.net.headers.HttpContentType;
import internal.atlaslite.jcce.resolver.VariableReferenceResolver;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.FileUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationException;
import internal.atlaslite.jcce.validation.ValidationMessage;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.atlaslite.jcce.xml.exception.XmlParseException;
import internal.atlaslite.jcce.xml.w3c.ConfigNamedValue;
import internal.osp.framework.FileBackup;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.framework.config.FrameworkReferenceResolver;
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
import internal.osp.framework.handler.HasRequiredAuthorization;
import internal.osp.framework.handler.RequestEndpointImpl;
import internal.osp.framework.handler.TenantEndpointData;
import internal.osp.framework.handler.TenantEndpointDataSpecifier;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.servlet.ExternalResourcesSupportFactory;
import internal.osp.framework.system.SetConfigurationUtil;
import internal.osp.framework.system.SystemHandlerUtil;
import internal.osp.framework.system.SystemReloadHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.logging.Level;
import java.util.zip.ZipEntry;

import static internal.atlaslite.jcce.xdas.XdasOutcome.XDAS_OUT_DENIAL;
import static internal.atlaslite.jcce.xdas.XdasOutcome.XDAS_OUT_ENTITY_EXISTS;
import static internal.atlaslite.jcce.xdas.XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT;
import static internal.atlaslite.jcce.xdas.XdasOutcome.XDAS_OUT_INVALID_INPUT;
import static internal.atlaslite.jcce.xdas.XdasOutcome.XDAS_OUT_POLICY_VIOLATION;
import static internal.atlaslite.jcce.xdas.XdasOutcome.XDAS_OUT_SERVICE_ERROR;
import static internal.atlaslite.jcce.xdas.XdasOutcome.XDAS_OUT_SERVICE_FAILURE;

/**
 * REST API handler for POST requests creating a new tenant.<p>
 */
public class TenantConfigPostHandler extends RequestEndpointImpl
{
    /**
     * Endpoint description, expandable with zero or one operand.
     */
    public static final String TENANT_POST_HANDLER_DESCRIPTION = "Create tenant ''{0}''";

    /**
     * Metadata about this endpoint.
     */
    private static final EndpointData ENDPOINT = new TenantEndpointData(new
        TenantEndpointDataSpecifier().setName("*").
        setTaxonomy(XdasTaxonomy.XDAS_AE_INSTALL_SERVICE).
        setEventName("PostConfiguration").
        setEventDescription(TENANT_POST_HANDLER_DESCRIPTION).
        setRequiredAuthorization(HasRequiredAuthorization.SYSTEM_ADMINISTRATOR).
        setAllowedMethods(HttpUtil.HttpMethod.POST).
        setModifiesSysConfig(true));


    /**
     * Multipart field names; FIELD_CONFIG_DIR and FIELD_ADMIN_SCOPE are also the named-value keys
     * written into and read from tenant references, so the form field and the stored reference
     * value share one spelling.
     */
    private static final String FIELD_CONFIG_DIR = "configDir";
    private static final String FIELD_ADMIN_SCOPE = "administratorScope";
    private static final String FIELD_AUTO_RELOAD = "autoReload";
    private static final String FIELD_FILE = "file";


    /**
     * Every instance reports the same static metadata: POST only, system administrator
     * authorization, and flagged as modifying system configuration.
     */
    @Override
    public EndpointData getEndpointData()
    {
        return ENDPOINT;
    }

    /**
     * Checks the multipart fields, turns the optional configDir and administratorScope fields into
     * a starting tenant reference, runs postZip on the uploaded file and returns the parsed
     * autoReload flag. All field checks run before postZip, so a bad field fails the request
     * before any file is written.
     */
    public static boolean postMultipart(
        OSPConfigurationCache a_cache,
        FileBackup a_backup,
        SystemConfiguration a_systemConfiguration,
        String a_tenantId,
        MultipartFormData a_multipart,
        LogMessageBuilder a_msg,
        int a_indent)
        throws CoreRequestException
    {
        // Fetch "file" field and validate it
        MultipartFormData.FileFieldValue fileFieldValue;
        try
        {
            // getFirstFieldValue returns a general FieldValue; a plain text field named "file"
            // fails this cast, which is reported as invalid input instead of escaping as a
            // ClassCastException.
            fileFieldValue = (MultipartFormData.FileFieldValue) a_multipart.getFirstFieldValue(
                FIELD_FILE);
        }
        catch(ClassCastException e)
        {
            throw new CoreRequestException(
                "Field \"" + FIELD_FILE + "\" is not a file field",
                XDAS_OUT_INVALID_INPUT);
        }
        // A missing field counts as insufficient input, while a file field of any media type other
        // than zip counts as invalid input.
        if(fileFieldValue == null)
        {
            throw new CoreRequestException(
                "Missing \"" + FIELD_FILE + "\" field", XDAS_OUT_INSUFFICIENT_INPUT);
        }
        else if(fileFieldValue.getMediaType() != MediaType.APPLICATION_ZIP)
        {
            throw new CoreRequestException(
                "Field \"" + FIELD_FILE + "\" must be " + MediaType.APPLICATION_ZIP.toXml(),
                XDAS_OUT_INVALID_INPUT);
        }

        ZipInputStreamContent zipContent;
        try
        {
            // The uploaded stream is wrapped here and handed to postZip unchanged.
            zipContent = new ZipInputStreamContent(fileFieldValue.getStreamValue());
        }
        catch(IOException e)
        {
            throw new CoreRequestException("Unexpected error getting zip content data", e);
        }

        // See if auto-reload should be performed
        boolean autoReload = false;
        MultipartFormData.FieldValue autoReloadFieldValue = a_multipart.getFirstFieldValue(
            FIELD_AUTO_RELOAD);
        // An absent or undefined autoReload field leaves the default of false.
        if(autoReloadFieldValue != null &&
            StringUtil.isDefined(autoReloadFieldValue.getStringValue()))
        {
            // Only the words true and false, in any letter case, pass; for example "TRUE" passes
            // this test and parseBoolean turns it into true, while "yes" or "1" is rejected here
            // instead of quietly becoming false as parseBoolean alone would make it.
            if(Boolean.TRUE.toString().equalsIgnoreCase(autoReloadFieldValue.getStringValue()) ||
                Boolean.FALSE.toString().equalsIgnoreCase(autoReloadFieldValue.getStringValue()))
            {
                autoReload = Boolean.parseBoolean(autoReloadFieldValue.getStringValue());
            }
            else
            {
                throw new CoreRequestException(
                    "Value for field \"" + FIELD_AUTO_RELOAD + "\" must be \"" +
                        Boolean.TRUE.toString() + "\" or \"" + Boolean.FALSE.toString() + '"',
                    XDAS_OUT_INVALID_INPUT);
            }
        }

        // Fetch context directory value (pointing to context where new tenant will go) and
        // validate it (must be relative if defined)
        File contextDir = a_cache.getConfigurationLocator().getContextDir();
        // Stays null unless a configDir field is given; together with adminScope it decides
        // whether a starting reference is built.
        File tenantContextDir = null;
        MultipartFormData.FieldValue fieldValue = a_multipart.getFirstFieldValue(
            FIELD_CONFIG_DIR);
        if(fieldValue != null && StringUtil.isDefined(fieldValue.getStringValue()))
        {
            File f = new File(fieldValue.getStringValue());
            // The value must be relative and contain no ".." anywhere, so it can only name a place
            // below the web context directory; for example "tenants/acme" passes, while
            // "/srv/acme" and "../acme" are both rejected.
            if(f.isAbsolute() || f.getPath().contains(".."))
            {
                throw new CoreRequestException(
                    "Invalid tenant context directory value", XDAS_OUT_INVALID_INPUT);
            }

            try
            {
                // Canonicalizing resolves symbolic links and redundant separators, so the relative
                // path stored below is computed from the real location.
                tenantContextDir = new File(contextDir, f.getPath()).getCanonicalFile();
            }
            catch(IOException e)
            {
                throw new CoreRequestException(
                    "Unexpected error resolving tenant context directory", e);
            }
        }

        // Fetch administrative scope value and validate it
        CFGOOSP.AdminScope adminScope = null;
        fieldValue = a_multipart.getFirstFieldValue(FIELD_ADMIN_SCOPE);
        if(fieldValue != null && StringUtil.isDefined(fieldValue.getStringValue()))
        {
            // fromXml is called on the TENANT constant and its result is then checked against the
            // raw text below.
            adminScope = CFGOOSP.AdminScope.TENANT.fromXml(fieldValue.getStringValue());
            // A TENANT result is accepted only when the text really is TENANT's XML form in any
            // case, so any other text that still maps to TENANT is reported as invalid instead of
            // being taken as a tenant scope.
            if(adminScope == CFGOOSP.AdminScope.TENANT &&
                !CFGOOSP.AdminScope.TENANT.toXml().equalsIgnoreCase(fieldValue.getStringValue()))
            {
                throw new CoreRequestException(
                    "Invalid value for \"" + FIELD_ADMIN_SCOPE + "\" field",
                    XDAS_OUT_INVALID_INPUT);
            }
        }

        // Assemble reference details and continue process
        CFGOReference reference = null;
        // A reference is built only when at least one optional field was given; otherwise null
        // goes to postZip, which then builds the reference from the zip's own tenant reference
        // file.
        if(tenantContextDir != null || adminScope != null)
        {
            reference = new CFGOReference(a_tenantId, ReferenceType.TENANT);
            if(tenantContextDir != null)
            {
                // Stored as a path relative to the current config directory, computed from the
                // canonical tenant directory and the web context directory; postZip resolves this
                // value against the current config directory again, so both ends use the same
                // base.
                reference.addNamedValue(
                    FIELD_CONFIG_DIR,
                    FileUtil.constructRelativePath(tenantContextDir, contextDir,
                        a_cache.getCurrentConfigDirectory()).getPath());
            }
            if(adminScope != null)
            {
                reference.addNamedValue(FIELD_ADMIN_SCOPE, adminScope.toXml());
            }
        }

        // Any CoreRequestException from postZip propagates, so the autoReload flag is returned
        // only after a complete, validated install.
        postZip(a_cache, a_backup, a_systemConfiguration, a_tenantId, reference, zipContent,
            a_msg, 1);

        // True only when the autoReload field said true; handle acts on it after the configuration
        // has been stored.
        return autoReload;
    }

    /**
     * Installs a tenant from zip content into the system held by a_systemConfiguration, writing
     * files through a_backup so that handle can undo them. A null a_startingReference means the
     * caller supplied no reference, and then the admin scope and configDir come from the zip's
     * tenant reference file. The method ends after validation; storing the configuration and
     * starting the tenant are left to the caller.
     */
    public static void postZip(
        OSPConfigurationCache a_cache,
        FileBackup a_backup,
        SystemConfiguration a_systemConfiguration,
        String a_tenantId,
        CFGOReference a_startingReference,
        ZipContent a_zipContent,
        LogMessageBuilder a_msg,
        int a_indent)
        throws CoreRequestException
    {
        // Check to see if reference.xml file presently exists in zip (may be installing existing
        // tenant so tenantref file lives beside tenant config rather than in context root)
        boolean separateContext = false;
        // Null when the zip holds no tenant reference for this id; when present it feeds
        // configDir, admin scope, extra named values and the usePasswordLoader flag.
        CFGOReference zipTenantReference
            = TenantHandlerUtil.getReferenceFromZip(a_cache, a_zipContent, a_tenantId, a_msg,
            a_indent);

        // Identify context directory path and validate it if it came from inside offered zip
        File contextDir = a_cache.getConfigurationLocator().getContextDir();
        // Base for resolving relative configDir values from both sources; contextDir starts as the
        // web context directory and is replaced when a separate context is chosen.
        File sharedConfDir = a_cache.getCurrentConfigDirectory();
        // A caller-supplied configDir wins; once it sets separateContext the zip's configDir block
        // below is skipped.
        if(a_startingReference != null)
        {
            String candidateContextDir = a_startingReference.getNamedValues().get(
                FIELD_CONFIG_DIR);
            if(StringUtil.isDefined(candidateContextDir))
            {
                try
                {
                    // Resolved against the current config directory, the same base that
                    // constructRelativePath was given when postMultipart stored the value.
                    contextDir = new File(sharedConfDir, candidateContextDir).getCanonicalFile();
                }
                catch(IOException e)
                {
                    throw new CoreRequestException(
                        "Unexpected error resolving tenant context directory", e);
                }
                // Marks the tenant as living in its own context directory, which selects the
                // separate-context filter and requires that the directory not exist yet.
                separateContext = true;
            }
        }
        // The zip's own configDir is only used when the caller gave none. An absolute value must
        // canonicalize to a location inside the web context directory. A relative value is
        // resolved against the shared conf directory, the same base as in the caller-supplied
        // branch, and must also end up inside the web context directory.
        if(!separateContext && zipTenantReference != null)
        {
            String candidateContextDir = zipTenantReference.getNamedValues().get(FIELD_CONFIG_DIR);
            if(StringUtil.isDefined(candidateContextDir))
            {
                File f = new File(candidateContextDir);
                // Absolute and relative values get different bases, but both must canonicalize to
                // a location inside the web context directory.
                if(f.isAbsolute())
                {
                    File candidateFile;
                    try
                    {
                        // Canonicalizing before the containment check means a path written with
                        // ".." segments is judged by where it really ends up, not by its text.
                        candidateFile = f.getCanonicalFile();
                    }
                    catch(IOException e)
                    {
                        throw new CoreRequestException(
                            "Unexpected error resolving proposed tenant context directory", e);
                    }
                    // For example with a web context of /app/web, a candidate of /opt/acme fails
                    // here.
                    if(!FileUtil.contains(contextDir, candidateFile))
                    {
                        throw new CoreRequestException(
                            "Specified tenant context directory is invalid");
                    }
                    contextDir = candidateFile;
                }
                else
                {
                    File candidateFile;
                    try
                    {
                        candidateFile = new File(sharedConfDir, candidateContextDir).getCanonicalFile();
                    }
                    catch(IOException e)
                    {
                        throw new CoreRequestException(
                            "Unexpected error resolving tenant context directory", e);
                    }
                    // The check runs on the canonical result, so a relative value whose ".."
                    // segments climb out of the web context directory is refused.
                    if(!FileUtil.contains(contextDir, candidateFile))
                    {
                        throw new CoreRequestException(
                            "Specified tenant context directory is invalid");
                    }
                    contextDir = candidateFile;
                }
                // Set only for a defined value; an empty configDir in the zip leaves the tenant in
                // the shared context.
                separateContext = true;
            }
        }

        // If we have a separate context, attempt to create it and exit if it already exists
        if(separateContext)
        {
            // An existing directory is refused, so a separate-context install never merges into an
            // existing tree.
            if(contextDir.exists())
            {
                throw new CoreRequestException(
                    "Specified tenant context directory already exists", XDAS_OUT_ENTITY_EXISTS);
            }
            else
            {
                try
                {
                    StringUtil.toStringTerse(a_msg, "Creating", contextDir, a_indent);
                    // Creation goes through SystemHandlerUtil.mkdirs with the backup, so the
                    // created directories are tracked with the other changes.
                    SystemHandlerUtil.mkdirs(contextDir, a_backup);
                }
                catch(IOException e)
                {
                    throw new CoreRequestException("Unable to create tenant context directory", e);
                }
                // Registered with the backup so it can be removed if a later step fails and handle
                // restores the backup.
                a_backup.registerForRemoval(contextDir);
            }
        }

        // Fetch administrative scope from input zip
        CFGOOSP.AdminScope adminScope = null;
        // The zip's admin scope is used here only when no starting reference was passed.
        if(a_startingReference == null && zipTenantReference != null)
        {
            String candidateAdminScope
                = zipTenantReference.getNamedValues().get(FIELD_ADMIN_SCOPE);
            if(StringUtil.isDefined(candidateAdminScope))
            {
                adminScope = CFGOOSP.AdminScope.TENANT.fromXml(candidateAdminScope);
                // Unlike postMultipart, text that maps to TENANT without matching its XML form is
                // dropped here instead of failing the request.
                if(adminScope == CFGOOSP.AdminScope.TENANT &&
                    !CFGOOSP.AdminScope.TENANT.toXml().equalsIgnoreCase(candidateAdminScope))
                {
                    adminScope = null;
                }
            }
        }

        // When null, a fresh reference is built from the zip-derived scope and, for a separate
        // context, the chosen directory stored relative to the current config directory in the
        // same way postMultipart stores it.
        if(a_startingReference == null)
        {
            a_startingReference = new CFGOReference(a_tenantId, ReferenceType.TENANT);
            if(adminScope != null)
            {
                a_startingReference.addNamedValue(FIELD_ADMIN_SCOPE, adminScope.toXml());
            }
            if(separateContext)
            {
                a_startingReference.addNamedValue(
                    FIELD_CONFIG_DIR,
                    FileUtil.constructRelativePath(contextDir,
                        a_cache.getConfigurationLocator().getContextDir(),
                        a_cache.getCurrentConfigDirectory()).getPath());
            }
        }

        // If zip reference file has useful named values/variables which aren't specified
        // in starting bundle, add them to config reference
        if(zipTenantReference != null)
        {
            for(ConfigNamedValue zipNamedValue: zipTenantReference.getNamedValues().
                getNamedValues())
            {
                // Values already defined in the starting reference take precedence; only names
                // that are missing or undefined there are copied from the zip, so for example a
                // caller-supplied configDir is kept and the zip's configDir is ignored.
                if(!StringUtil.isDefined(a_startingReference.getNamedValues().get(
                    zipNamedValue.getName())))
                {
                    // If value refers to the tenant-specific config or context location
                    // variables, escape its references

                    ConfigNamedValue namedValue;
                    // A value is escaped only when it holds variable references and mentions one
                    // of the two tenant config location variables; every other value is copied as
                    // it stands.
                    if(VariableReferenceResolver.anyReferences(zipNamedValue.getValue()) &&
                        (zipNamedValue.getValue().
                            contains("internal.osp.fileloc.tenant.config.conf") ||
                            zipNamedValue.getValue().
                                contains(
                                    "internal.osp.fileloc.tenant.config.context")))
                    {
                        // The new value keeps the namespace, name, encoding and secret flag of the
                        // zip's value and changes only its text.
                        namedValue = new ConfigNamedValue(
                            zipNamedValue.getNamespace(),
                            zipNamedValue.getName(),
                            VariableReferenceResolver.escapeReferences(zipNamedValue.getValue()),
                            zipNamedValue.getEncoding(),
                            zipNamedValue.isSecret());
                    }
                    else
                    {
                        namedValue = new ConfigNamedValue(zipNamedValue);
                    }

                    // Added after all earlier fields are set, so the directory and scope chosen
                    // above are never replaced by zip values.
                    a_startingReference.addNamedValue(namedValue);
                }
            }
        }


        // getZipRoot is given the chosen context directory; a null result is refused as invalid
        // input before any entry is unpacked.
        File zipRoot = SystemHandlerUtil.getZipRoot(a_zipContent, a_cache, contextDir);
        if(zipRoot == null)
        {
            throw new CoreRequestException("Unable to resolve zip data root",
                XDAS_OUT_INVALID_INPUT);
        }
        StringUtil.toStringVerbose(a_msg, "Zip root", zipRoot, a_indent);

        // Separate context: every entry except the tenant reference file is unpacked into the new
        // directory. Shared context: the reference file is also excluded, shared system config
        // outside the tenant's folder is skipped, and existing files are recorded as conflicts
        // instead of being overwritten.
        SystemHandlerUtil.ZipEntryFilter zipEntryFilter;
        if(separateContext)
        {
            zipEntryFilter = new SeparateContextEntryFilter(
                contextDir, TenantHandlerUtil.getTenantRefXmlZipPath(a_tenantId));
        }
        else
        {
            zipEntryFilter = new SharedContextEntryFilter(
                contextDir, a_tenantId, TenantHandlerUtil.getTenantRefXmlZipPath(a_tenantId));
        }
        try
        {
            // Entries are written under contextDir through the filter and the backup; an I/O
            // failure is reported as a service failure.
            SystemHandlerUtil.unzip(contextDir, a_backup, a_zipContent, zipEntryFilter, a_msg,
                a_indent);
        }
        catch(IOException e)
        {
            throw new CoreRequestException("Error unzipping tenant configuration",
                XDAS_OUT_SERVICE_FAILURE, e);
        }

        // When separateContext is false the filter built above is always a
        // SharedContextEntryFilter, so the cast holds. Conflicts are checked after unzipping, so
        // accepted files may already be written; handle restores the backup when this exception
        // reaches it.
        if(!separateContext &&
            !CollectionUtil.isEmpty(
                ((SharedContextEntryFilter) zipEntryFilter).getRejectedOverwrites()))
        {
            // Read before pushLevel; when terse messages were not already loggable, a lead-in
            // label is written first so the SEVERE block stands on its own.
            boolean wasIndented = a_msg.isLoggableTerse();
            try(LogMessageBuilder.LevelState ls = a_msg.pushLevel(Level.SEVERE))
            {
                if(!wasIndented)
                {
                    StringUtil.labelTerse(a_msg, "While handing create new tenant request", a_indent);
                }
                StringUtil.labelTerse(a_msg,
                    "Unable to create tenant because the following files conflict " +
                        "with existing configuration files",
                        a_indent);
                // Each rejected path is logged one indent deeper, in the order the filter first
                // met it.
                for(File rejectedOverwrite:
                    ((SharedContextEntryFilter) zipEntryFilter).getRejectedOverwrites())
                {
                    StringUtil.messageTerse(a_msg, rejectedOverwrite.getPath(), a_indent + 1);
                }
            }
            // Reported as a denial: the tenant cannot be installed over existing files in the
            // shared context.
            throw new CoreRequestException(
                "Unable to create tenant because one or more tenant-specific files conflict " +
                    "with existing configuration files", XDAS_OUT_DENIAL);
        }

        // Create and validate tenant
        File tenantDir = OSPConfigurationCache.constructTenantConfigDir(
            contextDir, OSPConfigurationCache.Configuration.CURRENT, a_startingReference);
        // The main tenant config file inside the tenant config directory, which is built from the
        // context directory and the now-complete starting reference.
        File tenantCfgFile = new File(tenantDir, "tenantcfg.xml");
        CFGOTenant tenant;
        Properties properties;
        // Stays null unless the password loader is requested; loadConfigFile receives this list of
        // password attributes.
        ArrayList adds = null;
        boolean passwordLoader = false;
        try
        {
            // Properties come from the final starting reference with a null second argument; both
            // failure types become request errors.
            properties = a_cache.loadTenantProperties(a_startingReference, null);
        }
        catch(CoreExceptionWithOutcome e)
        {
            throw new CoreRequestException(e);
        }
        catch(ValidationException e)
        {
            throw new CoreRequestException("Error loading tenant properties", e);
        }
        // Use password loader if the tenant reference asks for it
        CFGOReference ref = zipTenantReference != null ? zipTenantReference : a_startingReference;
        // ref prefers the zip's reference, so usePasswordLoader is read from the zip whenever it
        // has one, even when a caller supplied a reference; ref is never null here because
        // a_startingReference was filled in above.
        if(ref != null)
        {
            String passwordLoaderValue = ref.getNamedValues().get("usePasswordLoader");
            if(StringUtil.isDefined(passwordLoaderValue))
            {
                // parseBoolean gives true only for "true" in any case; any other defined text
                // leaves the password loader off.
                passwordLoader = Boolean.parseBoolean(passwordLoaderValue);
            }
        }
        if(passwordLoader)
        {
            adds = new ArrayList<>();
            // Collects password attributes into adds, using the tenant class loader found for
            // ref's id.
            CFGOUtil.getPasswordAttrs(
                adds,
                null,
                null,
                a_cache.getTenantClassLoaderSupplier().getTenantClassLoader(ref.getRefId()));
        }
        try
        {
            // Parsed with the tenant factory bound to the cache's class loader supplier, the
            // loaded properties and, when requested, the password attributes.
            tenant = ConfigurationUtil.loadConfigFile(tenantCfgFile,
                CFGOTenant.getFactory(a_cache.getTenantClassLoaderSupplier()),
            properties, adds);
        }
        catch(XmlParseException | FileNotFoundException | CoreInitializationException e)
        {
            throw new CoreRequestException("Error loading tenant configuration XML", e);
        }
        // Location is set to the tenant config directory once parsing succeeds.
        tenant.setLocation(tenantDir);

        // Verify and load any tenant services
        File serviceConfigDir = OSPConfigurationCache.constructServiceConfigDir(
            contextDir, OSPConfigurationCache.Configuration.CURRENT, a_startingReference);
        // Each service reference needs a file in the service config directory named by its id
        // followed by "cfg.xml"; for example an id of "auth" is read from "authcfg.xml". A missing
        // or malformed file fails the whole request.
        for(CFGOReference serviceReference: tenant.getServiceReferences())
        {
            File serviceCfgFile = new File(
                serviceConfigDir, serviceReference.getRefId() + "cfg.xml");
            CFGOService service;
            try
            {
                // Each service gets the tenant's class loader, the same properties and the same
                // password-loader flag as the tenant file.
                service = CFGOTenant.newService(
                    serviceCfgFile, tenant.getClassLoader(), properties, passwordLoader);
                service.setLocation(serviceConfigDir);
            }
            catch(XmlParseException | FileNotFoundException | CoreInitializationException e)
            {
                throw new CoreRequestException(
                    "Error loading tenant service \"" + serviceReference.getRefId() + '"', e);
            }
            // Services are attached before the tenant joins the system, so validation below sees
            // them.
            tenant.addService(service);
        }

        try
        {
            // The tenant joins the in-memory system before validation, so that references to its
            // own services and sources resolve; on an error handle neither stores nor starts it.
            OSPConfigurationCache.set(
                a_systemConfiguration.getSystem(), tenant, a_startingReference);
        }
        catch(CoreExceptionWithOutcome e)
        {
            throw new CoreRequestException(e);
        }

        // Runs both structural validation and reference resolution against the system holding the
        // new tenant. Any error aborts the request.
        try(ValidationMessages validationMsgs = new ValidationMessages())
        {
            // The first pass checks the tenant's own structure; the second resolves references
            // against the system, which by now contains this tenant through the set call above.
            tenant.validate(validationMsgs);
            tenant.validate(
                new FrameworkReferenceResolver(a_systemConfiguration.getSystem()), validationMsgs);
            // Only errors are checked here; their presence fails the request.
            if(validationMsgs.anyErrors())
            {
                boolean wasIndented = a_msg.isLoggableTerse();
                try(LogMessageBuilder.LevelState ls = a_msg.pushLevel(Level.SEVERE))
                {
                    if(!wasIndented)
                    {
                        StringUtil.messageTerse(a_msg, "Responding to new tenant create request",
                            a_indent);
                    }
                    StringUtil.labelTerse(a_msg, "Newly-created tenant failed validation", a_indent);
                    for(ValidationMessage validationMsg: validationMsgs.errors())
                    {
                        // Each error is logged one indent deeper under the label.
                        StringUtil.toStringTerse(a_msg, validationMsg, a_indent + 1);
                    }
                }
                // The exception reaches handle, which restores the backed-up files and skips
                // storing systemConfiguration.
                throw new CoreRequestException(
                    "Tenant failed validation", XDAS_OUT_INVALID_INPUT);
            }
        }
    }

    /**
     * Override of {@link RequestEndpointImpl#handle()} to respond to POST request.
     */
    @Override
    public void handle()
        throws CoreRequestException
    {
        // The request context is read from the current thread.
        OSPRequestContext rc = OSPRequestContext.getThreadLocal();

        // Backup of changed files, used to undo changes on failure
        FileBackup backup = null;

        try
        {
            // Set only by the multipart path; a raw zip upload never triggers a reload.
            boolean autoReload = false;

            OSPConfigurationCache cache = SetConfigurationUtil.getConfigCache();

            // See if we for sure had a path segment for tenant name - we must for the API to be
            // consistent
            String tenantIdSegment = rc.getFirstPathElement();
            // The tenant id comes from the first path element; without it the request fails before
            // the body is read.
            if(!StringUtil.isDefined(tenantIdSegment))
            {
                throw new CoreRequestException(
                    "No tenant identifier", XDAS_OUT_SERVICE_ERROR);
            }

            SystemConfiguration systemConfiguration;
            // Trace builder at FINER and FINEST, closed by try-with-resources when this block
            // ends.
            try(LogMessageBuilder msg = new LogMessageBuilder(
                Level.FINER, Level.FINEST, OSPLogging.getLogger()))
            {
                // Start logging trace messages
                StringUtil.messageTerse(msg, "POST tenant configuration request", 0);
                StringUtil.toStringTerse(msg, "Tenant", tenantIdSegment, 1);

                // See if content data exists, exit if not
                if(!rc.existsContentData())
                {
                    throw new CoreRequestException(
                        "Content data must not be empty.", XDAS_OUT_INSUFFICIENT_INPUT);
                }

                // If system configuration is in jar file, we can't handle adding new tenant
                if(ExternalResourcesSupportFactory.getExternalContextFile() != null)
                {
                    // A non-null external context file makes this endpoint refuse the request; the
                    // message directs callers to a system PUT instead.
                    throw new CoreRequestException(
                        "The system configuration is in a .jar file. A new tenant may only be " +
                            "created by modifying the .jar and uploading it via a system PUT " +
                            "request.");
                }

                try(InputStream in = rc.getContentDataInputStream())
                {
                    // APPLICATION_ZIP is passed as the fallback when reading the request's content
                    // type.
                    MediaType contentType = rc.getContentType(MediaType.APPLICATION_ZIP);

                    // The CURRENT configuration is fetched once; postZip sets the new tenant into
                    // its system and the same object is later stored with cache.put.
                    systemConfiguration
                        = cache.get(OSPConfigurationCache.Configuration.CURRENT);

                    // Created only after the up-front checks, so earlier failures leave backup
                    // null and skip both restore and close.
                    backup = new FileBackup();

                    // Handle either zip file or multipart form data
                    if(contentType == MediaType.APPLICATION_ZIP)
                    {
                        // Raw zip body: no starting reference and no auto-reload.
                        postZip(
                            cache, backup, systemConfiguration, tenantIdSegment, null,
                            new ZipInputStreamContent(in), msg, 1);
                    }
                    else if(contentType == MediaType.MULTIPART_FORMDATA)
                    {
                        // The multipart body is parsed with the request's Content-Type header,
                        // which carries the part boundary.
                        autoReload = postMultipart(
                            cache, backup, systemConfiguration, tenantIdSegment,
                            MultipartFormData.fromStream(
                                in, new HttpContentType(rc.getRequest().getHeader("Content-Type"))),
                            msg, 1);
                    }
                    else
                    {
                        throw new CoreRequestException(
                            "Unsupported content type", XDAS_OUT_POLICY_VIOLATION);
                    }
                }
                catch(CoreRequestException e)
                {
                    // A CoreRequestException is rethrown as it is so the Throwable clause below
                    // does not wrap it; other outcome exceptions are wrapped while keeping their
                    // outcome.
                    throw e;
                }
                catch(CoreExceptionWithOutcome e)
                {
                    throw new CoreRequestException(e);
                }
                catch(Throwable t)
                {
                    // Unexpected errors are logged with their stack into the trace builder before
                    // being wrapped.
                    StackUtil.logThrowable(msg, "Unexpected error", t, 1);
                    throw new CoreRequestException(
                        "Unexpected error responding to tenant POST request", t);
                }
            }

            // Success; write current configuration and start using new tenant
            cache.put(OSPConfigurationCache.Configuration.CURRENT, systemConfiguration);

            // The time has come to initiate auto-reload if necessary
            if(autoReload)
            {
                // The deprecation warning is logged each time autoReload is requested, just before
                // the reload.
                try(LogMessageBuilder msg = new LogMessageBuilder(
                    Level.WARNING, OSPLogging.getLogger()))
                {
                    StringUtil.appendWithIndent(
                        msg, "Internally-initiated OSP context reloads are deprecated and " +
                        "result in a\ncurrently-insoluble memory leak. The autoReload " +
                        "parameter must be set to false\nand a safe externally-initiated " +
                        "reload used instead. See the OSP SDK system\nendpoints " +
                        "documentation for more information.", 1);
                }
                SystemReloadHandler.reload();
            }
            else
            {
                // Without a reload the new tenant starts from the stored configuration
                OSPContext.getOSPContext().setConfig(
                    cache.get(OSPConfigurationCache.Configuration.CURRENT));
                // After the stored configuration is installed, start is given the new tenant's id.
                OSPContext.getOSPContext().start(tenantIdSegment);
            }

            // Success replies with no content.
            UIResponder.noContentResponse();
        }
        catch(Throwable t)
        {
            // Catches everything from the steps above, including failures after cache.put such as
            // the reload or start, so the backup is restored in those cases too.
            try(LogMessageBuilder msg = new LogMessageBuilder(
                Level.SEVERE, OSPLogging.getLogger()))
            {
                // Attempt to restore prior configuration
                StackUtil.logThrowable(msg, "Create new tenant failed", t, 0);
                StringUtil.message(msg, "Attempting to undo any changes", 1);
                // backup is null when the failure happened before the body was read, leaving
                // nothing to undo.
                if(backup != null)
                {
                    try
                    {
                        backup.restore();
                    }
                    catch(IOException e)
                    {
                        StackUtil.logThrowable(
                            msg, "Failed to restore backup", e, 1);
                        // A failed restore replaces the original error with one saying the
                        // previous configuration may not be fully restored; the original throwable
                        // is only logged above.
                        throw new CoreRequestException(
                            "Create new tenant failed; unable to fully restore previous " +
                                "configuration",
                            XDAS_OUT_INVALID_INPUT, e);
                    }
                }
            }
            // The original error is rethrown: request exceptions as they are, outcome exceptions
            // wrapped with their outcome kept, anything else as invalid input.
            if(t instanceof CoreRequestException)
            {
                throw (CoreRequestException) t;
            }
            else if(t instanceof CoreExceptionWithOutcome)
            {
                throw new CoreRequestException((CoreExceptionWithOutcome) t);
            }
            else
            {
                throw new CoreRequestException(
                    "Create new tenant failed", XDAS_OUT_INVALID_INPUT, t);
            }
        }
        finally
        {
            // Closed on success and failure alike; a close error is only logged to the tenant's
            // logging, so it never replaces the request's result.
            if(backup != null)
            {
                try
                {
                    backup.close();
                }
                catch(IOException e)
                {
                    StackUtil.logThrowable(
                        "Error removing configuration backup", e,
                                               rc.getTenant().getLogging());
                }
            }
        }
    }

    /**
     * Implementation of {@link SystemHandlerUtil.ZipEntryFilter} for use with tenant-specific
     * context directories to filter out the tenant reference file so it isn't written out where
     * it isn't needed.
     */
    private static class SeparateContextEntryFilter
        implements SystemHandlerUtil.ZipEntryFilter
    {
        /**
         * Absolute path to directory in which tenant files should go.
         */
        private final File m_contextDir;

        /**
         * Absolute path to tenant reference file which we want to exclude.
         */
        private final File m_tenantRefPath;


        /**
         * Creates a new {@link SeparateContextEntryFilter} for a tenant with the given
         * context directory and tenant reference file path.
         *
         * @param a_contextDir         Tenant context directory.
         * @param a_tenantRefFileName  Path of tenant reference file within the zip.
         */
        private SeparateContextEntryFilter(
            File a_contextDir,
            String a_tenantRefFileName)
        {
            m_contextDir = a_contextDir;
            // The excluded path is built under the same context directory as each entry, so the
            // equals test in accept compares like with like.
            m_tenantRefPath = new File(m_contextDir, a_tenantRefFileName);
        }

        /**
         * Returns path to directory in which tenant files should go.
         *
         * @return  Tenant context directory.
         */
        protected File getContextDir()
        {
            // Lets the subclass resolve entry names against the same directory.
            return m_contextDir;
        }

        @Override
        public boolean accept(ZipEntry zipEntry)
        {
            // Entry names are normalized before being joined to the context directory, and
            // File.equals compares the resulting paths as written, not canonical files; an entry
            // whose path equals the reference path is refused and every other entry is accepted.
            File f = new File(getContextDir(), FileUtil.normalizePath(zipEntry.getName()));
            return !m_tenantRefPath.equals(f);
        }
    }

    /**
     * Implementation of {@link SystemHandlerUtil.ZipEntryFilter} which skips shared system
     * configuration files outside the tenant's directory and rejects overwrites of existing
     * files.
     */
    private static class SharedContextEntryFilter
        extends SeparateContextEntryFilter
    {
        /**
         * The shared system config directory, context/WEB-INF/conf/ followed by the CURRENT
         * configuration's directory name.
         */
        private final File m_systemConfDir;
        /**
         * The tenant's own folder inside the system config directory, named by tenant id.
         */
        private final File m_tenantConfDir;
        /**
         * Null until the first conflict; getRejectedOverwrites hides this behind an empty list.
         */
        private Collection<File> m_rejectedOverwrites;

        private SharedContextEntryFilter(File a_contextDir, String a_tenantId,
            String a_tenantRefFileName)
        {
            super(a_contextDir, a_tenantRefFileName);
            // Built with '/' separators, which File accepts when joining to the context directory.
            String confDirPath = "WEB-INF" + '/' + "conf" + '/' +
                OSPConfigurationCache.Configuration.CURRENT.getDirName();
            m_systemConfDir = new File(a_contextDir, confDirPath);
            m_tenantConfDir = new File(m_systemConfDir, a_tenantId);
        }

        /**
         * Read by postZip after unzipping; returns an empty list when nothing conflicted.
         */
        public Collection<? extends File> getRejectedOverwrites()
        {
            return m_rejectedOverwrites != null ? m_rejectedOverwrites : Collections.<File>
                emptyList();
        }

        @Override
        public boolean accept(ZipEntry zipEntry)
        {
            // The tenant reference file is excluded first through the base filter.
            if(super.accept(zipEntry))
            {
                File f = new File(getContextDir(), FileUtil.normalizePath(zipEntry.getName()));
                // Entries outside the system config directory or inside the tenant's own folder
                // are candidates; anything else under the system config directory is skipped
                // without being recorded.
                if(!FileUtil.contains(m_systemConfDir, f) || FileUtil.contains(m_tenantConfDir, f))
                {
                    // Directories and absent paths are accepted; an existing non-directory is
                    // refused and recorded instead, for example a tenantcfg.xml already present in
                    // the tenant's folder.
                    if(f.isDirectory() || !f.exists())
                    {
                        return true;
                    }

                    if(m_rejectedOverwrites == null)
                    {
                        // A LinkedHashSet keeps discovery order and drops repeats of the same
                        // path.
                        m_rejectedOverwrites = new LinkedHashSet<>();
                    }
                    m_rejectedOverwrites.add(f);
                }
            }

            // Rejected conflicts, skipped shared files and the reference file all end here with
            // false.
            return false;
        }
    }
}
