// Replaces outside code: the select expression of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.select;

import java.util.Collection;

/**
 * An expression over source attributes (the values of the requester) and target attributes (the
 * values of the objects that are selected).
 */
public interface SelectExpression
{
    /**
     * The sets of source attribute names the expression needs: each entry is one alternative, and
     * the expression can be evaluated when every name of one entry has values.
     */
    Collection<? extends Collection<String>> getSourceAttributeNames();

    /** The sets of target attribute names the expression reads, as alternatives like the source names. */
    Collection<? extends Collection<String>> getTargetAttributeNames();

    /** A deep copy of the expression. */
    SelectExpression copyOf();
}
