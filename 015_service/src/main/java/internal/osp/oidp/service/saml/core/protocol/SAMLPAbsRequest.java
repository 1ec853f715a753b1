package internal.osp.oidp.service.saml.core.protocol;

import internal.atlaslite.jcce.xml.exception.XmlDateInvalidException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.saml.core.assertion.SAMLAssertionConstants;

import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents the base SAML request element. It stores the RequestID, so that
 * the responses can match with them and the request can ensure the response is
 * the one it expected.
 * 
 */
public abstract class SAMLPAbsRequest extends SAMLPMessage {
	

	/**
	 * Optional; when null, createElement sets the RespondWith attribute from this value as given.
	 */
	private String m_respondWith;

	/**
	 * @param respondWith the respondWith to set
	 */
	public void setRespondWith(String respondWith) {
		m_respondWith = respondWith;
	}

	public String getRequestID() {
		return getMessageId();
	}

	public String getRespondWith() {
		return m_respondWith;
	}
	
	/**
	 * Build a request from its definition
	 * 
	 * @param definition request definition
	 * @param localName local name of the request element
	 * @param baseNamespace namespace base to use
	 * @param securityProperties properties to use
	 * @throws XmlDateInvalidException 
	 */
	protected SAMLPAbsRequest(final Map<? extends String, ? extends String> definition, final String localName, final Namespace baseNamespace,
	        final NIDPAuthenticationService service, final Properties securityProperties) throws XmlDateInvalidException {
		
		// store original definition
		super(definition, definition.get("RequestID"), localName, baseNamespace, service, securityProperties);
		// The request ID comes from the "RequestID" key of the definition and becomes the message
		// id.
		setRespondWith(definition.get("RespondWith"));
	}
	
	/**
	 * Build a new SAML request.
	 * @param majorVersion
	 * @param minorVersion
	 * @param localName
	 * @param baseNamespace
	 */
	protected SAMLPAbsRequest(final int majorVersion, final int minorVersion, final String localName, final Namespace baseNamespace,
	        final NIDPAuthenticationService service, final Properties securityProperties) {
		super(majorVersion, minorVersion, localName, baseNamespace, service, securityProperties);
	}
	
	/**
	 * Build a new SAML request.
	 * @param messageId
	 * @param majorVersion
	 * @param minorVersion
	 * @param localName
	 * @param baseNamespace
	 */
	protected SAMLPAbsRequest(final String messageId, final int majorVersion, final int minorVersion,
	        final String localName, final Namespace baseNamespace, final NIDPAuthenticationService service,
	        final Properties securityProperties) {
		super(messageId, majorVersion, minorVersion, localName, baseNamespace, service, securityProperties);
	}
	
	/**
	 * Build a new SAML request.
	 * @param requestID
	 * @param majorVersion
	 * @param minorVersion
	 * @param issueInstant
	 * @param respondWith
	 * @param localName
	 * @param baseNamespace 
	 */
	protected SAMLPAbsRequest(final String requestID, final int majorVersion, final int minorVersion, final long issueInstant,
			final String respondWith, final String localName, final Namespace baseNamespace, final NIDPAuthenticationService service,
			final Properties securityProperties) {
		super(requestID, majorVersion, minorVersion, issueInstant, localName, baseNamespace, service, securityProperties);
		setRespondWith(respondWith);
	}

	/**
	 * Build a new SAML request.
	 * 
	 * @param requestId
	 *            request id
	 * @param localName  local name of the request element
	 */
	protected SAMLPAbsRequest(final String requestId, final String localName, final Namespace baseNamespace, final NIDPAuthenticationService service,
	        final Properties securityProperties) {
		super(requestId, localName, baseNamespace, service, securityProperties);
	}

	protected SAMLPAbsRequest(final Element request, final NIDPAuthenticationService service,
	        final Properties securityProperties) {
		super(request, service, securityProperties);
		// RespondWith is read in the SAMLP namespace, matching how createElement writes it.
		setRespondWith(XMLUtil.getNS(request, SAMLPConstants.SAMLP_NS, "RespondWith"));
	}

	@Override
	public String getIdAttrName() {
	    // SAML 1.x requests identify themselves with RequestID, whereas responses use ResponseID.
	    return "RequestID";
	}

	@Override
	public Element createElement(final Document root) {
		Element requestElem = super.createElement(root);
		// Both the assertion and protocol namespaces are declared on the request root so child
		// elements can use either prefix.
		XMLUtil.declareNamespace(requestElem, SAMLAssertionConstants.SAML_NS);
		XMLUtil.declareNamespace(requestElem, SAMLPConstants.SAMLP_NS);
		XMLUtil.setNS(requestElem, SAMLPConstants.SAMLP_NS, "RespondWith", getRespondWith()); 
		return requestElem;
	}
}
