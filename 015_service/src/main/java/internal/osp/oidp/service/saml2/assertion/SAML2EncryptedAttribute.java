/*
 * Wraps a SAML 2.0 Attribute that travels in encrypted form. A parsed instance comes from an
 * EncryptedAttribute element and keeps a key resolver for decryption. An outgoing instance is
 * built from a plain attribute with the certificate and encryption parameters from a key
 * descriptor. getAttribute decrypts on first use and never throws: on failure it returns whatever
 * attribute is held, possibly null. append encrypts the plain Attribute child after the base
 * element is written.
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
import internal.osp.oidp.service.saml2.SAML2Encryptable;
import internal.osp.oidp.service.saml2.provider.metadata.SAML2KeyDescriptor;

import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class SAML2EncryptedAttribute
		extends SAML2Encryptable
{
	/**
	 * The factory captures only the key resolver; attributes need no MeProvider.
	 */
	public static XMLBaseFactory<SAML2EncryptedAttribute> getFactory(
			final LibraryKeyResolver keyResolver, final NIDPAuthenticationService service,
			final Properties securityProperties)
	{
		return (new SAML2BaseFactory<SAML2EncryptedAttribute>(
				"EncryptedAttribute", service, securityProperties)
		{
			@Override
			public SAML2EncryptedAttribute newInstance(Element element)
			{
				return (new SAML2EncryptedAttribute(element, keyResolver,
						getService(), getSecurityProperties()));
			}
		});
	}

	private SAML2EncryptedAttribute(Element element, LibraryKeyResolver keyResolver,
			NIDPAuthenticationService service, Properties securityProperties)
	{
		// Null is passed where the other encrypted types pass a MeProvider; parse uses only the
		// service and security properties.
		super(element, null, keyResolver, service, securityProperties);
		setEncryptionParameters(null);
	}

	public SAML2EncryptedAttribute(SAML2Attribute attribute,
			HasXmlEncryptionParameters encParams, SAML2KeyDescriptor keyDescriptor,
			String destination, NIDPAuthenticationService service,
			Properties securityProperties)
	{
		super(keyDescriptor.getCertificate(), "EncryptedAttribute",
				SAML2AssertionConstants.SAML_NS, service, securityProperties);
		setAttribute(attribute);
		setEncryptionParameters(getXmlEncParameters(encParams, keyDescriptor));
	}

	/** Parses the attribute from the supplied <tt>Element</tt>.
	 *
	 * @param element Element to parse.
	 */
	protected void parse(Element element)
	{
		setAttribute(newRequiredInstance(element, SAML2Attribute.getFactory(
				getService(), getSecurityProperties())));
	}

	protected XmlEncParameters getEncryptionParameters()
	{
		return (m_encParams);
	}

	protected void setEncryptionParameters(XmlEncParameters encParams)
	{
		// A null argument is replaced by a default XmlEncParameters, so m_encParams is never null.
		m_encParams = (encParams != null ? encParams : new XmlEncParameters());
	}

	public SAML2Attribute getAttribute()
	{
		try
		{
			if (!isDecrypted())
			{
				doDecrypt();
			}
		}
		catch (XmlDecryptionException xde)
		{
			// The decryption error is swallowed, and its stack is logged only in debug mode. The
			// caller just gets m_Attribute, which stays null if nothing was parsed.
			if (getService().getLogging().isDebugMode())
			{
				StackUtil.logThrowable("Error decrypting attribute", xde,
						getService().getLogging());
			}
		}
		return (m_Attribute);
	}

	protected void setAttribute(SAML2Attribute attribute)
	{
		m_Attribute = attribute;
	}

	protected XMLEncryptableObject getEncryptableObject()
	{
		return m_Attribute;
	}

	@Override
	public void validate(ValidationMessages messages)
	{
		try (ValidationMessages m = messages.pushContext(this))
		{
			super.validate(m);
			// getAttribute may attempt decryption here. Because it does not throw, a failed
			// decryption that leaves no attribute shows up only as this error.
			if (getAttribute() == null)
			{
				m.addError("Missing attribute.");
			}
			validate(m, getAttribute());
		}
	}

	@Override
	public Element append(Node parent)
	{
		Element element = super.append(parent);
		// The plain Attribute child is encrypted if present; otherwise the element is returned as
		// written.
		Element attribute = XMLUtil.getChildElementNS(element,
				getNamespace(), "Attribute");
		if (attribute != null)
		{
			appendEncryption(attribute, getEncryptionParameters());
		}
		return (element);
	}

	private XmlEncParameters m_encParams;
	private SAML2Attribute m_Attribute;
}
