package internal.osp.oidp.service.source.file.filter;

import internal.atlaslite.jcce.expressions.select.SourceAttrValues;
import internal.osp.oidp.service.source.file.FileSourceEntry;

import java.util.Collection;

/**
 * Compiled filter expression that returns a result set of the same type as its input.
 */
public interface FilterExpression extends FilterOperand {
    /**
     * Narrows the given entries to those matching this expression; the result holds
     * FileSourceEntry objects, the same type as the input.
     */
    Collection<? extends FileSourceEntry>  execute(SourceAttrValues values,
                                                   Collection<? extends FileSourceEntry> entries,
                                                   int numEntries);

    /**
     * Returns a copy of this expression.
     * @return a copy of this expression
     */
    FilterExpression copyOf();
}
