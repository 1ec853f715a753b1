package internal.osp.oidp.service.saml2.assertion;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.validation.HasValidation;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.CanAppend;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.common.xml.w3c.LibraryKeyResolver;
import internal.osp.common.xml.w3c.XmlDecryptionException;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds one assertion of a message, either plain or encrypted, in the order it appears.
 */
public class SAML2AssertionHolder
    implements CanAppend, HasValidation
{
    /** Plain assertion, <code>null</code> for an encrypted one. */
    private final SAML2Assertion m_assertion;

    /** Encrypted assertion, <code>null</code> for a plain one. */
    private final SAML2EncryptedAssertion m_encryptedAssertion;

    /**
     * The create methods always pass exactly one non-null assertion. isEncrypted, getHeld and
     * append all depend on that.
     */
    private SAML2AssertionHolder(final SAML2Assertion assertion, final SAML2EncryptedAssertion encryptedAssertion)
    {
        m_assertion = assertion;
        m_encryptedAssertion = encryptedAssertion;
    }

    /**
     * Creates a holder of a plain assertion.
     *
     * @param assertion the assertion
     * @return the holder
     */
    public static SAML2AssertionHolder create(final SAML2Assertion assertion)
    {
        return new SAML2AssertionHolder(assertion, null);
    }

    /**
     * Creates a holder of an encrypted assertion.
     *
     * @param assertion the encrypted assertion
     * @return the holder
     */
    public static SAML2AssertionHolder create(final SAML2EncryptedAssertion assertion)
    {
        return new SAML2AssertionHolder(null, assertion);
    }

    /**
     * Reads the Assertion and EncryptedAssertion children of an element, in document order.
     *
     * @param parent the element holding the assertions
     * @param meProvider the local provider
     * @param service the service
     * @param securityProperties the security properties (also giving the key resolver that decrypts)
     * @return the holders, possibly empty
     */
    public static Collection<SAML2AssertionHolder> create(final Element parent, final MeProvider meProvider,
                                                          final NIDPAuthenticationService service,
                                                          final Properties securityProperties)
    {
        final Collection<SAML2AssertionHolder> holders = new ArrayList<>();
        // A null parent gives an empty collection, not an exception.
        if (parent == null)
        {
            return holders;
        }
        final XMLBaseFactory<SAML2Assertion> plain = SAML2Assertion.getFactory(meProvider, service, securityProperties);
        // The key resolver that decrypts is read from the security properties under this fixed
        // key.
        final XMLBaseFactory<SAML2EncryptedAssertion> encrypted = SAML2EncryptedAssertion.getFactory(
                (LibraryKeyResolver) securityProperties.get("internal.osp.framework.library-key-resolver"),
                meProvider, service, securityProperties);
        // Children of any other kind are skipped. Each child is tested as plain first, and holders
        // keep document order.
        for (final Element child : XMLUtil.getChildElements(parent))
        {
            if (plain.matches(child))
            {
                holders.add(create(plain.newInstance(child)));
            }
            else if (encrypted.matches(child))
            {
                holders.add(create(encrypted.newInstance(child)));
            }
        }
        return holders;
    }

    /**
     * @return <code>true</code> if the assertion is encrypted
     */
    public boolean isEncrypted()
    {
        return m_encryptedAssertion != null;
    }

    /**
     * Gets the assertion, decrypting it on first use when it is encrypted.
     *
     * @return the assertion
     * @throws XmlDecryptionException if the assertion cannot be decrypted
     */
    public SAML2Assertion getAssertion()
        throws XmlDecryptionException
    {
        // For an encrypted holder this may throw XmlDecryptionException, even when only the plain
        // form is wanted.
        return isEncrypted() ? m_encryptedAssertion.getAssertion() : m_assertion;
    }

    /**
     * Validation goes to whichever object is held. An encrypted assertion is validated in its
     * encrypted form, without decrypting it.
     */
    private HasValidation getHeld()
    {
        return isEncrypted() ? m_encryptedAssertion : m_assertion;
    }

    /**
     * Appends the assertion, signed when it must be: a plain one in place, an encrypted one in a
     * document of its own before it is encrypted.
     */
    @Override
    public Element append(final Node parent)
    {
        try
        {
            if (isEncrypted())
            {
                // This must run before the append below. It writes the inner assertion into a
                // document of its own, so it is complete before encryption.
                m_encryptedAssertion.getAssertion().toDocument(null);
                return m_encryptedAssertion.append(parent);
            }
            m_assertion.toDocument(parent);
        }
        catch (CoreException ex)
        {
            // The checked CoreException is wrapped because append declares no checked exceptions.
            throw new IllegalStateException("Unable to write the assertion", ex);
        }
        return m_assertion.getRoot();
    }

    @Override
    public String getValidationName()
    {
        return getHeld().getValidationName();
    }

    @Override
    public void validate(final ValidationMessages messages)
    {
        getHeld().validate(messages);
    }

    @Override
    public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> items)
    {
        return getHeld().getValidationItems(items);
    }
}
