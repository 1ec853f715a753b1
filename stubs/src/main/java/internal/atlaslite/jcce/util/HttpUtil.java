// Replaces outside code: the library's HTTP helpers (methods, Authorization and challenge headers,
// Accept and Content-Disposition values, status phrases), written from its callers.
package internal.atlaslite.jcce.util;

import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.xml.XMLEnum;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP helpers.
 */
public final class HttpUtil
{
	/** Value for an Expires header that lies in the past. */
	public static final String ALREADY_EXPIRED = "Thu, 01 Jan 1970 00:00:00 GMT";

	/** The request methods of HTTP/1.1 (RFC 7231, RFC 5789). */
	public enum HttpMethod implements XMLEnum<HttpMethod>
	{
		GET, HEAD, POST, PUT, DELETE, CONNECT, OPTIONS, TRACE, PATCH;

		@Override
		public HttpMethod fromXml(String value) {
			HttpMethod method = fromRequest(value);
			return method == null ? this : method;
		}

		@Override
		public String toXml() {
			return name();
		}

		@Override
		public HttpMethod[] enumValues() {
			return values();
		}

		/**
		 * @param method The method of a request (any case).
		 * @return The method, or null for an unknown or missing one.
		 */
		public static HttpMethod fromRequest(String method) {
			if (method == null) {
				return null;
			}
			try {
				return valueOf(method.trim().toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
	}

	/**
	 * The value of an Authorization header: the credentials, an authentication scheme followed
	 * by its token or parameters (RFC 7235). {@link #toString()} gives the header value.
	 */
	public static final class HttpAuthorization
	{
		private final String m_credentials;

		private HttpAuthorization(String credentials) {
			m_credentials = credentials == null ? null : credentials.trim();
		}

		/** @return Whether there is a value. */
		public boolean hasCredentials() {
			return StringUtil.isDefined(m_credentials);
		}

		/** @return The header value; may be null. */
		public String getCredentials() {
			return m_credentials;
		}

		/**
		 * @return The scheme (key) and the rest (value, "" when there is none), or null without
		 *         credentials.
		 */
		public Map.Entry<String, String> parseCredentials() {
			if (!hasCredentials()) {
				return null;
			}
			int space = indexOfWhiteSpace(m_credentials);
			if (space < 0) {
				return CollectionUtil.newEntry(m_credentials, "");
			}
			return CollectionUtil.newEntry(m_credentials.substring(0, space), m_credentials.substring(space + 1).trim());
		}

		@Override
		public String toString() {
			return m_credentials;
		}
	}

	/** A user name and password from Basic credentials. */
	public static final class BasicCredentials
	{
		private final String m_username;
		private final String m_secret;

		private BasicCredentials(String username, String secret) {
			m_username = username;
			m_secret = secret;
		}

		/** @return The user name. */
		public String getUsername() {
			return m_username;
		}

		/** @return The password. */
		public String getSecret() {
			return m_secret;
		}
	}

	/**
	 * A user name and password from Basic credentials, with the password kept out of strings;
	 * closing it clears the password.
	 */
	public static final class SecureBasicCredentials
		implements AutoCloseable
	{
		private final String m_username;
		private final char[] m_secret;

		private SecureBasicCredentials(String username, char[] secret) {
			m_username = username;
			m_secret = secret;
		}

		/** @return The user name. */
		public String getUsername() {
			return m_username;
		}

		/** @return A holder of a copy of the password; the caller closes it. */
		public PasswordHolder getSecret() {
			return new PasswordHolder(m_secret.clone());
		}

		/** Clears the password. */
		@Override
		public void close() {
			Arrays.fill(m_secret, '\0');
		}
	}

	private HttpUtil() {
	}

	private static int indexOfWhiteSpace(String value) {
		for (int i = 0; i < value.length(); i++) {
			if (Character.isWhitespace(value.charAt(i))) {
				return i;
			}
		}
		return -1;
	}

	// ---- Authorization

	/** @return The Authorization of a header value. */
	public static HttpAuthorization newAuthorization(String headerValue) {
		return new HttpAuthorization(headerValue);
	}

	/** @return The Authorization of a scheme and its token, such as "Bearer" and a token. */
	public static HttpAuthorization newAuthorization(String scheme, String token) {
		return new HttpAuthorization(scheme + " " + token);
	}

	/** @return Basic credentials: the Base64 of "user:password" in UTF-8. */
	public static HttpAuthorization newBasicAuthorization(String username, PasswordHolder password) {
		char[] secret = password.getPassword();
		CharBuffer chars = CharBuffer.allocate(username.length() + 1 + secret.length);
		chars.put(username).put(':').put(secret).flip();
		ByteBuffer bytes = StandardCharsets.UTF_8.encode(chars);
		byte[] octets = Arrays.copyOfRange(bytes.array(), bytes.position(), bytes.limit());
		Arrays.fill(chars.array(), '\0');
		Arrays.fill(bytes.array(), (byte) 0);
		try {
			return newAuthorization("Basic", Base64Util.encode(octets));
		} finally {
			Arrays.fill(octets, (byte) 0);
		}
	}

	/** @return Basic credentials: the Base64 of "user:password" in UTF-8. */
	public static HttpAuthorization newBasicAuthorization(String username, String password) {
		return newAuthorization("Basic", Base64Util.encode(username + ":" + password));
	}

	/**
	 * @param authorization An Authorization.
	 * @return Its user name and password when it is Basic, else null.
	 * @throws ParseException If the Basic token is not Base64 of "user:password".
	 */
	public static BasicCredentials getBasicAuthorization(HttpAuthorization authorization) throws ParseException {
		Map.Entry<String, String> parsed = authorization == null ? null : authorization.parseCredentials();
		if (parsed == null || !"Basic".equalsIgnoreCase(parsed.getKey())) {
			return null;
		}
		return parseBasicCredentials(parsed.getValue());
	}

	/**
	 * @param token The Base64 token of Basic credentials.
	 * @return Its user name and password.
	 * @throws ParseException If the token is not Base64 of "user:password".
	 */
	public static BasicCredentials parseBasicCredentials(String token) throws ParseException {
		String decoded;
		try {
			decoded = new String(Base64Util.decode(token), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new ParseException("Basic credentials are not Base64", 0);
		}
		int colon = decoded.indexOf(':');
		if (colon < 0) {
			throw new ParseException("Basic credentials lack a colon", 0);
		}
		return new BasicCredentials(decoded.substring(0, colon), decoded.substring(colon + 1));
	}

	/**
	 * @param authorization An Authorization.
	 * @return Its user name and password when it is Basic, else null.
	 * @throws ParseException If the Basic token is not Base64 of "user:password".
	 */
	public static SecureBasicCredentials getSecureBasicAuthorization(HttpAuthorization authorization) throws ParseException {
		Map.Entry<String, String> parsed = authorization == null ? null : authorization.parseCredentials();
		if (parsed == null || !"Basic".equalsIgnoreCase(parsed.getKey())) {
			return null;
		}
		byte[] octets;
		try {
			octets = Base64Util.decode(parsed.getValue());
		} catch (IllegalArgumentException e) {
			throw new ParseException("Basic credentials are not Base64", 0);
		}
		char[] chars = ArrayUtil.toCharArray(octets);
		ArrayUtil.secureClear(octets);
		int colon = 0;
		while (colon < chars.length && chars[colon] != ':') {
			colon++;
		}
		if (colon == chars.length) {
			Arrays.fill(chars, '\0');
			throw new ParseException("Basic credentials lack a colon", 0);
		}
		SecureBasicCredentials result = new SecureBasicCredentials(new String(chars, 0, colon), Arrays.copyOfRange(chars, colon + 1, chars.length));
		Arrays.fill(chars, '\0');
		return result;
	}

	/**
	 * @param headerValues Values of Authorization headers.
	 * @return The credentials (after the scheme) by scheme.
	 */
	public static Map<String, String> getAuthorizations(Collection<String> headerValues) {
		Map<String, String> result = new LinkedHashMap<>();
		if (headerValues != null) {
			for (String value : headerValues) {
				Map.Entry<String, String> parsed = newAuthorization(value).parseCredentials();
				if (parsed != null) {
					result.put(parsed.getKey(), parsed.getValue());
				}
			}
		}
		return result;
	}

	/** @return Whether any of the header values uses one of the schemes (case ignored). */
	public static boolean hasAuthorizationScheme(Collection<? extends String> schemes, Collection<String> headerValues) {
		return StringUtil.isStringIn(getAuthorizations(headerValues).keySet(), schemes, true);
	}

	// ---- challenges

	/** @return A WWW-Authenticate value for Basic in the realm. */
	public static String getBasicChallenge(String realm) {
		return getChallengeValue("Basic", realm, null);
	}

	/** @return A WWW-Authenticate value for Bearer in the realm. */
	public static String getBearerChallenge(String realm) {
		return getChallengeValue("Bearer", realm, null);
	}

	/** @return A WWW-Authenticate value for Negotiate with a response token (none when null). */
	public static String getNegotiateChallenge(String token) {
		return StringUtil.isDefined(token) ? "Negotiate " + token : "Negotiate";
	}

	/**
	 * @param scheme Authentication scheme.
	 * @param realm Realm; left out when null.
	 * @param parameters More parameters; may be null.
	 * @return The challenge, such as <code>Bearer realm="x", error="invalid_token"</code>.
	 */
	public static String getChallengeValue(String scheme, String realm, Collection<? extends Map.Entry<? extends String, ? extends String>> parameters) {
		StringBuilder sb = new StringBuilder(scheme);
		String separator = " ";
		if (realm != null) {
			sb.append(separator).append("realm=").append(quote(realm));
			separator = ", ";
		}
		if (parameters != null) {
			for (Map.Entry<? extends String, ? extends String> parameter : parameters) {
				if (parameter.getValue() != null) {
					sb.append(separator).append(parameter.getKey()).append('=').append(quote(parameter.getValue()));
					separator = ", ";
				}
			}
		}
		return sb.toString();
	}

	private static String quote(String value) {
		return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	// ---- other headers

	/**
	 * @param acceptValues Values of Accept headers.
	 * @return The media types asked for, best first (by quality, then by order); those with
	 *         quality 0 and unknown ones are left out.
	 */
	public static Collection<MediaType> getAcceptTypes(Enumeration<String> acceptValues) {
		return getAcceptTypes(acceptValues == null ? null : Collections.list(acceptValues));
	}

	/**
	 * @param acceptValues Values of Accept headers.
	 * @return The media types asked for, best first (by quality, then by order); those with
	 *         quality 0 and unknown ones are left out.
	 */
	public static Collection<MediaType> getAcceptTypes(Collection<? extends String> acceptValues) {
		List<Object[]> ranked = new ArrayList<>();
		if (acceptValues != null) {
			for (String header : acceptValues) {
				if (header == null) {
					continue;
				}
				for (String range : header.split(",")) {
					String[] parts = range.split(";");
					double quality = 1.0;
					for (int i = 1; i < parts.length; i++) {
						String p = parts[i].trim();
						if (p.startsWith("q=")) {
							try {
								quality = Double.parseDouble(p.substring(2).trim());
							} catch (NumberFormatException e) {
								quality = 0;
							}
						}
					}
					MediaType type = MediaType.fromString(parts[0].trim());
					if (quality > 0 && type != MediaType.UNSUPPORTED) {
						ranked.add(new Object[] {type, quality, ranked.size()});
					}
				}
			}
		}
		ranked.sort((a, b) -> {
			int c = Double.compare((Double) b[1], (Double) a[1]);
			return c != 0 ? c : Integer.compare((Integer) a[2], (Integer) b[2]);
		});
		List<MediaType> result = new ArrayList<>();
		for (Object[] entry : ranked) {
			if (!result.contains(entry[0])) {
				result.add((MediaType) entry[0]);
			}
		}
		return result;
	}

	/** @return An Accept-Language value for the locale, such as "en-US". */
	public static String getAcceptLanguage(Locale locale) {
		return locale.toLanguageTag();
	}

	/** @return A Cache-Control value that forbids storing and reusing the response. */
	public static String buildCacheControlNoKeep() {
		return "no-cache, no-store, must-revalidate, max-age=0";
	}

	/**
	 * @param inline Whether the content may be shown (text) rather than only saved (binary).
	 * @param fileName Suggested file name.
	 * @return A Content-Disposition value (RFC 6266).
	 */
	public static String getContentDispositionHeader(boolean inline, String fileName) {
		return (inline ? "inline" : "attachment") + "; filename=" + quote(fileName);
	}

	/** @return The reason phrase of a status code (RFC 7231), or "" for an unknown one. */
	public static String getReasonPhrase(int status) {
		switch (status) {
		case 100: return "Continue";
		case 101: return "Switching Protocols";
		case 200: return "OK";
		case 201: return "Created";
		case 202: return "Accepted";
		case 203: return "Non-Authoritative Information";
		case 204: return "No Content";
		case 205: return "Reset Content";
		case 206: return "Partial Content";
		case 300: return "Multiple Choices";
		case 301: return "Moved Permanently";
		case 302: return "Found";
		case 303: return "See Other";
		case 304: return "Not Modified";
		case 307: return "Temporary Redirect";
		case 308: return "Permanent Redirect";
		case 400: return "Bad Request";
		case 401: return "Unauthorized";
		case 402: return "Payment Required";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 405: return "Method Not Allowed";
		case 406: return "Not Acceptable";
		case 407: return "Proxy Authentication Required";
		case 408: return "Request Timeout";
		case 409: return "Conflict";
		case 410: return "Gone";
		case 411: return "Length Required";
		case 412: return "Precondition Failed";
		case 413: return "Payload Too Large";
		case 414: return "URI Too Long";
		case 415: return "Unsupported Media Type";
		case 416: return "Range Not Satisfiable";
		case 417: return "Expectation Failed";
		case 422: return "Unprocessable Entity";
		case 428: return "Precondition Required";
		case 429: return "Too Many Requests";
		case 431: return "Request Header Fields Too Large";
		case 500: return "Internal Server Error";
		case 501: return "Not Implemented";
		case 502: return "Bad Gateway";
		case 503: return "Service Unavailable";
		case 504: return "Gateway Timeout";
		case 505: return "HTTP Version Not Supported";
		default: return "";
		}
	}

	/**
	 * @param t A failure of a connection.
	 * @return Whether it, or a cause, is of a kind that may pass when tried again (time-outs,
	 *         refused or reset connections, unknown hosts).
	 */
	public static boolean isLikelyTransient(Throwable t) {
		for (Throwable cause = t; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
			if (cause instanceof SocketTimeoutException || cause instanceof ConnectException
					|| cause instanceof NoRouteToHostException || cause instanceof UnknownHostException
					|| cause instanceof InterruptedIOException || cause instanceof SocketException) {
				return true;
			}
		}
		return false;
	}
}
