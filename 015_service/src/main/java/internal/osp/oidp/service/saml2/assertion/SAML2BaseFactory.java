/*
 * Base factory for the SAML2 assertion types: it fixes the SAML namespace and the element's local
 * name for the base factory implementation, and keeps an optional authentication service and
 * security properties. Anonymous subclasses build instances in newInstance and may read those
 * values through the getters.
 */
package internal.osp.oidp.service.saml2.assertion;

import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.util.Properties;

abstract class SAML2BaseFactory<T extends XMLBase> extends XMLBaseFactoryImpl<T>
{
	protected SAML2BaseFactory( final String localName, final NIDPAuthenticationService service, final Properties securityProperties )
	{
		super( SAML2AssertionConstants.SAML_NS, localName );

		m_service = service;
		m_securityProperties = securityProperties;
	}

	/**
	 * Both the service and the security properties are null for factories made this way.
	 */
	protected SAML2BaseFactory( final String localName )
	{
		this( localName, null, null );
	}

	protected NIDPAuthenticationService getService()
	{
		return m_service;
	}

	protected Properties getSecurityProperties()
	{
		return m_securityProperties;
	}

	private final NIDPAuthenticationService m_service;
	private final Properties m_securityProperties;
}
