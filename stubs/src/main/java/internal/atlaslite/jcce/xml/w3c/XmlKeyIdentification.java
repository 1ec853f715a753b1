// Replaces outside code: the library's ways to identify the key in an XML signature or encryption, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;

/**
 * What a KeyInfo carries to identify the key.
 */
public enum XmlKeyIdentification implements XMLEnum<XmlKeyIdentification>
{
	/** The usual choice: the X.509 certificate. */
	DEFAULT("default"),
	/** No KeyInfo. */
	NONE("none"),
	/** The X.509 certificate. */
	X509_CERTIFICATE("x509Certificate"),
	/** The issuer name and serial number of the certificate. */
	X509_ISSUER_SERIAL("x509IssuerSerial"),
	/** The public key value. */
	KEY_VALUE("keyValue");

	private final String m_xml;

	XmlKeyIdentification(String xml)
	{
		m_xml = xml;
	}

	@Override
	public XmlKeyIdentification fromXml(String value)
	{
		return XMLEnumImpl.fromXml(value, this);
	}

	@Override
	public String toXml()
	{
		return m_xml;
	}

	@Override
	public XmlKeyIdentification[] enumValues()
	{
		return values();
	}
}
