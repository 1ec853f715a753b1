// Replaces an outside server: a plain stand-in of the Advanced Authentication (AA) server, whose REST
// API the identity service's AA client (011_aa) calls. It answers those calls from its own data file.
package internal.standin.aa;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in AA server on the JDK's HTTP server, under /api/v1. Start: {@code AAServer <port> [data file]}
 * (without a file, aa-users.txt beside this class). It knows one endpoint and the users of its data
 * file, each with a password (method PASSWORD:1) and optionally a TOTP secret (method TOTP:1, RFC 6238:
 * HMAC-SHA1, 30 seconds, 6 digits, one step of clock drift allowed). It answers:
 * <ul>
 * <li>POST endpoints/{id}/sessions, checking the SHA-256 of salt and endpoint secret;</li>
 * <li>GET endpoints/{id} and GET status;</li>
 * <li>POST logon (a logon process for a user, entered at a method and going on through the user's methods
 * after it), POST logon/{id}/do_logon (the answer is checked: MORE_DATA when missing or wrong, NEXT when
 * a method remains, with the user's chains, else OK with a login session), POST logon/{id}/next, DELETE logon/{id};</li>
 * <li>GET users?user_name= and GET logon/chains?user_name=, with the endpoint session when the endpoint
 * is trusted, else a login session. Of the requested attributes, naafAuthMethods gives the user's
 * one-time code method when the user has one, else the password method (one value).</li>
 * </ul>
 * Failures come as the AA error objects (reason, errors with name AuError and location server) with the
 * statuses the client reads: 433 unknown endpoint session, 434 unknown login session, 444 unknown or
 * expired logon process, 404 unknown user or resource, 403 wrong endpoint secret; a refused logon is
 * status FAILED with a reason.
 */
public final class AAServer
{
	private static final String BASE = "/api/v1/";
	private static final String PASSWORD = "PASSWORD:1";
	private static final String TOTP = "TOTP:1";
	private static final long LOGON_TTL = 10 * 60 * 1000L;
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final SecureRandom RANDOM = new SecureRandom();

	/** A user of the data file. */
	private static final class User
	{
		final String m_repository;
		final String m_name;
		final String m_password;
		final byte[] m_totpKey;

		User(String repository, String name, String password, byte[] totpKey) {
			m_repository = repository;
			m_name = name;
			m_password = password;
			m_totpKey = totpKey;
		}

		String fullName() {
			return m_repository + "\\" + m_name;
		}

		List<String> methods() {
			return m_totpKey != null ? List.of(PASSWORD, TOTP) : List.of(PASSWORD);
		}
	}

	/** A logon process: the user, the methods still to do (the first is current), its last use. */
	private static final class Logon
	{
		final User m_user;
		final List<String> m_methods;
		final List<String> m_completed = new ArrayList<>();
		boolean m_currentDone;
		long m_lastUse = System.currentTimeMillis();

		Logon(User user, List<String> methods) {
			m_user = user;
			m_methods = new ArrayList<>(methods);
		}
	}

	/** An answer: HTTP status and JSON body. */
	private static final class Answer extends Exception
	{
		final int m_status;
		final ObjectNode m_body;

		Answer(int status, ObjectNode body) {
			super(null, null, false, false);
			m_status = status;
			m_body = body;
		}
	}

	private final List<User> m_users = new ArrayList<>();
	private String m_endpointId;
	private String m_endpointSecret;
	private boolean m_endpointTrusted;
	private final Map<String, Boolean> m_endpointSessions = new ConcurrentHashMap<>();
	private final Map<String, User> m_loginSessions = new ConcurrentHashMap<>();
	private final Map<String, Logon> m_logons = new ConcurrentHashMap<>();

	/** Reads the data (see aa-users.txt). */
	public AAServer(BufferedReader data) throws IOException {
		for (String line = data.readLine(); line != null; line = data.readLine()) {
			String[] f = line.trim().split("\\s+");
			if (f[0].equals("endpoint") && f.length == 4) {
				m_endpointId = f[1];
				m_endpointSecret = f[2];
				m_endpointTrusted = Boolean.parseBoolean(f[3]);
			} else if (f[0].equals("user") && f.length == 5) {
				m_users.add(new User(f[1], f[2], f[3], f[4].equals("-") ? null : base32(f[4])));
			} else if (!f[0].isEmpty() && !f[0].startsWith("#")) {
				throw new IOException("Unreadable line of the AA data: " + line);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Usage: AAServer <port> [data file]");
			System.exit(2);
		}
		try (BufferedReader data = args.length > 1 ? Files.newBufferedReader(Paths.get(args[1]), StandardCharsets.UTF_8)
				: new BufferedReader(new InputStreamReader(AAServer.class.getResourceAsStream("aa-users.txt"), StandardCharsets.UTF_8))) {
			HttpServer http = new AAServer(data).start(new InetSocketAddress(Integer.parseInt(args[0])));
			System.out.println("Stand-in AA server at http://localhost:" + http.getAddress().getPort() + "/api/v1");
		}
	}

	/** Serves the API under /api/v1 at the given address. */
	public HttpServer start(InetSocketAddress address) throws IOException {
		HttpServer http = HttpServer.create(address, 0);
		http.createContext(BASE, this::handle);
		http.start();
		return http;
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		ObjectNode body;
		try (InputStream in = exchange.getRequestBody()) {
			byte[] bytes = in.readAllBytes();
			JsonNode request = bytes.length > 0 ? MAPPER.readTree(bytes) : MAPPER.createObjectNode();
			body = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath().substring(BASE.length()).split("/"),
					query(exchange.getRequestURI().getRawQuery()), exchange, request);
		} catch (Answer a) {
			status = a.m_status;
			body = a.m_body;
		} catch (IOException | RuntimeException e) {
			status = 400;
			body = error("INVALID_REQUEST", e.toString());
		}
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status + " "
				+ body.path("status").asText(body.path("reason").asText()));
		byte[] out = MAPPER.writeValueAsBytes(body);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	private ObjectNode answer(String method, String[] path, Map<String, String> query, HttpExchange exchange, JsonNode request)
			throws Answer, IOException {
		String route = method + " " + path[0] + "/" + path.length;
		ObjectNode result = MAPPER.createObjectNode();
		switch (route) {
		case "POST endpoints/3":
			endpoint(path[2].equals("sessions") ? path[1] : "");
			if (!sha256Hex(request.path("salt").asText() + m_endpointSecret).equalsIgnoreCase(request.path("endpoint_secret_hash").asText())) {
				throw new Answer(403, error("ACCESS_DENIED", "Wrong endpoint secret."));
			}
			String session = newId();
			m_endpointSessions.put(session, Boolean.TRUE);
			return result.put("endpoint_session_id", session);
		case "GET endpoints/2":
			endpoint(path[1]);
			return result.put("id", m_endpointId).put("name", "stand-in endpoint").put("is_trusted", m_endpointTrusted).put("is_enabled", true);
		case "GET status/1":
			return result.put("status", "OK").put("version", "stand-in");
		case "POST logon/1":
			endpointSession(request.path("endpoint_session_id").asText());
			User user = user(request.path("user_name").asText());
			List<String> methods = user.methods();
			int start = methods.indexOf(request.path("method_id").asText());
			if (start < 0) {
				return result.put("status", "FAILED").put("reason", "METHOD_NOT_ENROLLED");
			}
			String id = newId();
			m_logons.put(id, new Logon(user, methods.subList(start, methods.size())));
			return moreData(result, id, m_logons.get(id), "");
		case "POST logon/3":
			endpointSession(request.path("endpoint_session_id").asText());
			Logon logon = logon(path[1]);
			if (path[2].equals("do_logon")) {
				return doLogon(result, path[1], logon, request.path("response").path("answer").asText());
			}
			if (path[2].equals("next") && logon.m_currentDone && logon.m_methods.size() > 1
					&& logon.m_methods.get(1).equals(request.path("method_id").asText())) {
				logon.m_methods.remove(0);
				logon.m_currentDone = false;
				return moreData(result, path[1], logon, "");
			}
			return result.put("status", "FAILED").put("reason", "METHOD_NOT_AVAILABLE");
		case "DELETE logon/2":
			m_logons.remove(path[1]);
			return result;
		case "GET users/1":
		case "GET logon/2":
			if (m_endpointTrusted && exchange.getRequestHeaders().getFirst("endpoint-session-id") != null) {
				endpointSession(exchange.getRequestHeaders().getFirst("endpoint-session-id"));
			} else if (!m_loginSessions.containsKey(String.valueOf(exchange.getRequestHeaders().getFirst("login-session-id")))) {
				throw new Answer(434, error("RESOURCE_NOT_FOUND", "Unknown login session."));
			}
			user = user(query.get("user_name"));
			if (path[0].equals("logon") && path[1].equals("chains")) {
				return chains(result, user);
			}
			if (path[0].equals("users")) {
				result.put("user_id", userId(user)).put("user_name", user.m_name).put("repo_name", user.m_repository)
						.put("loginame", user.m_name);
				if (query.getOrDefault("attributes", "").matches("(?i)(.*,)?naafAuthMethods(,.*)?")) {
					result.put("naafAuthMethods", user.m_totpKey != null ? TOTP : PASSWORD);
				}
				return result;
			}
			break;
		default:
			break;
		}
		throw new Answer(404, error("RESOURCE_NOT_FOUND", "No such resource: " + method + " " + String.join("/", path)));
	}

	/** Checks the answer to the current method. */
	private ObjectNode doLogon(ObjectNode result, String id, Logon logon, String answer) {
		String method = logon.m_methods.get(0);
		if (answer.isEmpty() || logon.m_currentDone) {
			return moreData(result, id, logon, "");
		}
		boolean right = method.equals(PASSWORD) ? answer.equals(logon.m_user.m_password) : totpMatches(logon.m_user.m_totpKey, answer);
		if (!right) {
			return moreData(result, id, logon, "WRONG_PASSWORD").put("msg", "Wrong " + (method.equals(PASSWORD) ? "password." : "one-time code."));
		}
		logon.m_completed.add(method);
		if (logon.m_methods.size() > 1) {
			logon.m_currentDone = true;
			result.put("status", "NEXT").put("logon_process_id", id).put("current_method", method).put("reason", "");
			logon.m_completed.forEach(result.putArray("completed_methods")::add);
			return chains(result, logon.m_user);
		}
		m_logons.remove(id);
		String session = newId();
		m_loginSessions.put(session, logon.m_user);
		return result.put("status", "OK").put("login_session_id", session).put("user_id", userId(logon.m_user))
				.put("user_name", logon.m_user.fullName());
	}

	/** The user's one chain: the user's methods. */
	private static ObjectNode chains(ObjectNode result, User user) {
		ObjectNode chain = result.putArray("chains").addObject().put("name", "Stand-in chain").put("short_name", "standin")
				.put("is_enabled", true).put("is_trusted", true).put("position", 0);
		user.methods().forEach(chain.putArray("methods")::add);
		return result;
	}

	private static ObjectNode moreData(ObjectNode result, String id, Logon logon, String reason) {
		return result.put("status", "MORE_DATA").put("logon_process_id", id).put("current_method", logon.m_methods.get(0))
				.put("reason", reason);
	}

	private void endpoint(String id) throws Answer {
		if (!id.equals(m_endpointId)) {
			throw new Answer(404, error("RESOURCE_NOT_FOUND", "Unknown endpoint."));
		}
	}

	private void endpointSession(String id) throws Answer {
		if (!m_endpointSessions.containsKey(id)) {
			throw new Answer(433, error("RESOURCE_NOT_FOUND", "Unknown endpoint session."));
		}
	}

	private Logon logon(String id) throws Answer {
		Logon logon = m_logons.get(id);
		if (logon == null) {
			throw new Answer(444, error("RESOURCE_NOT_FOUND", "Unknown logon process."));
		}
		if (System.currentTimeMillis() - logon.m_lastUse > LOGON_TTL) {
			m_logons.remove(id);
			throw new Answer(444, error("ACCESS_DENIED", "The logon process has expired."));
		}
		logon.m_lastUse = System.currentTimeMillis();
		return logon;
	}

	/** The user named REPOSITORY\name, or name in any repository. */
	private User user(String name) throws Answer {
		int cut = name != null ? name.indexOf('\\') : -1;
		for (User user : m_users) {
			if (name != null && user.m_name.equalsIgnoreCase(name.substring(cut + 1))
					&& (cut < 0 || user.m_repository.equalsIgnoreCase(name.substring(0, cut)))) {
				return user;
			}
		}
		throw new Answer(404, error("USER_NOT_FOUND", "Unknown user " + name + "."));
	}

	private static ObjectNode error(String reason, String description) {
		ObjectNode body = MAPPER.createObjectNode().put("status", "FAILED").put("reason", reason);
		body.putArray("errors").addObject().put("name", "AuError").put("location", "server").put("description", description);
		return body;
	}

	/** A user's id: 32 hex digits from the SHA-256 of the full name. */
	private static String userId(User user) {
		return sha256Hex(user.fullName().toLowerCase(Locale.ROOT)).substring(0, 32);
	}

	private static String newId() {
		byte[] id = new byte[16];
		RANDOM.nextBytes(id);
		return hex(id);
	}

	/** Whether the code is the TOTP of this, the previous or the next 30-second step. */
	private static boolean totpMatches(byte[] key, String code) {
		long step = System.currentTimeMillis() / 30000;
		for (long s = step - 1; s <= step + 1; s++) {
			if (totp(key, s).equals(code)) {
				return true;
			}
		}
		return false;
	}

	/** The 6-digit TOTP of a 30-second step (RFC 6238 with HMAC-SHA1). */
	public static String totp(byte[] key, long step) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
			int offset = h[h.length - 1] & 0xf;
			int value = ((h[offset] & 0x7f) << 24) | ((h[offset + 1] & 0xff) << 16) | ((h[offset + 2] & 0xff) << 8) | (h[offset + 3] & 0xff);
			return String.format("%06d", value % 1000000);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Decodes base32 (RFC 4648, without padding). */
	public static byte[] base32(String text) {
		ByteBuffer out = ByteBuffer.allocate(text.length() * 5 / 8);
		int buffer = 0;
		int bits = 0;
		for (char c : text.toUpperCase(Locale.ROOT).replace("=", "").toCharArray()) {
			int value = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
			if (value < 0) {
				throw new IllegalArgumentException("Not base32: " + text);
			}
			buffer = (buffer << 5) | value;
			bits += 5;
			if (bits >= 8) {
				out.put((byte) (buffer >> (bits - 8)));
				bits -= 8;
			}
		}
		return out.array();
	}

	private static String sha256Hex(String text) {
		try {
			return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String item : rawQuery.split("&")) {
				int eq = item.indexOf('=');
				query.put(URLDecoder.decode(eq < 0 ? item : item.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(item.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}
}
