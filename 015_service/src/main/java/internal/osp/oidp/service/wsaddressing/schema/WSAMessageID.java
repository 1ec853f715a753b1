/*
 * Holds the text of a WS-Addressing MessageID element as a single-value XML node. It can be built
 * from a string in the WSA namespace, or read from a DOM Element through the factory. Unlike
 * Action and Address, it does not override getValueLabel, so the label comes from
 * ConfigSingleValue.
 */
package internal.osp.oidp.service.wsaddressing.schema;

import internal.atlaslite.jcce.xml.w3c.ConfigSingleValue;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.service.wsaddressing.WSAConstants;

import org.w3c.dom.Element;

public class WSAMessageID extends ConfigSingleValue
{
	///////////////////////////////////////////////////////////////////////////
	// Static Constants
	///////////////////////////////////////////////////////////////////////////

	private static final String ELEMENT_MESSAGEID = "MessageID";

	///////////////////////////////////////////////////////////////////////////
	// Factory
	///////////////////////////////////////////////////////////////////////////

	private static final XMLBaseFactory<WSAMessageID> FACTORY = new WSABaseFactory<WSAMessageID> (ELEMENT_MESSAGEID)
	{
		@Override
		public WSAMessageID newInstance(Element element)
		{
			return new WSAMessageID(element);
		}
	};

	public static XMLBaseFactory<WSAMessageID> getFactory()
	{
		return FACTORY;
	}

	///////////////////////////////////////////////////////////////////////////
	// Constructors
	///////////////////////////////////////////////////////////////////////////

	public WSAMessageID(String messageId)
	{
		// Creates a MessageID element in the WSA namespace that carries the given identifier text.
		super(messageId, ELEMENT_MESSAGEID, WSAConstants.WSA_NS);
	}

	protected WSAMessageID(Element element)
	{
		super(element);
	}

	///////////////////////////////////////////////////////////////////////////
	// Public Access Methods
	///////////////////////////////////////////////////////////////////////////

	public String getMessageID()
	{
		// Delegates to the value that ConfigSingleValue stores.
		return getValue();
	}

	public void setMessageID(String messageId)
	{
		setValue(messageId);
	}
}
