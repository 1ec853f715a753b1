package internal.osp.oidp.service.wsfed;

import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.NamespacePrefix;
import internal.atlaslite.jcce.xml.w3c.NamespaceURI;

/**
 * Shared names for WS-Federation query parameters, actions, namespaces and authentication-context
 * URIs.
 */
public class WSFedConstants {

    /**
     * The name space string
     */
    static final public String WSFED = "wsfed";

	//Parameter Constants as defined in WS-Federation
	public static final String PARM_WA = "wa";                      //Request: action
	/**
	 * These names are compared against request parameters, so their spelling must match what peers
	 * send exactly.
	 */
	public static final String PARM_WREPLY = "wreply";              //Request: reply address
	public static final String PARM_WRES = "wres";                  //Response: Identity security token
	public static final String PARM_WCTX = "wctx";                  //Request: opaque data
	public static final String PARM_WP = "wp";                      //Request: policy
	public static final String PARM_WCT = "wct";                    //Request/Response: Request/Response timestamp
	public static final String PARM_WFED = "wfed";                  //Reqeust: Pseudonym
	public static final String PARM_WTREALM = "wtrealm";            //Request/Response: realm name.
	public static final String PARM_WFRESH = "wfresh";              //Request: max age of parm_wres that a destination accepts.
	public static final String PARM_WAUTH = "wauth";                //Request: requested auth policy
	public static final String PARM_WREQ = "wreq";                  //Request: requested security token type
	public static final String PARM_WHR = "whr";                    //Request: potential home realm identifier
	public static final String PARM_WREQPTR = "wreqptr";            //Request: pointer to wreq
	public static final String PARM_WRESULT = "wresult";            //Response: response for wreq
	public static final String PARM_WRESULTPTR = "wresultptr";      //Response: pointer to parm_wresult
	public static final String PARM_WPSEUDO = "wpseudo";            //Response: encrypted private personal identifier
	public static final String PARM_WPSEUDOPTR = "wpseudoptr";      //Response: pointer to parm_wpseudo
	/**
	 * The constant name says WATTR, but the parameter value is "wpattr"; callers use the value as
	 * written here.
	 */
	public static final String PARM_WATTR = "wpattr";               //Request/Response: attribute request/response
	public static final String PARM_WATTRPTR = "wpattrptr";         //Request/Response: pointer to parm_wattr
	
	//Array of parameters that shall be persisted in session
	public static final String[] PARAMS_TOPERSIST_IN_SESSION = {PARM_WA, PARM_WREPLY, PARM_WRES, PARM_WCTX, PARM_WP, PARM_WCT, PARM_WFED, 
		PARM_WTREALM, PARM_WFRESH, PARM_WAUTH, PARM_WREQ, PARM_WHR, PARM_WREQPTR, PARM_WRESULT, PARM_WRESULTPTR, PARM_WPSEUDO,
		PARM_WPSEUDOPTR, PARM_WATTR, PARM_WATTRPTR};
	
    //for Internal use
    public static final String PARM_LOREPLY = "loreply";
    
	//WS Actions as defined in WS-Federation
    public static final String ACTION_SIGNIN = "wsignin1.0";
    /**
     * Sign-out and sign-out cleanup are separate action values; code that checks wa needs both.
     */
    public static final String ACTION_SIGNOUT = "wsignout1.0";
    public static final String ACTION_SIGNOUT10 = "wsignoutcleanup1.0";
    public static final String ACTION_ATTRREQ = "wattr1.0";
    /**
     * The constant name is spelled PSUEDO, while its value is "wpseudo1.0".
     */
    public static final String ACTION_PSUEDO = "wpseudo1.0";
    
	//WS Elements
    public static final String ELM_AUTHNREQUEST = "AuthnRequest";
    
    /**
     * The default prefix
     */
    private static final NamespacePrefix WSFED_NS_PFX = NamespacePrefix.DEFAULT;

    /**
     * The name space URI
     */
    private static final NamespaceURI WSFED_NS_URI = NamespaceURI.get("urn:novell:wsfed");

    /**
     * The name space
     */
    public static final Namespace WSFED_NS = Namespace.get(WSFED_NS_URI, WSFED_NS_PFX);
    
    /**
     * The metadata prefix
     */
    private static final NamespacePrefix WF_NS_PFX_MD = NamespacePrefix.get("wfmd");

    /**
     * The metadata URI
     */
    private static final NamespaceURI WF_NS_URI = NamespaceURI.get("urn:novell:wsfed:metadata");

    /**
     * The metadata namespace
     */
    public static final Namespace WF_NS_MD = Namespace.get(WF_NS_URI, WF_NS_PFX_MD);
    
    //Tag Names
    public static final String TAG_WFDESCRIPTOR             = "WSFedDescriptor";
    /**
     * The metadata attribute for the provider is named "ID", not "ProviderID".
     */
    public static final String ATTR_PROVIDERID              = "ID";
    public static final String ATTR_SINGLESIGNONURL         = "Endpoint";
    public static final String ATTR_SINGLELOGOUTURL         = "sloUrl";
    
     /*Authentication Context Classes to be used by different WS-Fed components*/
    
    public static final String AUTHN_CONTEXT_HARDWARE_TOKEN = "http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/hardwaretoken";

    public static final String AUTHN_CONTEXT_KERBEROS = "http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/kerberos";
    
    /**
     * This is the common prefix of the other authentication-method URIs, ending with a slash.
     */
    public static final String AUTHN_CONTEXT_WIF = "http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/";

    public static final String AUTHN_CONTEXT_PASSWORD = "http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/password";

    public static final String AUTHN_CONTEXT_PGP = "http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/pgp";
    
    public static final String AUTHN_CONTEXT_PASSWORD_SSL = "http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/secureremotepassword";

    /**
     * This value is compared exactly against an incoming URI.
     */
    public static final String AUTHN_CONTEXT_DIGSIG = "http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/signature";

    public static final String AUTHN_CONTEXT_SMARTCARD = "http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/smartcard";
    
    public static final String AUTHN_CONTEXT_SMARTCARDPKI = "http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/smartcardpki";
    
    public static final String AUTHN_CONTEXT_SPKI = "http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/spki";

    public static final String AUTHN_CONTEXT_TLS = "http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/tlsclient";

    public static final String AUTHN_CONTEXT_UNSPECIFIED = "http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/unspecified";
    
    public static final String AUTHN_CONTEXT_WINDOWS = "http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/windows";
    
    public static final String AUTHN_CONTEXT_X509 = "http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/x509";

    public static final String AUTHN_CONTEXT_XKMS = "http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/xkms";
    
}
