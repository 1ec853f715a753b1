/*
 * Models one named entry point of the system as a configuration element whose access is open or
 * closed. Closed is the fallback everywhere: the field default, a null passed to setAccess, an
 * absent attribute on parsing, and the validation and serialisation defaults. Instances come from
 * the public constructors, the copy constructor or the factory, which parses a DOM element through
 * the private constructor. Each of these runs the enabled base first, then sets name and access
 * through the setters so the same null handling applies. The name doubles as the identifier, and
 * validation reports a missing name.
 */
package internal.osp.framework.configuration.schema;

import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefItem;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An entry point of the system, such as the main, heartbeat, system or monitor endpoints, with
 * its access: open to everybody or closed to all but local requests.
 */
public class CFGOEntryPoint extends CFGOEnabledBase implements HasId {
    private static final String TAG_NAME = "EntryPoint";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_ACCESS = "access";

    /**
     * The access to an entry point.
     */
    public static enum Access implements XMLEnum<Access> {
        /**
         * Open to all requests.
         */
        OPEN("open"),
        /**
         * Closed to all but local requests.
         */
        CLOSED("closed");

        private final String m_xml;

        private Access(final String xml) {
            m_xml = xml;
        }

        @Override
        public Access fromXml(final String value) {
            // Delegates to XMLEnumImpl and passes this constant along, so any constant can turn a
            // string into its matching value.
            return XMLEnumImpl.fromXml(value, this);
        }

        public String toXml() {
            // The string written to and read from the access attribute; for example, OPEN is
            // "open".
            return m_xml;
        }

        @Override
        public Access[] enumValues() {
            return values();
        }
    }

    /**
     * The EntryPoint element may appear any number of times within its parent.
     */
    public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_MORE = //
    new ElementDefStaticChild(TAG_NAME, CFGOConstants.CFGO_NS, Cardinality.ZEROORMORE);

    /**
     * Binds the namespace and tag to the private element constructor, the only way shown to build
     * an instance from parsed XML.
     */
    private static final XMLBaseFactory<CFGOEntryPoint> FACTORY = //
        new XMLBaseFactoryImpl<CFGOEntryPoint>(CFGOConstants.CFGO_NS, TAG_NAME) {
            @Override
            public CFGOEntryPoint newInstance(final Element element) {
                return new CFGOEntryPoint(element);
            }
        };

    public static XMLBaseFactory<CFGOEntryPoint> getFactory() {
        return FACTORY;
    }

    private String m_name;

    /**
     * Starts closed, and setAccess maps null to closed, so an instance never holds a null access.
     */
    private Access m_access = Access.CLOSED;

    /**
     * Constructs an entry point.
     *
     * @param name
     *            The name of the entry point.
     * @param access
     *            The access; null means closed.
     */
    public CFGOEntryPoint(final String name, final Access access) {
        super(TAG_NAME);
        setName(name);
        setAccess(access);
    }

    /**
     * Copy Constructor.
     *
     * @param other
     *            The other object
     */
    public CFGOEntryPoint(final CFGOEntryPoint other) {
        super(other);
        setName(other.getName());
        setAccess(other.getAccess());
    }

    private CFGOEntryPoint(final Element element) {
        super(element);
        // Both attributes are read with no namespace, matching how createElement writes them.
        setName(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_NAME));
        // An absent access attribute yields CLOSED, while access="open" yields OPEN and makes
        // isOpen true.
        setAccess(XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_ACCESS, Access.CLOSED));
    }

    /**
     * The name identifies the entry point.
     */
    @Override
    public String getId() {
        return getName();
    }

    public String getName() {
        return m_name;
    }

    public void setName(final String name) {
        // The name goes through StringUtil.notEmpty, and validate later reports an error when the
        // stored name is not defined.
        m_name = StringUtil.notEmpty(name);
    }

    public Access getAccess() {
        return m_access;
    }

    /**
     * Sets the access; null means closed.
     *
     * @param access
     *            The access.
     */
    public void setAccess(final Access access) {
        // Maps null to CLOSED, so getAccess and isOpen never see null; for example,
        // setAccess(null) leaves isOpen false.
        m_access = (access != null) ? access : Access.CLOSED;
    }

    /**
     * Gets whether the entry point is open to all requests.
     *
     * @return True if open.
     */
    public boolean isOpen() {
        return getAccess() == Access.OPEN;
    }

    /**
     * The name is required and access defaults to closed; these are appended after the enabled
     * definition that the base class adds.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = //
    CollectionUtil.finalCollection(new AttrDefItem[] { //
        new AttrDefString(ATTR_NAME, Required.REQUIRED), //
        new AttrDefEnum(ATTR_ACCESS, Access.CLOSED).defaultValue(Access.CLOSED) //
    });

    @Override
    public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> items) {
        final Collection<ValidationItem> result = super.getValidationItems(items);
        if (null != result) {
            result.addAll(VALIDATION_DEFINITIONS);
        }
        return result;
    }

    @Override
    public void validate(final ValidationMessages messages) {
        // The context pushed for this element is closed when the block ends, so errors from the
        // base and from the name check are both reported under it.
        try (ValidationMessages contextMessages = messages.pushContext(this)) {
            super.validate(contextMessages);
            if (!StringUtil.isDefined(getName())) {
                contextMessages.addError("Missing entry point name.");
            }
        }
    }

    @Override
    public Element createElement(final Document doc) {
        final Element elem = super.createElement(doc);
        XMLUtil.setAttributeNS(elem, Namespace.NULL, ATTR_NAME, getName());
        // CLOSED is passed as the default, the same value used on parsing and in the validation
        // definition.
        XMLUtil.setAttributeNS(elem, Namespace.NULL, ATTR_ACCESS, getAccess(), Access.CLOSED);
        return elem;
    }

    @Override
    public StringBuilder buildString(final StringBuilder sb, final int indent) {
        final StringBuilder result = super.buildString(sb, indent);
        StringUtil.toString(result, "Name", getName(), indent + 1);
        StringUtil.toString(result, "Access", getAccess(), indent + 1);
        return result;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof CFGOEntryPoint) {
            final CFGOEntryPoint that = (CFGOEntryPoint) other;
            return StringUtil.areReferencesEqual(getName(), that.getName()) && (getAccess() == that.getAccess())
                && (isEnabled() == that.isEnabled());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes only the name and access. Objects that are equal under equals share both values,
        // so leaving out the enabled flag still gives equal objects equal hashes.
        return HashCodeUtil.hash(HashCodeUtil.hash(0, getName()), getAccess());
    }
}
