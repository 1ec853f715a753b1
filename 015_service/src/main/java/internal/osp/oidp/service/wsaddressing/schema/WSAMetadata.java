/*
 * Metadata element in the WSA namespace. It is built on XMLBaseWithSub, which handles its
 * sub-elements. WSAEndpointReferenceType reads it through the factory and appends it as the last
 * child.
 */
package internal.osp.oidp.service.wsaddressing.schema;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseWithSub;
import internal.osp.oidp.service.wsaddressing.WSAConstants;

import org.w3c.dom.Element;

public class WSAMetadata extends XMLBaseWithSub 
{
	///////////////////////////////////////////////////////////////////////////
	// Static Constants
	///////////////////////////////////////////////////////////////////////////

	private static final String ELEMENT_METADATA = "Metadata";

	///////////////////////////////////////////////////////////////////////////
	// Factory
	///////////////////////////////////////////////////////////////////////////

	private static final XMLBaseFactory<WSAMetadata> FACTORY = new WSABaseFactory<WSAMetadata> (ELEMENT_METADATA)
	{
		@Override
		public WSAMetadata newInstance(Element element)
		{
			return new WSAMetadata(element); 
		}
	};

	public static XMLBaseFactory<WSAMetadata> getFactory()
	{
		return FACTORY;
	}

	///////////////////////////////////////////////////////////////////////////
	// Constructors
	///////////////////////////////////////////////////////////////////////////

	public WSAMetadata(String value)
	{
		// Creates a Metadata element in the WSA namespace, whose sub-elements are managed by
		// XMLBaseWithSub.
		super(ELEMENT_METADATA, WSAConstants.WSA_NS);
	}

	protected WSAMetadata(Element element)
	{
		super(element);
	}
}
