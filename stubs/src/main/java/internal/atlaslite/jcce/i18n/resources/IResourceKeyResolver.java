// Replaces outside code: internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver, written from its callers.
package internal.atlaslite.jcce.i18n.resources;

/**
 * Resolves a resource key (tag prefix, a dot, then the id) to the resource descriptor that holds it.
 */
public interface IResourceKeyResolver
{
	/**
	 * @param key the resource key.
	 * @return the descriptor for the key, or null when none is known.
	 */
	ResDesc resolve(String key);
}
