package internal.osp.framework.configuration.schema.logging;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.logging.ConfigLogging;
import internal.atlaslite.jcce.logging.driver.configuration.ConfigDriver;
import internal.atlaslite.jcce.markup.Markupable;
import internal.atlaslite.jcce.validation.HasValidation;
import internal.atlaslite.jcce.xml.w3c.CanAppend;
import internal.atlaslite.jcce.xml.w3c.ExecutableConfig;

/**
 * The configuration of a logging or auditing driver. Its Java class names the driver
 * implementation, which is registered with this configuration.
 */
public interface CFGOLogger extends ConfigDriver, ExecutableConfig, CanAppend, HasId, HasBuildString, HasValidation, HasLoggableName,
		Markupable
{
	/**
	 * Gets the kind of driver this configures.
	 *
	 * @return The driver type.
	 */
	ConfigLogging.LoggingType getDriverType();

	/**
	 * Creates a copy of this configuration.
	 *
	 * @return The copy.
	 */
	CFGOLogger cloneLogger();

	/**
	 * Gets the name of the driver class that this configures.
	 *
	 * @return The class name.
	 */
	String getJavaClass();
}
