/*
 * From element of the endpoint-reference type. Its Address, ReferenceParameters and Metadata
 * handling come from WSAEndpointReferenceType, and this class adds the element name and a factory
 * that parses a DOM Element into an instance.
 */
package internal.osp.oidp.service.wsaddressing.schema;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;

import org.w3c.dom.Element;

public class WSAFrom extends WSAEndpointReferenceType
{
	///////////////////////////////////////////////////////////////////////////
	// Static Constants
	///////////////////////////////////////////////////////////////////////////

	private static final String ELEMENT_FROM = "From";

	///////////////////////////////////////////////////////////////////////////
	// Factory
	///////////////////////////////////////////////////////////////////////////

	private static final XMLBaseFactory<WSAFrom> FACTORY = new WSABaseFactory<WSAFrom> (ELEMENT_FROM)
	{
		@Override
		public WSAFrom newInstance(Element element)
		{
			return new WSAFrom(element); 
		}
	};

	public static XMLBaseFactory<WSAFrom> getFactory()
	{
		return FACTORY;
	}

	///////////////////////////////////////////////////////////////////////////
	// Constructors
	///////////////////////////////////////////////////////////////////////////

	public WSAFrom(String value)
	{
		super(ELEMENT_FROM);
	}

	/**
	 * Parsing the children is done by the base-class constructor.
	 */
	protected WSAFrom(Element element)
	{
		super(element);
	}
}
