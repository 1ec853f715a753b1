/*
 * Shared request flow for the SAML2 instance-data endpoints. handle runs the subclass's
 * performAction, then either sends a 204 with no body or serializes the returned Response as JSON
 * or XML, and it turns any failure into an ErrorResponse in the same format. getOutputType picks
 * that format from the output parameter, else from the Accept header, else JSON.
 * getAuthenticatedSession resolves the caller's own session, while getTargetPrincipalSession
 * builds a temporary session for one user chosen by request parameters. Parameters and headers
 * come from the thread-local OSPRequestContext, so these methods must run on the request's thread.
 */
package internal.osp.oidp.service.saml2.instance;

import internal.atlaslite.jcce.collections.DeuceSet;
import internal.atlaslite.jcce.exception.CoreCommunicationException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreLimitExceededException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.expressions.select.AttrNameMapper;
import internal.atlaslite.jcce.expressions.select.ExpressionParseException;
import internal.atlaslite.jcce.expressions.select.MatchingExpression;
import internal.atlaslite.jcce.expressions.select.NullAttrNameMapper;
import internal.atlaslite.jcce.expressions.select.NullSourceAttrValues;
import internal.atlaslite.jcce.expressions.select.builder.SelectExpressionBuilder;
import internal.atlaslite.jcce.interfaces.base.HasToXmlStream;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.HasHttpStatus;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.profile.LoginProfile;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.IAuthenticationSourceHasSearch;
import internal.osp.oidp.service.source.data.ObjectIdentifier;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Package-private base whose subclasses supply performAction, performGet and performDelete, and
 * are driven through handle.
 */
abstract class InstanceDataHandlerBase
{
	protected abstract Response
							performAction(
		NIDPAuthenticationService	service,
		NIDPSession					userSession)
		throws CoreRequestException;

	/**
	 * Reads the instance data that the endpoint serves for the session's user.
	 */
	protected abstract Response
							performGet(
		NIDPAuthenticationService	service,
		NIDPSession					session)
		throws CoreRequestException;

	/**
	 * Deletes the instance data that the endpoint serves for the session's user.
	 */
	protected abstract Response
							performDelete(
		NIDPAuthenticationService	service,
		NIDPSession					session)
		throws CoreRequestException;

	/**
	 * Catches every Throwable raised by performAction or by writing the success reply and reports
	 * it as an ErrorResponse, so subclasses can simply throw.
	 */
	public void				handle(
		NIDPAuthenticationService	service,
		NIDPSession					userSession)
	{
		try {
			try {
				Response			response = performAction(service, userSession);

				// Any 204 status gets an empty reply whatever format was requested, so a
				// SuccessResponse's empty writers are not called on this path.
				if (response.getHttpStatus() == HttpURLConnection.HTTP_NO_CONTENT) {
					UIResponder.noContentResponse();
				} else {
					// Output is JSON only when getOutputType yields APPLICATION_JSON; XML and
					// every other value go to the XML writer.
					switch (getOutputType()) {
					case APPLICATION_JSON:
						UIResponder.jsonResponse(response);
						break;

					default:
						UIResponder.xmlResponse(response);
						break;
					}
				}
			} catch (CoreRequestException e) {
				// Rethrown unchanged so that a status already chosen by performAction or the
				// helpers, such as 400 or 401, is not lost by rewrapping.
				throw e;
			} catch (Throwable t) {
				// Anything else, including runtime errors from the responders, is wrapped so the
				// outer handler reports it the same way.
				throw new CoreRequestException(t);
			}
		} catch (CoreRequestException e) {
			// A stack trace is logged here only for internal-error statuses; client errors such as
			// 400 and 401 are reported to the caller alone.
			if (e.getHttpStatus() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
				StackUtil.logThrowable("Unexpected error", e.getCause(), service.getLogging());
			}
			// The error body uses the same format negotiation as a success reply, and the
			// exception's HTTP status.
			UIResponder.response(new InstanceDataHandlerBase.ErrorResponse(e), getOutputType());
		}
	}

	/**
	 * Returns the request's session when it is authenticated, else a temporary session that the
	 * service's token contract (the default token contract, as for the OAuth2 instance data)
	 * authenticates from the request's credentials, a bearer token with no browser session; 401
	 * without usable credentials.
	 */
	protected NIDPSession	getAuthenticatedSession(
		NIDPAuthenticationService	service,
		NIDPSession					userSession)
		throws CoreRequestException
	{
		// A session that already has a principal is returned as is, without consulting the token
		// contract.
		if (null != userSession.getPrincipal()) {
			return userSession;
		}

		NIDPSession				session;
		try {
			session = LoginProfile.loginWithTokenContract(service, userSession);
		} catch (Exception e) {
			// Any failure of the token login, not only a missing token, is reported as 401, with
			// the original exception as its cause.
			throw new CoreRequestException("Missing access token", XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT,
											HttpURLConnection.HTTP_UNAUTHORIZED, e);
		}
		// The token login can return without a principal; that case is also a 401, so a returned
		// session always has a principal at this point.
		if (null == session.getPrincipal()) {
			throw new CoreRequestException("Missing access token", XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT,
											HttpURLConnection.HTTP_UNAUTHORIZED);
		}
		return session;
	}

	/**
	 * Builds a temporary session holding the one user the request names. auth_source_id selects
	 * the source, and then only the first defined of user_id, user_name and user_search picks the
	 * user; for example, user_id=u1 together with user_name=bob looks up u1 alone. Zero or several
	 * matches give 400, and source limit or communication errors give 503.
	 */
	protected NIDPSession	getTargetPrincipalSession(
		NIDPAuthenticationService	service,
		NIDPSession					userSession)
		throws CoreRequestException
	{
		String			authSourceId =
							OSPRequestContext.getThreadLocal().getParameter("auth_source_id");

		// Without auth_source_id there is no source to look in, so the request fails with 400
		// before any session is created.
		if (!StringUtil.isDefined(authSourceId)) {
			if (service.getLogging().isLoggableFiner()) {
				try (
					LogMessageBuilder	lmb = new LogMessageBuilder(
													Level.FINER,
													service.getLogging());
				) {
					StringUtil.labelTerse(lmb, "SAML2 instance data error", 0);

					StringUtil.toStringTerse(	lmb,
												"Endpoint",
												OSPRequestContext.getThreadLocal().getLastPathElement(),
												1);
					StringUtil.toStringTerse(	lmb,
												"Missing parameter",
												"auth_source_id",
												1);
				}
			}

			throw new CoreRequestException("Missing authentication source identifier.",
												XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT,
												HttpURLConnection.HTTP_BAD_REQUEST);
		}

		// An unknown source id fails inside validateAuthSource with 500, not 400.
		IAuthenticationSource
						authSource = validateAuthSource(service, authSourceId);
		// The target session reuses the caller's auth tracking id rather than receiving its own.
		NIDPSession		targetSession = new NIDPSession(service, NIDPSession.SessionType.TEMPORARY,
															userSession.getAuthTrackingId());

		// Session data is updated before the lookup because this new session is passed to
		// getPrincipal and to the searches below.
		service.updateSessionData(targetSession, true);

		try {
			Collection<? extends NIDPPrincipal>		principals = Collections.emptyList();
			OSPRequestContext						ctx =
														OSPRequestContext.getThreadLocal();
			String									userIdentifier = ctx.getParameter("user_id");

			if (StringUtil.isDefined(userIdentifier)) {
				ObjectIdentifier	accountName =
									authSource.getObjectIdentifier(userIdentifier);
				NIDPPrincipal	foundPrincipal =
									authSource.getPrincipal(targetSession, accountName);

				// A null principal leaves the collection empty, which leads to 400 User not found
				// below.
				if (foundPrincipal != null) {
					principals = Collections.singleton(foundPrincipal);
				}
			} else {
				String		username;

				if (StringUtil.isDefined(username = ctx.getParameter("user_name"))) {
					// A name lookup needs a searchable source; a plain IAuthenticationSource gives
					// 400 here instead of a search.
					if (!(authSource instanceof IAuthenticationSourceHasSearch)) {
						try (
							LogMessageBuilder	lmb = new LogMessageBuilder(
															Level.FINER,
															service.getLogging());
						) {
							StringUtil.labelTerse(lmb, "SAML2 instance data error", 0);

							StringUtil.toStringTerse(	lmb,
														"Endpoint",
														OSPRequestContext.getThreadLocal().getLastPathElement(),
														1);
							StringUtil.toStringAbbreviatedTerse(lmb,
																	"Authentication source",
																	authSource,
																	1);
							StringUtil.messageTerse(
										lmb,
										"Specified authentication source cannot perform searches; " +
											"user cannot be found by name",
										1);
						}

						throw new CoreRequestException("The specified authentication source cannot " +
															"perform searches; therefore user cannot be found by " +
															"name.",
														XdasOutcome.XDAS_OUT_FAILURE,
														HttpURLConnection.HTTP_BAD_REQUEST);
					}

					// searchUserByNameEx may return several principals, and the size check below
					// rejects more than one.
					principals = ((IAuthenticationSourceHasSearch)authSource).searchUserByNameEx(
													targetSession, username, true);
				} else {
					String	searchExpression;

					// When none of user_id, user_name or user_search is defined, the request fails
					// with 400 for insufficient input.
					if (!StringUtil.isDefined(
								searchExpression =
									ctx.getParameter("user_search")))
					{
						try (
							LogMessageBuilder	lmb = new LogMessageBuilder(
															Level.FINER,
															service.getLogging());
						) {
							StringUtil.labelTerse(lmb, "SAML2 instance data error", 0);

							StringUtil.toStringTerse(	lmb,
														"Endpoint",
														OSPRequestContext.getThreadLocal().getLastPathElement(),
														1);
							StringUtil.messageTerse(
										lmb,
										"One of user_id, user_name, " +
											"or user_search must be provided",
										1);
						}

						throw new CoreRequestException("No user identifier, name, or search expression " +
															"was provided.",
														XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT,
														HttpURLConnection.HTTP_BAD_REQUEST);
					}

					if (!(authSource instanceof IAuthenticationSourceHasSearch)) {
						try (
							LogMessageBuilder	lmb = new LogMessageBuilder(
															Level.FINER,
															service.getLogging());
						) {
							StringUtil.labelTerse(lmb, "SAML2 instance data error", 0);

							StringUtil.toStringTerse(	lmb,
														"Endpoint",
														OSPRequestContext.getThreadLocal().getLastPathElement(),
														1);
							StringUtil.toStringAbbreviatedTerse(lmb,
																	"Authentication source",
																	authSource,
																	1);
							StringUtil.messageTerse(
										lmb,
										"Specified authentication source cannot perform searches; " +
											"user cannot be found by a search expression",
										1);
						}

						throw new CoreRequestException("The specified authentication source cannot " +
															"perform searches.",
														XdasOutcome.XDAS_OUT_FAILURE,
														HttpURLConnection.HTTP_BAD_REQUEST);
					}

					// findUser parses the expression into attribute-equals-value terms and runs
					// them as one matching search.
					principals = findUser(	service,
											targetSession,
											searchExpression,
											(IAuthenticationSourceHasSearch)authSource);
				}
			}

			if (CollectionUtil.isEmpty(principals)) {
				try (
					LogMessageBuilder	lmb = new LogMessageBuilder(
													Level.FINER,
													service.getLogging());
				) {
					StringUtil.labelTerse(lmb, "SAML2 instance data error", 0);

					StringUtil.toStringTerse(	lmb,
												"Endpoint",
												OSPRequestContext.getThreadLocal().getLastPathElement(),
												1);
					StringUtil.messageTerse(lmb, "User not found", 1);
				}

				throw new CoreRequestException("User not found.", XdasOutcome.XDAS_OUT_INVALID_IDENTITY,
												HttpURLConnection.HTTP_BAD_REQUEST);
			}

			// Several matches are refused rather than picking one of them.
			if (principals.size() > 1) {
				try (
					LogMessageBuilder	lmb = new LogMessageBuilder(
													Level.FINER,
													service.getLogging());
				) {
					StringUtil.labelTerse(lmb, "SAML2 instance data error", 0);

					StringUtil.toStringTerse(	lmb,
												"Endpoint",
												OSPRequestContext.getThreadLocal().getLastPathElement(),
												1);
					StringUtil.messageTerse(lmb, "Multiple matching users found", 1);
				}

				throw new CoreRequestException("Multiple matching users found.",
												XdasOutcome.XDAS_OUT_INVALID_IDENTITY,
												HttpURLConnection.HTTP_BAD_REQUEST);
			}

			// The single principal is attached to the temporary session before that session is
			// returned.
			CollectionUtil.getFirst(principals).addSession(targetSession);

			return targetSession;
		} catch (CoreRequestException e) {
			throw e;
		} catch (CoreLimitExceededException|CoreCommunicationException e) {
			throw new CoreRequestException("The service is unavailable",
												e.getReason(), HttpURLConnection.HTTP_UNAVAILABLE);
		} catch (CoreExceptionWithOutcome e) {
			throw new CoreRequestException(e);
		}
	}

	/**
	 * Parses a search expression of the form name=value[+name=value...], where '\' escapes
	 * the following character, and searches the source for matching users.
	 */
	private Collection<? extends NIDPPrincipal>
							findUser(
		NIDPAuthenticationService				service,
		NIDPSession								userSession,
		String									searchExpression,
		IAuthenticationSourceHasSearch			authSource)
		throws CoreRequestException
	{
		// LinkedHashMap keeps the terms in written order, so the built expression ANDs them in
		// that order; a repeated name keeps its first position but takes the last value.
		Map<String,String>		params = new LinkedHashMap<>(CollectionUtil.getHashInitialCapacity(5));

		try {
			String					attrName = null;
			Iterator<Integer>		it = StringUtil.codePoints(searchExpression).iterator();
			StringBuilder			value = new StringBuilder();

			while (it.hasNext()) {
				int			codePoint = it.next();

				// An escape adds the next code point literally, so in cn=a\+b the value is a+b
				// rather than a break between terms; an escape at the very end is an error.
				if (codePoint == EXP_ESCAPE) {
					if (it.hasNext()) {
						codePoint = it.next();
						value.appendCodePoint(codePoint);
					} else {
						throw new IllegalArgumentException("Expected character after '\\'");
					}
				} else if (codePoint == EXP_EQUALS) {
					// The text gathered so far becomes the attribute name; for cn=Smith+ou=Sales,
					// cn becomes the name here and value restarts empty.
					if (value.length() != 0) {
						attrName = value.toString();
						value.setLength(0);
					} else {
						throw new IllegalArgumentException("Expected attribute name prior to '='");
					}
				} else if (codePoint == EXP_AND) {
					// Closes one term: at the '+' of cn=Smith+ou=Sales, cn is stored with the
					// value Smith and scanning continues with the next name.
					if (value.length() != 0) {
						params.put(attrName, value.toString());
						attrName = null;
						value.setLength(0);
					} else {
						throw new IllegalArgumentException("Expected attribute value prior to '+'");
					}
				} else {
					value.appendCodePoint(codePoint);
				}
			}

			// The last term is stored here because no '+' closes it, so ou=Sales is added. Input
			// with no '=', such as Smith, or ending in '+', such as cn=a+, fails the name check;
			// cn= fails the value check.
			if (!StringUtil.isDefined(attrName)) {
				throw new IllegalArgumentException("Expected attribute name prior to end of expression");
			} else if (value.length() != 0) {
				params.put(attrName, value.toString());
			} else if (value.length() == 0) {
				throw new IllegalArgumentException("Expecting attribute value after '='");
			}
		} catch (IllegalArgumentException e) {
			try (
				LogMessageBuilder	lmb = new LogMessageBuilder(
												Level.FINER,
												service.getLogging());
			) {
				StringUtil.labelTerse(lmb, "SAML2 instance data error", 0);

				StringUtil.toStringTerse(	lmb,
											"Endpoint",
											OSPRequestContext.getThreadLocal().getLastPathElement(),
											1);
				StringUtil.toStringTerse(lmb, "Invalid search expression", e.toString(), 1);
			}

			// Every parse error becomes a 400 whose message ends with the specific reason, which
			// is also logged at FINER.
			throw new CoreRequestException("Invalid search expression " + e.getMessage(),
											XdasOutcome.XDAS_OUT_INVALID_INPUT,
											HttpURLConnection.HTTP_BAD_REQUEST);
		}

		AttrNameMapper			attrNameMapper = NullAttrNameMapper.INSTANCE;
		SelectExpressionBuilder
								sxBuilder = SelectExpressionBuilder.newMatchingInstance();
		// first suppresses the leading and(), so n terms are joined by n-1 and operators.
		boolean					first = true;

		for (Map.Entry<String,String> param : params.entrySet()) {
			if (!first) {
				sxBuilder.and();
			} else {
				first = false;
			}

			// Each attribute name goes through attrNameMapper before it is used as a search
			// target.
			sxBuilder.target(attrNameMapper.map(param.getKey())).equal().value(param.getValue());
		}

		try {
			return authSource.searchUser(
										userSession,
										(MatchingExpression)sxBuilder.toExpression(),
										NullSourceAttrValues.INSTANCE,
										true);
		} catch (ExpressionParseException e) {
			throw new CoreRequestException(e);
		}
	}

	/**
	 * Resolves the id through the configuration manager; a missing source is logged at FINER and
	 * reported as a server error (500), not as bad input.
	 */
	protected IAuthenticationSource
							validateAuthSource(
		NIDPAuthenticationService	service,
		String						authSourceId)
		throws CoreRequestException
	{
		IAuthenticationSource	authSource = service
													.getConfigurationManager()
													.getAuthSource(authSourceId);

		if (authSource == null) {
			try (
				LogMessageBuilder	lmb = new LogMessageBuilder(
													Level.FINER,
													service.getLogging());
			) {
				StringUtil.labelTerse(lmb, "SAML2 instance data error", 0);

				StringUtil.toStringTerse(	lmb,
											"Endpoint",
											OSPRequestContext.getThreadLocal().getLastPathElement(),
											1);
				StringUtil.messageTerse(
						lmb, "Specified authentication source invalid or no longer exists", 1);
				StringUtil.toStringTerse(lmb, "Authentication source identifier", authSourceId, 1);
			}

			throw new CoreRequestException("Authentication source identified by " + authSourceId +
												" cannot be resolved.",
											XdasOutcome.XDAS_OUT_SERVICE_ERROR,
											HttpURLConnection.HTTP_INTERNAL_ERROR);
		}

		return authSource;
	}

	/**
	 * Chooses the response format. A defined output parameter decides on its own; otherwise the
	 * first XML or JSON type in the Accept header wins; otherwise JSON is used. An unsupported
	 * output value does not fall back to Accept and ends in JSON.
	 */
	protected MediaType		getOutputType() {
		MediaType		type = null;
		String			outputFormat = OSPRequestContext
													.getThreadLocal()
													.getParameter(PARAM_NAME_OUTPUT);

		if (StringUtil.isDefined(outputFormat)) {
			// text is rewritten to plain, so output=text is tried as application/plain and then as
			// text/plain.
			if ("text".equalsIgnoreCase(outputFormat)) {
				outputFormat = "plain";
			}
			// Prefixes are tried in order, application/ before text/: output=xml tests
			// application/xml first, and the loop stops at the first candidate whose type is XML
			// or JSON.
			for (String typePrefix : MEDIA_TYPE_PREFIXES) {
				type = MediaType.fromString(typePrefix + outputFormat);
				if (SUPPORTED_OUTPUT_TYPES.contains(type.getType())) {
					break;
				} else {
					// Reset so that a rejected last candidate does not survive the loop, and the
					// default applies instead.
					type = null;
				}
			}
		} else {
			Collection<String>		values = CollectionUtil.assignNoNull(
																OSPRequestContext.getThreadLocal()
																	.getRequest()
																	.getHeaders("Accept"));

			// The Accept values are parsed by HttpUtil.getAcceptTypes, and the first XML or JSON
			// entry, in the order it returns them, is used.
			if (!values.isEmpty()) {
				Collection<MediaType>
						mtypes = HttpUtil.getAcceptTypes(values);

				for (MediaType mtype : mtypes) {
					if (SUPPORTED_OUTPUT_TYPES.contains(mtype.getType())) {
						type = mtype;
						break;
					}
				}
			}
		}

		return (type != null)
				? type
				: DEFAULT_OUTPUT_TYPE;
	}

	/**
	 * The common type returned by performAction: an HTTP status plus JSON and XML writers, so
	 * handle can serialize either format.
	 */
	protected abstract class Response
		implements
			HasToJson,
			HasToXmlStream,
			HasHttpStatus
	{
	}

	/**
	 * Result for an operation that has no body; its 204 status makes handle send an empty reply.
	 */
	protected class SuccessResponse
		extends Response
	{
		protected SuccessResponse() {
		}

		@Override
		public int			getHttpStatus() {
			return HttpURLConnection.HTTP_NO_CONTENT;
		}

		public void			toXml(
			XMLStreamWriter		xmlWriter)
			throws XMLStreamException
		{
			// Nothing
		}

		@Override
		public void			toJson(
			JSONHandler			jsonWriter)
			throws IOException
		{
			// Nothing
		}
	}

	/**
	 * Serializes a CoreRequestException as an error object carrying the exception's HTTP status;
	 * handle builds one for each failure.
	 */
	protected class ErrorResponse
		extends Response
	{
		ErrorResponse(
			CoreRequestException	error)
		{
			m_error = error;
		}

		protected String	getErrorString() {
			// The error field holds the HTTP reason phrase for the status, not the exception's
			// text.
			return HttpUtil.getReasonPhrase(getHttpStatus());
		}

		protected String	getErrorDescription() {
			// Walks down the cause chain until a message is defined. For example, a wrapping
			// exception with no message whose cause reads timeout yields timeout. It may return
			// null or empty when no level has a message.
			Throwable		t = m_error;
			String			msg = t.getMessage();

			while (!StringUtil.isDefined(msg) && (t.getCause() != null)) {
				t = t.getCause();
				msg = t.getMessage();
			}

			return msg;
		}

		@Override
		public void			toJson(
			JSONHandler			jsonWriter)
			throws IOException
		{
			jsonWriter.startObject();

			jsonWriter.name("error").stringValue(getErrorString());

			String	errorDescription = getErrorDescription();

			// error_description is left out when no message was found, so only error remains.
			if (StringUtil.isDefined(errorDescription)) {
				jsonWriter.name("error_description").stringValue(errorDescription);
			}

			jsonWriter.endObject();
		}

		@Override
		public int			getHttpStatus() {
			return m_error.getHttpStatus();
		}

		public void			toXml(
			XMLStreamWriter		xmlWriter)
			throws XMLStreamException
		{
			// Writes the same content as the JSON form, under an Error element in no namespace.
			XMLUtil.startElementNS(xmlWriter, Namespace.NULL, TAG_ERROR);
				XMLUtil.setNS(xmlWriter, Namespace.NULL, "error", getErrorString());

				String	errorDescription = getErrorDescription();

				if (StringUtil.isDefined(errorDescription)) {
					XMLUtil.setNS(xmlWriter, Namespace.NULL, "error_description", errorDescription);
				}
			XMLUtil.endElementNS(xmlWriter);
		}

		private final CoreRequestException		m_error;

		private final static String		TAG_ERROR = "Error";
	}

	/**
	 * Code points that findUser's parser treats specially; any other character, spaces included,
	 * stays part of a name or value.
	 */
	private static final int		EXP_EQUALS = 0x3D;		// '='
	private static final int		EXP_AND = 0x2B;			// '+'
	private static final int		EXP_ESCAPE = 0x5C;		// '\'

	private static final String		PARAM_NAME_OUTPUT = "output";

	/**
	 * Ordered prefixes for the output parameter; their order decides which candidate is tried
	 * first.
	 */
	private static final Collection<? extends String>
									MEDIA_TYPE_PREFIXES =
										CollectionUtil.finalCollection("application/", "text/");

	private static final Collection<? extends MediaType.Type>
									SUPPORTED_OUTPUT_TYPES =
												new DeuceSet<>(
														MediaType.Type.XML,
														MediaType.Type.JSON);

	/**
	 * Used when neither the output parameter nor the Accept header yields XML or JSON.
	 */
	private static final MediaType	DEFAULT_OUTPUT_TYPE = MediaType.APPLICATION_JSON;
}
