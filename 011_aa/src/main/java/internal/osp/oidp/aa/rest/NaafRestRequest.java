package internal.osp.oidp.aa.rest;

import internal.atlaslite.jcce.exception.CoreCommunicationException;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.net.JsonRequest;
import internal.atlaslite.jcce.net.content.ContentFormatterBase;
import internal.atlaslite.jcce.net.content.JsonLoggingContentFormatter;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.PropertiesUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.net.content.ObjectReaderContent;
import internal.osp.common.net.content.ObjectWriterContent;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.aa.NaafRestServer;
import internal.osp.oidp.aa.configuration.rest.NaafRestException;
import internal.osp.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Base class for all NAAF requests.
 *
 */
public abstract class NaafRestRequest<T>
{
	/**
	 * System property that, when true, turns off all masking of request and response members and
	 * headers in FINEST logs.
	 */
	private static final String PROP_SHOW_ALL = "internal.osp.oidp.aa.rest.NaafRestRequest.show-all";
	/**
	 * Read once when the class loads, so changing the property later has no effect.
	 */
	private static final boolean SHOW_ALL = PropertiesUtil.getBooleanProperty(System.getProperties(), PROP_SHOW_ALL, false);

	private static final String JSON_INDENT = "  ";
	private static final HostnameVerifier IGNORE_SUBJECT = new IgnoreSubject();
	/**
	 * Sent on every request unless a later source in getRequestHeaders supplies the same key.
	 */
	private static final Map<? extends String,? extends Collection<? extends String>> DEFAULT_REQUEST_HEADERS = CollectionUtil.finalHashMap(
		CollectionUtil.newEntry("Accept-Language", Collections.singleton(HttpUtil.getAcceptLanguage(Locale.US)))
	);

	/**
	 * Null means no additional headers. The map is held as given and read again on every issue.
	 */
	private Map<? extends String,? extends Collection<? extends String>> m_additionalRequestHeaders = null;

	/**
	 * constructor
	 */
	protected NaafRestRequest(NaafRestServer server)
	{
		super();
		m_server = server;
	}

	/**
	 * Getter to the server.
	 */
	protected NaafRestServer getServer()
	{
		return m_server;
	}

	/**
	 * Getter for auth tracking id.
	 */
	protected String getAuthTrackingId()
	{
		return m_authTrackingId;
	}

	/**
	 * Get names of members, if any, that should be treated as sensitive when encountered as
	 * request members and optionally masked in log messages.
	 */
	protected void getSensitiveRequestMemberNames(Collection<String> nameCollection)
	{
	}

	/**
	 * Get names of members, if any, that should be treated as sensitive when encountered as
	 * header names of a request and optionally masked in log messages.
	 */
	protected void getSensitiveRequestHeaderNames(Collection<String> nameCollection)
	{
	}

	/**
	 * Get names of members, if any, that should be treated as sensitive when encountered as
	 * response members and masked in log messages.
	 */
	protected void getSensitiveResponseMemberNames(Collection<String> nameCollection)
	{
	}

	/**
	 * Getter of non-sensitive response members. Named members only will not be masked but
	 * all others will be. If both this method and getSensitiveResponseMemberNames return an
	 * empty list then nothing is masked.
	 */
	protected void getNonSensitiveResponseMemberNames(Collection<String> nameCollection)
	{
	}

	/**
	 * Constructs a Naf Request.
	 */
	protected abstract void constructRequest(UriConstructor uriBuilder, HttpHeaders headers) throws NaafRestException, HttpException, IOException;

	/**
	 * Hostname verifier for the configured AA server.
	 */
	protected HostnameVerifier getHostnameVerifier()
	{
		// Stays null unless the server is configured to ignore the certificate subject.
		HostnameVerifier hostnameVerifier = null;

		if (getServer().ignoreCertSubject())
			hostnameVerifier = IGNORE_SUBJECT;

		return(hostnameVerifier);
	}

	/**
	 * Getter for all the request headers associated with this specific NaafRestRequest
	 */
	protected Map<? extends String,? extends Collection<? extends String>> getRequestHeaders(HttpHeadersImpl headers)
	{
		// Merges four header sources. Collectors.toMap throws IllegalStateException if two sources
		// share a key, and keys are compared case-sensitively here. For example, an additional
		// "Accept-Language" entry would clash with the default one.
		Map<? extends String,? extends Collection<? extends String>> headersAggregate = Stream.of(
			DEFAULT_REQUEST_HEADERS,
			CollectionUtil.emptyIfNull(m_additionalRequestHeaders),
			proxyClientCookieHeadersToRestRequest(),
			getXForwardedForHeader()
		) // headers will be merged into one map
			.flatMap(headersMap -> headersMap.entrySet().stream())
			.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

		// Copied into a mutable map so later sources win. The caller's Accept-Language replaces
		// the default, and headers added by constructRequest replace everything with the same
		// exact key.
		Map<String, Collection<? extends String>> requestHeaders = new LinkedHashMap<>(headersAggregate);

		//Get the language header
		requestHeaders.putAll(getLanguageHeader());

		//Get the request headers
		for (Map.Entry<? extends String, ? extends String> entry : headers.getHeaders().entrySet())
			requestHeaders.put(entry.getKey(),Collections.singleton(entry.getValue()));

		// Callers get a read-only view.
		return(Collections.unmodifiableMap(requestHeaders));
	}

	/**
	 * Gets language header from the HttpServletRequest, if there is no  header from the HttpServletRequest returns empty map
	 */
	protected Map<? extends String,? extends Collection<? extends String>> getLanguageHeader()
	{
		// The context comes from a thread-local, so off a servlet request thread this returns an
		// empty map and the default Accept-Language stays.
		OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();

		if (requestContext != null && requestContext.getRequest() != null)
		{
			HttpServletRequest request = requestContext.getRequest();
			String acceptedLanguages = request.getHeader("Accept-Language");

			if (StringUtil.isDefined(acceptedLanguages))
				return(Collections.singletonMap("Accept-Language", Collections.singletonList(acceptedLanguages)));
		}
		return(Collections.emptyMap());
	}

	/**
	 * Gets X-Forwarded-For header to log actual user address
	 */
	protected Map<? extends String,? extends Collection<? extends String>> getXForwardedForHeader()
	{
		OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();

		if (requestContext != null && requestContext.getRequest() != null)
		{
			// Passes on the user's network address. The header is left out when no address is
			// defined.
			String userNetworkAddress = requestContext.readUserNetworkAddress();

			if (StringUtil.isDefined(userNetworkAddress))
			{
				return(
					CollectionUtil.finalHashMap(
						CollectionUtil.newEntry("X-Forwarded-For", Collections.singleton(userNetworkAddress))
					)
				);
			}
		}
		return(Collections.emptyMap());
	}

	/**
	 * Setter for additional (definitional) request headers
	 */
	public void setAdditionalRequestHeaders(Map<? extends String,? extends Collection<? extends String>> headers)
	{
		// Replaces any earlier map. Passing null clears the additional headers.
		m_additionalRequestHeaders = headers;
	}

	/**
	 * Constructs a new URI builder for use in building the naf request URI.
	 */
	public UriConstructor getUriBuilder()
	{
		return(getServer().getUriFactory().newInstance());
	}

	/**
	 * Override as applicable to supply the login session id of the request.
	 */
	protected LoginSessionId getLoginSessionId()
	{
		return(null);
	}

	/**
	 * Records the server's auth tracking id for this request.
	 */
	public NaafRestRequest<T> sendTxn()
	{
		// record an authorization tracking id
		if (getServer() != null)
			m_authTrackingId = getServer().getAuthTrackingId();

		return(this);
	}

	/**
	 * Issues the request.
	 */
	public abstract T issueRequest()
			throws HttpException, NaafRestException, IOException, JSONParseException;

	/**
	 * Shared implementation of all GET commands.
	 */
	protected <R> R issueGet(ObjectReaderContent<R> inputJsonContent)
	throws IOException, NaafRestException, HttpException
	{
		// declare URI builder
		UriConstructor uriBuilder = getUriBuilder();

		// construct the request
		HttpHeadersImpl headers = new HttpHeadersImpl();
		constructRequest(uriBuilder, headers);

		// The txn query item is added only when sendTxn recorded a defined tracking id. It is
		// appended after constructRequest, so it follows the subclass's own query items.
		if (StringUtil.isDefined(getAuthTrackingId()))
			uriBuilder.addQueryItem("txn", getAuthTrackingId());

		// build the JSON request object
		JsonRequest<R, NaafRestException> request = null;
		try
		{

			// GET has no request body. Both a malformed URL and an IllegalArgumentException from
			// the constructor are reported as IOException.
			request = new JsonRequest<>(HttpUtil.HttpMethod.GET,
					uriBuilder.toString(), inputJsonContent, null, NaafRestException.getFactory(),
					getRequestHeaders(headers), getServer().getSSLSocketFactory(), getHostnameVerifier());
		}
		catch(MalformedURLException e)
		{
			throw new IOException(e);
		}
		catch(IllegalArgumentException e)
		{
			throw new IOException(e);
		}

		// set the request timeout
		getServer().configureRequest(request);

		return issueRequestWithRetry(request);
	}

	/**
	 * Shared implementation of POST commands.
	 */
	protected <R> R issuePost(ObjectReaderContent<R> inputJsonContent, ObjectWriterContent outputJsonContent)
	throws IOException, NaafRestException, HttpException
	{
		// declare URI builder
		UriConstructor uriBuilder = getUriBuilder();

		// construct the request
		HttpHeadersImpl headers = new HttpHeadersImpl();
		constructRequest(uriBuilder, headers);

		// POST and PUT carry the tracking id in the body instead of the query, and only for body
		// objects implementing HasTxn.
		if (outputJsonContent.getObject() instanceof HasTxn)
			((HasTxn) outputJsonContent.getObject()).setTxn(getAuthTrackingId());

		// build the JSON request object
		JsonRequest<R, NaafRestException> request = null;
		try
		{
			request = new JsonRequest<>(HttpUtil.HttpMethod.POST,
									uriBuilder.toString(),
									inputJsonContent,
									outputJsonContent,
									NaafRestException.getFactory(),
									getRequestHeaders(headers),
									getServer().getSSLSocketFactory(),
									getHostnameVerifier());
		}
		catch(MalformedURLException e)
		{
			throw new IOException(e);
		}

		// set the request timeout
		getServer().configureRequest(request);

		return issueRequestWithRetry(request);
	}

	/**
	 * Shared implementation of PUT commands.
	 */
	protected <R> R issuePut(ObjectReaderContent<R> inputJsonContent, ObjectWriterContent outputJsonContent)
	throws IOException, NaafRestException, HttpException
	{
		// declare URI builder
		UriConstructor uriBuilder = getUriBuilder();

		// construct the request
		HttpHeadersImpl headers = new HttpHeadersImpl();
		constructRequest(uriBuilder, headers);

		if (outputJsonContent.getObject() instanceof HasTxn)
			((HasTxn) outputJsonContent.getObject()).setTxn(getAuthTrackingId());

		// build the JSON request object
		JsonRequest<R, NaafRestException> request = null;
		try
		{

			request = new JsonRequest<>(HttpUtil.HttpMethod.PUT,
										uriBuilder.toString(),
										inputJsonContent,
										outputJsonContent,
										NaafRestException.getFactory(),
										getRequestHeaders(headers),
										getServer().getSSLSocketFactory(),
										getHostnameVerifier());
		}
		catch(MalformedURLException e)
		{
			throw new IOException(e);
		}

		// set the request timeout
		getServer().configureRequest(request);

		return issueRequestWithRetry(request);
	}

	/**
	 * Shared implementation of DELETE commands.
	 */
	protected void issueDelete()
	throws IOException, NaafRestException, HttpException
	{
		// declare URI builder
		UriConstructor uriBuilder = getUriBuilder();

		// construct the request
		HttpHeadersImpl headers = new HttpHeadersImpl();
		constructRequest(uriBuilder, headers);

		if (StringUtil.isDefined(getAuthTrackingId()))
			uriBuilder.addQueryItem("txn", getAuthTrackingId());

		// build the JSON request object
		JsonRequest<?, NaafRestException> request = null;
		try
		{

			// DELETE sends no body and reads no response. The result of the retry call is
			// discarded.
			request = new JsonRequest<>(HttpUtil.HttpMethod.DELETE,
										uriBuilder.toString(),
										null,
										null,
										NaafRestException.getFactory(),
										getRequestHeaders(headers),
										getServer().getSSLSocketFactory(),
										getHostnameVerifier());
		}
		catch(MalformedURLException e)
		{
			throw new IOException(e);
		}
		catch(IllegalArgumentException e)
		{
			throw new IOException(e);
		}

		// set the request timeout
		getServer().configureRequest(request);

		issueRequestWithRetry(request);
	}

	/**
	 * Issues a request to a NAF server with retry.
	 */
	protected <R> R issueRequestWithRetry(JsonRequest<R, NaafRestException> request)
	throws IOException, NaafRestException, HttpException
	{
		// Configure request log format to mask sensitive members.
		if (getServer().getLogger().isLoggable(Level.FINEST))
		{
			// Configure response formatter
			if (request.getResponseReader() instanceof ContentFormatterBase)
			{
				// Log formatters are built only when FINEST is enabled, so masking setup costs
				// nothing otherwise.
				JsonLoggingContentFormatter formatter = new JsonLoggingContentFormatter();
				Collection<String> sensitiveMembers = new ArrayList<>();

				getSensitiveResponseMemberNames(sensitiveMembers);

				if (! SHOW_ALL)
				{
					// Sensitive names take precedence. Non-sensitive names are consulted only when
					// no sensitive names were given. When both are empty, nothing in the response
					// is masked.
					if (!sensitiveMembers.isEmpty())
						formatter.setSensitiveMemberNames(sensitiveMembers);
					else
					{
						Collection<String> nonSensitiveMembers = new ArrayList<>();

						getNonSensitiveResponseMemberNames(nonSensitiveMembers);

						if (!nonSensitiveMembers.isEmpty())
							formatter.setNonSensitiveMemberNames(nonSensitiveMembers);
					}
				}

				if (getServer().getLogger().isDebugMode())
				{
					formatter.setIndent(true);
					formatter.setWhitespace(JSON_INDENT);
				}

				((ContentFormatterBase) request.getResponseReader()).setFormatter(formatter);
			}

			if (request.getContent() instanceof ContentFormatterBase)
			{
				JsonLoggingContentFormatter formatter = new JsonLoggingContentFormatter();

				if (!SHOW_ALL)
				{
					Collection<String> sensitiveMembers = new ArrayList<>();
					getSensitiveRequestMemberNames(sensitiveMembers);
					// Request members always get a sensitive-name list, even an empty one, unlike
					// the response path above.
					formatter.setSensitiveMemberNames(sensitiveMembers);
				}

				if (getServer().getLogger().isDebugMode())
				{
					formatter.setIndent(true);
					formatter.setWhitespace(JSON_INDENT);
				}

				((ContentFormatterBase) request.getContent()).setFormatter(formatter);
			}

			// Configure to mask sensitive header info
			if (! SHOW_ALL)
			{
				// Case-insensitive set, because HTTP header names are case-insensitive.
				TreeSet<String> sensitiveHeaders = new TreeSet<>(StringUtil.CASE_IGNORE_COMPARATOR);
				getSensitiveRequestHeaderNames(sensitiveHeaders);

				if (! CollectionUtil.isEmpty(sensitiveHeaders))
					request.setSensitiveRequestHeaderNames(sensitiveHeaders);
			}
		}

		// Allows up to two replays, so a request is issued at most three times. Replays happen
		// only after a session reset.
		int retries = 2;

		while (true)
		{
			try
			{
				// A fresh log builder is used for each attempt and closed when the attempt ends.
				try (LogMessageBuilder logMessageBuilder = new LogMessageBuilder(Level.FINER, Level.FINEST, getServer().getLogger()))
				{
					request.setLogMessageBuilder(logMessageBuilder);

					R result = request.issue();
					// Cookies are passed back to the client only after a successful issue.
					proxyRestResponseCookiesToClientResponse(request);
					getServer().reportConnection();

					return result;
				}
			}
			catch(NaafRestException ex)
			{
				// The connection is reported as reachable even on a REST error, because the server
				// did answer.
				ex.setServerCapabilities(getServer());

				getServer().reportConnection();

				// A disabled endpoint forces retries to zero, so that error is always rethrown
				// without a replay.
				boolean rethrow = true;

				// check whether endpoint is disabled. never retry failure to use endpoint.
				if (ex.isEndpointDisabled())
					retries = 0;

				if (retries > 0)
				{
					if (ex.isEndpointSessionNotFound())
					{
						// reset the endpoint session and replay the request.
						getServer().resetEndpointSession();
						// Rebuilds the URL and headers so the replay carries the reset endpoint
						// session rather than the stale one.
						ReConstructRequest(request);
						rethrow = false;
					}
					else if (ex.isLoginSessionNotFound() && getLoginSessionId() != null && getLoginSessionId().isAdminSession())
					{
						// reset the admin session and replay the request.
						try
						{
							// reinitialize the session
							getServer().resetAdminSession();
						}
						catch(CoreInitializationException e)
						{
							// report the failure as not found (404)
							throw new HttpException(404, "Unexpected error renewing AA admin session.", e);
						}
						catch(CoreCommunicationException e)
						{
							// report the failure as not found (404)
							throw new HttpException(404, "Unexpected error renewing AA admin session.", e);
						}

						// Only an admin login session is renewed. A lost non-admin session is
						// rethrown.
						ReConstructRequest(request);
						rethrow = false;
					}
				}

				// Errors not handled by a reset, or arriving once retries reach zero, go to the
				// caller unchanged.
				if (rethrow)
					throw ex;

				if (retries-- <= 0)
					return null;
			}
			catch(HttpException ex)
			{
				// The server answered, so it counts as connected before the error is rethrown.
				getServer().reportConnection();
				throw ex;
			}
			catch(IOException ex)
			{
				// I/O failures are not reported as a connection and are logged only in debug trace
				// mode.
				if (getServer().isDebug() &&
					getServer().getLogger().isLoggableTrace())
				{
					getServer().getLogger().logTrace(getServer().getLoggableName() + ": unexpected error while issuing AA REST request.", ex);
				}

				throw ex;
			}
		}
	}

	/**
	 * Reapplies constructRequest to the existing request object. Only the URL and the headers from
	 * constructRequest are replaced, and the body and other headers stay as they were.
	 */
	private void ReConstructRequest(JsonRequest<?, ?> request) throws IOException, NaafRestException, HttpException
	{
		// declare URI builder
		UriConstructor uriBuilder = getUriBuilder();

		// construct the request
		HttpHeadersImpl headers = new HttpHeadersImpl();
		constructRequest(uriBuilder, headers);

		request.setURL(uriBuilder.toString());

		Map<? extends String, ? extends String> resp = headers.getHeaders();

		// setRequestHeader is applied per name, so subclass headers overwrite their previous
		// values.
		for (Map.Entry<? extends String, ? extends String> entry : resp.entrySet())
			request.setRequestHeader(entry.getKey(),entry.getValue());
	}

	/**
	 * Disable hostname verification.
	 */
	private static class IgnoreSubject implements HostnameVerifier
	{
		@Override
		public boolean verify(String hostname, SSLSession session)
		{
			return true;
		}
	}

	/**
	 * Obtain the cookie headers from the client and add to the REST request
	 */
	private static Map<? extends String, ? extends Collection<? extends String>> proxyClientCookieHeadersToRestRequest()
	{
		// Only the client's Cookie headers are forwarded. Without a servlet request on this
		// thread, no cookies are sent.
		OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();
		if (requestContext != null
			&& requestContext.getRequest() != null)
		{
			//Get the cookies if they exist from the client browser
			Map<String, Collection<String>> clientHeaders = new LinkedHashMap<>();
			HttpServletRequest httpRequest = requestContext.getRequest();

			for (Object headerName: Collections.list(httpRequest.getHeaderNames()))
			{
				for (Object headerValue: Collections.list(httpRequest.getHeaders((String)headerName)))
				{
					if ("Cookie".equalsIgnoreCase((String)headerName))
					{
						// Multiple Cookie values accumulate in arrival order under the client's
						// own header-name spelling.
						clientHeaders.merge((String)headerName, Collections.singletonList((String) headerValue), (oldValue, newValue) -> {
							List<String> updatedValue = new ArrayList<String>();
							updatedValue.addAll(oldValue);
							updatedValue.addAll(newValue);
							return(updatedValue);
						});
					}
				}
			}
			return(Collections.unmodifiableMap(clientHeaders));
		}
		return(Collections.emptyMap());
	}

	/**
	 * Obtain the cookie headers from the REST response and add to the client response
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <R> void proxyRestResponseCookiesToClientResponse(JsonRequest<R, NaafRestException> request)
	{
		Objects.requireNonNull(request);
		OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();
		if (requestContext != null
			&& requestContext.getResponse() != null
			&& request.getResponseHeaders() != null)
		{
			//Get the cookies if they exist from the response
			Map<String, Collection<String>> responseHeaders = (Map<String, Collection<String>>) (Map) request.getResponseHeaders();
			for (Map.Entry<String, Collection<String>> headerEntry : responseHeaders.entrySet())
			{
				for (String headerValue: headerEntry.getValue())
					if (StringUtil.isDefined(headerEntry.getKey())
						&& StringUtil.isDefined(headerValue)
						&& "Set-Cookie".equalsIgnoreCase(headerEntry.getKey()))
					{
						requestContext.getResponse().addHeader(headerEntry.getKey(),headerValue);
					}
			}
		}
	}

	/**
	 * Map that will contain all the http request headers to be set in this specific request
	 */
	private static class HttpHeadersImpl implements HttpHeaders
	{
		//Key = Attribute name Value = Attribute value
		private Map<String, String> m_headers;

		public Map<? extends String,? extends String> getHeaders()
		{
			// Before any header is added this returns an empty map, never null.
			return m_headers != null ? m_headers : Collections.emptyMap();
		}

		/**
		 * Add the header name and corresponding value
		 */
		public void addHeader(String name, String value)
		{
			// Pairs with an undefined name or value are silently dropped.
			if (StringUtil.isDefined(name)
				&& StringUtil.isDefined(value))
			{
				if (m_headers == null)
				{
					// Case-insensitive keys, so adding "x-a" after "X-A" replaces the value
					// instead of adding a second header.
					m_headers = new TreeMap<>(StringUtil.CASE_IGNORE_COMPARATOR);
				}
				m_headers.put(name, value);
			}
		}
	}

	/**
	 * Interface that is defined for the rest request headers
	 *
	 */
	public static interface HttpHeaders
	{
		public void addHeader(String name, String value);
	}


	//--------------------------------------------
	// Private

	final NaafRestServer m_server;
	/**
	 * Null until sendTxn runs with a server present.
	 */
	private String m_authTrackingId;
}
