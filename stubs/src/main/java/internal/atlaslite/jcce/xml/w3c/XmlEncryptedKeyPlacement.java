// Replaces outside code: the library's placement of the encrypted key relative to encrypted XML, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;

/**
 * Where the EncryptedKey goes: inside the KeyInfo of the EncryptedData, or next to it
 * (referenced by a RetrievalMethod), as SAML's EncryptedAssertion allows.
 */
public enum XmlEncryptedKeyPlacement implements XMLEnum<XmlEncryptedKeyPlacement>
{
	DESCENDANT("descendant"),
	PEER("peer");

	private final String m_xml;

	XmlEncryptedKeyPlacement(String xml)
	{
		m_xml = xml;
	}

	@Override
	public XmlEncryptedKeyPlacement fromXml(String value)
	{
		return XMLEnumImpl.fromXml(value, this);
	}

	@Override
	public String toXml()
	{
		return m_xml;
	}

	@Override
	public XmlEncryptedKeyPlacement[] enumValues()
	{
		return values();
	}
}
