package internal.osp.framework.system;

import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.content.ZipContent;
import internal.atlaslite.jcce.net.content.ZipContentWriter;
import internal.atlaslite.jcce.net.content.ZipInputStreamContent;
import internal.atlaslite.jcce.util.FileUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.CanAppend;
import internal.atlaslite.jcce.xml.w3c.XmlSerializationConfig;
import internal.osp.framework.FileBackup;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.UIResponder;
import internal.osp.framework.authentication.AuthService;
import internal.osp.framework.config.OSPConfigurationCache;
import internal.osp.framework.config.SystemConfiguration;
import internal.osp.framework.configuration.ConfigurationUtil;
import internal.osp.framework.configuration.HasExternalFile;
import internal.osp.framework.configuration.schema.CFGOBootstrap;
import internal.osp.framework.configuration.schema.CFGOOSP;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.service.CFGOService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;

/**
 * Helpers of the system administration handlers: configuration archives
 * (zip) in and out, external files of configurations, and where
 * configurations come from.
 */
public final class SystemHandlerUtil {
    /**
     * Decides which entries of an archive are extracted.
     */
    public interface ZipEntryFilter {
        /**
         * Returns whether an entry is extracted.
         *
         * @param zipEntry entry
         * @return <code>true</code> to extract it
         */
        boolean accept(ZipEntry zipEntry);
    }

    /**
     * Serialization of configurations returned to administrators.
     */
    public static final XmlSerializationConfig CONFIG_SERIALIZATION_PARAMS =
            new XmlSerializationConfig().indent(true).cleanupNamespaceDecls(true);

    /**
     * Orders archive entries by name.
     */
    public static final Comparator<ZipEntry> ZIP_ENTRY_COMPARATOR =
            Comparator.comparing(ZipEntry::getName);

    private static final String CONFIG_ZIP_PATH = "WEB-INF/conf/";
    private static final String DEFAULT_ZIP_NAME = "configuration.zip";

    private SystemHandlerUtil() {
    }

    /* Archive paths */

    /**
     * Returns the archive path of the current system configuration
     * directory.
     *
     * @return path ending with a slash
     */
    public static String getSystemConfigZipPath() {
        return CONFIG_ZIP_PATH + OSPConfigurationCache.Configuration.CURRENT.getDirName() + '/';
    }

    public static String getTenantConfigZipPath(String tenantId) {
        return getSystemConfigZipPath() + tenantId + '/';
    }

    public static String getTenantConfigServicesZipPath(CFGOTenant tenant) {
        return getTenantConfigZipPath(tenant.getId()) + OSPConfigurationCache.SERVICES_DIR + '/';
    }

    /**
     * Returns the directory the root of an archive is extracted to: the
     * configuration context directory.
     *
     * @param content archive
     * @param cache   configuration cache
     * @return directory
     */
    public static File getZipRoot(ZipContent content, OSPConfigurationCache cache) {
        return cache.getConfigurationLocator().getContextDir();
    }

    /**
     * Returns the directory the root of an archive is extracted to.
     *
     * @param content archive
     * @param cache   configuration cache
     * @param baseDir directory
     * @return directory
     */
    public static File getZipRoot(ZipContent content, OSPConfigurationCache cache, File baseDir) {
        return baseDir != null ? baseDir : getZipRoot(content, cache);
    }

    private static String relativePath(File file, File root) {
        String path = root.getAbsoluteFile().toPath().relativize(file.getAbsoluteFile().toPath()).toString();
        return path.replace(File.separatorChar, '/');
    }

    /**
     * Returns the archive entry of a file, the archive root being a
     * directory.
     *
     * @param content archive
     * @param file    file
     * @param zipRoot directory the archive root corresponds to
     * @return entry, or <code>null</code>
     * @throws IOException if the file's path is not a valid entry name
     */
    public static ZipEntry findEntryInZip(ZipContent content, File file, File zipRoot) throws IOException {
        return content.getEntry(relativePath(file, zipRoot));
    }

    /**
     * Returns the archive entry with a file name (in any directory).
     *
     * @param content archive
     * @param name    file name
     * @return entry, or <code>null</code>
     */
    public static ZipEntry findEntryByName(ZipContent content, String name) {
        for (ZipEntry entry : content.getEntries()) {
            if (!entry.isDirectory() && (entry.getName().equals(name) || entry.getName().endsWith('/' + name))) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Returns the deepest directory common to all entries of an archive.
     *
     * @param entries entries
     * @return directory (relative), or <code>null</code> when none
     */
    public static File findZipCommonRoot(Set<ZipEntry> entries) {
        String common = null;
        for (ZipEntry entry : entries) {
            String name = entry.getName();
            String dir = entry.isDirectory() ? name : name.substring(0, name.lastIndexOf('/') + 1);
            if (common == null) {
                common = dir;
            } else {
                while (!dir.startsWith(common)) {
                    int slash = common.lastIndexOf('/', common.length() - 2);
                    common = slash < 0 ? "" : common.substring(0, slash + 1);
                }
            }
        }
        return StringUtil.isDefined(common) ? new File(common) : null;
    }

    /**
     * Returns whether an archive holds a system configuration.
     *
     * @param content archive
     * @return <code>true</code> if it has the system configuration file
     */
    public static boolean hasSystemConfig(ZipInputStreamContent content) {
        return findEntryByName(content, OSPConfigurationCache.SYSTEM_FILE) != null;
    }

    /* Archive out */

    /**
     * Adds a file, or a directory with its content, to archive entries; the
     * entry names are the paths relative to the configuration context.
     *
     * @param entries entries by name
     * @param file    file or directory
     * @param builder diagnostics
     * @param indent  indentation level
     * @throws IOException if a file cannot be read
     */
    public static void addFileToZip(Map<ZipEntry, InputStream> entries, File file, LogMessageBuilder builder,
            int indent) throws IOException {
        addFileToZip(entries, file, file.getParentFile(), builder, indent);
    }

    private static void addFileToZip(Map<ZipEntry, InputStream> entries, File file, File root,
            LogMessageBuilder builder, int indent) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addFileToZip(entries, child, root, builder, indent);
                }
            }
        } else if (file.isFile()) {
            StringUtil.toStringVerbose(builder, "Adding", file, indent);
            entries.put(new ZipEntry(relativePath(file, root)), new FileInputStream(file));
        }
    }

    private static void addConfig(Map<ZipEntry, InputStream> entries, File file, CanAppend config,
            LogMessageBuilder builder, int indent) throws IOException {
        StringUtil.toStringVerbose(builder, "Adding configuration", file, indent);
        // Named relative to the context directory, the layout a put reads back.
        File root = SetConfigurationUtil.getConfigCache().getConfigurationLocator().getContextDir();
        try {
            entries.put(new ZipEntry(FileUtil.contains(root, file) ? relativePath(file, root)
                    : file.getPath().replace(File.separatorChar, '/')),
                    ConfigurationUtil.getSerializedData(config));
        } catch (XmlTransformException e) {
            throw new IOException("Error serializing configuration " + file, e);
        }
    }

    public static void addConfigToZip(Map<ZipEntry, InputStream> entries, File file, CFGOBootstrap config,
            LogMessageBuilder builder, int indent) throws IOException {
        addConfig(entries, file, config, builder, indent);
    }

    public static void addConfigToZip(Map<ZipEntry, InputStream> entries, File file, CFGOOSP config,
            LogMessageBuilder builder, int indent) throws IOException {
        addConfig(entries, file, config, builder, indent);
    }

    public static void addConfigToZip(Map<ZipEntry, InputStream> entries, File file, CFGOTenant config,
            LogMessageBuilder builder, int indent) throws IOException {
        addConfig(entries, file, config, builder, indent);
    }

    public static void addConfigToZip(Map<ZipEntry, InputStream> entries, File file, CFGOService config,
            LogMessageBuilder builder, int indent) throws IOException {
        addConfig(entries, file, config, builder, indent);
    }

    /**
     * Writes archive entries.
     *
     * @param writer  archive writer
     * @param entries entries and their content (closed once written)
     * @param builder diagnostics
     * @param indent  indentation level
     * @throws IOException if content cannot be read
     */
    public static void addToZip(ZipContentWriter writer, Set<Map.Entry<ZipEntry, InputStream>> entries,
            LogMessageBuilder builder, int indent) throws IOException {
        for (Map.Entry<ZipEntry, InputStream> entry : entries) {
            try (InputStream in = entry.getValue()) {
                writer.addEntry(entry.getKey(), in);
            }
            StringUtil.toStringVerbose(builder, "Zipped", entry.getKey().getName(), indent);
        }
    }

    private static void addDisposition(String fileName) {
        UIResponder.setResponseHeader("Content-Disposition", "attachment; filename=\"" + fileName + '"');
    }

    public static void addZipFileDispositionHeader() {
        addDisposition(DEFAULT_ZIP_NAME);
    }

    public static void addZipFileDispositionHeader(CFGOTenant tenant) {
        addDisposition(tenant.getId() + '-' + DEFAULT_ZIP_NAME);
    }

    public static void addZipFileDispositionHeader(CFGOService service, CFGOTenant tenant) {
        addDisposition(tenant.getId() + '-' + service.getId() + '-' + DEFAULT_ZIP_NAME);
    }

    public static void addFileAttachmentDispositionHeader(File file) {
        addDisposition(file.getName());
    }

    /* Archive in */

    /**
     * Creates a directory and its missing parents, registering each created
     * one for removal if the change is undone.
     *
     * @param dir    directory
     * @param backup backup of the change; may be <code>null</code>
     * @throws IOException if a directory cannot be created
     */
    public static void mkdirs(File dir, FileBackup backup) throws IOException {
        List<File> created = new ArrayList<>();
        for (File d = dir.getAbsoluteFile(); d != null && !d.exists(); d = d.getParentFile()) {
            created.add(d);
        }
        Collections.reverse(created);
        for (File d : created) {
            if (!d.mkdir() && !d.isDirectory()) {
                throw new IOException("Unable to create directory " + d);
            }
            if (backup != null) {
                backup.registerForRemoval(d);
            }
        }
    }

    /**
     * Extracts an archive into a directory; existing files are backed up
     * and new ones registered for removal.
     *
     * @param dir     target directory
     * @param backup  backup of the change; may be <code>null</code>
     * @param content archive
     * @param filter  entries to extract; <code>null</code> for all
     * @param builder diagnostics
     * @param indent  indentation level
     * @throws IOException if extracting fails
     */
    public static void unzip(File dir, FileBackup backup, ZipContent content, ZipEntryFilter filter,
            LogMessageBuilder builder, int indent) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        for (ZipEntry entry : content.getEntries()) {
            if (filter != null && !filter.accept(entry)) {
                continue;
            }
            File target = new File(dir, entry.getName());
            if (!target.getCanonicalPath().startsWith(base)) {
                throw new IOException("Archive entry outside the target directory: " + entry.getName());
            }
            if (entry.isDirectory()) {
                mkdirs(target, backup);
                continue;
            }
            mkdirs(target.getParentFile(), backup);
            if (backup != null) {
                if (target.exists()) {
                    backup.backup(target);
                } else {
                    backup.registerForRemoval(target);
                }
            }
            StringUtil.toStringVerbose(builder, "Extracting", entry.getName(), indent);
            try (InputStream in = content.getInputStream(entry)) {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Returns a configuration holding one external file.
     *
     * @param file file
     * @return configuration
     */
    public static HasExternalFile getExternalFileImpl(final File file) {
        return () -> Collections.singletonList(file);
    }

    /**
     * Installs the external files of an updated configuration from an
     * archive: each file (given relative to the archive root) replaces the
     * current one, which is backed up.
     *
     * @param backup  backup of the change; created when <code>null</code>
     * @param current current configuration; may be <code>null</code>
     * @param updated updated configuration; may be <code>null</code>
     * @param content archive
     * @param zipRoot directory the archive root corresponds to
     * @param builder diagnostics
     * @param indent  indentation level
     * @return backup of the change
     * @throws IOException if a file cannot be installed
     */
    public static FileBackup handleExternalFiles(FileBackup backup, HasExternalFile current, HasExternalFile updated,
            ZipContent content, File zipRoot, LogMessageBuilder builder, int indent) throws IOException {
        FileBackup result = backup != null ? backup : new FileBackup();
        if (updated == null) {
            return result;
        }
        for (File file : updated.getExternalFiles()) {
            ZipEntry entry = findEntryInZip(content, file, zipRoot);
            if (entry == null) {
                // An exported archive holds the external files at its root.
                entry = content.getEntry(file.getName());
            }
            if (entry == null) {
                StringUtil.toStringVerbose(builder, "External file not in archive", file, indent);
                continue;
            }
            if (file.exists()) {
                result.backup(file);
            } else {
                mkdirs(file.getParentFile(), result);
                result.registerForRemoval(file);
            }
            StringUtil.toStringVerbose(builder, "Installing external file", file, indent);
            try (InputStream in = content.getInputStream(entry)) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return result;
    }

    /* Configuration sources */

    /**
     * Returns the jar file a tenant is configured through (its reference's
     * <code>configFile</code>).
     *
     * @param cache         configuration cache
     * @param configuration system configuration
     * @param tenant        tenant
     * @return jar, or <code>null</code> when the tenant is not configured
     * through a jar
     */
    public static File getTenantJar(OSPConfigurationCache cache, SystemConfiguration configuration, CFGOTenant tenant) {
        CFGOReference ref = configuration.getSystem().getTenantReference(tenant.getId());
        String configFile = ref == null ? null : ref.getNamedValues().get("configFile");
        if (!StringUtil.isDefined(configFile)) {
            return null;
        }
        File jar = new File(configFile);
        if (!jar.isAbsolute() && configuration.getSystem().getLocation() != null) {
            jar = new File(configuration.getSystem().getLocation(), configFile);
        }
        return jar;
    }

    /**
     * Returns whether a service configuration is of an authentication
     * service.
     *
     * @param tenant  tenant configuration
     * @param service service configuration
     * @return <code>true</code> if its service class authenticates
     */
    public static boolean isAuthService(CFGOTenant tenant, CFGOService service) {
        try {
            ClassLoader loader = tenant.getClassLoader() != null ? tenant.getClassLoader()
                    : SystemHandlerUtil.class.getClassLoader();
            return AuthService.class.isAssignableFrom(Class.forName(service.getExecutableClassName(), false, loader));
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * Returns whether a tenant supplies system administrators.
     *
     * @param system system configuration
     * @param tenant tenant
     * @return <code>true</code> if its administration scope is the system
     */
    public static boolean isTenantSysAdminSupplier(CFGOOSP system, OSPTenant tenant) {
        CFGOOSP.TenantConfig config = system.getTenantConfig(tenant.getId());
        return config != null && config.getAdminScope() == CFGOOSP.AdminScope.OSP;
    }

    public static void logBootstrapSource(OSPConfigurationCache cache, CFGOBootstrap config, LogMessageBuilder builder,
            int indent) {
        StringUtil.toStringTerse(builder, "Bootstrap configuration from",
                config == null ? cache.getCurrentConfigDirectory() : config.getLocation(), indent);
    }

    public static void logSystemSource(OSPConfigurationCache cache, CFGOOSP config, LogMessageBuilder builder,
            int indent) {
        StringUtil.toStringTerse(builder, "System configuration from",
                config.getLocation() == null ? cache.getCurrentConfigDirectory() : config.getLocation(), indent);
    }

    public static void logTenantSource(OSPConfigurationCache cache, CFGOTenant config, LogMessageBuilder builder,
            int indent) {
        StringUtil.toStringTerse(builder, "Tenant " + config.getId() + " configuration from",
                config.getLocation() == null ? cache.getCurrentConfigTenantDirectory(config.getId())
                        : config.getLocation(), indent);
    }

    public static void logServiceSource(OSPConfigurationCache cache, CFGOService config, CFGOTenant tenant,
            LogMessageBuilder builder, int indent) {
        StringUtil.toStringTerse(builder, "Service " + config.getId() + " configuration from",
                config.getLocation() == null ? cache.getCurrentConfigServicesDirectory(tenant.getId())
                        : config.getLocation(), indent);
    }
}
