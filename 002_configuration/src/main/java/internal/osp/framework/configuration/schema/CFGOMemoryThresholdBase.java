package internal.osp.framework.configuration.schema;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefItem;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Settings of a check against free heap memory: an enabled flag and the threshold, in percent of
 * free heap memory, below which the check applies.
 */
public abstract class CFGOMemoryThresholdBase extends CFGOEnabledBase {
    private static final String ATTR_THRESHOLD = "threshold";

    /**
     * The default threshold in percent of free memory.
     */
    public static final int THRESHOLD_DEFAULT = 10;

    /**
     * The threshold in percent of free memory.
     */
    private int m_threshold = THRESHOLD_DEFAULT;

    /**
     * Constructs an enabled instance with the given threshold.
     *
     * @param tagName
     *            The element name.
     * @param threshold
     *            The threshold in percent of free memory.
     */
    protected CFGOMemoryThresholdBase(final String tagName, final int threshold) {
        // setThreshold clamps the value, so a threshold of 150 is stored as 100 and -5 as 0.
        super(tagName);
        setThreshold(threshold);
    }

    /**
     * Copy Constructor.
     *
     * @param other
     *            The other object
     */
    protected CFGOMemoryThresholdBase(final CFGOMemoryThresholdBase other) {
        super(other);
        setThreshold(other.getThreshold());
    }

    protected CFGOMemoryThresholdBase(final Element element) {
        super(element);
        // A missing attribute gives the default of 10. Out-of-range values are clamped here rather
        // than rejected, and the validation definitions below report them.
        setThreshold(XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_THRESHOLD, THRESHOLD_DEFAULT));
    }

    /**
     * Gets the threshold in percent of free memory, 0 to 100.
     *
     * @return The threshold.
     */
    public int getThreshold() {
        return m_threshold;
    }

    /**
     * Sets the threshold in percent of free memory, clamped to the range 0 to 100.
     *
     * @param threshold
     *            The threshold.
     */
    public void setThreshold(final int threshold) {
        // Every constructor goes through this setter, so getThreshold stays within 0 to 100. For
        // example, 150 becomes 100 and -5 becomes 0.
        m_threshold = Math.max(0, Math.min(100, threshold));
    }

    /**
     * The 0 to 100 range here matches the clamping in setThreshold.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = //
    CollectionUtil.finalCollection(new AttrDefItem[] { //
        new AttrDefInteger(ATTR_THRESHOLD, 0, 100).defaultValue(THRESHOLD_DEFAULT) //
    });

    @Override
    public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> items) {
        final Collection<ValidationItem> result = super.getValidationItems(items);
        // A null from the superclass is passed on unchanged and nothing is added.
        if (null != result) {
            result.addAll(VALIDATION_DEFINITIONS);
        }
        return result;
    }

    @Override
    public Element createElement(final Document doc) {
        final Element elem = super.createElement(doc);
        XMLUtil.setAttributeNS(elem, Namespace.NULL, ATTR_THRESHOLD, getThreshold(), THRESHOLD_DEFAULT);
        return elem;
    }

    @Override
    public StringBuilder buildString(final StringBuilder sb, final int indent) {
        final StringBuilder result = super.buildString(sb, indent);
        StringUtil.toString(result, "Threshold (% free memory)", getThreshold(), indent + 1);
        return result;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        // The classes must match exactly, so instances of two different subclasses are never
        // equal, even with the same flag and threshold.
        if ((other != null) && (other.getClass() == getClass())) {
            final CFGOMemoryThresholdBase that = (CFGOMemoryThresholdBase) other;
            return (isEnabled() == that.isEnabled()) && (getThreshold() == that.getThreshold());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Only the two fields that equals compares are hashed, so equal objects hash alike.
        return HashCodeUtil.hash(HashCodeUtil.hash(0, Boolean.valueOf(isEnabled())), getThreshold());
    }
}
