package internal.osp.framework.config;

import internal.atlaslite.jcce.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Generic properties loader implementation where values are specified by name
 * and properties files may be defined on the command line to a given service
 * or other program.
 * 
 */
public class GenericPropertiesLoader {

	/**
	 * The property that contains the name of the properties file.
	 */
	public static final String PROP_PROPERTIES_FILENAME = "internal.osp.framework.generic-properties-filename";
	/**
	 * Legacy name of the property that contains the name of the properties
	 * file, used when the current one is not set.
	 */
	public static final String LEGACY_PROP_PROPERTIES_FILENAME = "com.netiq.osp.generic-properties-filename";


	/**
	 * Load the properties 
	 * 
	 * @return the loaded properties or null if no file name specified
	 */
	public Properties getProperties() {
		Properties result = null;
		String filename = System.getProperty(PROP_PROPERTIES_FILENAME);
		// The current property name takes precedence; the legacy one is read only when the current
		// one is unset or blank.
		if (!StringUtil.isDefined(filename)) {
			filename = System.getProperty(LEGACY_PROP_PROPERTIES_FILENAME);
		}
		if (StringUtil.isDefined(filename)) {
			result = new Properties();

			try (InputStream istr = new BufferedInputStream(new FileInputStream(filename))) {
				result.load(istr);
			} catch (FileNotFoundException fnfe) {
				// A missing file is a configuration error rather than a null result; null is
				// returned only when no name is set.
				throw new IllegalArgumentException("Properties file '" + filename + "' not found.");
			} catch (IOException ioe) {
				// The original IOException is not attached as the cause.
				throw new RuntimeException("Unable to load properties from '" + filename + "'.");
			}
		}
		return result;
	}

}
