package internal.osp.oidp.service.principal;

import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.osp.oidp.service.NIDPAuthenticationService;

import org.w3c.dom.Element;

/**
 * This class represents a principal which is identified by its GUID and never
 * takes updates from another principal.
 * 
 * See also: {@link TemporaryPrincipal}
 */
public class TransientPrincipal extends NIDPPrincipal {
	
	private static final QName QNAME = new QName("trpr", Namespace.NULL);
	
	public TransientPrincipal(NIDPAuthenticationService service, String authSourceId, String guid) {
		// The authentication source ID and GUID go straight to the base constructor.
		super(service, authSourceId, guid);
	}
	
	public TransientPrincipal(NIDPAuthenticationService service, Element node) {
		super(service, node);
	}
	
	public TransientPrincipal(NIDPAuthenticationService service, Element node, boolean concise) {
		super(service, node, concise);
	}

	@Override
	public String getUniqueIdentifier() {
		// Identity is the GUID alone, not the user identifier or display name.
		return getGuid();
	}

	@Override
	public boolean update(NIDPPrincipal newContext) {
		// Always refuses updates; unlike TemporaryPrincipal, become is inherited unchanged.
		return false;
	}
	
	@Override
	@Deprecated
	protected QName getDefaultElementName() {
		return QNAME;
	}

}
