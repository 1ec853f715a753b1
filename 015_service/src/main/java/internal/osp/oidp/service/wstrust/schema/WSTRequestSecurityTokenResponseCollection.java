/*
 * Holds a collection of RequestSecurityTokenResponse items under a
 * RequestSecurityTokenResponseCollection element. The MeProvider is not kept in a field; both
 * constructors store it in the security properties under KEY_ME_PROVIDER. getItemFactory reads it
 * back, so every parsed response is built with that provider, the service and the same properties.
 */
package internal.osp.oidp.service.wstrust.schema;

import internal.atlaslite.jcce.xml.w3c.ConfigXmlCollection;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.common.util.PropertiesAdder;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.wstrust.WSTBaseFactory;
import internal.osp.oidp.service.wstrust.WSTConstants;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Collection of Ws-Trust 'RequestSecurityTokenResponse' elements held in a
 * 'RequestSecurityTokenResponseCollection' element.
 */
public class WSTRequestSecurityTokenResponseCollection extends ConfigXmlCollection<WSTRequestSecurityTokenResponse>
{
	private final static String ELMENT_RSTRC = "RequestSecurityTokenResponseCollection";
	/**
	 * Property key for the entry that holds the MeProvider.
	 */
	private static final String KEY_ME_PROVIDER = "WSTRequestSecurityTokenResponseCollection.MeProvider";

	private final NIDPAuthenticationService m_service;
	
	public static XMLBaseFactory<WSTRequestSecurityTokenResponseCollection> getFactory(final MeProvider me,
			final NIDPAuthenticationService service, final Properties securityProperties)
	{
		return (new WSTBaseFactory<WSTRequestSecurityTokenResponseCollection>(ELMENT_RSTRC, service, securityProperties) {
			@Override
			public WSTRequestSecurityTokenResponseCollection newInstance(final Element element)
			{
				return new WSTRequestSecurityTokenResponseCollection(element, me, getService(), getSecurityProperties());
			}
		});
	}
	
	/**
	 * Creates an empty WSTRequestSecurityTokenResponseCollection instance with the Ws-Trust namespace.
	 */
	public WSTRequestSecurityTokenResponseCollection(final MeProvider provider, final NIDPAuthenticationService service,
			final Properties securityProperties)
	{		
		// Adds the provider to the given properties through PropertiesAdder before passing them to
		// the base class.
		super(ELMENT_RSTRC, WSTConstants.WST_NS, new PropertiesAdder(securityProperties).add(KEY_ME_PROVIDER, provider));
		m_service = service;
	}

	private WSTRequestSecurityTokenResponseCollection(final Element element, final MeProvider provider, final NIDPAuthenticationService service,
			final Properties securityProperties)
	{
		super(element, new PropertiesAdder(securityProperties).add(KEY_ME_PROVIDER, provider));
		m_service = service;
	}

	protected NIDPAuthenticationService getService()
	{
		return m_service;
	}
	
	protected XMLBaseFactory<WSTRequestSecurityTokenResponse> getItemFactory()
	{
		// Builds a new response factory on each call, from the provider, service and properties
		// held by this collection.
		return WSTRequestSecurityTokenResponse.getFactory(getMeProvider(), getService(), getSecurityProperties());
	}
	
	protected MeProvider getMeProvider()
	{
		// Returns null when no security properties are set; otherwise returns the stored entry
		// cast back to MeProvider.
		return ((getSecurityProperties() != null) ? ((MeProvider)getSecurityProperties().get(KEY_ME_PROVIDER)) : ((MeProvider)null));
	}
	
	public void addResponse(WSTRequestSecurityTokenResponse response)
	{
		// Adds a response that is already built to the collection's items.
		addValue(response);
	}
}
