/*
 * Filter expression that accepts nothing, returned when no real comparison can be built.
 */
package internal.osp.oidp.service.source.file.filter;

import internal.atlaslite.jcce.expressions.select.SourceAttrValues;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.source.file.FileSourceEntry;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * Filter expression that matches no entries.
 */
class EmptyExpression
    implements FilterExpression
{
    public Set<FileSourceEntry> execute(SourceAttrValues attrValues,
                                        Collection<? extends FileSourceEntry> candidates,
                                        int numEntries)
    {
        // Ignores the candidates and returns an immutable empty set, so an AND containing it
        // short-circuits to no matches.
        return Collections.emptySet();
    }

    public StringBuilder buildString(StringBuilder builder, int indentLevel)
    {
        StringUtil.toStringSimpleClass(builder, this, indentLevel);
        return builder;
    }

    public final String toString()
    {
        return buildString(new StringBuilder(), 0).toString();
    }
    
    public int hashCode()
    {
        // Every instance hashes alike from a fixed seed and the class name, matching equals, which
        // treats all EmptyExpressions as equal.
        int result = 37;

        result = HashCodeUtil.hash(result, getClass().getName());

        return result;
    }

    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        return o instanceof EmptyExpression;
    }
    
    /**
     * There is no state to copy, so a new instance serves as the copy.
     */
    public FilterExpression copyOf()
    {
        return new EmptyExpression();
    }
}
