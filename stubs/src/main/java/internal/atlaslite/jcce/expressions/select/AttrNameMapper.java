// Replaces outside code: the attribute name mapper of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.select;

/**
 * Maps the attribute names written in an expression to the names of a data source.
 */
public interface AttrNameMapper
{
    /** The data source's name for the attribute, or null when the mapper does not know it. */
    String map(String name);
}
