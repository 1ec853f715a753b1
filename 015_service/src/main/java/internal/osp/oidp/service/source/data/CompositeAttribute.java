package internal.osp.oidp.service.source.data;

import internal.atlaslite.jcce.expressions.select.eval.EvaluationSchema;
import internal.atlaslite.jcce.identity.IdentityDataClassifier;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

/**
 * Pseudo-attribute that simply aggregates attribute values from other attributes.
 */
public class CompositeAttribute implements CompositePseudoAttribute
{
    /**
     * Name of the pseudo-attribute.
     */
    private final String m_name;

    /**
     * Type of the pseudo-attribute.
     */
    private final EvaluationSchema.ValueType m_type;

    /**
     * Names of attributes from which we obtain values.
     */
    private final Collection<? extends String> m_componentNames;

    /**
     * Optional identity classifier.
     */
    private final IdentityDataClassifier m_classifier;


    /**
     * Constructor.
     *
     * @param name Name of attribute.
     * @param componentNames Names of component attributes, in which to search for values.
     */
    public CompositeAttribute( final String name, final Collection<? extends String> componentNames )
    {
        this(name, null, componentNames, null);
    }

    /**
     * Constructor.
     *
     * @param name Name of attribute.
     * @param type Type of attribute.
     * @param componentNames Names of component attributes, in which to search for values.
     */
    public CompositeAttribute( final String name, final EvaluationSchema.ValueType type, final Collection<? extends String> componentNames )
    {
        this(name, type, componentNames, null);
    }

    /**
     * Constructor.
     *
     * @param name Name of attribute.
     * @param componentNames Names of component attributes, in which to search for values.
     * @param identityClassifier Optional identity classifier.
     */
    public CompositeAttribute( final String name, final Collection<? extends String> componentNames,
                final IdentityDataClassifier identityClassifier )
    {
        this(name, null, componentNames, identityClassifier);
    }

    /**
     * Constructor.
     *
     * @param name Name of attribute.
     * @param type Type of attribute.
     * @param componentNames Names of component attributes, in which to search for values.
     * @param identityClassifier Optional identity classifier.
     */
    public CompositeAttribute( final String name, final EvaluationSchema.ValueType type, final Collection<? extends String> componentNames,
                final IdentityDataClassifier identityClassifier )
    {
        // Name and at least one component are required; other arguments may be null.
        if ( !StringUtil.isDefined(name) )
            throw new IllegalArgumentException("Attribute name must be defined.");

        if ( CollectionUtil.isEmpty(componentNames) )
            throw new IllegalArgumentException("Attribute value components must be specified.");

        m_name = name;
        // A null type defaults to STRING.
        m_type = type != null ? type : EvaluationSchema.ValueType.STRING;
        // The component names are copied, so later changes to the caller's collection have no
        // effect here.
        m_componentNames = componentNames.size() == 1 ? Collections.singleton(CollectionUtil.getFirst(componentNames)) :
                            new ArrayList<String>(componentNames);
        m_classifier = identityClassifier;
    }

    /**
     * Get the names of the attributes that comprise this composite.
     */
    @Override
    public Collection<? extends String> getComponentNames()
    {
        return m_componentNames;
    }

    @Override
    public String getName()
    {
        return m_name;
    }

    @Override
    public EvaluationSchema.ValueType getValueType()
    {
        return m_type;
    }

    @Override
    public Collection<? extends String> getValue( final DataSourceContext ctx, final DataObject obj )
    {
        // We count on all component names being normalized already at this point to match those in the data object.
        Collection<String> result = null;

        for ( String attrName : getComponentNames() )
        {
            // Lookup is by exact key, so component names must already be normalized; an
            // unnormalized name finds nothing.
            final Collection<? extends String> attrValues = obj.getAttributes().get(attrName);

            if ( !CollectionUtil.isEmpty(attrValues) )
            {
                if ( result == null )
                    result = new LinkedHashSet<String>();

                result.addAll(attrValues);
            }
        }

        // The result is never null; with no values an empty list is returned.
        if ( result == null )
            result = Collections.emptyList();

        return result;
    }

    @Override
    public IdentityDataClassifier getIdentityClassifier()
    {
        return m_classifier;
    }

    @Override
    public final String toString()
    {
        return buildString(new StringBuilder(), 0).toString();
    }
}
