package internal.osp.oidp.service.saml.core.assertion;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class <code>SAMLNameIdentifier</code>
 */
public class SAMLNameIdentifier extends XMLBase {

    // DEFINITIONS =========================================================================

    /** Factory method. */
    private static final XMLBaseFactory<SAMLNameIdentifier> FACTORY = new SAMLBaseFactory<SAMLNameIdentifier>("NameIdentifier") {
        // Builds an instance from a parsed NameIdentifier element.
        public SAMLNameIdentifier newInstance(final Element element) {
            return new SAMLNameIdentifier(element);
        }
    };

    // STATIC INITIALIZATION ===============================================================

    /**
     * Factory instance to create instances of this class
     * @return The factory.
     */
    public static XMLBaseFactory<SAMLNameIdentifier> getFactory() {
        return FACTORY;
    }

    // STATE MANAGEMENT ====================================================================

    /** The qualifier. */
    private String m_NameQualifier;

    /** The format. */
    private String m_Format;

    /** The name. */
    private String m_NameValue;

    // INITIALIZATION ======================================================================

    /**
     * Create a new name identifier.
     */
    public SAMLNameIdentifier() {
        // The no-argument form uses the element name NameIdentifier in the SAML assertion
        // namespace.
        this("NameIdentifier", SAMLAssertionConstants.SAML_NS);
    }

    /**
     * Create a new name identifier.
     * @param elementName Name of the element.
     * @param defaultNamespace Default namespace for the NameIdentifier instance.
     */
    public SAMLNameIdentifier(final String elementName, final Namespace defaultNamespace) {
        // The element name and namespace are passed in, so a subclass can reuse this type under
        // another element name.
        super(elementName, defaultNamespace);
    }

    /**
     * Create a new name identifier initialized from an element.
     * @param element The "NameIdentifier" XML fragment to base a new instance on.
     */
    protected SAMLNameIdentifier(final Element element) {
        super(element);

        // NameQualifier and Format are read as unqualified attributes; absent ones are stored as
        // whatever getAttributeNS returns.
        setQualifier(XMLUtil.getAttributeNS(element, Namespace.NULL, "NameQualifier"));
        setFormat(XMLUtil.getAttributeNS(element, Namespace.NULL, "Format"));
        // The name is the element's text content.
        setName(XMLUtil.getElementTextContent(element));
    }

    // ACCESSORS & MUTATORS ================================================================

    /**
     * The qualifier.
     * @return The qualifier.
     */
    public String getQualifier() {
        return m_NameQualifier;
    }

    /**
     * The format.
     * @return The format.
     */
    public String getFormat() {
        return m_Format;
    }

    /**
     * The name.
     * @return The name.
     */
    public String getName() {
        return m_NameValue;
    }

    /**
     * The qualifier.
     * @param nameQualifier The qualifier.
     */
    public void setQualifier(final String nameQualifier) {
        m_NameQualifier = nameQualifier;
    }

    /**
     * The format.
     * @param format The format.
     */
    public void setFormat(final String format) {
        m_Format = format;
    }

    /**
     * The name.
     * @param name The name.
     */
    public void setName(final String name) {
        m_NameValue = name;
    }

    // VALIDATION SUPPORT ==================================================================

    /**
     * Validate SAMLNameIdentifier instance.
     * @param messages Place output messages here.
     */
    public void validate(final ValidationMessages messages) {
        try (ValidationMessages context = messages.pushContext(this)) {
            super.validate(context);
            // A missing or undefined name is an error; qualifier and format are optional.
            if (!StringUtil.isDefined(getName())) {
                context.addError("Missing name.");
            }
        }
    }

    // PRODUCTION SUPPORT ==================================================================

    /**
     * Create element instance.
     * @param ownerDocument The DOM document instance to use to create elements or fragments.
     * @return Production XML fragments that are copies are generally replaceable with the
     * instance from which they were constructed.
     */
    public Element createElement(final Document ownerDocument) {
        final Element infoset = super.createElement(ownerDocument);
        // Attributes are written through XMLUtil with the stored values, which may be null.
        XMLUtil.setAttributeNS(infoset, Namespace.NULL, "NameQualifier", getQualifier());
        XMLUtil.setAttributeNS(infoset, Namespace.NULL, "Format", getFormat());
        // The name is written as text after the attributes, mirroring how the parsing constructor
        // reads it.
        XMLUtil.setText(infoset, getName());
        return infoset;
    }

    // PRODUCTION SUPPORT ==================================================================

    /**
     * Provide additional content to help with printing.
     * @param buffer Producing output in here.
     * @param indent Indenting text by how much?
     * @return The buffer that was passed in with the content added to it.
     */
    public StringBuilder buildString(final StringBuilder buffer, final int indent) {
        final StringBuilder result = super.buildString(buffer, indent);
        StringUtil.toString(result, "Name", getName(), indent + 1);
        StringUtil.toString(result, "Qualifier", getQualifier(), indent + 1);
        StringUtil.toString(result, "Format", getFormat(), indent + 1);
        return result;
    }

}
