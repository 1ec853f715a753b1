/*
 * Carries an OAuth 2.0 error (error code, sub-error and sanitized description) together with the
 * base exception's message, outcome and HTTP status, and writes it as JSON or XML. Each
 * constructor chains to the full one. The shorter ones default the status to 400, wrap an
 * unexpected Throwable as server_error/500, or map a CoreRequestException. Whether the description
 * and sub_error are written is fixed at construction from the request context. sanitizeDescription
 * relies on the translation table built in the static block.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.interfaces.base.HasToXmlStream;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;

import java.io.IOException;
import java.util.logging.Level;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Exception class supporting an OAuth 2.0 exception status.
 * Instances of this class are handled differently from other
 * exceptions, in that the response returned to the caller
 * contains an OAuth 2.0 response defined by [RFC6749].
 */

public class HandlerException
		extends CoreRequestException
		implements HasToJson, HasToXmlStream {
	private static final String TAG_ERROR = "Error";

	/**
	 * Indexed by ASCII code; each entry is the replacement character, and 0 means drop the
	 * character.
	 */
	private static final char[] DESC_CHAR_TABLE = new char[128];

	static {
		// Initialize character translation table for use by 'sanitizeDescription' method:
		for (char ch = 0; ch < DESC_CHAR_TABLE.length; ch++) {
			DESC_CHAR_TABLE[ch] = ch;
		}
		// Control characters 0–31, such as tab and newline, map to 0 and are removed from
		// descriptions.
		for (char ch = 0; ch < 32; ch++) {
			DESC_CHAR_TABLE[ch] = 0;
		}
		// Allow double-quote but translate to single-quote:
		DESC_CHAR_TABLE['"'] = '\'';
		// Replace backslash with forward slash:
		DESC_CHAR_TABLE['\\'] = '/';
		// DEL is removed as well.
		DESC_CHAR_TABLE[127] = 0;
	}

	private final boolean m_supplyExtendedInfo;
	private final boolean m_suppressNonStandardOutput;
	private final String m_error;
	private final String m_errorDescription;
	private final String m_subError;

	public HandlerException(
			OAuth2RequestContext context, String description, LocalizableMessage message,
			XdasOutcome outcome, String error, String subError) {
		this(context, description, message, outcome, error, subError, 400);
	}
	public HandlerException(
			OAuth2RequestContext context, String description, LocalizableMessage message,
			XdasOutcome outcome, String error, String subError, int statusCode) {
		this(context, description, message, outcome, error, subError, statusCode, null);
	}
	public HandlerException (
			OAuth2RequestContext context, Throwable cause
	) {
		this(context, "Unexpected error.",
				new LocalizableMessage(context.getService(),
						OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_SERVER_PROTOCOL_FORMAT_ERROR),
				XdasOutcome.XDAS_OUT_SERVICE_ERROR,
				"server_error", "exception", 500, cause);
	}
	public HandlerException (
			OAuth2RequestContext context, CoreRequestException nativeException
	) {
		// The error becomes server_error only when the native reason is a service error, otherwise
		// invalid_request. The first localizable message and the HTTP status are carried over.
		this(context, nativeException.getMessage(),
				CollectionUtil.getFirst(nativeException.getLocalizableMessages(null)),
				nativeException.getReason(),
				(nativeException.getReason() == XdasOutcome.XDAS_OUT_SERVICE_ERROR) ? "server_error"
						: "invalid_request",
				"exception", nativeException.getHttpStatus(), nativeException);
	}
	public HandlerException(
			OAuth2RequestContext context, String description, LocalizableMessage message,
			XdasOutcome outcome, String error, String subError, int statusCode, Throwable cause) {
		// A null outcome defaults to XDAS_OUT_FAILURE. The unsanitized description goes into the
		// SEVERE log message.
		super(message, new LoggableMessage(description, Level.SEVERE),
				(outcome != null) ? outcome : XdasOutcome.XDAS_OUT_FAILURE, statusCode, cause);
		m_error = error;
		// Only the value exposed to clients is sanitized.
		m_errorDescription = sanitizeDescription(description);
		m_subError = subError;
		m_supplyExtendedInfo = context.supplyExtendedErrorInfo();
		boolean doSuppress;
		// The application's suppression setting wins when a handler context already knows the
		// application; otherwise the protocol's setting applies.
		if (context instanceof OAuth2HandlerContext && ((OAuth2HandlerContext) context).getApplication() != null) {
			doSuppress = ((OAuth2HandlerContext) context).getApplication().isSuppressNonStandardOutput();
		} else {
			doSuppress = context.getProtocol().isSuppressNonStandardOutput();
		}
		m_suppressNonStandardOutput = doSuppress;
	}
	protected boolean supplyExtendedInfo() {
		return m_supplyExtendedInfo;
	}

	protected boolean isSuppressNonStandardOutput() {
		return m_suppressNonStandardOutput;
	}

	public XdasOutcome getOutcome () {
		return getReason();
	}

	public String getError () {
		return m_error;
	}

	public String getErrorDescription () {
		return m_errorDescription;
	}

	public String getSubError () {
		return m_subError;
	}

	@Override
	public void toJson (
			JSONHandler jsonHandler
	) throws IOException {
		jsonHandler.startObject();
		jsonHandler.name("error").stringValue(getError());
		// With extended info and no suppression, the Throwable constructor yields
		// {"error":"server_error","error_description":"Unexpected
		// error.","sub_error":"exception"}. Without extended info only "error" is written.
		if (supplyExtendedInfo()) {
			jsonHandler.name("error_description").stringValue(getErrorDescription());
			if (StringUtil.isDefined(getSubError()) && !isSuppressNonStandardOutput()) {
				jsonHandler.name("sub_error").stringValue(getSubError());
			}
		}
		jsonHandler.endObject();
	}

	@Override
	public void toXml (
			XMLStreamWriter xmlWriter
	) throws XMLStreamException {
		// Writes the same fields under the same conditions as toJson, inside an Error element.
		XMLUtil.startElementNS(xmlWriter, Namespace.NULL, TAG_ERROR);
		XMLUtil.setNS(xmlWriter, Namespace.NULL, "error", getError());
		if (supplyExtendedInfo()) {
			XMLUtil.setNS(xmlWriter, Namespace.NULL, "error_description", getErrorDescription());
			if (StringUtil.isDefined(getSubError()) && !isSuppressNonStandardOutput()) {
				XMLUtil.setNS(xmlWriter, Namespace.NULL, "sub_error", getSubError());
			}
		}
		XMLUtil.endElementNS(xmlWriter);
	}

	/**
	 * By default no headers are added; subclasses such as the authentication exception override
	 * this.
	 */
	public void addResponseHeaders (
			OAuth2RequestContext context
	) {
	}

	/**
	 * Produces, for example, "Err: invalid_request, Sub: exception, Desc: Unexpected error., Code:
	 * 400", leaving out empty sub-error or description.
	 */
	@Override
	public String getLoggableName () {
		final StringBuilder buffer = new StringBuilder();
		buffer.append("Err: ").append(getError());
		if(StringUtil.isDefined(getSubError())) {
			buffer.append(", Sub: ").append(getSubError());
		}
		if(StringUtil.isDefined(getErrorDescription())) {
			buffer.append(", Desc: ").append(getErrorDescription());
		}
		buffer.append(", Code: ").append(getHttpStatus());
		return buffer.toString();
	}

	@Override
	public StringBuilder buildString (StringBuilder builder, int indent) {
		builder = super.buildString(builder, indent);
		StringUtil.toString(builder, "Error", getError(), indent + 1);
		StringUtil.toString(builder, "Sub-error", getSubError(), indent + 1);
		StringUtil.toString(builder, "Description", getErrorDescription(), indent + 1);
		StringUtil.toString(builder, "Status code", getHttpStatus(), indent + 1);
		return builder;
	}

	/**
	 * Sanitize specified text to prevent injection of characters that
	 * might disrupt exchange between OAuth2 Authorization Server and
	 * target system.
	 *
	 * @param text input text.
	 *
	 * @return sanitized text.
	 */

	static String sanitizeDescription (
			String text
	) {
		// Null or undefined text is returned unchanged.
		if (StringUtil.isDefined(text)) {
			// The builder is created only at the first changed character, so text needing no
			// change is returned as the same string.
			StringBuilder result = null;
			for (int i = 0; i < text.length(); i++) {
				char inCh = text.charAt(i);
				char outCh;

				// Characters outside ASCII, such as é, map to 0 and are dropped.
				if (inCh >= 0 && inCh <= 127) {
					outCh = DESC_CHAR_TABLE[inCh];
				} else {
					outCh = 0;
				}
				// For a"b followed by newline: 'a' is kept with no builder yet. The quote maps to
				// an apostrophe, so the builder starts with "a" and appends it. 'b' is appended,
				// and the newline maps to 0 and is skipped. The result is a'b.
				if (outCh == 0 || outCh != inCh) {
					if (result == null) {
						result = new StringBuilder(text.length());
						result.append(text, 0, i);
					}
					if (outCh != 0) {
						result.append(outCh);
					}
				} else if (result != null) {
					result.append(outCh);
				}
			}
			if (result != null) {
				text = result.toString();
			}
		}
		return text;
	}
}
