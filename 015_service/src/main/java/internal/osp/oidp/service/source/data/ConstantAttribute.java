package internal.osp.oidp.service.source.data;

import internal.atlaslite.jcce.expressions.select.eval.EvaluationSchema;
import internal.atlaslite.jcce.identity.IdentityDataClassifier;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.configuration.datasource.synattr.CFGSyntheticAttribute;

import java.util.Collection;
import java.util.Collections;

/**
 * Pseudo-attribute that returns a constant value.
 */
public class ConstantAttribute implements PseudoAttribute
{
    /**
     * Name of the attribute.
     */
    private final String m_name;

    /**
     * Value of the attribute
     */
    private final Collection<? extends String> m_value;

    /**
     * Value type of the attribute.
     */
    private final EvaluationSchema.ValueType m_type;

    /**
     * Optional identity classifier for the attribute.
     */
    private final IdentityDataClassifier m_identityClassifier;

    /**
     * Constructor.
     */
    public ConstantAttribute( final CFGSyntheticAttribute attrDef )
    {
        // The configured type must be present, since toValueType is called on it directly.
        this(attrDef.getName(), attrDef.getValues(), attrDef.getType().toValueType(),
                    attrDef.getIdentityData() != null ? attrDef.getIdentityData().asClassifier() : null);
    }

    /**
     * Constructor.
     *
     * @param name Name of the attribute.
     * @param value Value of the attribute, or null to indicate an absent attribute.
     */
    public ConstantAttribute( final String name, final String value )
    {
        this(name, value, null);
    }

    /**
     * Constructor.
     *
     * @param name Name of the attribute.
     * @param value Values of the attribute.
     */
    public ConstantAttribute( final String name, final Collection<? extends String> value )
    {
        this(name, value, null);
    }

    /**
     * Constructor.
     *
     * @param name Name of the attribute.
     * @param value Value of the attribute, or null to indicate an absent attribute.
     * @param type Value type of the attribute.
     */
    public ConstantAttribute( final String name, final String value, final EvaluationSchema.ValueType type )
    {
        this(name, value, type, null);
    }

    /**
     * Constructor.
     *
     * @param name Name of the attribute.
     * @param value Value of the attribute, or null to indicate an absent attribute.
     * @param type Value type of the attribute.
     * @param identityClassifier Optional identity classifier for the attribute.
     */
    public ConstantAttribute( final String name, final String value, final EvaluationSchema.ValueType type,
                    final IdentityDataClassifier identityClassifier )
    {
        // A null or undefined string becomes an absent attribute rather than a single empty value.
        this(name, StringUtil.isDefined(value) ? Collections.singleton(value) : null, type, identityClassifier);
    }

    /**
     * Constructor.
     *
     * @param name Name of the attribute.
     * @param value Values of the attribute (or null if empty).
     * @param type Value type of the attribute.
     */
    public ConstantAttribute( final String name, final Collection<? extends String> value, final EvaluationSchema.ValueType type )
    {
        this(name, value, type, null);
    }

    /**
     * Constructor.
     *
     * @param name Name of the attribute.
     * @param value Values of the attribute (or null if empty).
     * @param type Value type of the attribute.
     * @param identityClassifier Optional identity classifier for the attribute.
     */
    public ConstantAttribute( final String name, final Collection<? extends String> value, final EvaluationSchema.ValueType type,
                    final IdentityDataClassifier identityClassifier )
    {
        m_name = name;
        // A null or empty collection is stored as an empty list, so getValue never returns null.
        m_value = CollectionUtil.isEmpty(value) ? Collections.emptyList() : value;
        // A null type defaults to STRING.
        m_type = type != null ? type : EvaluationSchema.ValueType.STRING;
        m_identityClassifier = identityClassifier;
    }

    @Override
    public String getName()
    {
        return m_name;
    }

    @Override
    public Collection<? extends String> getValue( final DataSourceContext context, final DataObject obj )
    {
        // The value is constant, so context and object are ignored and may be null, as buildString
        // relies on.
        return m_value;
    }

    @Override
    public EvaluationSchema.ValueType getValueType()
    {
        return m_type;
    }

    @Override
    public IdentityDataClassifier getIdentityClassifier()
    {
        return m_identityClassifier;
    }

    @Override
    public StringBuilder buildString( StringBuilder sb, final int indentLevel )
    {
        sb = PseudoAttribute.super.buildString(sb, indentLevel);
        // The value line uses a fixed indent of 1 regardless of indentLevel.
        StringUtil.toString(sb, "Value", getValue(null, null), 1);
        return sb;
    }

    @Override
    public final String toString()
    {
        return buildString(new StringBuilder(), 0).toString();
    }
}
