/*
 * Gives an attribute its value by evaluating a select expression against one data object and
 * returning one of two fixed value collections, chosen by whether the object matched. The
 * constructor takes the expression and both value sets from the synthetic attribute definition and
 * builds an evaluator over the given schema. getValue wraps the object so that each attribute name
 * the expression asks for goes through the name mapper only at lookup time. Any throwable during
 * evaluation is logged and yields an empty collection. getComponentNames reports every attribute
 * the expression reads or targets, normalized by the same mapper, so callers can tell which
 * attributes this one depends on.
 */
package internal.osp.oidp.service.source.data;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.expressions.select.SelectExpression;
import internal.atlaslite.jcce.expressions.select.eval.EvaluationObject;
import internal.atlaslite.jcce.expressions.select.eval.EvaluationSchema;
import internal.atlaslite.jcce.expressions.select.eval.EvaluationTarget;
import internal.atlaslite.jcce.expressions.select.eval.ExpressionEvaluator;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.logging.OSPCommonLogger;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.oidp.configuration.datasource.synattr.CFGSyntheticAttribute;
import internal.osp.oidp.service.source.HasNormalizeAttributeName;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * Composite attribute that calculates its value based on a {@link SelectExpression}.
 */
public class CalculatedAttribute implements CompositePseudoAttribute
{
    /**
     * Name of the attribute.
     */
    private final String m_name;

    /**
     * Expression to be evaluated to produce the value.
     */
    private final ExpressionEvaluator m_evaluator;

    /**
     * Expression to be checked.
     */
    private final SelectExpression m_expression;

    /**
     * Values to be returned if the expression is true.
     */
    private final Collection<? extends String> m_onTrueValues;

    /**
     * Values to be returned if the expression is false.
     */
    private final Collection<? extends String> m_onFalseValues;

    /**
     * Name mapper.
     */
    private final HasNormalizeAttributeName m_nameMapper;


    /**
     * Constructor.
     */
    public CalculatedAttribute( final CFGSyntheticAttribute cfg, final HasNormalizeAttributeName nameMapper,
                final EvaluationSchema schema )
                    throws CoreExceptionWithOutcome
    {
        // Checked before anything else because every later field read dereferences the definition.
        if ( cfg.getDefinition() == null )
            throw new IllegalArgumentException("Synthetic attribute must have a value definition.");

        m_name = cfg.getName();

        m_evaluator = new ExpressionEvaluator(cfg.getDefinition().getExpression(), schema, schema);
        m_expression = cfg.getDefinition().getExpression();
        m_onTrueValues = cfg.getDefinition().getEffectiveOnTrueValues();
        m_onFalseValues = cfg.getDefinition().getEffectiveOnFalseValues();
        m_nameMapper = nameMapper;
    }

    /**
     * Get the expression evaluator instance.
     */
    protected ExpressionEvaluator getEvaluator()
    {
        return m_evaluator;
    }

    /**
     * Get the assigned expression.
     */
    protected SelectExpression getExpression()
    {
        return m_expression;
    }

    /**
     * Get the values to be returned if the expression is true.
     */
    protected Collection<? extends String> getOnTrueValues()
    {
        return m_onTrueValues;
    }

    /**
     * Get the values to be returned if the expression is false.
     */
    protected Collection<? extends String> getOnFalseValues()
    {
        return m_onFalseValues;
    }

    /**
     * Get the name mapper.
     */
    protected HasNormalizeAttributeName getNameMapper()
    {
        return m_nameMapper;
    }

    @Override
    public String getName()
    {
        return m_name;
    }

    @Override
    public Collection<? extends String> getValue( final DataSourceContext context, final DataObject obj )
    {
        // A fresh wrapper per call, so no evaluation state is shared between calls or threads
        // through this instance.
        final MappedEvaluationObject evalObj = new MappedEvaluationObject(obj);
        // The target offers only the single wrapped object, so a match can yield at most that one
        // object.
        EvaluationTarget<EvaluationObject> target = new EvaluationTarget<EvaluationObject>()
        {
            @Override
            public Collection<? extends EvaluationObject> getObjects()
            {
                return Collections.singleton(evalObj);
            }
        };

        try
        {
            // The first match result is compared by reference with the wrapper. For example, if
            // the expression holds for this object, match returns the wrapper and the on-true
            // values come back; if the first element is anything else, the on-false values are
            // returned.
            return CollectionUtil.getFirst(getEvaluator().match(evalObj, target)) == evalObj ?
                    getOnTrueValues() : getOnFalseValues();
        }
        catch ( Throwable t )
        {
            // The tenant's logger is used when a context was passed and the thread's request
            // context has a tenant; otherwise the global logger is used.
            final OSPCommonLogger logging;
            final OSPRequestContext reqCtx = OSPRequestContext.getThreadLocal();
            if ( context != null && reqCtx.getTenant() != null )
                logging = reqCtx.getTenant().getLogging();
            else
                logging = OSPLogging.getLogger();
            StackUtil.logThrowable("Unexpected error evaluating attribute expression", t, logging);
        }

        // Reached only after a failed evaluation, so an error yields neither configured value set
        // but an empty collection.
        return Collections.emptyList();
    }

    @Override
    public Collection<? extends String> getComponentNames()
    {
        // Iterate over the expression to get the source attribute names.
        Collection<String> names = new HashSet<String>();

        // Source and target names go through the same mapper the wrapper uses, so these names
        // match the keys actually looked up. The set drops duplicates: a name appearing both as
        // source and target is listed once.
        for ( Collection<? extends String> attrs : getExpression().getSourceAttributeNames() )
        {
            for ( String attr : attrs )
                names.add(getNameMapper().normalizeAttributeName(attr));
        }

        // Do similar to get the target attribute names.
        for ( Collection<? extends String> attrs : getExpression().getTargetAttributeNames() )
        {
            for ( String attr : attrs )
                names.add(getNameMapper().normalizeAttributeName(attr));
        }

        return names;
    }

    /**
     * Wrapper for DataObject to implement delayed attribute name mapping.
     */
    private class MappedEvaluationObject extends DataEvaluationObject
    {
        /**
         * An inner class rather than a static one, so the overrides can reach the enclosing
         * attribute's name mapper.
         */
        MappedEvaluationObject( DataObject obj )
        {
            super(obj);
        }

        @Override
        public Collection<? extends String> getStringValue( final String attrName )
        {
            // The expression's attribute name is normalized before the lookup, so its spelling
            // need not match the data object's keys exactly; the two overrides below do the same
            // for numeric lookups.
            return super.getStringValue(getNameMapper().normalizeAttributeName(attrName));
        }

        @Override
        public Collection<? extends Long> getNumberValue( final String attrName )
        {
            return super.getNumberValue(getNameMapper().normalizeAttributeName(attrName));
        }

        @Override
        public Collection<? extends BigInteger> getBigIntegerValue( final String attrName )
        {
            return super.getBigIntegerValue(getNameMapper().normalizeAttributeName(attrName));
        }
    }
}
