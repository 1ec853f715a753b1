// Replaces outside code: the delegating identity schema of an identity schema library, written from its callers.
package internal.atlaslite.jcce.identity;

import internal.atlaslite.jcce.expressions.select.eval.EvaluationSchema;
import internal.atlaslite.jcce.expressions.select.eval.ValueConverter;

import java.math.BigInteger;
import java.util.Collection;

/**
 * An identity schema that answers every question from the schema it wraps; subclasses override
 * what they change.
 */
public class IdentitySchemaWrapper implements IdentitySchema
{
    private final IdentitySchema m_base;

    public IdentitySchemaWrapper(IdentitySchema base)
    {
        m_base = (base != null) ? base : NullIdentitySchema.INSTANCE;
    }

    /** The wrapped schema. */
    public IdentitySchema getBase()
    {
        return m_base;
    }

    @Override
    public EvaluationSchema.ValueType getValueType(String attrName)
    {
        return m_base.getValueType(attrName);
    }

    @Override
    public ValueConverter<Long> getNumberConverter(String attrName)
    {
        return m_base.getNumberConverter(attrName);
    }

    @Override
    public ValueConverter<BigInteger> getBigIntegerConverter(String attrName)
    {
        return m_base.getBigIntegerConverter(attrName);
    }

    @Override
    public IdentityDataClassifier getClassifier(String attrName)
    {
        return m_base.getClassifier(attrName);
    }

    @Override
    public <T extends String> Collection<T> getAttributes(IdentityDataClassifier classifier)
    {
        return m_base.getAttributes(classifier);
    }
}
