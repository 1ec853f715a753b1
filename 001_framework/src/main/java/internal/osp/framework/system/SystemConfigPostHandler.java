/*
 * Handles an administrator's POST that installs the first system configuration while the built-in
 * bootstrap configuration is the one running. handle reads either a raw zip body or a multipart
 * form whose "file" field holds a zip, plus optional flags. It then picks or creates a target
 * directory (newSystemConfigCache) and extracts the zip there (postZip). Next it loads or
 * validates the result (validateJar) and records where the new root lives. Every file and
 * directory created is registered with one FileBackup, which is committed only after all steps
 * succeed and restored otherwise. Afterwards it answers with no content or a UI redirect page, and
 * may trigger a context reload.
 */
package internal.osp.framework.system;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.io.file.FilePathBuilder;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.net.content.MultipartFormData;
import internal.atlaslite.jcce.net.content.ZipContent;
import internal.atlaslite.jcce.net.content.ZipFileContent;
import internal.atlaslite.jcce.net.content.ZipInputStreamContent;
import internal.atlaslite.jcce.net.headers.HttpContentType;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.FileUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.FileBackup;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPService;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.PageToShow;
import internal.osp.framework.UIResponder;
import internal.osp.framework.authentication.AuthService;
import internal.osp.framework.config.ConfigurationLocator;
import internal.osp.framework.config.OSPConfigurationCache;
import internal.osp.framework.config.SystemConfiguration;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.configuration.service.CFGOService;
import internal.osp.framework.exception.OSPForbiddenException;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.OSPHandler;
import internal.osp.framework.handler.RequestEndpointImpl;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.servlet.ExternalResourcesSupportFactory;
import internal.osp.framework.servlet.OSPServletContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.zip.ZipEntry;

/**
 * Creates a configuration as specified in a POST (<code>application/zip</code> or <code>multipart/form-data</code>)
 * request.
 */
public class SystemConfigPostHandler
  extends RequestEndpointImpl {

  /**
   * Description string intended for use in generated documentation.
   */
  public static final String SYSTEM_POST_HANDLER_DESCRIPTION = "Create the initial system configuration.";

  /**
   * Endpoint metadata: only POST is accepted, callers must hold OSP_ADMINISTRATORS authorization,
   * and the request is audited as an install-service event named PostConfiguration.
   */
  private static final EndpointData ENDPOINT = new EndpointData(new EndpointDataSpecifier()
    .setName("{$no-name}")
    .setTaxonomy(XdasTaxonomy.XDAS_AE_INSTALL_SERVICE)
    .setEventName("PostConfiguration")
    .setEventDescription(SYSTEM_POST_HANDLER_DESCRIPTION)
    .setRequiredAuthorization(OSPHandler.OSP_ADMINISTRATORS)
    .addAllowedMethod(HttpUtil.HttpMethod.POST));

  /**
   * Names of the multipart form fields read by postMultipart; only the first value of each field
   * is used.
   */
  private static final String FIELD_CONFIG_DIR = "configDir";
  private static final String FIELD_AUTO_RELOAD = "autoReload";
  private static final String FIELD_FILE = "file";
  private static final String FIELD_BOOTSTRAP_UI = "bootstrapUI";
  /**
   * JSP page rendered by redirectResponse when the upload came from the bootstrap UI.
   */
  private static final String UPLOAD_COMPLETE_JSP = "system_upload_complete";

  /**
   * Attribute names passed to the upload-complete page: the URL of the new configuration's auth
   * app and, when a reload follows, the delay before it.
   */
  private static final String PARAM_RELOAD_REDIRECT_URL = "reload.redirect-url";

  private static final String PARAM_RELOAD_DELAY_SECONDS = "reload.delay-seconds";

  /**
   * Overrides superclass.
   */
  @Override
  public EndpointData getEndpointData() {
    return ENDPOINT;
  }

  /**
   * Resolves the directory that will hold the new configuration, creates it and its WEB-INF/conf
   * subtree if needed, and returns a cache rooted at its WEB-INF directory. The location is chosen
   * in this order: the argument, then the internal.osp.framework.ext-context-dir system property,
   * then a folder inside the container configuration directory. Only a directory created here is
   * registered with backup for removal; an existing one survives a rollback.
   */
  private static OSPConfigurationCache newSystemConfigCache(String configLocation,
                                                            FileBackup backup,
                                                            LogMessageBuilder builder,
                                                            int indent)
    throws CoreRequestException {
    if (!StringUtil.isDefined(configLocation)) {
      StringUtil.messageTerse(builder,
        "No configuration location specified in request",
        indent);

      String propertyName = "internal.osp.framework.ext-context-dir";
      configLocation = System.getProperty(propertyName);

      // Last fallback: with container conf dir /opt/conf and a Web app context path whose last
      // segment is "osp", the location becomes /opt/conf/osp.
      if (!StringUtil.isDefined(configLocation)) {
        File confDir = ExternalResourcesSupportFactory.getInstance().getConfDir();

        // Without a container configuration directory there is no location left to try, so the
        // request fails as a service failure rather than invalid input.
        if (confDir == null) {
          throw new CoreRequestException(
            "Unable to determine location for system configuration: no container configuration directory is available",
            XdasOutcome.XDAS_OUT_SERVICE_FAILURE);
        }

        // use the last segment of the Web application context path
        String last = CollectionUtil.getLast(((OSPServletContext) OSPContext.getOSPContext()).getWebAppContextPath());
        configLocation = new File(confDir, last).getAbsolutePath();
        StringUtil.messageTerse(builder,
          "Location is container configuration directory",
          indent);
      } else {
        StringUtil.toStringTerse(builder,
          "Location specified by system property",
          propertyName,
          indent);
      }
    }

    StringUtil.toStringTerse(builder,
      "Configuration location",
      configLocation,
      indent);

    File file = new File(configLocation);

    if (file.exists()) {
      StringUtil.messageTerse(builder,
        "Location exists",
        indent);

      // An existing location is reused only if it is a directory this process can write into; a
      // plain file or read-only directory aborts the request.
      if (!file.isDirectory() || !file.canWrite()) {
        StringUtil.messageTerse(builder,
          "Location is not a directory is is not writable",
          indent + 1);
        throw new CoreRequestException(
          "Specified system configuration location is not a directory or is not writable: " + file.getAbsolutePath());
      }
    } else {
      StringUtil.messageTerse(builder,
        "Location does not yet exist",
        indent);

      // mkdirs creates any missing parents as well; failure aborts before anything is registered
      // for removal.
      if (!file.mkdirs()) {
        StringUtil.messageTerse(builder,
          "Unable to create directory",
          indent + 1);
        throw new CoreRequestException("Unable to create specified configuration location: " + file.getAbsolutePath());
      } else {
        StringUtil.messageTerse(builder,
          "Directory created",
          indent + 1);
      }

      // newly-created -- if all goes well, keep it; otherwise, remove it
      backup.registerForRemoval(file);
    }

    File webInfDir = new File(file, "WEB-INF");

    // WEB-INF and WEB-INF/conf may already exist inside a reused location, so they are created
    // only when missing; the cache built below expects this layout.
    if (!webInfDir.isDirectory()) {
      StringUtil.toStringTerse(builder,
        "Creating context WEB-INF directory",
        webInfDir.getAbsolutePath(),
        1);

      if (!webInfDir.mkdirs()) {
        StringUtil.messageTerse(builder,
          "Unable to create",
          2);
        throw new CoreRequestException("Unable to create directory " + webInfDir.getAbsolutePath());
      }
    }

    File confDirectory = new File(webInfDir, "conf");

    if (!confDirectory.isDirectory()) {
      StringUtil.toStringTerse(builder,
        "Creating context configuration directory",
        confDirectory.getAbsolutePath(),
        1);

      if (!confDirectory.mkdirs()) {
        StringUtil.messageTerse(builder,
          "Unable to create",
          2);
        throw new CoreRequestException("Unable to create directory " + confDirectory.getAbsolutePath());
      }
    }

    // The cache is rooted at WEB-INF, not at the location itself, which is why WEB-INF/conf must
    // exist first.
    return new OSPConfigurationCache(webInfDir);
  }

  /**
   * Extracts the zip into the root chosen by SystemHandlerUtil.getZipRoot and returns where the
   * system configuration ended up. It handles two layouts: a whole deployable tree, which returns
   * the zip root, or an archive holding a .jar that contains the configuration, which returns that
   * .jar's extracted path. Any other layout is rejected.
   */
  private static File postZip(OSPConfigurationCache cache,
                              ZipContent content,
                              FileBackup backup,
                              LogMessageBuilder builder,
                              int indent)
    throws CoreRequestException {
    File zipRoot = SystemHandlerUtil.getZipRoot(content,
      cache);

    // A null root means the zip gave no usable extraction target, which is reported as invalid
    // input.
    if (zipRoot == null) {
      throw new CoreRequestException("Unable to resolve zip data root",
        XdasOutcome.XDAS_OUT_INVALID_INPUT);
    }

    StringUtil.toStringTerse(builder,
      "Zip root",
      zipRoot,
      indent);

    StringUtil.labelTerse(builder,
      "Extracting configuration",
      indent);

    try {
      // Extracted files are registered with backup so a later failure can undo them; IOException
      // is wrapped as a request error.
      SystemHandlerUtil.unzip(zipRoot,
        backup,
        content,
        null,
        builder,
        indent + 1);
    }
    catch (IOException e) {
      throw new CoreRequestException("Error extracting configuration content",
        e);
    }

    // For the complete-tree layout this is zipRoot/WEB-INF/conf/<current configuration
    // dir>/ospcfg.xml; its presence alone decides case #1.
    File current = new FilePathBuilder(zipRoot).append("WEB-INF").append("conf").append(OSPConfigurationCache.Configuration.CURRENT.getDirName()).append("ospcfg.xml").toAbsoluteFile();

    if (current.isFile()) {
      // case #1: .zip of complete deployable, Web app
      return zipRoot;
    }

    // case #2: jar in .zip
    Comparator pathSegmentComparator = FileUtil.getPathSegmentComparator();
    Collection<ZipEntry> entries = content.getEntries();

    // Scans the archive's entries for the first .jar that holds a system configuration; later
    // matching jars are ignored.
    for (ZipEntry entry : entries) {
      String name = entry.getName();
      int lastIndexOf = name.lastIndexOf('.');

      // The extension is the text after the last dot, so "lib/cfg.jar" yields "jar"; lastIndexOf >
      // 0 skips names without a dot and names whose only dot is the first character.
      if (lastIndexOf > 0 && pathSegmentComparator.compare("jar",
        name.substring(lastIndexOf + 1)) == 0) {
        // Each candidate jar's entry stream is read as a nested zip to check for a system
        // configuration before it is chosen.
        if (SystemHandlerUtil.hasSystemConfig(new ZipInputStreamContent(content.getInputStream(entry)))) {
          // The entry name is resolved against zipRoot, giving the path of the jar as extracted
          // above.
          return new File(zipRoot,
            entry.getName());
        }
      }
    }

    // not a recognized content structure!
    throw new CoreRequestException("No system configuration found in zip content.");
  }

  /**
   * Parses the multipart form: validates the zip file field and the optional autoReload,
   * bootstrapUI and configDir fields, then prepares the target directory and extracts the zip. It
   * returns all four values in a MultipartResult. The target directory is created before
   * extraction starts, and both steps register their files with backup.
   */
  private static MultipartResult postMultipart(FileBackup backup,
                                               MultipartFormData data,
                                               LogMessageBuilder builder,
                                               int indent)
    throws CoreRequestException {
    MultipartFormData.FileFieldValue fileValue;

    try {
      fileValue = (MultipartFormData.FileFieldValue) data.getFirstFieldValue(FIELD_FILE);
    }
    catch (ClassCastException e) {
      throw new CoreRequestException("Field \"" + FIELD_FILE + "\" is not a file field",
        XdasOutcome.XDAS_OUT_INVALID_INPUT);
    }

    if (fileValue == null) {
      throw new CoreRequestException("Missing \"" + FIELD_FILE + "\" field",
        XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT);
    }

    // The file part must be declared as application/zip; any other declared type is rejected
    // before its stream is read.
    if (fileValue.getMediaType() != MediaType.APPLICATION_ZIP) {
      throw new CoreRequestException("Field \"" + FIELD_FILE + "\" must be " + MediaType.APPLICATION_ZIP.toXml(),
        XdasOutcome.XDAS_OUT_INVALID_INPUT);
    }

    ZipInputStreamContent content;

    try {
      content = new ZipInputStreamContent(fileValue.getStreamValue());
    }
    catch (IOException e) {
      throw new CoreRequestException("Unexpected error getting zip content data",
        e);
    }

    // Reload defaults to true when autoReload is absent or blank. Otherwise it must be "true" or
    // "false" in any case, so "FALSE" gives false and "yes" is rejected.
    boolean reload = true;
    MultipartFormData.FieldValue autoReloadValue = data.getFirstFieldValue(FIELD_AUTO_RELOAD);

    if (autoReloadValue != null && StringUtil.isDefined(autoReloadValue.getStringValue())) {
      if (!Boolean.TRUE.toString().equalsIgnoreCase(autoReloadValue.getStringValue())
        && !Boolean.FALSE.toString().equalsIgnoreCase(autoReloadValue.getStringValue())) {
        throw new CoreRequestException("Value for field \"" + FIELD_AUTO_RELOAD + "\" must be \"" + Boolean.TRUE.toString() + "\" or \"" + Boolean.FALSE.toString() + '"',
          XdasOutcome.XDAS_OUT_INVALID_INPUT);
      }
      else {
        reload = Boolean.parseBoolean(autoReloadValue.getStringValue());
      }
    }

    // bootstrapUI is lenient: anything other than a case-insensitive "true" (for example "1" or
    // "yes") leaves it false, with no error.
    boolean bootstrapUi = false;
    MultipartFormData.FieldValue bootstrapUiValue = data.getFirstFieldValue(FIELD_BOOTSTRAP_UI);

    if ((bootstrapUiValue != null) && StringUtil.isDefined(bootstrapUiValue.getStringValue())) {
      bootstrapUi = Boolean.parseBoolean(bootstrapUiValue.getStringValue());
    }

    File file = null;
    MultipartFormData.FieldValue configDirValue = data.getFirstFieldValue(FIELD_CONFIG_DIR);

    if ((configDirValue != null) && StringUtil.isDefined(configDirValue.getStringValue())) {
      // ensure that path is absolute, normalized and contains no ".." reference
      File file1 = new File(configDirValue.getStringValue());

      // Relative paths are rejected, as is any path containing "..", such as "/a/../b" or even
      // "/a..b". Canonicalizing afterwards also resolves symbolic links.
      if (!file1.isAbsolute() || file1.getPath().contains("..")) {
        throw new CoreRequestException("Invalid system configuration context directory value",
          XdasOutcome.XDAS_OUT_INVALID_INPUT);
      }

      try {
        file = file1.getCanonicalFile();
      }
      catch (IOException e) {
        throw new CoreRequestException("Unexpected error resolving system configuration context directory",
          e);
      }
    }

    // With no configDir field, null is passed so newSystemConfigCache falls back to the system
    // property or the container configuration directory.
    OSPConfigurationCache cache = newSystemConfigCache(file == null
      ? null
      : file.getAbsolutePath(),
      backup,
      builder,
      indent);

    return new MultipartResult(cache,
      postZip(cache,
        content,
        backup,
        builder,
        indent),
      reload,
      bootstrapUi);
  }

  /**
   * Renders the upload-complete page with a link to the new configuration's auth app. The redirect
   * URL is built while the request context is switched to the running bootstrap tenant and its
   * first AuthService. The switch is undone when the try-with-resources block ends, even if the
   * page setup throws.
   */
  private static void redirectResponse(SystemConfiguration configuration,
                                       boolean reload,
                                       LogMessageBuilder builder,
                                       int indent)
    throws CoreRequestException {
    StringUtil.messageTerse(builder,
      "Configuration upload is from UI; redirecting to new configuration",
      indent);

    // The bootstrap tenant is the first tenant of the running configuration; its first service
    // that is an AuthService becomes the effective service.
    OSPContext ospContext = OSPContext.getOSPContext();
    // use the first configured tenant
    OSPTenant tenant = ospContext.getTenant(CollectionUtil.getFirst(ospContext.getConfig().getTenants()).getId());

    if (tenant == null) {
      throw new IllegalStateException("Unable to resolve bootstrap tenant identifier");
    }

    OSPService service = null;

    for (OSPService candidate : tenant.getServices()) {
      if (candidate instanceof AuthService) {
        service = candidate;
        break;
      }
    }

    if (service == null) {
      throw new IllegalStateException("Unable to find bootstrap auth service");
    }

    // RequestContextState swaps the thread's interface, tenant and service for the bootstrap ones
    // and restores the previous ones on close.
    try (RequestContextState state = new RequestContextState(tenant, service)) {
      PageToShow show = new PageToShow(UPLOAD_COMPLETE_JSP);
      String tenantId = null;
      String authServiceId = null;
      CFGOOSP system = configuration.getSystem();

      Iterator<CFGOTenant> iterator = system.getTenants().iterator();

      // Picks the first tenant in the new configuration that has a service SystemHandlerUtil
      // treats as an auth service; the inner break ends the search at that tenant's first match.
      while (iterator.hasNext() && tenantId == null && authServiceId == null) {
        CFGOTenant cfgTenant = iterator.next();

        for (CFGOService cfgService : cfgTenant.getServices()) {
          if (SystemHandlerUtil.isAuthService(cfgTenant, cfgService)) {
            tenantId = cfgTenant.getId();
            authServiceId = cfgService.getId();
            break;
          }
        }
      }

      if (!StringUtil.isDefined(tenantId) || !StringUtil.isDefined(authServiceId)) {
        throw new IllegalStateException("Unable to locate new configuration tenant and/or auth service");
      }

      UriConstructor requestInterfaceBaseUrl
        = OSPRequestContext.getThreadLocal().getRequestInterfaceBaseUrl(27);

      // With tenant "t1" and auth service "login", the URL becomes <request interface
      // base>/a/t1/login/app.
      requestInterfaceBaseUrl.appendPathComponent("a");
      requestInterfaceBaseUrl.appendPathComponent(tenantId);
      requestInterfaceBaseUrl.appendPathComponent(authServiceId);
      requestInterfaceBaseUrl.appendPathComponent("app");

      String redirectUrl = requestInterfaceBaseUrl.toString();

      show.addAttribute(PARAM_RELOAD_REDIRECT_URL,
        redirectUrl);

      StringUtil.toStringTerse(builder,
        "Redirect URL",
        redirectUrl,
        indent + 1);

      // The delay attribute is only added when a reload follows, so the page can wait that long
      // before following the redirect.
      if (reload) {
        int delaySeconds = (int) system.getReloadContext().getDelay();
        show.addAttribute(PARAM_RELOAD_DELAY_SECONDS,
          delaySeconds);
        StringUtil.toStringTerse(builder,
          "Delay (seconds)",
          delaySeconds,
          indent + 1);
      }

      // The JSP response is set and committed while the bootstrap tenant and service are still in
      // effect, before the state is restored.
      UIResponder.jspResponse(show);
      OSPRequestContext.getThreadLocal().commitUIResponder();
    }
  }

  /**
   * Checks a configuration given as a .jar by extracting it into a fresh temp directory and
   * loading its current configuration from there. The directory is registered with backup for
   * removal, but the extracted files themselves are not, because null is passed as the backup. A
   * load failure is rewrapped as a request error.
   */
  private static SystemConfiguration validateJar(FileBackup backup,
                                                 File file,
                                                 LogMessageBuilder builder,
                                                 int indent)
    throws CoreRequestException {
    File tempDir = ExternalResourcesSupportFactory.getTempDir();
    File backupDir;

    // Directory names use the current millisecond, e.g. osp_1700000000000.bak. If that name exists
    // or cannot be created, the loop waits 10 ms and tries a new timestamp, so it only exits with
    // a directory it created.
    do {
      long currentTimeMillis = System.currentTimeMillis();

      backupDir = new File(tempDir,
        "osp_" + currentTimeMillis + ".bak");

      if (backupDir.exists() || !backupDir.mkdir()) {
        try {
          Thread.sleep(10);
        }
        catch (InterruptedException e) {
          Thread.interrupted();
        }

        backupDir = null;
      }
    } while (backupDir == null);

    backup.registerForRemoval(backupDir);
    StringUtil.toStringTerse(builder,
      "Extracting .jar for validation",
      file,
      indent);

    try {
      SystemHandlerUtil.unzip(backupDir,
        null,
        new ZipFileContent(file),
        null,
        builder,
        indent + 1);
    }
    catch (IOException e) {
      throw new CoreRequestException("Error extracting .jar for validation",
        e);
    }

    // The jar is expected to contain WEB-INF at its top level, mirroring the complete-tree layout
    // handled by postZip.
    File webInfDir = new FilePathBuilder(backupDir).append("WEB-INF").toAbsoluteFile();

    OSPConfigurationCache cache = new OSPConfigurationCache(webInfDir);

    try {
      return cache.get(OSPConfigurationCache.Configuration.CURRENT);
    }
    catch (CoreExceptionWithOutcome e) {
      throw new CoreRequestException(e);
    }
  }

  /**
   * Overrides superclass.
   */
  @Override
  public void handle()
    throws CoreRequestException {
    // reload and bootstrapUI keep these defaults for raw zip bodies; only the multipart branch can
    // change them.
    OSPRequestContext threadLocal = OSPRequestContext.getThreadLocal();
    OSPConfigurationCache configCache = SetConfigurationUtil.getConfigCache();
    // backup stays null until the content stream opens; it is set back to null only after it has
    // been committed, so the finally block restores it on any earlier exit.
    FileBackup backup = null;
    boolean reload = true;
    boolean bootstrapUi = false;

    try (LogMessageBuilder builder = new LogMessageBuilder(Level.FINER,
      Level.FINEST,
      OSPLogging.getLogger())) {
      StringUtil.messageTerse(builder,
        "Post system request",
        0);

      // New configurations are accepted only while the internal bootstrap configuration is active,
      // so an installed configuration cannot be replaced this way.
      if (configCache.getConfigurationLocator().getSource() != ConfigurationLocator.ConfigurationSource.INTERNAL) {
        StringUtil.messageTerse(builder,
          "Denied: not running under bootstrap configuration.",
          1);
        throw new OSPForbiddenException(
          "A new system configuration may only be POSTed when the internal, bootstrap configuration is the current system configuration",
          XdasOutcome.XDAS_OUT_DENIAL);
      }

      if (!threadLocal.existsContentData()) {
        throw new CoreRequestException("Content data must not be empty.",
          XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT);
      }

      SystemConfiguration configuration;

      try (InputStream contentDataInputStream = threadLocal.getContentDataInputStream()) {
        backup = new FileBackup();
        MediaType supportedType = threadLocal.getContentType(MediaType.APPLICATION_ZIP);

        OSPConfigurationCache cache;
        File file;

        // A raw zip body always uses the default location resolution, since only the multipart
        // form can carry configDir.
        if (supportedType == MediaType.APPLICATION_ZIP) {
          // case 1: zip content
          ZipInputStreamContent content = new ZipInputStreamContent(contentDataInputStream);

          cache = newSystemConfigCache(null,
            backup,
            builder,
            1);
          file = postZip(cache,
            content,
            backup,
            builder,
            1);
        } else if (supportedType == MediaType.MULTIPART_FORMDATA) {
          // case 2: multipart/form-data
          MultipartFormData data = MultipartFormData.fromStream(contentDataInputStream,
            new HttpContentType(threadLocal.getRequest().getHeader("Content-Type")));
          MultipartResult result = postMultipart(backup,
            data,
            builder,
            1);

          reload = result.isReload();
          bootstrapUi = result.isBootstrapUI();
          cache = result.getConfigCache();
          file = result.getConfigRoot();
        } else {
          throw new CoreRequestException("Unsupported content type");
        }

        // if configuration to create is at the same location as the new context directory, just load it
        if (cache.getConfigurationLocator().getContextDir().equals(file)) {
          // When postZip returned the cache's own context directory, the configuration is already
          // in place and is loaded directly. Otherwise, as for a .jar path, it is validated in a
          // temp copy first.
          configuration = cache.get(OSPConfigurationCache.Configuration.CURRENT);
        } else {
          // validate new configuration
          configuration = validateJar(backup,
            file,
            builder,
            1);
        }

        if ((file != null) && file.isFile() || !FileUtil.contains(ExternalResourcesSupportFactory.getInstance().getConfDir(),
          file)) {
          // record the new configuration root when it is a .jar or lies outside the container configuration directory
          ExternalResourcesSupportFactory.writeRootConfigLocation(file);
        }
      } catch (CoreRequestException e) {
        // Request errors are rethrown as they are, so the broader clauses below do not wrap them a
        // second time.
        throw e;
      } catch (CoreExceptionWithOutcome e) {
        throw new CoreRequestException(e);
      } catch (Throwable e) {
        // Any other failure is logged with its stack and turned into a request error; the finally
        // block then restores the backup.
        StackUtil.logThrowable(builder,
          "Unexpected error",
          e,
          1);
        throw new CoreRequestException("Unexpected error responding to system POST request",
          e);
      }

      // A failed UI redirect falls back to an empty response instead of failing the request,
      // because the configuration has already been written.
      if (!bootstrapUi) {
        UIResponder.noContentResponse();
      } else {
        try {
          redirectResponse(configuration,
            reload,
            builder,
            1);
        } catch (Throwable e) {
          StackUtil.logThrowable(builder,
            "Unexpected error attempting UI redirect",
            e,
            1);
          UIResponder.noContentResponse();
        }
      }

      // The reload runs only after the response has been set up, using the reload handler.
      if (reload) {
        builder.append(StringUtil.getIndent(1));
        StringUtil.appendWithIndent(builder,
          "Internally-initiated OSP context reloads result in a currently-insoluble\n"
            + "memory leak. The autoReload parameter must be set to false and a safe,\n"
            + "externally-initiated reload used instead. See the OSP SDK system endpoints\n"
            + "documentation for more information.",
          1);
        SystemReloadHandler.reload();
      }

      // Closing the backup commits the changes; an error here is only logged, because the new
      // configuration is already in use.
      if (backup != null) {
        try {
          backup.close();
        } catch (Throwable e) {
          StackUtil.logThrowable("Unexpected error",
            e,
            OSPLogging.getLogger());
        }
      }

      backup = null;
    } finally {
      // Reached with a non-null backup only when an exception escaped before the commit, so
      // everything registered during this request is undone.
      if (backup != null) {
        try {
          backup.restore();
        } catch (Throwable e) {
          StackUtil.logThrowable("Error restoring configuration prior to changes",
            e,
            OSPLogging.getLogger());
        }
      }
    }
  }

  /**
   * Immutable holder for the four values postMultipart returns to handle: the prepared cache, the
   * root where the configuration was found, and the reload and bootstrap-UI flags.
   */
  private static class MultipartResult {
    private final boolean m_reload;
    private final boolean m_bootstrapUI;
    private final OSPConfigurationCache m_configCache;
    private final File m_configRoot;

    private MultipartResult(OSPConfigurationCache configCache, File configRoot, boolean reload, boolean bootstrapUI) {
      m_configCache = configCache;
      m_configRoot = configRoot;
      m_reload = reload;
      m_bootstrapUI = bootstrapUI;
    }

    public boolean isReload() {
      return m_reload;
    }

    public OSPConfigurationCache getConfigCache() {
      return m_configCache;
    }

    public File getConfigRoot() {
      return m_configRoot;
    }

    public boolean isBootstrapUI() {
      return m_bootstrapUI;
    }
  }

  /**
   * Switches the thread's request context to a given tenant and service for the length of a
   * try-with-resources block. It saves the previous interface, tenant and service when constructed
   * and puts them back on close.
   */
  private static class RequestContextState
    implements AutoCloseable {

    private final CFGOHTTPInterface m_interface;
    private final OSPTenant m_tenant;
    private final OSPService<?> m_service;

    RequestContextState(OSPTenant tenant, OSPService<?> service) {
      OSPRequestContext threadLocal = OSPRequestContext.getThreadLocal();
      m_interface = threadLocal.getRequestInterface();
      m_tenant = threadLocal.getTenant();
      m_service = threadLocal.getService();

      // map the current Web application request to an effective interface of the bootstrap configuration so it's
      // activated
      CFGOHTTPInterface httpInterface = tenant.mapToInterface(threadLocal.getRequest());

      if (httpInterface == null) {
        // no matching interface; synthesize one from the request
        String serverName = threadLocal.getRequest().getServerName();
        httpInterface = new CFGOHTTPInterface(serverName,
          serverName,
          serverName,
          threadLocal.getRequest().getServerPort(),
          "https".equalsIgnoreCase(threadLocal.getRequest().getScheme()));
      }

      threadLocal.setRequestInterface(httpInterface);
      threadLocal.updateTenant(tenant);
      threadLocal.updateService(service);
    }

    protected CFGOHTTPInterface getInterface() {
      return m_interface;
    }

    protected OSPTenant getTenant() {
      return m_tenant;
    }

    protected OSPService<?> getService() {
      return m_service;
    }

    @Override
    public void close() {
      // Restores in the reverse order of the constructor's updates: service, then tenant, then
      // interface.
      OSPRequestContext threadLocal = OSPRequestContext.getThreadLocal();
      threadLocal.updateService(getService());
      threadLocal.updateTenant(getTenant());
      threadLocal.setRequestInterface(getInterface());
    }
  }
}
