/*
 * Package-private base for the factories in this package; it fixes the namespace to WSA_NS, so
 * each subclass supplies only an element name and newInstance.
 */
package internal.osp.oidp.service.wsaddressing.schema;

import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.osp.oidp.service.wsaddressing.WSAConstants;

abstract class WSABaseFactory<T extends XMLBase> extends XMLBaseFactoryImpl<T>
{

	///////////////////////////////////////////////////////////////////////////
	// Constructors
	///////////////////////////////////////////////////////////////////////////

	protected WSABaseFactory(String elementName)
	{
		super(WSAConstants.WSA_NS, elementName);
	}

}
