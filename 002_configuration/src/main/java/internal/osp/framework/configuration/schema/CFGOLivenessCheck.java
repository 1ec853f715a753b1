package internal.osp.framework.configuration.schema;

import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import org.w3c.dom.Element;

/**
 * Liveness check settings: an enabled flag and the threshold, in percent of free heap memory,
 * below which the system reports itself as not alive.
 */
public class CFGOLivenessCheck extends CFGOMemoryThresholdBase {
    /**
     * Only the tag name is fixed here. Threshold, enabled flag, validation and XML output all come
     * from the superclass.
     */
    private static final String TAG_NAME = "LivenessCheck";

    /**
     * The LivenessCheck element may appear zero or one time within its parent.
     */
    public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_ONE = //
    new ElementDefStaticChild(TAG_NAME, CFGOConstants.CFGO_NS, Cardinality.ZEROORONE);

    /**
     * The element constructor is private, so XML is read into this class only through this
     * factory.
     */
    private static final XMLBaseFactory<CFGOLivenessCheck> FACTORY = //
        new XMLBaseFactoryImpl<CFGOLivenessCheck>(CFGOConstants.CFGO_NS, TAG_NAME) {
            @Override
            public CFGOLivenessCheck newInstance(final Element element) {
                return new CFGOLivenessCheck(element);
            }
        };

    public static XMLBaseFactory<CFGOLivenessCheck> getFactory() {
        return FACTORY;
    }

    /**
     * Constructs an enabled instance with the given threshold.
     *
     * @param threshold
     *            The threshold in percent of free memory.
     */
    public CFGOLivenessCheck(final int threshold) {
        // The threshold is passed to the superclass unchanged.
        super(TAG_NAME, threshold);
    }

    /**
     * Copy Constructor.
     *
     * @param other
     *            The other object
     */
    public CFGOLivenessCheck(final CFGOLivenessCheck other) {
        // Everything is copied by the superclass, since this class has no fields of its own.
        super(other);
    }

    private CFGOLivenessCheck(final Element element) {
        super(element);
    }
}
