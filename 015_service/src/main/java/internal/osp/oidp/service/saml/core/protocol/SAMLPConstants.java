package internal.osp.oidp.service.saml.core.protocol;

import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.NamespacePrefix;
import internal.atlaslite.jcce.xml.w3c.NamespaceURI;
import internal.atlaslite.jcce.xml.w3c.QName;

/**
 * SAMLP related constants.
 */
public class SAMLPConstants
{
	/** SAML protocol 1.0 name space URI */
	private static final NamespaceURI	SAMLP_NS_URI		= NamespaceURI.get("urn:oasis:names:tc:SAML:1.0:protocol");

	/** SAML protocol 1.1 name space URI */
	private static final NamespaceURI	SAMLP__11_NS_URI	= NamespaceURI.get("urn:oasis:names:tc:SAML:1.1:protocol");

	/** SAML protocol - recommended name space prefix */
	private static final NamespacePrefix SAMLP_NS_PFX_NO_SEMI = NamespacePrefix.get("samlp");

	/** Namespace object which contains both URI and prefix */
	public static final Namespace		SAMLP_NS			= Namespace.get(SAMLP_NS_URI, SAMLP_NS_PFX_NO_SEMI);

	/** Namespace object with 1.1 name space URI and the same prefix */
	public static final Namespace		SAMLP_11_NS			= Namespace.get(SAMLP__11_NS_URI, SAMLP_NS_PFX_NO_SEMI);

	/** SAML protocol name space declaration as a string */
	public static final String			SAMLP_NS_DECL		= "xmlns:samlp=\"" + SAMLP_NS.getURI().getValue() + "\"";

	/** Opening less than */
	public static final String			OPEN				= "<";

	/** Closing greater than */
	public static final String			CLOSE				= ">";

	/** Opening less than and / */
	public static final String			OPEN_SLASH			= "</";

	/** Ending for a self closing */
	public static final String			CLOSE_SLASH			= "/>";

	/** A single space. */
	public static final String			SPACE				= " ";

	/** Quote used as a begin / end for values. */
	public static final String			QUOTE				= "\"";

	/** Quote used as a begin / end for values. */
	public static final String			EQ_QUOTE			= "=\"";

	/** Quote used as a begin / end for values. */
	public static final String			QUOTE_SPACE			= "\" ";

	/** Quote used as a begin / end for values. */
	public static final String			QUOTE_CLOSE			= "\">";

	/** Quote used as a begin / end for values. */
	public static final String			QUOTE_SLASH_CLOSE	= "\"/>";

	/** zero space quote constant. */
	public static final String			ZERO_SPACE			= "=\"0\" ";

	/** one space quote constant. */
	public static final String			ONE_SPACE			= "=\"1\" ";

	/**
	 * SAMLP status indicating success.
	 */
	public static final String			SAMLP_STATUS_SUCCESS			= "Success";

	/**
	 * SAMLP status indicating a version mismatch.
	 */
	public static final String			SAMLP_STATUS_BADVER			= "VersionMismatch";

	/**
	 * Responder error. The request could not be performed due
	 * to an error on the part of the SAML responder or SAML authority.
	 */
	public static final String			SAMLP_STATUS_ERR_REC		= "Responder";

	/**
	 * Requester error.
	 */
	public static final String			SAMLP_STATUS_ERR_SND		= "Requester";

	/** Status for version high for a request. */
	public static final String			SAMLP_STATUS_VERHIGH		= "RequestVersionTooHigh";

	/** Status for version low for a request. */
	public static final String			SAMLP_STATUS_VERLOW			= "RequestVersionTooLow";

	/** Status for version deprecated for a request. */
	public static final String			SAMLP_STATUS_VERDEP		="RequestVersionDeprecated";

	/**
	 * The requester has exceeded the limit for the number of outstanding
	 * responses pending for the requester.
	 */
	public static final String			SAMLP_STATUS_RESPOVERFLOW	= "TooManyResponses";

	/** The responder has denied the request. */
	public static final String			SAMLP_STATUS_REQDENIED		= "RequestDenied";

	/** Text mapping for SAMLP_STATUS_MSG_ARTIFACT_NOT_FOUND */
	public static final String			SAMLP_STATUS_MSG_ARTIFACT_NOT_FOUND = "Requested artifact not found:";

	/** Text mapping for SAMLP_STATUS_MSG_PARSE_ERROR */
	public static final String			SAMLP_STATUS_MSG_PARSE_ERROR = "Unable to parse the request.";

	/** Text mapping for not-authenticated */
	public static final String			SAMLP_STATUS_MSG_NOT_AUTHENTICATED = "notAuthenticated";

	/** The request element name. */
	public static final String			ELM_SAMLP_REQUEST			= "Request";

	/** The response element name. */
	public static final String			ELM_SAMLP_RESPONSE			= "Response";

	/** The assertion element name for artifact. */
	public static final String			ELM_SAMLP_ASSERTION_ART		= "AssertionArtifact";

	/** The qualified element name for assertion artifact. */
	public static final QName			QNAME_ASSERTION_ART			= new QName(ELM_SAMLP_ASSERTION_ART, SAMLP_NS);

	/**
	 * The authentication request element name.
	 */
	public static final String			ELM_SAMLP_LIB_AUTHNREQUEST	= "AuthnRequest";

	/** The attribute query element name. */
	public static final String			ELM_SAMLP_ATTRQUERY			= "AttributeQuery";

	/** The qualified element name for attribute query. */
	public static final QName			QNAME_ATTRQUERY				= new QName(ELM_SAMLP_ATTRQUERY, SAMLP_NS);

	/** The authorization decision query element name. */
	public static final String			ELM_SAMLP_AUTHQUERY			= "AuthorizationDecisionQuery";

	/** The status element name. */
	public static final String			ELM_SAMLP_STATUS			= "Status";

	/** The status code element name. */
	public static final String			ELM_SAMLP_STATUSCODE		= "StatusCode";

	/** The status message element name. */
	public static final String			ELM_SAMLP_STATUSMSG			= "StatusMessage";

	/** The status detail element name. */
	public static final String			ELM_SAMLP_STATUSDET			= "StatusDetail";

	/** The request ID attribute name. */
	public static final String			ATTR_SAMLP_REQID			= "RequestID";

	/** The major version attribute name. */
	public static final String			ATTR_SAMLP_MAJVER			= "MajorVersion";

	/** The minor version attribute name. */
	public static final String			ATTR_SAMLP_MINVER			= "MinorVersion";

	/** The issue instant attribute name. */
	public static final String			ATTR_SAMLP_IINST			= "IssueInstant";

	/** The response ID attribute name. */
	public static final String			ATTR_SAMLP_RESPID			= "ResponseID";

	/** The in response to attribute name. */
	public static final String			ATTR_SAMLP_INRESPTO			= "InResponseTo";

	/** The recipient ID attribute name. */
	public static final String			ATTR_SAMLP_RECIP			= "Recipient";

	/** The status code value attribute name. */
	public static final String			ATTR_SAMLP_STATVAL			= "Value";

	/** The HTTP request parameter containing the target. */
	public static final String			PARAM_TARGET				= "TARGET";

	/** The HTTP request parameter containing the assertion artifact. */
	public static final String			PARAM_ARTIFACT				= "SAMLart";

	/** The HTTP request parameter containing the SAML response. */
	public static final String			PARAM_RESP					= "SAMLResponse";
}
