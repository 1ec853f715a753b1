package internal.osp.framework.configuration.service;

import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.markup.Markupable;
import internal.atlaslite.jcce.validation.HasValidation;
import internal.atlaslite.jcce.xml.w3c.CanAppend;
import internal.atlaslite.jcce.xml.w3c.ExecutableConfig;
import internal.atlaslite.jcce.xml.w3c.HasDebugSetting;
import internal.osp.framework.configuration.HasExternalFile;
import internal.osp.framework.configuration.HasFileLocation;
import internal.osp.framework.configuration.HasValidationOptions;
import internal.osp.framework.configuration.schema.HasXmlSource;
import internal.osp.framework.configuration.schema.base.HasReferenceValidation;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

/**
 * The configuration of a service of a tenant. Its Java class names the service implementation.
 */
public interface CFGOService extends ExecutableConfig, HasId, HasIsEnabled, CanAppend, HasBuildString, HasValidation, HasLoggableName,
		Markupable, HasXmlSource, HasFileLocation, HasValidationOptions, HasExternalFile, HasReferenceValidation, HasDebugSetting
	{
	/**
	 * Enables or disables the service.
	 *
	 * @param enabled True to enable.
	 */
	void setEnabled(boolean enabled);

	/**
	 * Gets the debug setting of the service.
	 *
	 * @return The debug setting; UNDEFINED when not given.
	 */
	TernaryValue getDebug();

	/**
	 * Sets the debug setting of the service.
	 *
	 * @param debug The debug setting; null means UNDEFINED.
	 */
	void setDebug(TernaryValue debug);

	/**
	 * Gets whether the service takes part in a cluster upgrade.
	 *
	 * @return True if it does.
	 */
	boolean isClusterUpgrade();

	/**
	 * Gets the name of the class that implements the service.
	 *
	 * @return The class name.
	 */
	String getJavaClass();

	/**
	 * Gets the name of the class of the service that this configures.
	 *
	 * @return The class name, which is the {@link #getJavaClass() Java class} of the configuration.
	 */
	default String getExecutableClassName()
		{
		// The executable class is the configured Java class unless an implementation overrides
		// this.
		return getJavaClass();
		}

	/**
	 * Gets the files outside the service configuration file that the service uses; services
	 * that use such files override this.
	 *
	 * @return The files; empty for none.
	 */
	@Override
	default Collection<File> getExternalFiles()
		{
		// An empty list rather than null, so callers can iterate without a check. The shared empty
		// list is immutable, so a service with external files returns its own collection instead
		// of adding to this one.
		return Collections.emptyList();
		}
	}
