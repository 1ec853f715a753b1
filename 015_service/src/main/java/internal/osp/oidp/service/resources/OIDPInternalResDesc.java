package internal.osp.oidp.service.resources;

import internal.atlaslite.jcce.i18n.resources.ResBundleDesc;
import internal.atlaslite.jcce.i18n.resources.ResLocaleType;

import java.util.Collection;

/**
 * Describes the OIDP internal resources.
 */
public class OIDPInternalResDesc extends OIDPResDesc
{
   /** The leading keyword for keys. */
   private static final String KEYS_PREFIX = "OIDPINTERNAL";
   
   /** The base name of the <em>internal</em> configured resource bundle. */
   public static final String CONFIGURED_BUNDLE_BASENAME = "oidp_internal_configured_resources";
   
   /** Constructor */
   public OIDPInternalResDesc(String resourceGroupId,
         Collection<? extends ResBundleDesc> baseBundleDescs,
         Collection<? extends ResLocaleType> locales)
   throws IllegalArgumentException
   {
      // Every key of this descriptor starts with KEYS_PREFIX.
      super(resourceGroupId, KEYS_PREFIX, baseBundleDescs, locales);
   }
}
