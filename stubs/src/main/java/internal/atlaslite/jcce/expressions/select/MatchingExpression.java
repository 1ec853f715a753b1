// Replaces outside code: the matching expression of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.select;

/**
 * A select expression used to match objects of a data source (for example to find a user): it is
 * compiled by the source into a {@link CompiledMatchingExpression} in the source's own terms.
 */
public interface MatchingExpression extends SelectExpression
{
}
