/*
 * Layers a set of pseudo-attributes over a wrapped identity schema: lookups by attribute name
 * check the pseudo-attributes first and fall back to the base schema. The constructor indexes
 * pseudo-attributes by name and groups those with an identity classifier into per-classifier name
 * lists ordered by classifier priority. getAttributes puts those names ahead of the base schema's
 * names for the same classifier and caches each result per classifier, so later calls reuse the
 * same collection.
 */
package internal.osp.oidp.service.source.data;

import internal.atlaslite.jcce.expressions.select.eval.EvaluationSchema;
import internal.atlaslite.jcce.expressions.select.eval.ValueConverter;
import internal.atlaslite.jcce.identity.IdentityDataClassifier;
import internal.atlaslite.jcce.identity.IdentitySchema;
import internal.atlaslite.jcce.identity.IdentitySchemaWrapper;
import internal.atlaslite.jcce.util.CollectionUtil;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Schema appropriate for a data source. This is a wrapper around another schema; its own pseudo-attributes are
 * checked first and anything else is answered by the wrapped schema.
 */
public class DataSourceSchema
    extends IdentitySchemaWrapper
    implements IdentitySchema
{
    /**
     * Map from attribute name to pseudo-attribute.
     */
    private final Map<String, PseudoAttribute> m_pseudoAttributes;

    /**
     * Map from identity classifier to attributes.
     */
    private final Map<IdentityDataClassifier, ? extends Collection<String>> m_identityAttributes;

    /**
     * Map from identity classifier to processed attributes.
     */
    private final Map<IdentityDataClassifier, Collection<? extends String>> m_processedIdentityAttributes;

    /**
     * Whether there are any pseudo-identity attrs.
     */
    private final boolean m_pseudoIdentityAttrs;

    /**
     * Initializing constructor.
     *
     * @param base               Base IdentitySchema.
     * @param pseudoAttributes   The pseudo-attributes of the data source.
     */
    public DataSourceSchema(final IdentitySchema base,
                            final Collection<? extends PseudoAttribute> pseudoAttributes)
    {
        super(base);

        Map<String, PseudoAttribute> pseudoAttributesX;
        // Stays empty unless a branch below finds an attribute with an identity classifier.
        Map<IdentityDataClassifier, ? extends Collection<String>> identityAttributes = Collections.emptyMap();
        if (CollectionUtil.isEmpty(pseudoAttributes))
        {
            pseudoAttributesX = Collections.emptyMap();
            identityAttributes = Collections.emptyMap();
        }
        else if (pseudoAttributes.size() == 1)
        {
            PseudoAttribute attribute = CollectionUtil.getFirst(pseudoAttributes);
            // With exactly one attribute, singleton maps avoid building a HashMap or TreeMap.
            pseudoAttributesX = Collections.singletonMap(attribute.getName(), attribute);
            if (attribute.getIdentityClassifier() != null)
            {
                // Keys are ordered and matched by TYPE_COMPARATOR, so getAttributes finds an entry
                // for any classifier that compares equal by type.
                final Map<IdentityDataClassifier, Collection<String>> identityAttributesX =
                    new TreeMap<>(IdentityDataClassifier.TYPE_COMPARATOR);
                identityAttributesX.put(attribute.getIdentityClassifier(), Collections.singleton(attribute.getName()));
                identityAttributes = Collections.unmodifiableMap(identityAttributesX);
            }
        }
        else
        {
            // Sized so the default load factor is not exceeded, e.g. 4 attributes give capacity 5.
            pseudoAttributesX = new HashMap<>(pseudoAttributes.size() * 100 / 75);
            Map<IdentityDataClassifier, List<PseudoAttribute>> identityAttributesX = null;

            for (final PseudoAttribute attribute : pseudoAttributes)
            {
                // A later attribute with the same name replaces the earlier one here, but both
                // stay in the classifier lists below.
                pseudoAttributesX.put(attribute.getName(), attribute);
                if (attribute.getIdentityClassifier() != null)
                {
                    if (identityAttributesX == null)
                    {
                        // The grouping map is created lazily, so a set with no classifiers skips
                        // all classifier work.
                        identityAttributesX = new TreeMap<>(IdentityDataClassifier.TYPE_COMPARATOR);
                    }
                    List<PseudoAttribute> subset = identityAttributesX.get(attribute.getIdentityClassifier());
                    if (subset == null)
                    {
                        subset = new ArrayList<>();
                        identityAttributesX.put(attribute.getIdentityClassifier(), subset);
                    }
                    subset.add(attribute);
                }
            }
            if (identityAttributesX != null)
            {
                final Map<IdentityDataClassifier, Collection<String>> identityAttributesMutable =
                    new TreeMap<>(IdentityDataClassifier.TYPE_COMPARATOR);
                for (final List<PseudoAttribute> values : identityAttributesX.values())
                {
                    // A single-member group needs no sorting.
                    if (values.size() == 1)
                    {
                        PseudoAttribute attribute = CollectionUtil.getFirst(values);
                        identityAttributesMutable.put(attribute.getIdentityClassifier(),
                                                      Collections.singleton(attribute.getName()));
                    }
                    else
                    {
                        // prioritize...
                        values.sort((o1, o2) -> IdentityDataClassifier.PRIORITY_COMPARATOR.compare(
                            o1.getIdentityClassifier(), o2.getIdentityClassifier()));
                        Collection<String> attributeNames = new ArrayList<>(values.size());
                        for (final PseudoAttribute attribute : values)
                        {
                            attributeNames.add(attribute.getName());
                        }
                        // After the priority sort, the first attribute's classifier becomes the
                        // key; it compares equal by type to every classifier in the group.
                        identityAttributesMutable.put(CollectionUtil.getFirst(values).getIdentityClassifier(),
                                                      Collections.unmodifiableCollection(attributeNames));
                    }
                }
                identityAttributes = Collections.unmodifiableMap(identityAttributesMutable);
            }
        }
        m_pseudoAttributes = pseudoAttributesX;
        m_identityAttributes = identityAttributes;
        // An empty classifier map leaves the cache as the immutable empty map and the flag false,
        // which makes getAttributes delegate before touching the cache.
        if (identityAttributes.isEmpty())
        {
            m_processedIdentityAttributes = Collections.emptyMap();
            m_pseudoIdentityAttrs = false;
        }
        else
        {
            // Filled lazily by getAttributes, one entry per classifier looked up.
            m_processedIdentityAttributes = new TreeMap<>(IdentityDataClassifier.TYPE_COMPARATOR);
            m_pseudoIdentityAttrs = true;
        }
    }

    /**
     * Returns null when the name is not a pseudo-attribute, which callers read as "ask the base
     * schema".
     */
    protected PseudoAttribute getAttribute(final String attrName)
    {
        return (m_pseudoAttributes.get(attrName));
    }

    /**
     * Return whether there are attributes that are designated identity defaults.
     *
     * @return Whether there are attributes that are designated identity defaults.
     */
    protected boolean havePseudoIdentityAttrs()
    {
        return (m_pseudoIdentityAttrs);
    }

    /**
     * A pseudo-attribute shadows any base attribute of the same name.
     */
    @Override
    public EvaluationSchema.ValueType getValueType(final String attrName)
    {
        final PseudoAttribute attr = getAttribute(attrName);
        if (attr != null)
        {
            return (attr.getValueType());
        }
        return (super.getValueType(attrName));
    }

    /**
     * Pseudo-attributes get no number converter (null) rather than the base schema's converter for
     * the same name.
     */
    @Override
    public ValueConverter<Long> getNumberConverter(final String attrName)
    {
        final PseudoAttribute pseudoAttr = getAttribute(attrName);
        if (pseudoAttr != null)
        {
            return (null);
        }
        return (super.getNumberConverter(attrName));
    }

    @Override
    public ValueConverter<BigInteger> getBigIntegerConverter(final String attrName)
    {
        final PseudoAttribute pseudoAttr = getAttribute(attrName);
        if (pseudoAttr != null)
        {
            return (null);
        }
        return (super.getBigIntegerConverter(attrName));
    }

    @Override
    public IdentityDataClassifier getClassifier(final String attrName)
    {
        final PseudoAttribute pseudoAttr = getAttribute(attrName);
        if (pseudoAttr != null)
        {
            return (pseudoAttr.getIdentityClassifier());
        }
        return (super.getClassifier(attrName));
    }

    /**
     * The lookup is matched by type through TYPE_COMPARATOR. For example, pseudo names [a, b] and
     * base names [b, c] give [a, b, c].
     */
    @Override
    public Collection<? extends String> getAttributes(final IdentityDataClassifier identityClassifier)
    {
        // Needed first: without pseudo identity attributes the cache is an immutable empty map,
        // and the put below would throw UnsupportedOperationException.
        if (!havePseudoIdentityAttrs())
        {
            return (super.getAttributes(identityClassifier));
        }
        Collection<? extends String> result = m_processedIdentityAttributes.get(identityClassifier);
        if (result == null)
        {
            // The base schema is queried only on a cache miss.
            final Collection<? extends String> standard = super.getAttributes(identityClassifier);
            final Collection<? extends String> added = m_identityAttributes.get(identityClassifier);
            // If both sides are empty, the result may be null; that null is cached and returned as
            // well.
            if (!CollectionUtil.isEmpty(added))
            {
                if (CollectionUtil.isEmpty(standard))
                {
                    result = added;
                }
                else
                {
                    // LinkedHashSet drops duplicates and keeps pseudo names ahead of base names.
                    final Collection<String> combined = new LinkedHashSet<>();
                    combined.addAll(added);
                    combined.addAll(standard);
                    // The merged names are copied into a list and wrapped read-only before being
                    // cached and shared.
                    final Collection<String> readOnly = new ArrayList<>(combined.size());
                    readOnly.addAll(combined);
                    result = Collections.unmodifiableCollection(readOnly);
                }
            }
            else
            {
                // no pseudo-attributes for this classifier: standard only
                result = standard;
            }
            // Only the insertion is synchronized; when another caller has already stored a value,
            // that stored collection is returned instead, so every caller gets the same instance.
            synchronized (this)
            {
                final Collection<? extends String> existing = m_processedIdentityAttributes.get(identityClassifier);
                if (existing == null)
                {
                    m_processedIdentityAttributes.put(identityClassifier, result);
                }
                else
                {
                    result = existing;
                }
            }
        }
        return (result);
    }
}
