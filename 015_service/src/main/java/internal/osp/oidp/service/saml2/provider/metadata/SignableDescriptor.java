package internal.osp.oidp.service.saml2.provider.metadata;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlDSig;
import internal.atlaslite.jcce.xml.w3c.XmlDSigParameters;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.util.Collection;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Trivial stub to hold common functions for SAML2 descriptors which may be
 * signed during {@link #toDocument()}.
 * <p>
 * {@link #toDocument()} ensures descriptors are signed prior to production
 * of the actual document.
 *
 */
public abstract class SignableDescriptor extends SAML2Descriptor {

    /**
     * Inclusive namespaces for common signature support.
     */
    private static final Collection<? extends Namespace> INCLUSIVE_NAMESPACES;

    static {
        // Both the metadata and the signature namespaces are listed so that canonicalization
        // during signing keeps their declarations. The collection is shared by every descriptor,
        // so it must not be modified.
        INCLUSIVE_NAMESPACES = CollectionUtil.finalCollection(
                new Namespace[]{SAML2MetadataConstants.SAML2_NS_MD, XmlDSig.DS_NS});
    }

    /**
     * Signature parameters for metadata signing.
     * <p>
     * This will be non-<code>null</code> if metadata is to be signed.
     */
    private XmlDSigParameters m_sigParams;

    /**
     * Trivial constructor.
     *
     * @param localName
     * @param auSvc
     * @param config
     */
    protected SignableDescriptor(final String localName,
                                 NIDPAuthenticationService auSvc,
                                 Properties config) {
        super(localName, auSvc, config);
    }

    /**
     * Trivial constructor.
     *
     * @param root
     * @param auSvc
     * @param config
     */
    protected SignableDescriptor(final Element root,
                                 NIDPAuthenticationService auSvc,
                                 Properties config) {
        super(root, auSvc, config);
    }

    /**
     * Indicate whether metadata will be signed.
     *
     * @param sigParams
     */
    public void setSignMetadata(XmlDSigParameters sigParams) {
        // Passing null turns signing off. Any non-null value turns it on, and the same object is
        // later handed to sign().
        this.m_sigParams = sigParams;
    }

    /**
     * Whether metadata signing is enabled.
     *
     * @return True if enabled, false otherwise.
     */
    public boolean isSignMetadata() {
        // Signing is driven only by whether parameters are present. There is no separate flag.
        return m_sigParams != null;
    }

    /**
     * All extending descriptors support signing and they all share common
     * namespace settings.
     *
     * @return <code>Collection</code> of inclusive namespaces.
     */
    protected Collection<? extends Namespace> getInclusiveNamespaces() {
        return INCLUSIVE_NAMESPACES;
    }

    /**
     * Declares the signature namespace during element creation when metadata
     * is to be signed.
     *
     * @see SAML2Descriptor#createElement(Document)
     */
    @Override
    public Element createElement(Document parent) {
        final Element el;

        el = super.createElement(parent);

        // A descriptor that already carries a signature is not given the declaration again.
        // Otherwise the signature namespace is declared up front so that the signature added later
        // needs no declaration of its own inside the signed content.
        if (!isSigned() && isSignMetadata()) {
            XMLUtil.declareStickyNamespace(el, XmlDSig.DS_NS);
        }

        return el;
    }

    /**
     * Builds the document and signs it when metadata signing is enabled.
     *
     * @return the generated metadata document.
     */
    public Document toDocument() {

        // The root must be rebuilt and stored before sign() runs, because sign() and
        // appendSignatureElement() both work on getRoot().
        setRoot(append(null));

        // Sign the freshly built root when metadata signing is enabled.
        if (isSignMetadata()) {
            // The signature is added last, so any change made to the root after this point would
            // invalidate it.
            sign(getSigParameters());
        }

        return getRoot().getOwnerDocument();
    }

    /**
     * Override and insert the signature as the first child of the root
     * metadata node.
     */
    @Override
    protected void appendSignatureElement(Element el) {

        Element rt;
        Node ch;

        rt = getRoot();
        // The signature goes first among the root's children, ahead of the descriptor content. On
        // an empty root it simply becomes the only child.
        ch = rt.getFirstChild();

        if (ch != null) {
            rt.insertBefore(el,
                    ch);
        } else {
            rt.appendChild(el);
        }

    }

    /**
     * The signature parameters for use during signing.
     *
     * @return signature parameters, or <code>null</code> if metadata is not
     *         signed.
     */
    protected XmlDSigParameters getSigParameters() {
        return m_sigParams;
    }

}
