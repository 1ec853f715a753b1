package internal.osp.framework;

/**
 * Definitions of global terms index entries for the product.
 */
public class OSPTermsIndex {

	/**
	 * Term index keys looked up by these exact strings.
	 */
	public static final String CONFIGURATION_FILESYSTEM_STRUCTURE = "Configuration File System Structure";
	public static final String LOCALE_IDENTIFIER = "Locale Identifier";
}
