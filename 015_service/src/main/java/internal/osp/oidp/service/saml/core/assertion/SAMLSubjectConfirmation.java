package internal.osp.oidp.service.saml.core.assertion;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlDSig;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.keyresolver.KeyResolverException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class <code>SAMLSubjectConfirmation</code>
 */
public class SAMLSubjectConfirmation extends XMLBase {

    // DEFINITIONS =========================================================================

    /** KeyInfo element. */
    private static final String KEYINFO_ELEMENT = "KeyInfo";

    /** Factory method. */
    private static final XMLBaseFactory<SAMLSubjectConfirmation> FACTORY = new SAMLBaseFactory<SAMLSubjectConfirmation>("SubjectConfirmation") {
        // Builds a SubjectConfirmation from a parsed element.
        public SAMLSubjectConfirmation newInstance(final Element element) {
            return new SAMLSubjectConfirmation(element);
        }
    };

    // STATIC INITIALIZATION ===============================================================

    /**
     * Factory instance to create instances of this class.
     * @return The factory.
     */
    public static XMLBaseFactory<SAMLSubjectConfirmation> getFactory() {
        return FACTORY;
    }

    // STATE MANAGEMENT ====================================================================

    /** The confirmation methods. */
    private final Collection<String> m_ConfirmationMethods = new LinkedList<String>();

    /** The confirmation data. */
    private final Collection<String> m_ConfirmationData = new LinkedList<String>();

    /** Key info instance on which this SAML base object was constructed, if any. */
    private KeyInfo m_KeyInfo;

    // INITIALIZATION ======================================================================

    /** Create SubjectConfirmation XML fragment. */
    public SAMLSubjectConfirmation() {
        super("SubjectConfirmation", SAMLAssertionConstants.SAML_NS);
    }

    /**
     * Create new SAMLSubjectConfirmation instance initialized from an infoset.
     * @param subjectNode The infoset to base this instance on.
     */
    protected SAMLSubjectConfirmation(final Element subjectNode) {
        super(subjectNode);

        // Every ConfirmationMethod child in the SAML namespace is added in document order;
        // duplicates are kept.
        for (final Element methodElement : (Collection<Element>) (Collection<?>) XMLUtil
                .getChildElementsNS(subjectNode, SAMLAssertionConstants.SAML_NS,
                        "ConfirmationMethod")) {
            addConfirmationMethod(t_getText(methodElement));
        }

        // SubjectConfirmationData children are collected as text, in document order.
        for (final Element dataElement : (Collection<Element>) (Collection<?>) XMLUtil
                .getChildElementsNS(subjectNode, SAMLAssertionConstants.SAML_NS,
                        "SubjectConfirmationData")) {
            addConfirmationData(t_getText(dataElement));
        }

        // Get a key info from the KeyInfo element.
        Element keyInfoElement = XMLUtil.getChildElementNS(subjectNode, XmlDSig.DS_NS,
                KEYINFO_ELEMENT);
        // KeyInfo is optional and is looked for in the XML DSig namespace, not the SAML one.
        if (keyInfoElement != null) {
            // Construct a key info from the element and store it.
            // A failure is recorded as a construction error and construction continues.
            try {
                // A null base URI is passed, so KeyInfo content gets no base for resolving
                // relative references.
                m_KeyInfo = new KeyInfo(keyInfoElement, (String) null);
            } catch (final XMLSecurityException t) {
                // The failure is recorded and the instance stays usable with no KeyInfo, so
                // callers should check the construction messages.
                getConstructionMessages().addConstructionError("Error creating KeyInfo", t);
            }
        }
    }

    // ACCESSORS & MUTATORS ================================================================

    /**
     * The confirmation methods.
     * @return The confirmation methods.  May be empty but will not be <code>null</code>.
     */
    public Collection<String> getConfirmationMethods() {
        // Callers get read-only views; changes go through the add and set methods.
        return Collections.unmodifiableCollection(m_ConfirmationMethods);
    }

    /**
     * The confirmation data.
     * @return The confirmation data.  May be empty but will not be <code>null</code>.
     */
    public Collection<String> getConfirmationData() {
        return Collections.unmodifiableCollection(m_ConfirmationData);
    }

    /**
     * The confirmation methods.
     * @param confirmationMethods The confirmation methods.
     */
    public void setConfirmationMethods(
            final Collection<? extends String> confirmationMethods) {
        // Fills the internal list from the given collection through CollectionUtil.copy; the list
        // object itself is never swapped, since the field is final.
        CollectionUtil.copy(m_ConfirmationMethods, confirmationMethods);
    }

    /**
     * The confirmation data.
     * @param confirmationData The confirmation data.
     */
    public void setConfirmationData(
            final Collection<? extends String> confirmationData) {
        CollectionUtil.copy(m_ConfirmationData, confirmationData);
    }

    /**
     * The element of the KeyInfo, if one is held.
     * @return KeyInfo element or <code>null</code> if none exists.
     */
    public Element getKeyInfo() {
        // Only the KeyInfo's element is exposed, or null when no KeyInfo is held.
        return (m_KeyInfo != null ? m_KeyInfo.getElement() : null);
    }

    /**
     * Set KeyInfo element for SubjectConfirmation instance.
     * @param keyInfo KeyInfo instance.
     */
    public void setKeyInfo(final KeyInfo keyInfo) {
        m_KeyInfo = keyInfo;
    }

    // ACCESSORS & MUTATORS ================================================================

    /**
     * Add new authentication method as a confirmation method.
     * @param method New authentication method.
     */
    public void addConfirmationMethod(final String method) {
        // Duplicates and null are accepted because the list does no checks.
        m_ConfirmationMethods.add(method);
    }

    /**
     * Does this instance have the named authentication method.
     * @param methodName The method to look for.
     * @return true if the named authentication method exists within this instance
     */
    public boolean hasConfirmationMethod(final String methodName) {
        return m_ConfirmationMethods.contains(methodName);
    }

    /**
     * Add Data item to confirmation data set.
     * @param dataItem Data item to add to confirmation data set.
     */
    public void addConfirmationData(final String dataItem) {
        m_ConfirmationData.add(dataItem);
    }

    /**
     * Does this instance contain the named item within its confirmation data.
     * @param dataItem The item to look for.
     * @return true if the named item exists within this instance
     */
    public boolean hasConfirmationData(final String dataItem) {
        return m_ConfirmationData.contains(dataItem);
    }

    // VALIDATION SUPPORT ==================================================================

    /**
     * Validate SAMLSubjectConfirmation instance.
     * @param messages Place output messages here.
     */
    public void validate(final ValidationMessages messages) {
        try (ValidationMessages context = messages.pushContext(this)) {
            super.validate(context);
            // Schema rule: at least one confirmation method is required. Data and KeyInfo are
            // optional.
            if (getConfirmationMethods().isEmpty()) {
                context.addError("Must have at least one confirmation method.");
            }
        }
    }

    // PRODUCTION SUPPORT ==================================================================

    /**
     * Create element instance.
     * @param ownerDocument The DOM document instance to use to create elements or fragments.
     */
    public Element createElement(final Document ownerDocument) {
        final Element infoset = super.createElement(ownerDocument);
        // Methods are written before data and KeyInfo last, which matches the element order SAML
        // expects.
        XMLUtil.setAllNS(infoset, SAMLAssertionConstants.SAML_NS, "ConfirmationMethod",
                getConfirmationMethods());
        XMLUtil.setAllNS(infoset, SAMLAssertionConstants.SAML_NS, "SubjectConfirmationData",
                getConfirmationData());

        // Add keyinfo if we have it.
        if (getKeyInfo() != null) {
            final Element keyInfo = getKeyInfo();
            // A deep import is needed because the KeyInfo element may belong to another document,
            // and appending it directly would throw WRONG_DOCUMENT_ERR.
            Element keyInfoForCopy = (Element) infoset.getOwnerDocument().importNode(keyInfo,
                    true);
            infoset.appendChild(keyInfoForCopy);
        }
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
        for (final String confirmationMethod : getConfirmationMethods()) {
            StringUtil.toString(result, "Method", confirmationMethod, indent + 1);
        }
        if (m_KeyInfo != null) {
            try {
                // Printing the public key can fail to resolve; the failure goes to standard error
                // and printing continues.
                result.append("\n" + m_KeyInfo.getPublicKey().toString());
            } catch (KeyResolverException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

}
