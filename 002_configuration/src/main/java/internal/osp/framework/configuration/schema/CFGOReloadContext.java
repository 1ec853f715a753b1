package internal.osp.framework.configuration.schema;

import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefLong;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.TemplateLongPeriodValue;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Settings of the reload of the web application context: the delay, in seconds, between the
 * request and the reload, so that the response can still be sent, and how long, in seconds, the
 * reload waits for requests in progress to complete.
 */
public class CFGOReloadContext extends XMLBase {
    private static final String TAG_NAME = "ReloadContext";
    private static final String ATTR_DELAY = "delay";
    private static final String ATTR_COMPLETION_WAIT = "completionWait";

    /**
     * The default delay in seconds.
     */
    public static final long DELAY_DEFAULT = 5L;

    /**
     * The default completion wait in seconds.
     */
    public static final long COMPLETION_WAIT_DEFAULT = 30L;

    /**
     * The maximum delay and completion wait in seconds (one hour).
     */
    public static final long DELAY_MAXIMUM = 3600L;

    /**
     * The ReloadContext element may appear zero or one time within its parent.
     */
    public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_ONE = //
    new ElementDefStaticChild(TAG_NAME, CFGOConstants.CFGO_NS, Cardinality.ZEROORONE);

    /**
     * One shared factory, which builds instances through the private element constructor.
     */
    private static final XMLBaseFactory<CFGOReloadContext> FACTORY = //
        new XMLBaseFactoryImpl<CFGOReloadContext>(CFGOConstants.CFGO_NS, TAG_NAME) {
            @Override
            public CFGOReloadContext newInstance(final Element element) {
                return new CFGOReloadContext(element);
            }
        };

    public static XMLBaseFactory<CFGOReloadContext> getFactory() {
        return FACTORY;
    }

    /**
     * The delay in seconds.
     */
    private long m_delay = DELAY_DEFAULT;

    /**
     * The completion wait in seconds, with a default of 30.
     */
    private final TemplateLongPeriodValue m_completionWait = //
    new TemplateLongPeriodValue(ATTR_COMPLETION_WAIT, TimeUnit.SECONDS, COMPLETION_WAIT_DEFAULT);

    /**
     * Constructs an instance with the default delay.
     */
    public CFGOReloadContext() {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Copy Constructor.
     *
     * @param other
     *            The other object
     */
    public CFGOReloadContext(final CFGOReloadContext other) {
        super(other);
        setDelay(other.getDelay());
        // The stored wait is copied as it is, without the 0 to 3600 limit; only
        // getEffectiveCompletionWait applies that limit.
        getCompletionWaitValue().copy(other.getCompletionWaitValue());
    }

    private CFGOReloadContext(final Element element) {
        super(element);
        // Given with a unit suffix, the delay may be written in any unit; a plain number is
        // seconds.
        setDelay(XMLUtil.getLongPeriodAttributeNS(element, Namespace.NULL, ATTR_DELAY, TimeUnit.SECONDS, DELAY_DEFAULT));
        // Reads the completionWait attribute from the element.
        getCompletionWaitValue().set(element);
    }

    protected TemplateLongPeriodValue getCompletionWaitValue() {
        return m_completionWait;
    }

    /**
     * Gets how long the reload waits for requests in progress to complete, in seconds: the
     * configured wait, or the default of 30 seconds, limited to the range 0 to 3600.
     *
     * @return The completion wait.
     */
    public long getEffectiveCompletionWait() {
        // The wait shares DELAY_MAXIMUM with the delay. A stored 7200 gives 3600, and -1 gives 0.
        return Math.max(0L, Math.min(DELAY_MAXIMUM, getCompletionWaitValue().get()));
    }

    /**
     * Sets the completion wait in seconds.
     *
     * @param wait
     *            The wait.
     */
    public void setCompletionWait(final long wait) {
        // The value is not limited here: out-of-range waits are kept and limited only when read
        // through getEffectiveCompletionWait.
        getCompletionWaitValue().set(wait);
    }

    /**
     * Gets the delay before the reload, in seconds.
     *
     * @return The delay.
     */
    public long getDelay() {
        return m_delay;
    }

    /**
     * Sets the delay before the reload, in seconds, clamped to the range 0 to 3600.
     *
     * @param delay
     *            The delay.
     */
    public void setDelay(final long delay) {
        // For example, 5000 becomes 3600 and -2 becomes 0.
        m_delay = Math.max(0L, Math.min(DELAY_MAXIMUM, delay));
    }

    /**
     * The validation ranges match the limits applied by setDelay and getEffectiveCompletionWait.
     * With period(SECONDS), a plain number counts as seconds.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = //
    CollectionUtil.finalCollection(new AttrDefLong(ATTR_DELAY, 0L, DELAY_MAXIMUM).period(TimeUnit.SECONDS).defaultValue(DELAY_DEFAULT),
        new AttrDefLong(ATTR_COMPLETION_WAIT, 0L, DELAY_MAXIMUM).period(TimeUnit.SECONDS).defaultValue(COMPLETION_WAIT_DEFAULT));

    @Override
    public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> items) {
        final Collection<ValidationItem> result = super.getValidationItems(items);
        if (null != result) {
            result.addAll(VALIDATION_DEFINITIONS);
        }
        return result;
    }

    @Override
    public Element createElement(final Document doc) {
        final Element elem = super.createElement(doc);
        // The delay is written as a period in seconds, with the default passed alongside.
        XMLUtil.setPeriodAttributeNS(elem, Namespace.NULL, ATTR_DELAY, TimeUnit.SECONDS, getDelay(), DELAY_DEFAULT);
        getCompletionWaitValue().append(elem);
        return elem;
    }

    @Override
    public StringBuilder buildString(final StringBuilder sb, final int indent) {
        final StringBuilder result = super.buildString(sb, indent);
        // toStringPeriod takes milliseconds, so a delay of 5 seconds is passed as 5000. The
        // largest value, 3600 seconds, gives 3600000.
        StringUtil.toStringPeriod(result, "Delay", getDelay() * 1000L, indent + 1);
        // The effective, limited wait is printed, not the stored one.
        StringUtil.toStringPeriod(result, "Completion wait", getEffectiveCompletionWait() * 1000L, indent + 1);
        return result;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        // The effective waits are compared, so stored waits of 5000 and 3600 count as equal, since
        // both limit to 3600. Because this uses instanceof, subclass instances can be equal to
        // this class.
        return (other instanceof CFGOReloadContext) && (getDelay() == ((CFGOReloadContext) other).getDelay())
            && (getEffectiveCompletionWait() == ((CFGOReloadContext) other).getEffectiveCompletionWait());
    }

    @Override
    public int hashCode() {
        // Only the delay is hashed. Objects that are equal always have the same delay, so their
        // hashes agree; objects that differ only in the wait share a hash.
        return HashCodeUtil.hash(0, getDelay());
    }
}
