package internal.osp.oidp.service.saml2.protocol;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.NamespacePrefix;
import internal.atlaslite.jcce.xml.w3c.NamespaceURI;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.common.xml.w3c.HasSignaturePublicKey;
import internal.osp.common.xml.w3c.XmlDecryptionException;
import internal.osp.oidp.configuration.protocol.saml2.SAML2PConstants;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.saml2.assertion.SAML2Assertion;
import internal.osp.oidp.service.saml2.assertion.SAML2AssertionConstants;
import internal.osp.oidp.service.saml2.assertion.SAML2AssertionHolder;
import internal.osp.oidp.service.saml2.assertion.SAML2EncryptedAssertion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Token wrapper holding SAML assertions, plain or encrypted, each kept in a SAML2AssertionHolder.
 */
public class SAML2TokenResponse
    extends XMLBase
{
    /**
     * The Token element is written under the namespace prefix "ps".
     */
    private static final NamespacePrefix NS_PFX = NamespacePrefix.get("ps");
    private static final NamespaceURI    NS_URI = NamespaceURI.get("abc");
    private static final Namespace       NS     = Namespace.get(NS_URI, NS_PFX);

    private static final String TAG_NAME = "Token";

    /** The identity service. */
    private final NIDPAuthenticationService m_service;

    /** The list of assertions. */
    private final Collection<SAML2AssertionHolder> m_Assertions = new ArrayList<>();

    public SAML2TokenResponse(NIDPAuthenticationService service,
                              Properties securityProperties)
    {
        super(TAG_NAME, NS, securityProperties);
        m_service = service;
    }

    private SAML2TokenResponse(Element element, MeProvider meProvider, NIDPAuthenticationService service, Properties securityProperties)
    {
        super(element, securityProperties);
        m_service = service;
        // Assertions are read from the element's children with this instance's service and
        // security properties, so the service field must be set before this line.
        setAssertions(SAML2AssertionHolder.create(element, meProvider, getService(), getSecurityProperties()));
    }

    protected NIDPAuthenticationService getService()
    {
        return m_service;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Assertions
    ///////////////////////////////////////////////////////////////////////////

    /**
     * @return the list of assertions.
     */
    protected Collection<? extends SAML2AssertionHolder> getAssertions()
    {
        // Callers get a read-only view; changes go through setAssertions and addAssertion.
        return Collections.unmodifiableCollection(m_Assertions);
    }

    /**
     * Sets the list of assertions.
     *
     * @param assertions The list of assertions.
     */
    protected void setAssertions(Collection<? extends SAML2AssertionHolder> assertions)
    {
        // The result of mixing copied and existing entries depends on CollectionUtil.copy.
        CollectionUtil.copy(m_Assertions, assertions);
    }

    /**
     * Add an assertion.
     *
     * @param assertion The assertion to add.
     */
    public void addAssertion(SAML2Assertion assertion)
    {
        // Null assertions are silently ignored, so the list never holds an entry for a null.
        if (assertion != null)
        {
            m_Assertions.add(SAML2AssertionHolder.create(assertion));
        }
    }

    /**
     * Add an assertion.
     *
     * @param assertion The assertion to add.
     */
    public void addAssertion(SAML2EncryptedAssertion assertion)
    {
        if (assertion != null)
        {
            m_Assertions.add(SAML2AssertionHolder.create(assertion));
        }
    }

    /**
     * Returns null when there are no assertions; otherwise only the first in insertion order,
     * which may need decryption and so can throw XmlDecryptionException.
     */
    public SAML2Assertion getFirstAssertion()
        throws XmlDecryptionException
    {
        if (getAssertions().isEmpty())
        {
            return null;
        }

        // Any further assertions are ignored here.
        return getAssertions().iterator().next().getAssertion();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Validation
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Validates the child object.
     *
     * @see internal.atlaslite.jcce.validation.Validatable#validate(internal.atlaslite.jcce.validation.ValidationMessages)
     */
    @Override
    public void validate(ValidationMessages messages)
    {
        try (ValidationMessages context = messages.pushContext(this))
        {
            super.validate(context);

            validate(context, getAssertions());
        }
    }

    /**
     * Validates the assertions in an assertion holder.
     *
     * @param providerKey  The public key of the assertion provider.
     * @param issuerFormat The issuer format; not used.
     *
     * @throws Exception if an error occurred while validating the assertions.
     */
    public void validateAssertions(HasSignaturePublicKey providerKey, String issuerFormat)
        throws Exception
    {
        // Every assertion is checked against the same provider key; the first failure throws and
        // skips the rest. issuerFormat is not used.
        for (SAML2AssertionHolder holder : getAssertions())
        {
            holder.getAssertion().validate(providerKey);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // XMLBase
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Creates the element, declares the SAML namespaces and adds the assertions.
     *
     * @see internal.atlaslite.jcce.xml.w3c.XMLBase#createElement(org.w3c.dom.Document)
     */
    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);

        // The protocol and assertion namespaces are declared on the Token element so the appended
        // assertions can use them from there.
        XMLUtil.declareNamespace(element, SAML2PConstants.SAMLP_NS);
        XMLUtil.declareNamespace(element, SAML2AssertionConstants.SAML_NS);

        append(element, getAssertions());

        return element;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Conversions
    // - XML string
    // - XML document
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Converts this token to an XML document string.
     *
     * @return The document string.
     *
     * @throws Exception if an error occurred while converting to a document string.
     */
    public String toDocumentString()
        throws Exception
    {
        return XMLUtil.documentToString(toDocument());
    }

    /**
     * Converts this token to an XML document.
     *
     * @return The document.
     *
     * @throws Exception if an error occurred while converting to a document.
     */
    public Document toDocument()
        throws Exception
    {
        // Passing null asks append for a new owner document instead of attaching to an existing
        // tree.
        return toDocument(null);
    }

    /**
     * Appends this token to a DOM tree.
     *
     * @param document The parent element.
     *
     * @return The owner document of the appended Token element.
     *
     * @throws Exception if an error occurred while converting to a document.
     */
    public Document toDocument(Element document)
        throws Exception
    {
        // The result is the owner document of the parent passed in, not a new document, when a
        // parent is given.
        return append(document).getOwnerDocument();
    }
}
