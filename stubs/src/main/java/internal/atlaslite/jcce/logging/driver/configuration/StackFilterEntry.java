// Replaces outside code: internal.atlaslite.jcce.logging.driver.configuration.StackFilterEntry, written from its callers.
package internal.atlaslite.jcce.logging.driver.configuration;

/**
 * One stack filter entry: a package, optionally narrowed to a class and a method.
 */
public interface StackFilterEntry
{
	String getPackageName();

	/** @return the simple class name, or null for every class of the package. */
	String getClassName();

	/** @return the method name, or null for every method. */
	String getMethodName();
}
