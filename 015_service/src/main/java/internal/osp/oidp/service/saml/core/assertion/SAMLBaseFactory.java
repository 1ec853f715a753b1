/*
 * Base for the SAML element factories here. Each factory is bound to a local name in the
 * SAMLConstants namespace and may carry an authentication service and security properties, which
 * subclasses pass into the objects they create.
 */
package internal.osp.oidp.service.saml.core.assertion;

import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.osp.oidp.configuration.protocol.saml1.SAMLConstants;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.util.Properties;

abstract class SAMLBaseFactory<T extends XMLBase> extends XMLBaseFactoryImpl<T>
{
	private final NIDPAuthenticationService m_service;
	private final Properties m_securityProperties;

	protected SAMLBaseFactory(final String localName, final NIDPAuthenticationService service, final Properties securityProperties)
	{
		super(SAMLConstants.SAML_NS, localName);
		m_service = service;
		m_securityProperties = securityProperties;
	}

	/**
	 * Factories for types that need neither value store null for both.
	 */
	protected SAMLBaseFactory(final String localName)
	{
		this(localName, null, null);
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
