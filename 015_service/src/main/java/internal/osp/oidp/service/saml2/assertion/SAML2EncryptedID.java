/*
 * Wraps a SAML 2.0 NameID that travels in encrypted form. A parsed instance holds the key resolver
 * and MeProvider for decryption. An outgoing instance is built from a name identifier with the
 * certificate and parameters from a key descriptor. getIdentifier decrypts on first call and
 * rethrows failures wrapped. validate and buildString read the identifier only once isDecrypted is
 * true, so neither of them starts decryption. append encrypts the plain NameID child after the
 * base element is written.
 */
package internal.osp.oidp.service.saml2.assertion;

import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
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

public class SAML2EncryptedID
		extends SAML2Encryptable
{
	/**
	 * Each call returns a new factory that captures the key resolver and MeProvider for the
	 * parsing constructor.
	 */
	public static XMLBaseFactory<SAML2EncryptedID> getFactory(
			final LibraryKeyResolver keyResolver, final MeProvider me,
			final NIDPAuthenticationService service, final Properties securityProperties)
	{
		return (new SAML2BaseFactory<SAML2EncryptedID>("EncryptedID", service,
				securityProperties)
		{
			@Override
			public SAML2EncryptedID newInstance(Element element)
			{
				return (new SAML2EncryptedID(element, keyResolver, me, getService(),
						getSecurityProperties()));
			}
		});
	}

	private SAML2EncryptedID(Element element, LibraryKeyResolver keyResolver,
			MeProvider me, NIDPAuthenticationService service,
			Properties securityProperties)
	{
		super(element, me, keyResolver, service, securityProperties);
		setEncryptionParameters(null);
	}

	public SAML2EncryptedID(SAML2NameIDType nameID,
			HasXmlEncryptionParameters encParams, SAML2KeyDescriptor keyDescriptor,
			String destination, NIDPAuthenticationService service,
			Properties securityProperties)
	{
		super(keyDescriptor.getCertificate(), "EncryptedID",
				SAML2AssertionConstants.SAML_NS, service, securityProperties);
		setIdentifier(nameID);
		setEncryptionParameters(getXmlEncParameters(encParams, keyDescriptor));
	}

	/** Parses the name identifier from the supplied <tt>Element</tt>.
	 *
	 * @param element Element to parse.
	 */
	protected void parse(Element element)
	{
		// The child is read with the SAML2NameID factory but stored as the wider SAML2NameIDType.
		setIdentifier(newRequiredInstance(element, SAML2NameID.getFactory(getMeProvider())));
	}

	public SAML2NameIDType getIdentifier()
			throws XmlDecryptionException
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
			// The failure is logged and rethrown wrapped, so callers must handle
			// XmlDecryptionException.
			StackUtil.logThrowable("Error decrypting NameID", xde,
					getService().getLogging());
			throw(new XmlDecryptionException("Error decrypting NameID", xde));
		}
		return (m_NameIdentifier);
	}

	protected void setIdentifier( SAML2NameIDType nameIdentifier)
	{
		m_NameIdentifier = nameIdentifier;
	}

	protected XMLEncryptableObject getEncryptableObject()
	{
		return (m_NameIdentifier);
	}

	protected XmlEncParameters getEncryptionParameters()
	{
		return (m_encParams);
	}

	protected void setEncryptionParameters(XmlEncParameters encParams)
	{
		// A null argument becomes a default XmlEncParameters, so m_encParams is never null.
		m_encParams = (encParams != null ? encParams : new XmlEncParameters());
	}

	@Override
	public void validate(ValidationMessages messages)
	{
		try (ValidationMessages m = messages.pushContext(this))
		{
			super.validate(m);
			// An instance that has not been decrypted is checked only by the base validation. Its
			// identifier is left alone so that validation does not force decryption.
			if (isDecrypted())
			{
				try
				{
					if (getIdentifier() == null)
					{
						m.addError("No NameID");
					}
					validate(m, getIdentifier());
				}
				catch (XmlDecryptionException xde)
				{
					m.addError("Error decrypting NameID");
				}
			}
		}
	}

	@Override
	public Element append(Node parent)
	{
		Element element = super.append(parent);
		// The plain NameID child is encrypted if present; otherwise the element is returned as
		// written.
		Element nameID = XMLUtil.getChildElementNS(element,
				getNamespace(), "NameID");
		if (nameID != null)
		{
			appendEncryption(nameID, getEncryptionParameters());
		}
		return (element);
	}

	@Override
	public StringBuilder buildString(StringBuilder builder, int indent)
	{
		builder = super.buildString(builder, indent);
		// The encryption parameters are always printed; the identifier is printed only after
		// decryption.
		StringUtil.toString(builder, getEncryptionParameters(), indent + 1);
		if (isDecrypted())
		{
			try
			{
				StringUtil.toString(builder, getIdentifier(), indent + 1);
			}
			catch (XmlDecryptionException xde)
			{
				/* can't get it, skip it */
			}
		}
		else
		{
			// Before decryption, only whether an encryptable object is held is reported, never its
			// content.
			StringUtil.toString(builder, "Encrypted identifier",
					(getEncryptableObject() != null ? "present" : "not present"), indent + 1);
		}
		return (builder);
	}

	private XmlEncParameters m_encParams;
	private SAML2NameIDType m_NameIdentifier;
}
