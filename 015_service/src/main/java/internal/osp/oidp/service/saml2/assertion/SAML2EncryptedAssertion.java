/*
 * Wraps a SAML 2.0 Assertion that travels in encrypted form. A parsed instance comes from an
 * EncryptedAssertion element and holds the key resolver and MeProvider needed for decryption and
 * re-parsing. An outgoing instance is built from a plain assertion plus the recipient certificate
 * and encryption parameters taken from a key descriptor. getAssertion decrypts on first use, and
 * parse then fills in the assertion and links it back to this wrapper. append encrypts the plain
 * Assertion child after the base class has written the element.
 */
package internal.osp.oidp.service.saml2.assertion;

import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLEncryptableObject;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlEncParameters;
import internal.osp.common.xml.w3c.LibraryKeyResolver;
import internal.osp.common.xml.w3c.XmlDecryptionException;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.HasXmlEncryptionParameters;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.saml2.SAML2Encryptable;
import internal.osp.oidp.service.saml2.provider.metadata.SAML2KeyDescriptor;

import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SAML2EncryptedAssertion extends SAML2Encryptable
{
	/**
	 * Each call builds a new factory that captures the key resolver and MeProvider. The parsing
	 * constructor needs both, and the base factory holds only the service and security properties.
	 */
	public static XMLBaseFactory<SAML2EncryptedAssertion> getFactory(
			final LibraryKeyResolver keyResolver, final MeProvider me,
			final NIDPAuthenticationService service, final Properties securityProperties)
	{
		return (new SAML2BaseFactory<SAML2EncryptedAssertion>(
				"EncryptedAssertion", service, securityProperties)
		{
			@Override
			public SAML2EncryptedAssertion newInstance(Element element)
			{
				return (new SAML2EncryptedAssertion(element, keyResolver, me, getService(),
						getSecurityProperties()));
			}
		});
	}

	private SAML2EncryptedAssertion(Element element, LibraryKeyResolver keyResolver,
			MeProvider me, NIDPAuthenticationService service,
			Properties securityProperties)
	{
		super(element, me, keyResolver, service, securityProperties);
		// Parsed instances get default parameters; these only matter when append encrypts.
		setEncryptionParameters(null);
	}

	public SAML2EncryptedAssertion(SAML2Assertion assertion,
			HasXmlEncryptionParameters encParams, SAML2KeyDescriptor keyDescriptor,
			String destination, NIDPAuthenticationService service,
			Properties securityProperties)
	{
		super(keyDescriptor.getCertificate(), "EncryptedAssertion",
				SAML2AssertionConstants.SAML_NS, service, securityProperties);
		setAssertion(assertion);
		// The key descriptor supplies the certificate for the base class and, together with
		// encParams, the parameters used later by append.
		setEncryptionParameters(getXmlEncParameters(encParams, keyDescriptor));
	}

	/** Parses the assertion from the supplied <tt>Element</tt>.
	 *
	 * @param element Element to parse.
	 */
	protected void parse(Element element)
	{
		// The null check below guards the result before setFromEncrypted links the assertion back
		// to this wrapper.
		setAssertion(newRequiredInstance(element, SAML2Assertion.getFactory(
				getMeProvider(), getService(), getSecurityProperties())));
		if (m_Assertion != null)
		{
			m_Assertion.setFromEncrypted(this);
		}
	}

	protected XmlEncParameters getEncryptionParameters()
	{
		return (m_encParams);
	}

	protected void setEncryptionParameters(XmlEncParameters encParams)
	{
		// Keeps m_encParams non-null by replacing a null argument with a default XmlEncParameters.
		m_encParams = (encParams != null ? encParams : new XmlEncParameters());
	}

	protected void setAssertion(SAML2Assertion assertion)
	{
		m_Assertion = assertion;
	}

	public SAML2Assertion getAssertion()
			throws XmlDecryptionException
	{
		try
		{
			// Decryption runs only while isDecrypted is false; later calls return the stored
			// assertion.
			if (!isDecrypted())
			{
				doDecrypt();
			}
		}
		catch (XmlDecryptionException xde)
		{
			// The failure is logged with its stack and then rethrown wrapped, so every caller must
			// handle XmlDecryptionException.
			StackUtil.logThrowable("Error decrypting assertion", xde,
					getService().getLogging());
			throw(new XmlDecryptionException("Error decrypting assertion", xde));
		}
		return (m_Assertion);
	}

	protected XMLEncryptableObject getEncryptableObject()
	{
		return m_Assertion;
	}

	@Override
	public void validate(ValidationMessages messages)
	{
		try (ValidationMessages m = messages.pushContext(this))
		{
			super.validate(m);
			try
			{
				// This call may trigger decryption. A failure becomes a validation error here
				// instead of escaping validate.
				if (getAssertion() == null)
				{
					m.addError("Missing Assertion");
				}
				else
				{
					validate(m, getAssertion());
				}
			}
			catch (XmlDecryptionException xde)
			{
				m.addError("Unable to validate assertion: " + xde.getMessage());
			}
		}
	}

	@Override
	public Element append(Node parent)
	{
		Element element = super.append(parent);
		// The plain Assertion child is looked up in this element's namespace and encrypted. If it
		// is absent, the element is returned unchanged.
		Element assertion = XMLUtil.getChildElementNS(element,
				getNamespace(), "Assertion");
		if (assertion != null)
		{
			appendEncryption(assertion, getEncryptionParameters());
		}
		return (element);
	}

	private XmlEncParameters m_encParams;
	private SAML2Assertion m_Assertion;
}
