package internal.osp.oidp.service.saml.core.assertion;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class <code>SAMLSubject</code>
 */
public class SAMLSubject extends XMLBase {

    // DEFINITIONS =========================================================================

    /** Factory method. */
    private static final XMLBaseFactory<SAMLSubject> FACTORY = new SAMLBaseFactory<SAMLSubject>("Subject") {
        // Builds a Subject from a parsed element.
        public SAMLSubject newInstance(final Element element) {
            return new SAMLSubject(element);
        }
    };

    // STATE MANAGEMENT ====================================================================

    /** The subject confirmation. */
    SAMLSubjectConfirmation m_subjectConfirmation;

    /** The name identifier. */
    SAMLNameIdentifier m_nameIdentifier;

    // STATIC INITIALIZATION ===============================================================

    /**
     * Factory instance to create instances of this class.
     * @return The factory.
     */
    public static XMLBaseFactory<SAMLSubject> getFactory() {
        return FACTORY;
    }

    // INITIALIZATION ======================================================================

    /** Create new Subject XML fragment. */
    public SAMLSubject() {
        // Defaults to the SAML assertion namespace.
        this(SAMLAssertionConstants.SAML_NS);
    }

    /**
     * Create new Subject XML fragment.
     * @param defaultNamespace Namespace to use as a default for the Subject XML fragment.
     */
    public SAMLSubject(final Namespace defaultNamespace) {
        super("Subject", defaultNamespace);
    }

    /**
     * Create new SAMLSubject instance initialized from an infoset.
     * @param subjectNode The infoset to base this instance on.
     */
    protected SAMLSubject(final Element subjectNode) {
        super(subjectNode);
        // Both children are optional when parsing, so either may stay null; validate reports only
        // the case where both are missing.
        setNameIdentifier(newInstance(subjectNode, SAMLNameIdentifier.getFactory()));
        setSubjectConfirmation(newInstance(subjectNode, SAMLSubjectConfirmation.getFactory()));
    }

    // ACCESSORS & MUTATORS ================================================================

    /**
     * The name identifier.
     * @return The name identifier.
     */
    public SAMLNameIdentifier getNameIdentifier() {
        return m_nameIdentifier;
    }

    /**
     * The subject confirmation.
     * @return The subject confirmation.
     */
    public SAMLSubjectConfirmation getSubjectConfirmation() {
        return m_subjectConfirmation;
    }

    /**
     * The name identifier.
     * @param nameIdentifier The name identifier.
     */
    public void setNameIdentifier(final SAMLNameIdentifier nameIdentifier) {
        m_nameIdentifier = nameIdentifier;
    }

    /**
     * The subject confirmation.
     * @param subjectConfirmation The subject confirmation.
     */
    public void setSubjectConfirmation(
            final SAMLSubjectConfirmation subjectConfirmation) {
        m_subjectConfirmation = subjectConfirmation;
    }

    // VALIDATION SUPPORT ==================================================================

    /**
     * Validate SAMLSubject instance.
     * @param messages Place output messages here.
     */
    public void validate(final ValidationMessages messages) {
        try (ValidationMessages context = messages.pushContext(this)) {
            super.validate(context);
            // At least one of name identifier and subject confirmation must be present.
            if ((getNameIdentifier() == null) && (getSubjectConfirmation() == null)) {
                context.addError("Neither name identifier nor subject confirmation specified.");
            }
            // Each child is validated in turn.
            validate(context, getNameIdentifier());
            validate(context, getSubjectConfirmation());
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
        // The name identifier is appended before the confirmation, which fixes the child order in
        // the output.
        append(infoset, getNameIdentifier());
        append(infoset, getSubjectConfirmation());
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
        // Each child is printed one level deeper than the subject itself.
        StringUtil.toString(result, getNameIdentifier(), indent + 1);
        StringUtil.toString(result, getSubjectConfirmation(), indent + 1);
        return result;
    }

}
