package internal.osp.oidp.service.saml2.protocol;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.osp.common.xml.w3c.HasSignaturePublicKey;
import internal.osp.common.xml.w3c.XmlDecryptionException;
import internal.osp.common.xml.w3c.XmlSecException;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.saml2.assertion.SAML2Assertion;
import internal.osp.oidp.service.saml2.assertion.SAML2AssertionHolder;
import internal.osp.oidp.service.saml2.assertion.SAML2EncryptedAssertion;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * SAML 2.0 assertion response base protocol message.
 * <p>
 * Contains a subset of common functionality of what all SAML 2.0 assertion response messages implement.
 * </p>
 */
abstract class SAML2AssertionResponseBase
            extends SAML2Response
{
    /**
     * Constructor.
     *
     * @param elementName
     *            the subclass element name
     * @param inResponseTo
     *            the ID of the request this response answers
     * @param destinationSite
     *            the destination site
     * @param providerId
     *            the ID of the destination site
     * @param binding
     *            the binding
     * @param meProvider
     *            the SAML 2.0 Me provider
     * @param service
     *            the service
     * @param securityProperties
     *            the security properties
     */
    protected SAML2AssertionResponseBase(String elementName, String inResponseTo,
                SAML2TrustedProvider destinationSite, String providerId, String binding,
                MeProvider meProvider, NIDPAuthenticationService service, Properties securityProperties)
    {
        super(elementName, inResponseTo, destinationSite, providerId, binding, meProvider, service,
                    securityProperties);
    }

    /**
     * Constructor.
     *
     * @param inResponseTo
     *            the ID of the request this response answers
     * @param destinationSite
     *            the destination site
     * @param providerId
     *            the ID of the destination site
     * @param binding
     *            the binding
     * @param meProvider
     *            the SAML 2.0 Me provider
     * @param service
     *            the service
     * @param securityProperties
     *            the security properties
     */
    protected SAML2AssertionResponseBase(String inResponseTo, SAML2TrustedProvider destinationSite,
                String providerId, String binding, MeProvider meProvider, NIDPAuthenticationService service,
                Properties securityProperties)
    {
        this("Response", inResponseTo, destinationSite, providerId, binding, meProvider, service,
                    securityProperties);
    }

    /**
     * Constructor.
     *
     * @param dominantElement
     *            the source element to map
     * @param meProvider
     *            the SAML 2.0 Me provider
     * @param binding
     *            the binding with which this instance was received
     * @param service
     *            the service
     * @param securityProperties
     *            the security properties
     */
    protected SAML2AssertionResponseBase(Element dominantElement, MeProvider meProvider, String binding,
                NIDPAuthenticationService service, Properties securityProperties)
    {
        super(dominantElement, meProvider, binding, service, securityProperties);
        setAssertionHolders(
                    SAML2AssertionHolder.create(dominantElement, getMeProvider(), getService(),
                                getSecurityProperties()));
    }

    @Override
    protected boolean mustBeSigned() throws XmlSecException
    {
        // An already-signed response always reports that it must be signed, ahead of every other
        // rule.
        if (isSigned())
        {
            return true;
        }
        // Over the artifact binding an unsigned response does not need its own signature.
        if ("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact".equals(getBinding()))
        {
            return false;
        }
        // When POST signing is off, one assertion that is signed or needs signing is enough to
        // skip signing the response; with no such assertion, the response itself must be signed.
        if (!CollectionUtil.isEmpty(getAssertionHolders()) && !getService().getSignPOST())
        {
            for (SAML2AssertionHolder holder : getAssertionHolders())
            {
                final SAML2Assertion assertion = holder.getAssertion();
                if (assertion.isSigned() || assertion.mustBeSigned())
                {
                    return false;
                }
            }
            return true;
        }
        // With no assertions, or with POST signing on, the response must be signed.
        return true;
    }

    /**
     * Get the assertion holders.
     * <p>
     * This collection is <b>unmodifiable</b>. See
     * {@link #addAssertion(SAML2Assertion)}, {@link #addAssertion(SAML2EncryptedAssertion)} for the methods used for
     * assertion support.
     * </p>
     *
     * @return the unmodifiable assertion holders
     */
    protected Collection<? extends SAML2AssertionHolder> getAssertionHolders()
    {
        // Callers get a read-only view; changes go through addAssertion or setAssertionHolders.
        return Collections.unmodifiableCollection(assertions);
    }

    /**
     * Set the assertion holders.
     *
     * @param assertions
     *            the assertion holders
     */
    protected void setAssertionHolders(Collection<? extends SAML2AssertionHolder> assertions)
    {
        // The holders are copied into the internal list, so later changes to the argument do not
        // affect this instance.
        CollectionUtil.copy(this.assertions, assertions);
    }

    /**
     * Add an assertion to the end of the list of assertions.
     *
     * @param assertion
     *            the assertion to add, may be <code>null</code>
     */
    public void addAssertion(SAML2Assertion assertion)
    {
        // Null assertions are ignored silently rather than stored.
        if (assertion != null)
        {
            assertions.add(SAML2AssertionHolder.create(assertion));
        }
    }

    /**
     * Add an encrypted assertion to the end of the list of assertions.
     *
     * @param assertion
     *            the encrypted assertion to add, may be <code>null</code>
     */
    public void addAssertion(SAML2EncryptedAssertion assertion)
    {
        if (assertion != null)
        {
            assertions.add(SAML2AssertionHolder.create(assertion));
        }
    }

    /**
     * Get the first assertion (if any) of the list of assertions.
     *
     * @return the first assertion in the list, if any
     * @throws XmlDecryptionException
     *             if the assertion needed to be decrypted and a decryption error occurred
     */
    public SAML2Assertion getFirstAssertion() throws XmlDecryptionException
    {
        if (getAssertionHolders().isEmpty())
        {
            return null;
        }
        // Calling getAssertion may decrypt the first holder, which is why this method can throw a
        // decryption exception.
        return CollectionUtil.getFirst(getAssertionHolders()).getAssertion();
    }

    /**
     * Determine whether the first assertion is encrypted.
     *
     * @return <code>true</code> if the first assertion is encrypted, otherwise <code>false</code>
     */
    public boolean isFirstAssertionEncrypted()
    {
        // This check reads only the holder's encryption flag and never decrypts.
        return !getAssertionHolders().isEmpty() && CollectionUtil.getFirst(getAssertionHolders()).isEncrypted();
    }

    /**
     * Validate the signatures of all assertions (but not any signature present in the underlying response itself).
     *
     * @param signaturePublicKey
     *            the signature public key
     * @param providerSecurityProperties
     *            the provider security properties
     * @throws XmlSecException
     *             if validation fails
     */
    public void validateAssertions(HasSignaturePublicKey signaturePublicKey, String providerSecurityProperties)
                throws XmlSecException
    {
        for (SAML2AssertionHolder holder : getAssertionHolders())
        {
            // Each assertion is checked against the same key; the response signature itself is not
            // checked here, and the security properties argument is unused.
            holder.getAssertion().validate(signaturePublicKey);
        }
    }

    @Override
    public void validate(ValidationMessages validationMessages)
    {
        try (ValidationMessages messages = validationMessages.pushContext(this))
        {
            super.validate(messages);
            validate(messages, getAssertionHolders());
        }
    }

    @Override
    public Element createElement(Document document)
    {
        final Element parent = super.createElement(document);
        // Assertions are written after the base response elements, in the order they were added.
        append(parent, getAssertionHolders());
        return parent;
    }

    private final Collection<SAML2AssertionHolder> assertions = new ArrayList<>();
}
