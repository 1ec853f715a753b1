package internal.osp.oidp.service.source.file.filter;

import internal.atlaslite.jcce.expressions.select.ParsedPartialMatchOperand;
import internal.osp.oidp.service.source.file.FieldSearchIndex;
import internal.osp.oidp.service.source.file.FileSource;
import internal.osp.oidp.service.source.file.FileSourceEntry;

import java.util.Collection;
import java.util.Collections;
import java.util.regex.Pattern;

/**
 * Defines an expression which performs a partial string match.
 */
class PartialMatchExpression
    extends AttrExpression<String>
{
    /** Operand's pattern. */
    private final Pattern m_pattern;

    /**
     * Constructor.
     * 
     * @param index {@code Field index}.
     * @param operand {@code Operand}.
     */
    PartialMatchExpression(int index,
                           LikeOperand operand,
                           FileSource source)
    {
        super(index, operand, source);
        // The parsed LIKE operand is compiled once at construction rather than once per entry.
        m_pattern = operand.getOperand().toPattern(false);
    }

    /**
     * Copy constructor.
     * 
     * @param impl {@code Implementation}.
     */
    PartialMatchExpression(PartialMatchExpression impl)
    {
        super(impl);
        // The copy recompiles from the pattern's source text, so compile flags of the original
        // pattern are not carried over.
        m_pattern = Pattern.compile(impl.getPattern().toString());
        return;
    }

    /**
     * Obtains the {@code operand pattern}.
     * 
     * @return {@code Pattern}.
     */
    protected Pattern getPattern()
    {
        return m_pattern;
    }

    /***************************************************************************
     * AttrExpression API
     **************************************************************************/

    /**
     * @return Gratuitous return value.
     * @see AttrExpression#getSearchIndex()
     */
    @Override
    protected FieldSearchIndex<String> getSearchIndex()
    {
        // No index supports LIKE, so callers of this method get null and must fall back to testing
        // each entry with retain.
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see AttrExpression#executeOnIndex(String)
     */
    @Override
    protected Collection<? extends FileSourceEntry> executeOnIndex(final String value)
    {
        // Unsupported.
        return Collections.emptySet();
    }

    /**
     * {@inheritDoc}
     * 
     * @see AttrExpression#retain(Object,
     *      Object)
     */
    @Override
    protected boolean retain(final String value,
                             final String value2)
    {
        // matches() requires the whole value to fit the pattern, not just part of it; null values
        // never match.
        return (value != null)
          && getPattern().matcher(value).matches();
    }

    /**
     * {@inheritDoc}
     * 
     * @see AttrExpression#getOperatorString()
     */
    @Override
    protected String getOperatorString()
    {
        return "like";
    }

    /**
     * {@inheritDoc}
     * 
     * @see AttrExpression#copyOf()
     */
    @Override
    public FilterExpression copyOf()
    {
        return new PartialMatchExpression(this);
    }

    /***************************************************************************
     * Helpers
     **************************************************************************/

    /**
     * Specialized base class used to implement an {@code filter expression}
     * using the {@code LIKE} operator.
     */
    static class LikeOperand
        extends UntypedConstantOperand
        implements FilterOperand
    {
        /***********************************************************************
         * Members
         **********************************************************************/

        /** Currently parsed pattern. */
        private final ParsedPartialMatchOperand m_operand;

        /***********************************************************************
         * Construction
         **********************************************************************/

        /**
         * Constructor.
         *
         * @param operand {@code Operand}.
         */
        LikeOperand(ParsedPartialMatchOperand operand)
        {
            // The parsed operand's text becomes the constant value, so printing, equality and
            // hashing all use that text.
            super(operand.toString());
            m_operand = operand;
            return;
        }

        /***********************************************************************
         * API
         **********************************************************************/

        /**
         * Obtains the implementation's {@code parsed partial match type}.
         *
         * @return {@code Type}.
         */
        public ParsedPartialMatchOperand getOperand()
        {
            return m_operand;
        }
    }
}
