package internal.osp.oidp.aa.resources;

import internal.atlaslite.jcce.i18n.resources.ResBundleDesc;
import internal.atlaslite.jcce.i18n.resources.ResDesc;
import internal.osp.framework.resources.ResourceDescManager;
import internal.osp.oidp.aa.resources.enduser.NaafEndUserResDesc;
import internal.osp.oidp.service.resources.OIDPResourceManager;
import internal.osp.oidp.service.resources.OIDPResourcePlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * OIDP Resource plugin for NAAF Authentication
 */
public class NaafResourcePlugin implements OIDPResourcePlugin
{
	/**
	 * Constructor
	 */
	public NaafResourcePlugin()
	{
		// None
	}

	/*
	 * (non-Javadoc)
	 * @see internal.osp.oidp.service.resources.OIDPResourcePlugin#getEndUserResources(java.lang.String, java.lang.String)
	 */
	public ResDesc getEndUserResources( String groupId, String tenantId )
	{
		// The configured and custom bundles below are both read from this one directory resolved
		// from tenantId. Only the base bundle comes from elsewhere.
		File osDocBaseFile = OIDPResourceManager.getConfiguredResourcesPath( tenantId );

		// Create the list of App Bundles, putting configured first, custom second, and base last
		Collection<ResBundleDesc> resBundles = new ArrayList<ResBundleDesc>();
		// Each bundle's first argument is its id, and each id must stay distinct. The basenames
		// come from NaafEndUserResDesc, so property file names on disk must match those constants.
		resBundles.add( new ResBundleDesc( "oidpconfigured",
				NaafEndUserResDesc.CONFIGURED_BUNDLE_BASENAME, osDocBaseFile,
				ResourceDescManager.getStandardLocaleType() ) );
		resBundles.add( new ResBundleDesc( "oidpcustom",
				NaafEndUserResDesc.CUSTOM_BUNDLE_BASENAME, osDocBaseFile,
				ResourceDescManager.getStandardLocaleType() ) );
		// The base bundle is loaded as a classpath resource under this package's enduser folder
		// rather than from osDocBaseFile. It therefore ships with the code and is present even when no
		// configured or custom files exist.
		resBundles.add( new ResBundleDesc( "oidpbase", NaafEndUserResDesc.BUNDLE_BASENAME,
				"%AS-CLASSPATH-RESOURCE%internal/osp/oidp/aa/resources/enduser",
				ResourceDescManager.getStandardLocaleType() ) );

		// The same standard locale type list is given to every bundle and to the descriptor, so
		// all layers cover the same locales.
		return (new NaafEndUserResDesc( groupId, resBundles, ResourceDescManager.getStandardLocaleType() ));
	}

	/*
	 * (non-Javadoc)
	 * @see internal.osp.oidp.service.resources.OIDPResourcePlugin#getLoggingResources(java.lang.String, java.lang.String)
	 */
	public ResDesc getLoggingResources( String groupId, String tenantId )
	{
		// NAAF Authentication doesn't supply logging resources from this plugin.
		return (null);
	}
}
