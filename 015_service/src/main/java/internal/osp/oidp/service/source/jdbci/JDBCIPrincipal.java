package internal.osp.oidp.service.source.jdbci;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.principal.NIDPPrincipal;

import org.w3c.dom.Element;

/**
 * A principal/identity for a user from a JDBC data source. 
 */
public class JDBCIPrincipal extends NIDPPrincipal {
	/**
	 * Qualified XML name for the element used the persist this principal to
	 * an XML artifact.
	 */
	private static final QName QNAME = new QName("jcpr", Namespace.NULL); //$NON-NLS-1$
	
	/**
	 * Constructor.
	 * 
	 * Initialize a new JDBC principal from its source and unique identifiers.
	 * @param service The service this identity/principal is for
	 * @param sourceId The unique identifier of the authentication source for this
	 * identity/principal.
	 * @param principalUniqueId The unique identifier of the identity/principal for
	 * the authentication source it belongs to.
	 */
	public JDBCIPrincipal(NIDPAuthenticationService service, String sourceId,String principalUniqueId) {
		super(service, sourceId, principalUniqueId);
	}


	/**
	 * Constructor.
	 * 
	 * Initialize a new JDBC principal from an xml element
	 * @param service The service this identity/principal is for
	 * @param element The XML element to load the identity/principal from.
	 */
	public JDBCIPrincipal(NIDPAuthenticationService service,Element element){
		super(service, element);
	}

	/**
	 * Constructor.
	 * 
	 * Initialize a new JDBC principal from an xml element
	 * @param service The service this identity/principal is for
	 * @param element The XML element to load the identity/principal from.
	 * @param concise Selects the concise XML form; passed on to the superclass.
	 */
	public JDBCIPrincipal(NIDPAuthenticationService service, Element element,boolean concise) {
		super(service, element, concise);
	}

	/**
	 * Updating from another principal is not supported. This always returns false, and the
	 * principal is left unchanged.
	 */
	@Override
	public boolean update(NIDPPrincipal srcPrincipal) {
		//TODO implement delta update
		return false;
	}

	/**
	 * The unique identifier, the DN and the GUID of a JDBC principal are all the same value.
	 */
	@Override
	public String getUniqueIdentifier() {
		return getGuid();
	}

	/**
	 * Gets the DN for this JDBC user, which is its GUID.
	 * @return the DN of this user.
	 */
	public String getDN(){
		return getGuid();
	}
	
	@Deprecated
	@Override
	protected QName getDefaultElementName(){
		return QNAME;
	}

	@Override
	public StringBuilder buildString(StringBuilder builder, int indentLevel) {
		builder = super.buildString(builder, indentLevel);
		// The DN is appended one indent level below the base principal's output.
		StringUtil.toString(builder,"DN",getDN(),indentLevel+1);//$NON-NLS-1$
		return builder;
	}
}
