/*
 * Holds the text of a WS-Addressing Action element as a single-value XML node. It can be built
 * from a string in the WSA namespace, or read back from a DOM Element through the factory. The
 * value itself is stored and read by ConfigSingleValue.
 */
package internal.osp.oidp.service.wsaddressing.schema;

import internal.atlaslite.jcce.xml.w3c.ConfigSingleValue;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.service.wsaddressing.WSAConstants;

import org.w3c.dom.Element;

public class WSAAction extends ConfigSingleValue
{
	///////////////////////////////////////////////////////////////////////////
	// Static Constants
	///////////////////////////////////////////////////////////////////////////

	private static final String ELEMENT_ACTION = "Action";

	///////////////////////////////////////////////////////////////////////////
	// Factory
	///////////////////////////////////////////////////////////////////////////

	private static final XMLBaseFactory<WSAAction> FACTORY = new WSABaseFactory<WSAAction> (ELEMENT_ACTION)
	{
		@Override
		public WSAAction newInstance(Element element)
		{
			return new WSAAction(element);
		}
	};

	public static XMLBaseFactory<WSAAction> getFactory()
	{
		return FACTORY;
	}

	///////////////////////////////////////////////////////////////////////////
	// Constructors
	///////////////////////////////////////////////////////////////////////////

	public WSAAction(String action)
	{
		// New instances always use the WSA namespace from WSAConstants.
		super(action, ELEMENT_ACTION, WSAConstants.WSA_NS);
	}

	protected WSAAction(Element element)
	{
		super(element);
	}

	///////////////////////////////////////////////////////////////////////////
	// Public Access Methods
	///////////////////////////////////////////////////////////////////////////

	public String getAction()
	{
		// Delegates to the value that ConfigSingleValue stores.
		return getValue();
	}

	public void setAction(String action)
	{
		setValue(action);
	}

	///////////////////////////////////////////////////////////////////////////
	// ConfigSingleValue Implementation/Requirements
	///////////////////////////////////////////////////////////////////////////

	protected String getValueLabel()
	{
		// The label returned for this value is the element name itself.
		return ELEMENT_ACTION;
	}
}
