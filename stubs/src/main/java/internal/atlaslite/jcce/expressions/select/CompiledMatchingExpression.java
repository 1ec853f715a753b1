// Replaces outside code: the compiled matching expression of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.select;

/**
 * A matching expression compiled by a data source into its own form (an LDAP filter, SQL, ...),
 * with the target attribute names already mapped to the source's names.
 */
public interface CompiledMatchingExpression extends MatchingExpression
{
}
