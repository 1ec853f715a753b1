// Replaces outside code: the library's base of the factories of configuration items, written from its callers.
package internal.atlaslite.jcce;

/**
 * Base of the factories that build configuration items of type <code>T</code>. A factory is
 * usually nested in the class it builds, so that the built class can be found from the factory
 * ({@link Class#getEnclosingClass()}).
 *
 * @param <T> Type built.
 */
public abstract class ConfigItemFactory<T>
{
}
