package internal.osp.oidp.service.source.data;

import internal.atlaslite.jcce.expressions.select.AttrNameMapper;
import internal.atlaslite.jcce.expressions.select.CompiledMatchingExpression;
import internal.atlaslite.jcce.expressions.select.ExpressionException;
import internal.atlaslite.jcce.expressions.select.MatchingExpression;
import internal.atlaslite.jcce.expressions.select.SourceAttrValues;
import internal.osp.oidp.service.source.IDataSource;

import java.util.Collection;

/**
 * Data source does searches. Use must be concurrency-safe -- although individual implementing classes do not need
 * to be, that can normally easily be achieved by managing contexts appropriately.
 *
 * @noinspection UnusedDeclaration
 */
public interface IDataSourceHasSearch
    extends IDataSource
{
    /**
     * Returns the class name of the principal objects.
     *
     * @return The class name of the principal objects.
     */
    String getPrincipalObjectClassname();

    /**
     * Compile a MatchingExpression into a form that can be used for searching.
     *
     * @param mexp           The MatchingExpression.
     * @param attrNameMapper Maps attribute names used in the expression.
     * @param attrNames      The attribute names involved.
     * @return The compiled result object.
     * @throws ExpressionException If there is a problem -- e.g. the MatchingExpression requests filtering on an
     *                             attribute that cannot be filtered upon as requested.
     */
    CompiledMatchingExpression compile(MatchingExpression mexp, AttrNameMapper attrNameMapper,
                                       Collection<? extends String> attrNames)
        throws ExpressionException;

    /**
     * Search using a compiled MatchingExpression.
     *
     * @param c          The DataSourceContext.
     * @param cme        The CompiledMatchingExpression. This will have been produced by the compile(). (Implementations
     *                   should (and will) assume that the value will be of the same type as returned by their own
     *                   implementation of that method.)
     * @param attrValues The attribute values to provide for any placeholders.
     * @param attrNames  The names of the attributes to be included in the results. Certain attribute may always be
     *                   included, regardless.
     * @return The found objects.
     */
    Collection<? extends DataObject> search(DataSourceContext c, CompiledMatchingExpression cme,
                                            SourceAttrValues attrValues, Collection<? extends String> attrNames,
                                            boolean all);
}
