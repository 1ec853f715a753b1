package internal.osp.oidp.service.saml.core.assertion;

import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Abstract class <code>SAMLSubjectStatement</code> represents statements using
 * <code>&lt;Subject&gt;</code> elements.
 */
public abstract class SAMLSubjectStatement extends SAMLStatement {

    // STATE MANAGEMENT ====================================================================

    /** The subject for this statement. */
    private SAMLSubject m_subject;

    // INITIALIZATION ======================================================================

    /**
     * Create a subject statement.
     * @param elementName Name of the element for this statement.
     * @param namespace Namespace for which the element name and its XML infoset are defined.
     * @param service The authentication service to use.
     * @param securityProperties The security properties to use.
     */
    protected SAMLSubjectStatement(
            final String elementName,
            final Namespace namespace,
            final NIDPAuthenticationService service,
            final Properties securityProperties) {
        // The subject is left null here and must be set before validation, or validation reports
        // it missing.
        super(elementName, namespace, service, securityProperties);
    }

    /**
     * Create subject statement from an XML fragment.
     * @param element Infoset that represents the base state for this statement.
     * @param service The authentication service to use.
     * @param securityProperties The security properties to use.
     */
    protected SAMLSubjectStatement(
            final Element element,
            final NIDPAuthenticationService service,
            final Properties securityProperties) {
        super(element, service, securityProperties);
        // The Subject child is required when parsing; newRequiredInstance decides how a missing
        // one is handled.
        setSubject(newRequiredInstance(element, SAMLSubject.getFactory()));
    }

    // ACCESSORS & MUTATORS ================================================================

    /**
     * The subject for this statement.
     * @return The subject for this statement.
     */
    public SAMLSubject getSubject() {
        return m_subject;
    }

    /**
     * The subject for this statement.
     * @param subject The subject for this statement.
     */
    public void setSubject(final SAMLSubject subject) {
        // The subject is stored by reference, not copied, so a subject shared with other
        // statements stays shared.
        m_subject = subject;
    }

    // VALIDATION SUPPORT ==================================================================

    /**
     * Validate SAMLSubjectStatement instance.
     * @param messages Place output messages here.
     */
    public void validate(final ValidationMessages messages) {
        try (ValidationMessages context = messages.pushContext(this)) {
            super.validate(context);
            // A missing subject is recorded as an error, and the nested validate call then
            // receives null.
            if (getSubject() == null) {
                context.addError("Missing subject.");
            }
            validate(context, getSubject());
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
        // The subject is appended after the base element is built, so it comes after whatever the
        // base class writes.
        append(infoset, getSubject());
        return infoset;
    }

}
