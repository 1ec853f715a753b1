package internal.osp.framework.configuration.schema;

import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import org.w3c.dom.Element;

/**
 * System memory throttle settings: an enabled flag and the threshold, in percent of free heap
 * memory, below which new requests are throttled.
 */
public class CFGOThrottleBySystemMemory extends CFGOMemoryThresholdBase {
    /**
     * The element's local name in the CFGO namespace, shared by the element definition and the
     * factory so that reading and checking agree.
     */
    private static final String TAG_NAME = "ThrottleBySystemMemory";

    /**
     * The ThrottleBySystemMemory element may appear zero or one time within its parent.
     */
    public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_ONE = //
    new ElementDefStaticChild(TAG_NAME, CFGOConstants.CFGO_NS, Cardinality.ZEROORONE);

    /**
     * Parses ThrottleBySystemMemory elements of the CFGO namespace through the private element
     * constructor.
     */
    private static final XMLBaseFactory<CFGOThrottleBySystemMemory> FACTORY = //
        new XMLBaseFactoryImpl<CFGOThrottleBySystemMemory>(CFGOConstants.CFGO_NS, TAG_NAME) {
            @Override
            public CFGOThrottleBySystemMemory newInstance(final Element element) {
                return new CFGOThrottleBySystemMemory(element);
            }
        };

    public static XMLBaseFactory<CFGOThrottleBySystemMemory> getFactory() {
        return FACTORY;
    }

    /**
     * Constructs an enabled instance with the given threshold.
     *
     * @param threshold
     *            The threshold in percent of free memory.
     */
    public CFGOThrottleBySystemMemory(final int threshold) {
        super(TAG_NAME, threshold);
    }

    /**
     * Copy Constructor.
     *
     * @param other
     *            The other object
     */
    public CFGOThrottleBySystemMemory(final CFGOThrottleBySystemMemory other) {
        super(other);
    }

    /**
     * Reached only through the factory; the superclass reads the enabled flag and threshold from
     * the element.
     */
    private CFGOThrottleBySystemMemory(final Element element) {
        super(element);
    }
}
