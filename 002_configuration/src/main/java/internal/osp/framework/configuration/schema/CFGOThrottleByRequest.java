/*
 * Holds a request throttle, a millisecond period plus an enabled flag, for the ThrottleByRequest
 * element in the CFGO namespace. Instances come from a throttle value, from a copy, or from a DOM
 * element through the factory, and createElement writes the flag and the throttle back. Every
 * constructor sets the throttle through setThrottle, which clamps it to 0..600000, so the stored
 * value is always in range. Equality and hashing look only at the throttle.
 */
package internal.osp.framework.configuration.schema;

import internal.atlaslite.jcce.configuration.HasIsEnabledImpl;
import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefItem;
import internal.atlaslite.jcce.validation.items.AttrDefLong;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlHasIsEnabledImpl;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CFGOThrottleByRequest extends XMLBase implements HasIsEnabled {
    private static final String TAG_NAME = "ThrottleByRequest";
    private static final String ATTR_THROTTLE = "throttle";

    /**
     * The request throttle for no throttle.
     */
    public static final long THROTTLE_NONE = 0l;

    /**
     * The maximum request throttle (10 minutes).
     */
    public static final long THROTTLE_MAXIMUM = 600000l;

    /**
     * The default throttle setting
     */
    public final static long THROTTLE_DEFAULT = THROTTLE_NONE;

    /**
     * Built from a new factory's qualified name, so the child definition uses the same element
     * name and namespace as the factory.
     */
    public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_ONE = //
    new ElementDefStaticChild(getFactory().getQName(), Cardinality.ZEROORONE);

    /**
     * Returns a new factory object on each call. Code outside this class reaches the private
     * element constructor only through it.
     */
    public static XMLBaseFactory<CFGOThrottleByRequest> getFactory() {
        return new XMLBaseFactoryImpl<CFGOThrottleByRequest>(CFGOConstants.CFGO_NS, TAG_NAME) {
            @Override
            public CFGOThrottleByRequest newInstance(final Element element) {
                return new CFGOThrottleByRequest(element);
            }
        };
    }

    /**
     * True if the throttle by request feature is enabled, false otherwise.
     */
    private final XmlHasIsEnabledImpl m_isEnabled;

    /**
     * The request throttle.
     */
    private long m_throttle = THROTTLE_DEFAULT;

    /**
     * Constructs an instance with the specified throttle.
     */
    public CFGOThrottleByRequest(final long throttle) {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
        // Instances built in code start enabled, through the default of true.
        m_isEnabled = new XmlHasIsEnabledImpl(this, true);
        setThrottle(throttle);
    }

    /**
     * Copy Constructor.
     * 
     * @param other
     *            The other object.
     */
    public CFGOThrottleByRequest(final CFGOThrottleByRequest other) {
        super(other);

        // The other instance's enabled state is taken from its implementation object, cast to
        // HasIsEnabledImpl, and bound to this new instance.
        m_isEnabled = new XmlHasIsEnabledImpl(this, (HasIsEnabledImpl) other.getIsEnabledImpl());
        setThrottle(other.getThrottle());
    }

    /**
     * Constructor. Reads the configuration from the specified element.
     * 
     * @param element
     *            The element
     */
    private CFGOThrottleByRequest(final Element element) {
        super(element);

        // The element is passed together with a default of true.
        m_isEnabled = new XmlHasIsEnabledImpl(this, true, element);
        // The throttle is read as a millisecond period with a default of 0, then clamped by
        // setThrottle.
        setThrottle(XMLUtil.getLongPeriodAttributeNS(element, Namespace.NULL, ATTR_THROTTLE, TimeUnit.MILLISECONDS, THROTTLE_DEFAULT));
    }

    protected XmlHasIsEnabledImpl getIsEnabledImpl() {
        return m_isEnabled;
    }

    @Override
    public boolean isEnabled() {
        return getIsEnabledImpl().isEnabled();
    }

    public void setEnabled(final boolean enabled) {
        getIsEnabledImpl().setEnabled(enabled);
    }

    /**
     * Get the request throttle in milliseconds. The default is 0, which means no throttle. The maximum allowed value is
     * 600000 (ten minutes).
     * 
     * @return The throttle.
     */
    public long getThrottle() {
        return m_throttle;
    }

    /**
     * Set the request throttle in milliseconds, clamped to the range 0 to 600000.
     * 
     * @param throttle
     *            The throttle.
     */
    public void setThrottle(long throttle) {
        // Example: -5 becomes 0, 700000 becomes 600000, and 1500 stays 1500.
        if (THROTTLE_NONE > throttle) {
            throttle = THROTTLE_NONE;
        }

        if (THROTTLE_MAXIMUM < throttle) {
            throttle = THROTTLE_MAXIMUM;
        }

        m_throttle = throttle;
    }

    /**
     * Validation accepts the same 0..600000 range that setThrottle clamps to, with 0 as the
     * default, plus the shared enabled attribute that defaults to true.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = //
    CollectionUtil.finalCollection(new AttrDefItem[] { //
        ATTR_DEF_ENABLED_DEFAULT_TRUE, new AttrDefLong(ATTR_THROTTLE, THROTTLE_NONE, THROTTLE_MAXIMUM).period(TimeUnit.MILLISECONDS).defaultValue(THROTTLE_DEFAULT) //
    });

    @Override
    public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> items) {
        final Collection<ValidationItem> result = super.getValidationItems(items);
        if (null != result) {
            result.addAll(VALIDATION_DEFINITIONS);
        }
        return result;
    }

    /**
     * Populate the provided document with the state of this configuration object.
     * 
     * @param doc
     *            The document
     * @return The configured element
     */
    @Override
    public Element createElement(final Document doc) {
        final Element elem = super.createElement(doc);
        // The enabled flag is written first, then the throttle, which is passed along with its
        // default of 0.
        getIsEnabledImpl().append(elem);
        XMLUtil.setPeriodAttributeNS(elem, Namespace.NULL, ATTR_THROTTLE, TimeUnit.MILLISECONDS, getThrottle(), THROTTLE_DEFAULT);

        return elem;
    }

    @Override
    public StringBuilder buildString(final StringBuilder sb, final int indent) {
        final StringBuilder result = super.buildString(sb, indent);
        StringUtil.toString(result, getIsEnabledImpl(), indent + 1);
        StringUtil.toStringPeriod(result, "Throttle", getThrottle(), indent + 1);

        return result;
    }

    /**
     * Only the throttle is compared. Two instances with the same throttle but different enabled
     * flags or different base state count as equal.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof CFGOThrottleByRequest) {
            final CFGOThrottleByRequest that = (CFGOThrottleByRequest) other;
            return getThrottle() == that.getThrottle();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the throttle alone, matching equals.
        return HashCodeUtil.hash(0, getThrottle());
    }
}
