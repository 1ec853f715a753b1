/*
 * Concrete EndpointReference element. It gets its Address, ReferenceParameters and Metadata
 * children, and their parsing, writing and validation, from WSAEndpointReferenceType, and adds
 * only the element name and a factory.
 */
package internal.osp.oidp.service.wsaddressing.schema;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;

import org.w3c.dom.Element;

public class WSAEndpointReference extends WSAEndpointReferenceType
{
	///////////////////////////////////////////////////////////////////////////
	// Static Constants
	///////////////////////////////////////////////////////////////////////////

	private static final String ELEMENT_ENDPOINT_REFERENCE = "EndpointReference";

	///////////////////////////////////////////////////////////////////////////
	// Factory
	///////////////////////////////////////////////////////////////////////////

	private static final XMLBaseFactory<WSAEndpointReference> FACTORY = new WSABaseFactory<WSAEndpointReference> (ELEMENT_ENDPOINT_REFERENCE)
	{
		@Override
		public WSAEndpointReference newInstance(Element element)
		{
			return new WSAEndpointReference(element); 
		}
	};

	public static XMLBaseFactory<WSAEndpointReference> getFactory()
	{
		return FACTORY;
	}

	///////////////////////////////////////////////////////////////////////////
	// Constructors
	///////////////////////////////////////////////////////////////////////////

	public WSAEndpointReference()
	{
		// Starts empty, with no Address, ReferenceParameters or Metadata set.
		super(ELEMENT_ENDPOINT_REFERENCE);
	}

	protected WSAEndpointReference(Element element)
	{
		super(element);
	}
}
