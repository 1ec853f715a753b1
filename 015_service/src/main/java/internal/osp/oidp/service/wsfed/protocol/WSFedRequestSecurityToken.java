/*
 * Parses a WS-Trust RequestSecurityToken element into a WS-Federation token request, or creates an
 * empty request. getFactory returns a factory bound to the element name, service and security
 * properties. That factory's newInstance passes the element and the captured local provider to the
 * private constructor, so the factory is the only route to a parsed instance.
 */
package internal.osp.oidp.service.wsfed.protocol;

import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.wstrust.WSTBaseFactory;
import internal.osp.oidp.service.wstrust.schema.WSTRequestSecurityToken;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * WSFed RequestSecurityToken
 */
public final class WSFedRequestSecurityToken extends WSTRequestSecurityToken {
  	
	private static final String ELEMENT_RST = "RequestSecurityToken";

	/**
	 * @return the localized abstract factory to create this specific class instance
	 */
	public static XMLBaseFactory<WSFedRequestSecurityToken> getFactory(final MeProvider
			meProvider, final NIDPAuthenticationService service, 
			final Properties securityProperties) {
		return new WSTBaseFactory<WSFedRequestSecurityToken>(ELEMENT_RST, 
				service, securityProperties) {
			@Override
			public WSFedRequestSecurityToken newInstance(Element element) {
				// meProvider is captured from getFactory's argument, while the service and
				// properties are read back from the factory itself.
				return new WSFedRequestSecurityToken(element, meProvider, getService(),
						getSecurityProperties());
			}
		};
	}
	
	/**
	 * Creates an empty token request.
	 * @param securityProp
	 */
	public WSFedRequestSecurityToken(Properties securityProp) {
		// Creates a request from the security properties alone, with no element, provider or
		// service.
		super(securityProp);
	}
	
	/**
	 * @param rsti
	 * @param meProvider
	 * @param service
	 * @param securityProps
	 */
	private WSFedRequestSecurityToken(Element rsti, MeProvider meProvider, 
			NIDPAuthenticationService service, Properties securityProps) {
		super(rsti, meProvider, service, securityProps);
	}

}
