/*
 * Holds the WS-Trust namespace, built from a fixed URI and the prefix "wst", plus the local names
 * of WS-Trust elements.
 */
package internal.osp.oidp.service.wstrust;

import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.NamespacePrefix;
import internal.atlaslite.jcce.xml.w3c.NamespaceURI;

/**
 * Common WS-Trust Constants.
 */
public class WSTConstants
{
	//is it better to derive all wstrust namespace from SOAP envelope ?
	private static final NamespacePrefix WST_NS_PFX = NamespacePrefix.get("wst");
	
	private static final NamespaceURI WST_NS_URI = NamespaceURI.get("http://schemas.xmlsoap.org/ws/2005/02/trust");
	
	/**
	 * Default namespace for WSTBaseFactory and for the WS-Trust elements this package's classes
	 * create empty.
	 */
	public static final Namespace WST_NS = Namespace.get(WST_NS_URI, WST_NS_PFX);

	/**
	 * Local name used by WSTRequestedSecurityToken and its factory.
	 */
	public static final String ELM_RSTd = "RequestedSecurityToken";
	
	public static final String ELM_APPLIESTO = "AppliesTo";
	
	public static final String ELM_LIFETIME = "Lifetime";
	
	public static final String ELM_KEYTYPE = "KeyType";

	public static final String ELM_REQUESTDISPLAYTOKEN = "RequestDisplayToken";
	
	public static final String ELM_RSTRCOLLECTION = "RequestSecurityTokenResponseCollection";
	
}
