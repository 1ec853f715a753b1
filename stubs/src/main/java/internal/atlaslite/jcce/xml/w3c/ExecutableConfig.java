// Replaces outside code: the library's interface of configuration that names the class executing it, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.validation.HasValidation;

/**
 * Configuration of something that runs: it names the Java class to load for it.
 */
public interface ExecutableConfig extends HasIsEnabled, HasLoggableName, HasValidation
{
	/** @return The fully qualified name of the implementation class. */
	String getJavaClass();
}
