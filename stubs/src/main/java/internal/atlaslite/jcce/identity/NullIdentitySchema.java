// Replaces outside code: the empty identity schema of an identity schema library, written from its callers.
package internal.atlaslite.jcce.identity;

import internal.atlaslite.jcce.expressions.select.eval.EvaluationSchema;
import internal.atlaslite.jcce.expressions.select.eval.ValueConverter;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;

/**
 * The schema of a source that knows nothing about its attributes: every attribute is a string
 * without converters or classifier, and no attribute holds identity data.
 */
public class NullIdentitySchema implements IdentitySchema
{
    public static final NullIdentitySchema INSTANCE = new NullIdentitySchema();

    /** Prefer {@link #INSTANCE}; every instance answers alike. */
    public NullIdentitySchema()
    {
    }

    @Override
    public EvaluationSchema.ValueType getValueType(String attrName)
    {
        return EvaluationSchema.ValueType.STRING;
    }

    @Override
    public ValueConverter<Long> getNumberConverter(String attrName)
    {
        return null;
    }

    @Override
    public ValueConverter<BigInteger> getBigIntegerConverter(String attrName)
    {
        return null;
    }

    @Override
    public IdentityDataClassifier getClassifier(String attrName)
    {
        return null;
    }

    @Override
    public <T extends String> Collection<T> getAttributes(IdentityDataClassifier classifier)
    {
        return Collections.emptyList();
    }
}
