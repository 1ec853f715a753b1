/*
 * Holds the text of a WS-Addressing Address element as a single-value XML node.
 * WSAEndpointReferenceType reads it from a parsed element through this factory and writes it back
 * out as a child.
 */
package internal.osp.oidp.service.wsaddressing.schema;

import internal.atlaslite.jcce.xml.w3c.ConfigSingleValue;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.service.wsaddressing.WSAConstants;

import org.w3c.dom.Element;

public class WSAAddress extends ConfigSingleValue
{
	///////////////////////////////////////////////////////////////////////////
	// Static Constants
	///////////////////////////////////////////////////////////////////////////

	private static final String ELEMENT_ADDRESS = "Address";

	///////////////////////////////////////////////////////////////////////////
	// Factory
	///////////////////////////////////////////////////////////////////////////

	private static final XMLBaseFactory<WSAAddress> FACTORY = new WSABaseFactory<WSAAddress> (ELEMENT_ADDRESS)
	{
		@Override
		public WSAAddress newInstance(Element element)
		{
			return new WSAAddress(element);
		}
	};

	public static XMLBaseFactory<WSAAddress> getFactory()
	{
		return FACTORY;
	}

	///////////////////////////////////////////////////////////////////////////
	// Constructors
	///////////////////////////////////////////////////////////////////////////

	public WSAAddress(String address)
	{
		// Creates an Address element in the WSA namespace that carries the given text.
		super(address, ELEMENT_ADDRESS, WSAConstants.WSA_NS);
	}

	protected WSAAddress(Element element)
	{
		super(element);
	}

	///////////////////////////////////////////////////////////////////////////
	// Public Access Methods
	///////////////////////////////////////////////////////////////////////////

	public String getAddress()
	{
		// Delegates to the value that ConfigSingleValue stores.
		return getValue();
	}

	public void setAddress(String address)
	{
		setValue(address);
	}

	///////////////////////////////////////////////////////////////////////////
	// ConfigSingleValue Implementation/Requirements
	///////////////////////////////////////////////////////////////////////////

	protected String getValueLabel()
	{
		// The label returned for this value is the element name itself.
		return ELEMENT_ADDRESS;
	}
}
