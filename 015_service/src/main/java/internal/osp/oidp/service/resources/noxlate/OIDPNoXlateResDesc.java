package internal.osp.oidp.service.resources.noxlate;

import internal.atlaslite.jcce.i18n.resources.ResBundleDesc;
import internal.atlaslite.jcce.i18n.resources.ResLocaleType;
import internal.osp.oidp.service.resources.OIDPResDesc;

import java.util.Collection;

/**
 *
 * Resource descriptor for use by the OIDP No Xlate module.
 *
 */
public class OIDPNoXlateResDesc extends OIDPResDesc
{
    /**
     * Resource filename for key-value pairs NOT to be translated.
     */
    public static final String BUNDLE_BASENAME = "oidp_noxlate_resources";
    
    /**
     * Resource filename for customized key-value pairs NOT to be translated.
     */
    public static final String CUSTOM_BUNDLE_BASENAME = "oidp_noxlate_custom_resources";
    
    /**
     * Resource filename for configured key-value pairs NOT to be translated.
     */
    public static final String CONFIGURED_BUNDLE_BASENAME = "oidp_noxlate_configured_resources";
    
    
    
    /**
     * Passed to the superclass as the key prefix; every message key below starts with this value
     * followed by a dot, so a new key must keep that form.
     */
    private static final String KEYS_PREFIX = "OIDPNOXLATE";
    
    // Message keys
    // ------------
    
    // OIDPNoXlate-specific
    public static final String MISSING_CONFIG_PARM = "OIDPNOXLATE.1204";
    /**
     * Key values are fixed strings that must match entries in the bundles named above; renumbering
     * one breaks its lookup.
     */
    public static final String US_MISSING_PROPERTY = "OIDPNOXLATE.1207";
    public static final String HTTPS_REQUIRED = "OIDPNOXLATE.1211";
    public static final String PROVISION_ERR2 = "OIDPNOXLATE.1212";
    
    
    
    /**
     * Create an instance of a {@code OIDPNoXlateResDesc}.
     * 
     * @param  resDescName
     *            resource descriptor name
     * 
     * @param  bundleDescs
     *            resource bundle descriptor instances
     * 
     * @param  supportedLocales
     *            supported internal locale types
     * 
     * @throws IllegalArgumentException
     *             on invalid arguments
     */
    public OIDPNoXlateResDesc(
                String resDescName,
                Collection<? extends ResBundleDesc> bundleDescs,
                Collection<? extends ResLocaleType> supportedLocales)
            throws IllegalArgumentException
    {
        // The prefix is fixed here, so callers cannot build this descriptor with a different key
        // namespace.
        super(resDescName, KEYS_PREFIX, bundleDescs, supportedLocales);
    }
}
