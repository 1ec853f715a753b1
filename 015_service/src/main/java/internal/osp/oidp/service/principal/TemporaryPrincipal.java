/*
 * A principal keyed by its GUID that ignores updates and will only merge with another principal of
 * its own kind. Each constructor hands straight to NIDPPrincipal: one builds it from a user
 * identifier, and the others rebuild it from an XML element. getUniqueIdentifier returns the GUID.
 */
package internal.osp.oidp.service.principal;

import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.osp.oidp.service.NIDPAuthenticationService;

import org.w3c.dom.Element;

/**
 * This class represents a principal which is identified by its GUID and never
 * takes updates from another principal. It can only become another
 * TemporaryPrincipal.
 */
public class TemporaryPrincipal extends NIDPPrincipal {
	
	private static final QName QNAME = new QName("tmpr", Namespace.NULL);
	
	public TemporaryPrincipal(NIDPAuthenticationService service, String userIdentifier) {
		// No authentication source ID is passed; the user identifier goes into the GUID position
		// of the base constructor.
		super(service, null, userIdentifier);
	}
	
	public TemporaryPrincipal(NIDPAuthenticationService service, Element node) {
		super(service, node);
	}
	
	public TemporaryPrincipal(NIDPAuthenticationService service, Element node, boolean concise) {
		super(service, node, concise);
	}

	@Override
	public String getUniqueIdentifier() {
		return getGuid();
	}

	@Override
	public boolean update(NIDPPrincipal newContext) {
		return false;
	}

	@Override
	public boolean become(NIDPPrincipal newPrincipal) {
		// Any other principal type, including TransientPrincipal, returns false without reaching
		// the base class.
		if (newPrincipal instanceof TemporaryPrincipal) {
			return super.become(newPrincipal);
		}
		return false;	
	}
	
	@Override
	@Deprecated
	protected QName getDefaultElementName() {
		return QNAME;
	}

}
