package internal.osp.oidp.service.saml.core.assertion;

import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class <code>SAMLSubjectLocality</code> represents a reference to the behaviors of the
 * assertion subject.
 */
public class SAMLSubjectLocality extends XMLBase {

    // DEFINITIONS =========================================================================

    /** Factory method. */
    private static final XMLBaseFactory<SAMLSubjectLocality> FACTORY = new SAMLBaseFactory<SAMLSubjectLocality>("SubjectLocality") {
        // Builds a SubjectLocality from a parsed element.
        public SAMLSubjectLocality newInstance(final Element element) {
            return new SAMLSubjectLocality(element);
        }
    };

    // STATIC INITIALIZATION ===============================================================

    /**
     * Factory instance to create instances of this class.
     * @return The factory.
     */
    public static XMLBaseFactory<SAMLSubjectLocality> getFactory() {
        return FACTORY;
    }

    // STATE MANAGEMENT ====================================================================

    /** The internet protocol address.  Optional. */
    String m_ipAddress;

    /** The DNS name of the subject.  Optional. */
    String m_dnsAddress;

    // INITIALIZATION ======================================================================

    /** Create new SubjectLocality XML fragment. */
    public SAMLSubjectLocality() {
        super("SubjectLocality", SAMLAssertionConstants.SAML_NS);
    }

    /**
     * Create new SAMLSubjectLocality instance initialized from an infoset.
     * @param subjectLocalityNode The infoset to base this instance on.
     */
    protected SAMLSubjectLocality(final Element subjectLocalityNode) {
        super(subjectLocalityNode);
        // Both addresses are optional unqualified attributes.
        setIPAddress(XMLUtil.getAttributeNS(subjectLocalityNode, Namespace.NULL, "IPAddress"));
        setDNSAddress(XMLUtil.getAttributeNS(subjectLocalityNode, Namespace.NULL, "DNSAddress"));
    }

    // ACCESSORS & MUTATORS ================================================================

    /**
     * The internet protocol address.  Optional.
     * @return The internet protocol address.  Optional.
     */
    public String getIPAddress() {
        return m_ipAddress;
    }

    /**
     * The DNS name of the subject.  Optional.
     * @return The DNS name of the subject.  Optional.
     */
    public String getDNSAddress() {
        return m_dnsAddress;
    }

    /**
     * The internet protocol address.  Optional.
     * @param ipAddress The internet protocol address.  Optional.
     */
    public void setIPAddress(final String ipAddress) {
        m_ipAddress = ipAddress;
    }

    /**
     * The DNS name of the subject.  Optional.
     * @param dnsAddress The DNS name of the subject.  Optional.
     */
    public void setDNSAddress(final String dnsAddress) {
        m_dnsAddress = dnsAddress;
    }

    // PRODUCTION SUPPORT ==================================================================

    /**
     * Append an XML fragment to the element being constructed.
     * @param infoset The XML fragment to add to the parent element.
     * @return The appended infoset or null if nothing was appended.
     */
    public Element append(final Node infoset) {
        // When neither address passes the length check, nothing is appended and null is returned,
        // so no empty SubjectLocality element appears.
        if (wantToAppend()) {
            return super.append(infoset);
        } else {
            return null;
        }
    }

    /**
     * Create element instance.
     * @param ownerDocument The DOM document instance to use to create elements or fragments.
     * @return Production XML fragments that are copies are generally replaceable with the
     * instance from which they were constructed.
     */
    public Element createElement(final Document ownerDocument) {
        final Element infoset = super.createElement(ownerDocument);
        // Only values longer than one character are written, so an empty string or a single
        // character counts as absent.
        if ((getIPAddress() != null) && (getIPAddress().length() > 1)) {
            XMLUtil.setAttributeNS(infoset, Namespace.NULL, "IPAddress", getIPAddress());
        }
        if ((getDNSAddress() != null) && (getDNSAddress().length() > 1)) {
            XMLUtil.setAttributeNS(infoset, Namespace.NULL, "DNSAddress", getDNSAddress());
        }
        return infoset;
    }

    /**
     * Check if the attributes we have, should be appended.
     * @return <code>true</code> if either address is longer than one character, otherwise <code>false</code>.
     */
    private boolean wantToAppend() {
        // Uses the same length rule as createElement, so an appended element always carries at
        // least one attribute.
        return (((getIPAddress() != null) && (getIPAddress().length() > 1))
               || ((getDNSAddress() != null) && (getDNSAddress().length() > 1)));
    }


}
