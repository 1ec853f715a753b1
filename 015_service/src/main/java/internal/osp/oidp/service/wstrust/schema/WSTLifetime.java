package internal.osp.oidp.service.wstrust.schema;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.service.wssecurity.schema.WSSEUTimeStampType;
import internal.osp.oidp.service.wstrust.WSTBaseFactory;
import internal.osp.oidp.service.wstrust.WSTConstants;

import org.w3c.dom.Element;

/**
 * A XMLBase derived class for the Ws-Trust 'Lifetime' Element.
 * <p>
 * <B>Documentation Reference:</B>
 * Ws-Trust Specification <br>
 */
public class WSTLifetime extends WSSEUTimeStampType
{
	/**
	 * Same local name as WSTConstants.ELM_LIFETIME.
	 */
	private static final String ELEMENT_LIFETIME = "Lifetime";

	/**
	 * Shared static factory; it builds with no service or properties.
	 */
	private final static XMLBaseFactory<WSTLifetime> FACTORY = new WSTBaseFactory<WSTLifetime>(ELEMENT_LIFETIME)
	{
		@Override public WSTLifetime newInstance(final Element element)
		{
			return (new WSTLifetime(element));
		}
	};

	public static XMLBaseFactory<WSTLifetime> getFactory()
	{
		return (FACTORY);
	}

	/**
	 * Initializes a WSTLifetime instance.
	 */
	public WSTLifetime()
	{
		// Timestamp content and its handling come from WSSEUTimeStampType; this class only fixes
		// the element name and the WS-Trust namespace.
		super(ELEMENT_LIFETIME,WSTConstants.WST_NS);
	}

	/**
	 * Initializes a WSTLifetime instance from an XML element.
	 * 
	 * @param e XML element
	 */
	protected WSTLifetime(Element e)
	{
		super(e);
	}
}
