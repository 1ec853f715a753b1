/*
 * Combines two filter expressions with AND. The left side runs over the candidates, and only the
 * entries it keeps are passed to the right side, so the right side only ever sees entries the left
 * side accepted.
 */
package internal.osp.oidp.service.source.file.filter;

import internal.atlaslite.jcce.expressions.select.SourceAttrValues;
import internal.osp.oidp.service.source.file.FileSourceEntry;

import java.util.Collection;

/**
 * A logical AND expression of two other expressions.
 */
class AndExpression
    extends LogicalExpression
{
    AndExpression(FilterExpression lhs,
                  FilterExpression rhs)
    {
        super(lhs, rhs);
    }

    AndExpression(AndExpression src)
    {
        super(src);
    }

    public Collection<? extends FileSourceEntry> execute(SourceAttrValues attrValues,
                                                         Collection<? extends FileSourceEntry> candidates,
                                                         int numEntries)
    {
        // numEntries is passed on unchanged. If the left side narrowed the set, the right side's
        // candidates are fewer than numEntries, which tells an indexed right side to intersect its
        // own index hits with them.
        Collection<? extends FileSourceEntry> result = getLhs().execute(attrValues, candidates, numEntries);
        if (result.isEmpty()) {
            return result; // Short circuit evaluation.
        }
        
        // Return the entries that passed both expressions.
        return getRhs().execute(attrValues, result, numEntries);
    }

    protected String getOperatorString()
    {
        return "AND";
    }

    /**
     * Builds a new AND through the copy constructor, which copies both sides.
     */
    public FilterExpression copyOf()
    {
        return new AndExpression(this);
    }
}
