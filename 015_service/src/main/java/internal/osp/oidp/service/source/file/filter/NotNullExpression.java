/*
 * Selects entries whose field at the given index holds a defined string, without using any operand
 * value. The index path takes every entry from the field's search index, while retain keeps a
 * value only when StringUtil.isDefined accepts it. buildString renders the test as target.<index>
 * != null.
 */
package internal.osp.oidp.service.source.file.filter;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.source.file.FileSource;
import internal.osp.oidp.service.source.file.FileSourceEntry;

import java.util.Collection;

/**
 * Implements a default expression used to perform a {@code != NULL} operation.
 */
class NotNullExpression
    extends AttrExpression<String>
{
    /**
     * Constructor.
     * 
     * @param fieldIndex {@code Field index}.
     */
    NotNullExpression(int fieldIndex, FileSource source)
    {
        // A placeholder constant operand satisfies the superclass constructor; neither retain nor
        // executeOnIndex reads it.
        super(fieldIndex, new UntypedConstantOperand("dummy"), source);
        return;
    }

    /**
     * Copy constructor.
     * 
     * @param expression {@code Expression}.
     */
    NotNullExpression(NotNullExpression expression)
    {
        super(expression);
        return;
    }

    /**
     * {@inheritDoc}
     * 
     * @see AttrExpression#executeOnIndex(java.lang.Object)
     */
    @Override
    protected Collection<? extends FileSourceEntry> executeOnIndex(String value)
    {
        // The value argument is unused: every entry the index returns from all() goes through
        // processSearchIndexResults.
        return processSearchIndexResults(getSearchIndex().all());
    }

    /**
     * {@inheritDoc}
     * 
     * @see AttrExpression#retain(java.lang.Object,
     *      java.lang.Object)
     */
    @Override
    protected boolean retain(final String lhs,
                             final String rhs)
    {
        // rhs is ignored; only the entry's own field value decides.
        return StringUtil.isDefined(lhs);
    }

    /**
     * {@inheritDoc}
     * 
     * @see AttrExpression#getOperatorString()
     */
    @Override
    protected String getOperatorString()
    {
        return "!=";
    }

    /**
     * {@inheritDoc}
     * 
     * @see FilterExpression#copyOf()
     */
    @Override
    public FilterExpression copyOf()
    {
        return new NotNullExpression(this);
    }

    /***************************************************************************
     * Reflection
     **************************************************************************/

    /**
     * {@inheritDoc}
     *
     * @see FilterExpression#buildString(StringBuilder, int)
     */
    @Override
    public StringBuilder buildString(final StringBuilder builder,
                                     final int index)
    {
        // The text is built from the field index and operator alone, because the operand holds
        // only a placeholder.
        builder.append("target.").append(getFieldIndex()).append(' ').append(getOperatorString()).append(" null");
        return builder;
    }
}
