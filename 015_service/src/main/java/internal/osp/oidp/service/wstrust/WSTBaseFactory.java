/*
 * Base for the WS-Trust element factories. It stores an authentication service and security
 * properties when it is built. Subclass newInstance overrides then read them back and pass them
 * into the objects they create from DOM elements.
 */
package internal.osp.oidp.service.wstrust;

import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.util.Properties;

public abstract class WSTBaseFactory<T extends XMLBase> extends XMLBaseFactoryImpl<T>
{
	private final NIDPAuthenticationService m_service;
	private final Properties m_securityProperties;
	
	protected WSTBaseFactory(final String localName, final NIDPAuthenticationService service, final Properties securityProperties)
	{
		// The namespace defaults to the WS-Trust namespace from WSTConstants.
		this(WSTConstants.WST_NS, localName, service, securityProperties);
	}
	
	protected WSTBaseFactory(final Namespace namespace, final String localName, final NIDPAuthenticationService service, final Properties securityProperties)
	{
		super(namespace, localName);
		m_service = service;
		m_securityProperties = securityProperties;
	}
	
	protected WSTBaseFactory(final String localName)
	{
		// Service and properties both stay null here, so getService and getSecurityProperties
		// return null for factories built this way.
		this(localName, /* service */ null, /* securityProperties */ null);
	}
	
	protected NIDPAuthenticationService getService()
	{
		return m_service;
	}
	
	protected Properties getSecurityProperties()
	{
		return m_securityProperties;
	}	
}
