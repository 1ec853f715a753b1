/*
 * Principal for users found in a file source, built either from a service, a source id and a user
 * id, or from an XML element. It never accepts updates from another principal, uses its GUID as
 * the unique identifier and renders empty HTML.
 */
package internal.osp.oidp.service.source.file;

import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.principal.NIDPPrincipal;

import org.w3c.dom.Element;

public class FilePrincipal extends NIDPPrincipal
{
	/**
	 * Default element name used when this principal is written as XML.
	 */
	private static final QName QNAME = new QName("flpr", Namespace.NULL);
	
	public FilePrincipal(NIDPAuthenticationService service, String authenticationSourceId, String userId)
	{
		super(service, authenticationSourceId, userId);
	}

	public FilePrincipal(NIDPAuthenticationService service, Element elem) 
	{
		super(service, elem);
	}

	public FilePrincipal(NIDPAuthenticationService service, Element elem, boolean concise) 
	{
		super(service, elem, concise);
	}

	@Override
	public boolean update(NIDPPrincipal principal)
	{
		return false;
	}

	@Override
	public String getUniqueIdentifier()
	{
		return this.getGuid();
	}

	@Override
	@Deprecated
	protected QName getDefaultElementName()
	{
		return QNAME;
	}

	public String toHTML()
	{
		return "";
	}
}
