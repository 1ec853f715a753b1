package internal.osp.oidp.service.source.file.filter;

import internal.atlaslite.jcce.expressions.select.SourceAttrValues;
import internal.osp.oidp.service.source.file.FileSourceEntry;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Implements a compound {@code OR} expression against two filter expressions.
 */
public class OrExpression
    extends LogicalExpression
{
    /**
     * Constructor
     * 
     * @param lhs First expression.
     * @param rhs Second expression.
     */
    public OrExpression(FilterExpression lhs,
                        FilterExpression rhs)
    {
        super(lhs, rhs);
        return;
    }

    /**
     * Copy constructor.
     * 
     * @param expression Filter expression.
     */
    public OrExpression(OrExpression expression)
    {
        super(expression);
        return;
    }

    /***************************************************************************
     * API
     **************************************************************************/

    /**
     * {@inheritDoc}
     *
     * @see FilterExpression#execute(SourceAttrValues, Collection, int)
     */
    @Override
    public Collection<? extends FileSourceEntry> execute(final SourceAttrValues attrValues,
                                                         final Collection<? extends FileSourceEntry> entries,
                                                         final int numEntries)
    {
        final Collection<? extends FileSourceEntry> leftResult = getLhs().execute(attrValues, entries, numEntries);
        // The result is the union of the entries matched by both sides.
        final Collection<? extends FileSourceEntry> rightResult = getRhs().execute(attrValues, entries, numEntries);
        final LinkedHashSet<FileSourceEntry> union = new LinkedHashSet<FileSourceEntry>(leftResult);
        union.addAll(rightResult);
        return union;
    }

    /**
     * {@inheritDoc}
     *
     * @see LogicalExpression#getOperatorString()
     */
    @Override
    protected String getOperatorString()
    {
        return "OR";
    }

    /**
     * {@inheritDoc}
     *
     * @see FilterExpression#copyOf()
     */
    @Override
    public FilterExpression copyOf()
    {
        return new OrExpression(this);
    }
}
