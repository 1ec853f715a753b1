// Replaces outside code: the library's interface for objects that describe themselves into a string builder, written from its callers.
package internal.atlaslite.jcce.interfaces.base;

/**
 * An object that appends an indented description of itself to a builder.
 */
public interface HasBuildString
{
	/**
	 * Appends a description of this object.
	 *
	 * @param sb Builder to append to.
	 * @param depth Indent level.
	 * @return The builder.
	 */
	StringBuilder buildString(StringBuilder sb, int depth);
}
