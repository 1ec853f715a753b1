package internal.osp.oidp.service.saml.core.protocol;

import internal.atlaslite.jcce.util.RandomUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLDateTime;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.io.IOException;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Provides the base infrastructure for an SAML response.
 * 
 * 
 */
public abstract class SAMLPAbsResponse extends SAMLPMessage {

	/** The ID of the request */
	private String m_inResponseTo;
	/** The status */
	private SAMLPStatus m_status;
	/** Holds the recipient */
	private String m_recipient;

	/**
	 * Base constructor.
	 * 
	 * @param localName
	 *            local name of the response element
	 */
	protected SAMLPAbsResponse(final int majorVersion, final int minorVersion, final String localName, final Namespace baseNamespace, final NIDPAuthenticationService service, final Properties securityProperties) {
		// New responses always get a fresh random id and the current UTC issue instant, and start
		// with an empty status.
		super(RandomUtil.generateId(true), majorVersion, minorVersion, localName, baseNamespace, service, securityProperties);
		setIssueInstant(XMLDateTime.getUTCNow().getTime());
		setStatus(new SAMLPStatus());
	}

	/**
	 * Abstract base response that serves as the source for all responses and
	 * provides conversion functions to string.
	 * 
	 * @param response
	 *            response element
	 * @param securityProperties properties describing the security context to use
	 */
	protected SAMLPAbsResponse(final Element response, final NIDPAuthenticationService service, final Properties securityProperties) {
		super(response, service, securityProperties);
		setInResponseTo(XMLUtil.getAttributeNS(response, Namespace.NULL, "InResponseTo"));
		setRecipient(XMLUtil.getAttributeNS(response, Namespace.NULL, "Recipient"));
		// A parsed response must contain a Status element, as the factory lookup is a required
		// instance.
		setStatus(newRequiredInstance(response, SAMLPStatus.getFactory()));
	}
	
	/**
	 * Set the ID of the request this responds to
	 * 
	 * @param inResponseTo request ID
	 */
	public void setInResponseTo(String inResponseTo) {
		m_inResponseTo = inResponseTo;
	}

	/**
	 * Set the recipient of this response
	 * 
	 * @param recipient recipient's address
	 */
	public void setRecipient(String recipient) {
		m_recipient = recipient;
	}

	/**
	 * Get the ID of this response
	 * 
	 * @return ID of this response
	 */
	public String getResponseID() {
		return getMessageId();
	}

	/**
	 * Get the ID of the request this responds to
	 * 
	 * @return request ID
	 */
	public String getInResponseTo() {
		return m_inResponseTo;
	}

	/**
	 * Get an address of who received this response.
	 * 
	 * @return Recipient's address
	 */
	public String getRecipient() {
		return m_recipient;
	}

	/**
	 * Set the status for this message
	 * 
	 * @param status status of the message
	 */
	public void setStatus(SAMLPStatus status) {
		m_status = status;
	}

	/**
	 * Check if the request has a status object otherwise it is in failed state
	 * 
	 * @return true if a status object is set
	 */
	public boolean hasStatus() {
		return m_status != null;
	}

	/**
	 * Get the current status object
	 * 
	 * @return status object
	 */
	public SAMLPStatus getStatus() {
		return m_status;
	}
	
	@Override
	public String getIdAttrName() {
	    return "ResponseID";
	}

    @Override
    public void validate(ValidationMessages messages) {
        try (ValidationMessages ctx = messages.pushContext(this)) {
            super.validate(ctx);
            
            // A missing status is reported as an error, and validation still continues to the
            // status check below.
            if (getStatus() == null) ctx.addError("Missing status.");
            validate(ctx, getStatus());
        }        
    }

    @Override
	public Element createElement(final Document root) {
		Element response = super.createElement(root);
		XMLUtil.setAttributeNS(response, Namespace.NULL, "InResponseTo", getInResponseTo());
		XMLUtil.setAttributeNS(response, Namespace.NULL, "Recipient", getRecipient());
		// The status is appended after the attributes, so it is the response's child element.
		append(response, getStatus());
		return response;
	}

	@Override
	public StringBuilder buildString(StringBuilder builder, int pad) {
		StringBuilder finalBuilder = super.buildString(builder, pad);
		StringUtil.toString(finalBuilder, "In response to", getInResponseTo(), pad + 1);
		StringUtil.toString(finalBuilder, "Recipient", getRecipient(), pad + 1);
		StringUtil.toString(finalBuilder, getStatus(), pad + 1);
		return finalBuilder;
	}

	/**
	 * Append proper attributes for SAML response.
	 * 
	 * This will append attributes like: ResponseID InResponseTo IssueInstant
	 * Version
	 * 
	 * @param message
	 *            message to append to
	 * @param inResponseTo
	 *            id of the request that is in response to
	 * @param recipient
	 *            recipient of the response, or null
	 * @param version
	 *            minor version
	 * @throws IOException
	 *             issue with appending content
	 */
	protected static void appendAttributes(final StringBuilder message, final String inResponseTo, final String recipient, final int version) throws IOException {
		// create id
		String id = RandomUtil.generateId(false);

		// add namespace declaration
		message.append(SAMLPConstants.SAMLP_NS_DECL + " ");

		// Major version is fixed at 1; only the minor version varies. For example, version 1 gives
		// MajorVersion="1" MinorVersion="1".
		message.append("MajorVersion=\"1\" ");
		message.append("MinorVersion=\"" + Integer.toString(version) + "\" ");
		// The appended ResponseID is freshly generated and not returned, so a caller cannot learn
		// it from this method.
		message.append("ResponseID=\"" + id + "\" ");
		if (inResponseTo != null) {
			// Values are inserted without XML escaping, so they must already be attribute-safe.
			message.append("InResponseTo=\"" + inResponseTo + "\" ");
		}
		if (recipient != null) {
			message.append("Recipient=\"" + recipient + "\" ");
		}

		// add current UTC time
		message.append("IssueInstant=\"" + XMLDateTime.getCurXMLDateTime() + "\"");
	}

	/**
	 * Generate a success status
	 * 
	 * @param message
	 *            message to append the status to
	 * @param msg
	 *            status message to include, or null
	 * @param detail
	 *            status detail to include, or null
	 * @throws IOException
	 */
	protected static void appendSuccessStatus(final StringBuilder message, final String msg, final String detail) throws IOException {
		appendStatus(message, SAMLPConstants.SAMLP_NS.constructQName("Success"), null, msg, detail);
	}

	/**
	 * Generate a status element for samlp message
	 * 
	 * @param message
	 *            message to append the status to
	 * @param msg
	 *            status message to include, or null
	 * @param detail
	 *            status detail to include, or null
	 * @param code
	 *            status code to include
	 * @throws IOException
	 */
	protected static void appendStatus(final StringBuilder message, final String code, final String subCode, final String msg, final String detail)
			throws IOException {
		appendOpenElement(message, SAMLPConstants.SAMLP_NS.constructQName("Status"));

		// The StatusCode must precede StatusMessage and StatusDetail inside Status.
		appendStatusCode(message, code, subCode);

		// only include this tag if defined
		if (msg != null) {
			appendElement(message, SAMLPConstants.SAMLP_NS.constructQName("StatusMessage"), msg);
		}

		// only include this tag if defined
		if (detail != null) {
			appendElement(message, SAMLPConstants.SAMLP_NS.constructQName("StatusDetail"), detail);
		}

		appendCloseElement(message, SAMLPConstants.SAMLP_NS.constructQName("Status"));
	}

	/**
	 * Generate a status code
	 * 
	 * @param message
	 *            message to append the code to
	 * @param code
	 *            status code to include
	 * @throws IOException
	 */
	private static void appendStatusCode(final StringBuilder message, final String code, final String subcode) throws IOException {
		message.append("<").append(SAMLPConstants.SAMLP_NS.constructQName("StatusCode")).append(" ");
		// include status code
		message.append("Value=\"" + code);

		if (subcode == null) {
			// close the status tag
			message.append("\"/>");
		} else {
			// With a subcode, the top-level StatusCode is left open so the nested StatusCode
			// becomes its child.
			message.append("\">");
			message.append("<").append(SAMLPConstants.SAMLP_NS.constructQName("StatusCode")).append(" ");
			message.append("Value=\"" + subcode + "\"/>");
			message.append("</").append(SAMLPConstants.SAMLP_NS.constructQName("StatusCode")).append(">");
		}
	}

	/**
	 * Add an element to the builder
	 * 
	 * @param sb
	 * @param elem
	 * @param value
	 */
	private static void appendElement(final StringBuilder sb, final String elem, final String value) {
		appendOpenElement(sb, elem);
		// The value is appended as raw text, without escaping.
		sb.append(value);
		appendCloseElement(sb, elem);
	}

	/**
	 * Open an element by appending the opening tag
	 * 
	 * @param sb
	 *            builder to append to
	 * @param tag
	 *            tag to use
	 */
	protected static void appendOpenElement(StringBuilder sb, String tag) {
		sb.append("<" + tag + ">");
	}

	/**
	 * Close an element by appending the closing tag
	 * 
	 * @param sb
	 *            builder to append to
	 * @param tag
	 *            tag to use
	 */
	protected static void appendCloseElement(StringBuilder sb, String tag) {
		sb.append("</" + tag + ">");
	}
}
