package internal.osp.oidp.service.source.oauth2;

import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.principal.NIDPPrincipal;

import org.w3c.dom.Element;

/**
 * The principal for OAuth 2.0 clients.  This is very simplistic as it only supports the
 * setting and getting of the user name.
 *
 */
public class OAuth2ClientPrincipal extends NIDPPrincipal {

	//
	//  Constants
	//

	private static final QName QNAME = new QName("o2cpr", Namespace.NULL);

	/**
	 * Create an OAuth2ClientPrincipal.
	 *
	 * @param service The NIDPAuthenticationService instance being used.
	 * @param sourceId the source id for the authentication source creating this instance.
	 * @param userName The unique name value (unique to the authentication source).
	 */
	public OAuth2ClientPrincipal(NIDPAuthenticationService service, String sourceId, String userName) {
		// The user name doubles as the unique identifier, so it must be the client id that
		// getApplication expects.
		super(service, sourceId, userName);
		setUserName(userName);
	}

	/**
	 * Create a OAuth2ClientPrincipal from its native encoding in an Element.
	 *
	 * @param service The NIDPAuthenticationService instance being used.
	 * @param element The XML element.
	 */
	public OAuth2ClientPrincipal(NIDPAuthenticationService service, Element element) {
		super(service, element);
	}

	/**
	 * Create a OAuth2ClientPrincipal from its native encoding in an Element.
	 *
	 * @param service The NIDPAuthenticationService instance being used.
	 * @param element The XML element.
	 * @param concise Selects the concise XML form; passed on to the superclass.
	 */
	public OAuth2ClientPrincipal(NIDPAuthenticationService service, Element element, boolean concise) {
		super(service, element, concise);
	}

	@Override
	@Deprecated
	protected QName getDefaultElementName() {
		return QNAME;
	}

	@Override		// NIDPPrincipal
	public boolean update(NIDPPrincipal principal) {
		// Always reports no change, so merging another principal's data into this one never
		// happens.
		return false;
	}

	@Override	// NIDPPrincipal
	public String getUniqueIdentifier() {
		return getUserName();
	}
}
