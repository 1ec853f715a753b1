package internal.osp.oidp.service.resources;

import internal.atlaslite.jcce.i18n.resources.ResBundleDesc;
import internal.atlaslite.jcce.i18n.resources.ResDesc;
import internal.atlaslite.jcce.i18n.resources.ResLocaleType;
import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.FileUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.resources.ResourceDescManager;
import internal.osp.framework.servlet.ExternalResourcesSupportFactory;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.resources.noxlate.OIDPNoXlateResDesc;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.ServiceLoader;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resource manager for the OIDP end-user, no-xlate, internal and plug-in resources.
 */
public class OIDPResourceManager extends ResourceDescManager
{
   /** The <em>configured</em> resources bundle ID. */
   public static final String CONFIGURED_BUNDLE_DESCRIPTOR_ID = "oidpconfigured";
   
   /** The end-user customized resources bundle ID. */
   public static final String CUSTOM_BUNDLE_DESCRIPTOR_ID = "oidpcustom";
   
   /** The base of the tenant and server-wide customized resources bundle IDs. */
   private static final String EXT_CUSTOM_BUNDLE_DESCRIPTOR_BASE = CUSTOM_BUNDLE_DESCRIPTOR_ID + "-ext-";
   
   /** The base of the customer resources bundle IDs. */
   private static final String CUSTOMER_BUNDLE_DESCRIPTOR_BASE = "oidpcustomer-";
   
   /** The base bundle ID of the internal resource bundle. */
   public static final String BASE_BUNDLE_DESCRIPTOR_ID = "oidpbase";
   
   /**
    * Used to find customer customization resource bundles.
    */
   private static final FileFilter CUSTOM_RESOURCES_FILTER = new CustomerResourceFileFilter();

   /**
    * Paths to customer resources directories. Set during construction.
    */
   private final Collection<? extends File> m_customerResourcesDirs;
   
   /**
    * The path to the tenant's customization resources.
    */
   private final File m_tenantCustomResourceDir;
   
   /**
    * The path to the server-wide customization resources.
    */
   private final File m_externalCustomResourceDir;
   
   /**
    * Constructs an instance whose supported localizable resources correspond to the specified
    * tenant.
    * 
    * @param resourceGroupId the resource group ID
    * @param tenant the tenant of the creating engine
    * @param appResourceFamilyId the application resource family ID
    */
   public OIDPResourceManager(final String resourceGroupId,
         final OSPTenant tenant,
         final String appResourceFamilyId)
   {
      // The group ID is built from the tenant ID and family ID, so each tenant and application
      // family gets its own group.
      super(ResourceManager.buildResourceGroupId(
            resourceGroupId, tenant.getId(), appResourceFamilyId));
      final String cid = tenant.getId();
      final Collection<? extends ResLocaleType> locales = getStandardLocaleType();

      m_customerResourcesDirs = getCustomerResourcesDirs(tenant);
      
      final File tenantDir = tenant.getTenantContextDir();
      final File externalDir = ExternalResourcesSupportFactory.getExternalContextDir();
      
      // Construct the end user resources descriptor.
      
      // Two lists:
      // 1. localizable resource bundles; and
      // 2. customization file paths.
      final Collection<ResBundleDesc> localizables = new ArrayList<ResBundleDesc>();
      // Directories collected here are later given to the plug-ins as custom bundle locations, in
      // the same order as the list.
      final Collection<File> customs = new ArrayList<File>();
      
      // The customer's resources.
      {
         // Customer bundles go in first, ahead of the configured, custom and base bundles, and the
         // list order is kept when the descriptor is built.
         final Collection<? extends ResBundleDesc> customerResources = getCustomerResources(m_customerResourcesDirs);
         localizables.addAll(customerResources);
         for (final ResBundleDesc bd : customerResources)
         {
            for (final String bs : bd.getBundleSources())
            {
               final File dir = new File(bs);
               // Non-directories will be ignored.
               if (dir.isDirectory())
               {
                  customs.add(dir);
               }
            }
         }
      }
      
      // The configured resources bundle.
      final File configuredResourcesPath = getConfiguredResourcesPath(cid);
      {
         final ResBundleDesc bd = new ResBundleDesc(
               CONFIGURED_BUNDLE_DESCRIPTOR_ID,
               "oidp_enduser_configured_resources",
               configuredResourcesPath, locales);
         localizables.add(bd);
      }
      
      // Resources for the tenant and server-wide.
      final String extRId = EXT_CUSTOM_BUNDLE_DESCRIPTOR_BASE + "1";
      {
         // The tenant customization resources come before the server-wide resources.
         File tenantCustomDir = null;
         {
            // Tenant customizations are only added when the tenant sub-directory exists; otherwise
            // the field stays null.
            final File tenantResourcePath = getCustomResourcesPath(cid, tenantDir);
            
            if (tenantResourcePath.isDirectory())
            {
               final ResBundleDesc bd = new ResBundleDesc(
                     extRId,
                     "oidp_enduser_custom_resources",
                     tenantResourcePath, locales);
               localizables.add(bd);
               customs.add(tenantResourcePath);
               tenantCustomDir = tenantResourcePath;
            }
         }
         m_tenantCustomResourceDir = tenantCustomDir;
         
         // Server-wide.
         File externalCustomDir = null;
         // The external context directory may be null, and then there are no server-wide
         // customizations.
         if (externalDir != null)
         {
            final File externalResourcePath = getCustomResourcesPath(cid, externalDir);
            
            if (externalResourcePath.isDirectory())
            {
               // The tenant and server-wide bundles share the same ID, extRId.
               final ResBundleDesc bd = new ResBundleDesc(
                     extRId,
                     "oidp_enduser_custom_resources",
                     externalResourcePath, locales);
               localizables.add(bd);
               customs.add(externalResourcePath);
               externalCustomDir = externalResourcePath;
            }
         }
         m_externalCustomResourceDir = externalCustomDir;
      }
      
      // Add the base resources last for end-user resources.
      {
         // The base bundle comes from the classpath rather than a file directory.
         final ResBundleDesc bd = new ResBundleDesc(
               BASE_BUNDLE_DESCRIPTOR_ID,
               "oidp_enduser_resources",
               "%AS-CLASSPATH-RESOURCE%internal/osp/oidp/service/resources/enduser",
               locales);
         localizables.add(bd);
      }
      
      // Create the end user resources.
      final ResDesc endUserResources = new OIDPEndUserResDesc(getGroupId(), localizables, locales);
      setEndUserResDesc(endUserResources);

      // Construct the no xlate resources descriptor.
      {
         final Collection<ResBundleDesc> localizables2 = new ArrayList<ResBundleDesc>();
         
         // The configured resources bundle.
         {
            final ResBundleDesc bd = new ResBundleDesc(
                  CONFIGURED_BUNDLE_DESCRIPTOR_ID,
                  "oidp_noxlate_configured_resources",
                  configuredResourcesPath, locales);
            localizables2.add(bd);
         }
         
         // Add the base resources last.
         {
            final ResBundleDesc bd = new ResBundleDesc(
                  BASE_BUNDLE_DESCRIPTOR_ID,
                  "oidp_noxlate_resources",
                  "%AS-CLASSPATH-RESOURCE%internal/osp/oidp/service/resources/noxlate",
                  locales);
            localizables2.add(bd);
         }
         
         // Create the no xlate resources.
         final ResDesc noXlateResources = new OIDPNoXlateResDesc(getGroupId(), localizables2, locales);
         addResDesc(noXlateResources);
      }
      
      // Construct "internal" resources.
      {
         final Collection<ResBundleDesc> localizables3 = new ArrayList<ResBundleDesc>();
         
         // The configured resources bundle.
         {
            final ResBundleDesc bd = new ResBundleDesc(
                  CONFIGURED_BUNDLE_DESCRIPTOR_ID,
                  "oidp_internal_configured_resources",
                  configuredResourcesPath, locales);
            localizables3.add(bd);
         }
         
         // Create the internal resources.
         final ResDesc noXlateResources = new OIDPInternalResDesc(getGroupId(), localizables3, locales);
         addResDesc(noXlateResources);
      }
      
      // Add plug-in resources (they include application <em>and</em> logging resources).
      addPluginResources(cid, extRId, customs);
   }
   
   protected Collection<? extends File> getCustomerResourcesDirs(
         final OSPTenant tenant)
   {
      // Convert in place.
      Collection<? extends File> dirs = tenant.getCustomerResourcePaths(); 
      {
         // The list from the tenant is replaced, not changed in place, by a new list of its
         // readable "resources" sub-directories. An empty input is returned unchanged.
         if (false == dirs.isEmpty())
         {
            // Keep only the readable "resources" sub-directories.
            final Collection<File> orig = new ArrayList<File>(dirs.size());
            for (final File dir : dirs)
            {
               final File rdir = new File(dir, "resources"); 
               // It's a directory we can read?
               if (rdir.isDirectory() && rdir.canRead() && rdir.canExecute())
               {
                  orig.add(rdir);
               }
            }
            dirs = orig;
         }
      }
      
      return dirs;
   }

   protected Collection<? extends ResBundleDesc> getCustomerResources(
         final Collection<? extends File> customerDirs)
   {
      Collection<? extends ResBundleDesc> copy;

      if (CollectionUtil.isEmpty(customerDirs))
      {
         copy = Collections.emptyList();
      }
      
      // Find the customer resources here and build the ResBundleDesc.
      else
      {
         final Collection<ResBundleDesc> rbds = new ArrayList<ResBundleDesc>();
         int i = 1;
         for (final File dir : customerDirs)
         {
            // See if we can find customization files.
            boolean has = false;
            // The loop only checks whether the filter matches any file; has becomes true once at
            // least one matching file is seen.
            for (final Iterator<File> iter = FileUtil.list(dir, CUSTOM_RESOURCES_FILTER).iterator();
            iter.hasNext(); 
            has = true, iter.next());

            if (has)
            {
               // Numbering counts only directories that hold matching files, so the IDs run
               // oidpcustomer-1, oidpcustomer-2 with no gaps.
               final String rdesc = CUSTOMER_BUNDLE_DESCRIPTOR_BASE + (i++);
               final String dirpath = dir.getAbsolutePath();
               final ResBundleDesc bd = new ResBundleDesc(rdesc,
                     "oidp_enduser_custom_resources",
                     dirpath, getStandardLocaleType());
               rbds.add(bd);
            }
         }
         copy = rbds;
      }

      return copy;
   }
   
   /** A file filter for OIDP customization files. */
   private static class CustomerResourceFileFilter implements FileFilter
   {
      @Override
      public boolean accept(final File file)
      {
      // Matches every locale variant as well as the default file, e.g.
      // oidp_enduser_custom_resources_fr_FR.properties.
      return (file != null && file.getName().startsWith("oidp_enduser_custom_resources") && file.getName().endsWith(".properties"));         
      }
   }

   /** Add resources from the standard plug-ins. */
   protected void addPluginResources(
         final String tenantId,
         final String extRId,
         final Collection<? extends File> customFiles)
   {
      final ServiceLoader<OIDPResourcePlugin> loader = ServiceLoader.load(OIDPResourcePlugin.class);
      
      final String groupId = getGroupId();
      
      for (final OIDPResourcePlugin plugin : loader)
      {
         final ResDesc euResDesc = plugin.getEndUserResources(groupId, tenantId);
         if (euResDesc != null)
         {
            // Without custom directories, the plug-in descriptor is added as it is.
            if (false == customFiles.isEmpty())
            {
               // Find the plug-in's custom base bundle name to use for the
               // inserted custom resource bundle descriptors.
               String rdbIdToUseAsTemplate = null;
               for (final ResBundleDesc rbd : euResDesc.getBaseBundleDescriptors())
               {
                  // The first base bundle name containing "_custom_" becomes the bundle name used
                  // in every custom directory.
                  if (rbd.getBaseBundleName().contains("_custom_"))
                  {
                     rdbIdToUseAsTemplate = rbd.getBaseBundleName();
                     break;
                  }
               }
               
               if (rdbIdToUseAsTemplate != null)
               {
                  // Iterate (backwards) over the custom directories and
                  // insert a bundle descriptor for each.
                  final List<File> l = new ArrayList<File>(customFiles);
                  
                  // Going backwards means that, if insertBundleDescriptor puts each new entry at
                  // the front, the final order matches customFiles, with customer directories
                  // first and server-wide last.
                  for (ListIterator<File> iter = l.listIterator(l.size()); iter.hasPrevious(); )
                  {
                     final File file = iter.previous();
                     final ResBundleDesc rbd = new ResBundleDesc(
                           extRId, rdbIdToUseAsTemplate,
                           file, getStandardLocaleType());
                     euResDesc.insertBundleDescriptor(rbd);
                  }
               }
            }
            
            addResDesc(euResDesc);
         }
         
         // Logging resources are added even when the plug-in has no end-user resources.
         final ResDesc logResDesc = plugin.getLoggingResources(groupId, tenantId);
         if (logResDesc != null)
         {
            addResDesc(logResDesc);
         }
      }
   }

   
   // OIDP-specific methods

   /**
    * Returns the path to the configured resources files.
    * @param tenantId specifies the tenant ID to determine the tenant-specific
    * sub-directory
    * @return the path; the file might not actually exist
    */
   public static File getConfiguredResourcesPath(String tenantId)
   {
      // Gives <temp resources dir>/configured/<tenantId>; that path may not exist.
      return buildResourcePath(tenantId, ExternalResourcesSupportFactory.getTempResourcesDir(), "configured");
   }

   private static File getCustomResourcesPath(String tenantId, File baseTenantDir)
   {
      return buildResourcePath(tenantId, baseTenantDir, CUSTOM_SUB_DIR);
   }
   
   private static File buildResourcePath(
         String tenantId,
         final File parentDir,
         final String subPath)
   {
      // Adds the tenant ID as the last path part: parentDir/subPath/tenantId.
      return new File(buildResourcePath(parentDir, subPath), tenantId);
   }

   /**
    * Group 1 is the locale suffix: two or three lowercase letters, optionally followed by an
    * underscore and an uppercase part, e.g. "pt_BR" from
    * oidp_enduser_custom_resources_pt_BR.properties.
    */
   private static final Pattern LOCALE_PATTERN = Pattern.compile("oidp_enduser_custom_resources_([a-z]{2,3}(?:_[A-Z]{2,3}+)?)\\.properties");

   /**
    * Returns the specified locales for customization files. The locales might
    * be unsupported.
    * 
    * @return the locales; not <code>null</code> but could be empty
    */
   public Collection<? extends String> getCustomResourceFileLocales()
   {
      final Collection<File> searchDirs = new ArrayList<File>();
      searchDirs.addAll(m_customerResourcesDirs);
      if (m_tenantCustomResourceDir != null)
      {
         searchDirs.add(m_tenantCustomResourceDir);
      }
      if (m_externalCustomResourceDir != null)
      {
         searchDirs.add(m_externalCustomResourceDir);
      }

      Collection<String> locales;
      
      if (CollectionUtil.isEmpty(searchDirs))
      {
         locales = Collections.emptyList();
      }
      else
      {
         // Ignores case, so "en_US" and "en_us" from different directories count once, and the
         // result is sorted.
         locales = new TreeSet<String>(StringUtil.CS_CASE_IGNORE_COMPARATOR);
         for (final File customDir : searchDirs)
         {
            for (final File file : FileUtil.list(customDir, CUSTOM_RESOURCES_FILTER))
            {
               // The filter also accepts the file with no locale and names the pattern rejects;
               // these add no locale.
               final Matcher m = LOCALE_PATTERN.matcher(file.getName());
               if (m.matches())
               {
                  locales.add(m.group(1));
               }
            }
         }
      }
      
      return locales;
   }
}
