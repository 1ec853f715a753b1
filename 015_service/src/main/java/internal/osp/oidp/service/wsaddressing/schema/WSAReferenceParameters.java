/*
 * ReferenceParameters element in the WSA namespace. It is built on XMLBaseWithSub, which handles
 * its sub-elements. WSAEndpointReferenceType reads it through the factory and appends it between
 * Address and Metadata.
 */
package internal.osp.oidp.service.wsaddressing.schema;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseWithSub;
import internal.osp.oidp.service.wsaddressing.WSAConstants;

import org.w3c.dom.Element;

public class WSAReferenceParameters extends XMLBaseWithSub 
{
	///////////////////////////////////////////////////////////////////////////
	// Static Constants
	///////////////////////////////////////////////////////////////////////////

	private static final String ELEMENT_REFERENCEPARAMETERS = "ReferenceParameters";

	///////////////////////////////////////////////////////////////////////////
	// Factory
	///////////////////////////////////////////////////////////////////////////

	private static final XMLBaseFactory<WSAReferenceParameters> FACTORY = new WSABaseFactory<WSAReferenceParameters> (ELEMENT_REFERENCEPARAMETERS)
	{
		@Override
		public WSAReferenceParameters newInstance(Element element)
		{
			return new WSAReferenceParameters(element); 
		}
	};

	public static XMLBaseFactory<WSAReferenceParameters> getFactory()
	{
		return FACTORY;
	}

	///////////////////////////////////////////////////////////////////////////
	// Constructors
	///////////////////////////////////////////////////////////////////////////

	public WSAReferenceParameters(String value)
	{
		// Creates a ReferenceParameters element in the WSA namespace, whose sub-elements are
		// managed by XMLBaseWithSub.
		super(ELEMENT_REFERENCEPARAMETERS, WSAConstants.WSA_NS);
	}

	protected WSAReferenceParameters(Element element)
	{
		// Parsing of the sub-elements is left to XMLBaseWithSub.
		super(element);
	}
}
