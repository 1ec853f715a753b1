// Replaces outside code: the operators of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.select;

/**
 * The operators of select and matching expressions.
 */
public enum Operator
{
    AND("AND"),
    OR("OR"),
    NOT("NOT"),
    NOT_NULL("NOTNULL"),
    EQUAL("=="),
    LESS_THAN("<"),
    LESS_THAN_OR_EQUAL("<="),
    GREATER_THAN(">"),
    GREATER_THAN_OR_EQUAL(">="),
    PARTIAL_MATCH("LIKE");

    private final String m_symbol;

    Operator(String symbol)
    {
        m_symbol = symbol;
    }

    /** The symbol of the operator in the text form of an expression. */
    public String getSymbol()
    {
        return m_symbol;
    }

    /** Whether the operator compares two operands. */
    public boolean isRelational()
    {
        return (this != AND) && (this != OR) && (this != NOT) && (this != NOT_NULL);
    }

    /**
     * The operator that gives the same result with its operands swapped: a &lt; b is b &gt; a.
     * Equality and partial match are returned unchanged.
     */
    public Operator swapped()
    {
        switch (this)
        {
            case LESS_THAN:
                return GREATER_THAN;
            case LESS_THAN_OR_EQUAL:
                return GREATER_THAN_OR_EQUAL;
            case GREATER_THAN:
                return LESS_THAN;
            case GREATER_THAN_OR_EQUAL:
                return LESS_THAN_OR_EQUAL;
            default:
                return this;
        }
    }
}
