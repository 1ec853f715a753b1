package internal.osp.oidp.service.source.data;

import internal.atlaslite.jcce.expressions.select.eval.EvaluationSchema;
import internal.atlaslite.jcce.identity.IdentityDataClassifier;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.Collection;

/**
 * A virtual attribute of a data source whose values are computed for a data object rather than read from the
 * source. It may optionally be designated as an identity attribute via an identity classifier.
 */
public interface PseudoAttribute
    extends HasBuildString, HasId, HasLoggableName
{
    /**
     * The name is the key in DataSourceSchema, so it must be unique among the pseudo-attributes of
     * a source.
     */
    String getName();

    /**
     * Values are computed per object and context rather than read from the source.
     */
    Collection<? extends String> getValue(final DataSourceContext c, final DataObject obj);

    /**
     * Defaults to STRING; DataSourceSchema gives pseudo-attributes no number or big-integer
     * converters whatever type is returned here.
     */
    default EvaluationSchema.ValueType getValueType()
    {
        return (EvaluationSchema.ValueType.STRING);
    }

    /**
     * Null means not an identity attribute, and such an attribute is then left out of the
     * classifier groups.
     */
    default IdentityDataClassifier getIdentityClassifier()
    {
        return (null);
    }

    /**
     * Return an identifier that will be valid for some reasonable period and which can be used to identify
     * this object.
     *
     * @return An identifier that will be valid for some reasonable period and which can be used to identify
     * this object.
     */
    @Override
    default String getId()
    {
        // The name also serves as the id, so ids are only as unique as the names.
        return (getName());
    }

    @Override
    default String getLoggableName()
    {
        return (getName());
    }

    @Override
    default StringBuilder buildString(final StringBuilder b, final int ll)
    {
        StringUtil.toStringSimpleClass(b, this, ll);
        StringUtil.toString(b, "Name", getName(), ll + 1);
        StringUtil.toString(b, "Type", getValueType(), ll + 1);
        // The classifier may be null when the attribute is not an identity attribute.
        StringUtil.toStringAbbreviated(b, "Identity", getIdentityClassifier(), ll + 1);
        return (b);
    }
}
