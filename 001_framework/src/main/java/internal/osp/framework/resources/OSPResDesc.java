package internal.osp.framework.resources;

import internal.atlaslite.jcce.i18n.resources.ResBundleDesc;
import internal.atlaslite.jcce.i18n.resources.ResDesc;
import internal.atlaslite.jcce.i18n.resources.ResLocaleType;

import java.util.Collection;

/**
 * OSP specific resource descriptor.
 * 
 */
public abstract class OSPResDesc extends ResDesc
{
	/**
	 * Constant for the OSP component.
	 */
	public static final String COMPONENT_OSP = "500";
	/**
	 * Constant specifying the XML sub-component
	 */
	public static final String SUBCOMPONENT_OSP_XML = "00";
	/**
	 * Constant specifying the SOAP sub-component
	 */
	public static final String SUBCOMPONENT_OSP_SOAP = "01";
	/**
	 * Constant specifying the Config sub-component
	 */
	public static final String SUBCOMPONENT_OSP_CONFIG = "02";
	/**
	 * Constant specifying the Performance sub-component
	 */
	public static final String SUBCOMPONENT_OSP_PERFORMANCE = "03";
	/**
	 * Constant specifying the Requests sub-component
	 */
	public static final String SUBCOMPONENT_OSP_REQUESTS = "04";
	/**
	 * Constant specifying the Responses sub-component
	 */
	public static final String SUBCOMPONENT_OSP_RESPONSES = "05";
	
    /**
     * Constructor for a {@link OSPResDesc}
     * 
     * @param name
     *            Name of descriptor
     * @param key
     *            Key string for descriptor
     * @param descriptors
     *            Collection of resource descriptors.
     * @param locales
     *            Supported locales
     * @throws IllegalArgumentException
     *             If the descriptor arguments are rejected by {@link ResDesc}.
     */
    public OSPResDesc( String name, String key, Collection< ? extends ResBundleDesc > descriptors, Collection< ? extends ResLocaleType > locales ) throws IllegalArgumentException
    {
        // The four arguments pass through unchanged, so every rule on name, key, descriptors and
        // locales is the one ResDesc applies; this class adds only the component and sub-component
        // code constants.
        super( name, key, descriptors, locales );
    }
}
