// Replaces outside code: internal.atlaslite.jcce.delivery.OctetStringElement, written from its callers.
package internal.atlaslite.jcce.delivery;

import java.util.Arrays;

/**
 * A record that is a string of octets, e.g. one encoded syslog message.
 */
public class OctetStringElement implements HasToOctetString
{
	/** Makes elements from stored octets. */
	public static final ElementFactory<OctetStringElement> FACTORY = new ElementFactory<OctetStringElement>()
	{
		@Override
		public Class<OctetStringElement> getElementClass()
		{
			return OctetStringElement.class;
		}

		@Override
		public OctetStringElement newElement(byte[] octets)
		{
			return new OctetStringElement(octets);
		}
	};

	private final byte[] m_octets;

	public OctetStringElement(byte[] octets)
	{
		m_octets = octets.clone();
	}

	@Override
	public byte[] toOctetString()
	{
		return m_octets.clone();
	}

	public int length()
	{
		return m_octets.length;
	}

	@Override
	public boolean equals(Object obj)
	{
		return (obj instanceof OctetStringElement) && Arrays.equals(m_octets, ((OctetStringElement) obj).m_octets);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(m_octets);
	}
}
