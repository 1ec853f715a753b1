/*
 * FaultTo element of the endpoint-reference type. Its Address, ReferenceParameters and Metadata
 * handling come from WSAEndpointReferenceType, and this class adds the element name and a factory
 * that parses a DOM Element into an instance.
 */
package internal.osp.oidp.service.wsaddressing.schema;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;

import org.w3c.dom.Element;

public class WSAFaultTo extends WSAEndpointReferenceType
{
	///////////////////////////////////////////////////////////////////////////
	// Static Constants
	///////////////////////////////////////////////////////////////////////////

	private static final String ELEMENT_FAULTTO = "FaultTo";

	///////////////////////////////////////////////////////////////////////////
	// Factory
	///////////////////////////////////////////////////////////////////////////

	private static final XMLBaseFactory <WSAFaultTo> FACTORY = new WSABaseFactory<WSAFaultTo> (ELEMENT_FAULTTO)
	{
		@Override
		public WSAFaultTo newInstance(Element element)
		{
			return new WSAFaultTo(element); 
		}
	};

	public static XMLBaseFactory<WSAFaultTo> getFactory()
	{
		return FACTORY;
	}

	///////////////////////////////////////////////////////////////////////////
	// Constructors
	///////////////////////////////////////////////////////////////////////////

	public WSAFaultTo(String value)
	{
		super(ELEMENT_FAULTTO);
	}

	/**
	 * Parsing the children is done by the base-class constructor.
	 */
	protected WSAFaultTo(Element element)
	{
		super(element);
	}
}
