package internal.osp.oidp.aa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.PageToShow;
import internal.osp.oidp.aa.auth.NaafAuthResult;
import internal.osp.oidp.aa.auth.NaafMethod;
import internal.osp.oidp.aa.auth.NaafMethodInstance;
import internal.osp.oidp.aa.auth.NaafMethodParameters;
import internal.osp.oidp.aa.auth.methods.NaafMethodFactory;
import internal.osp.oidp.aa.auth.methods.NaafState;
import internal.osp.oidp.aa.configuration.CFGNaafDataSource;
import internal.osp.oidp.aa.configuration.CFGNaafMethod;
import internal.osp.oidp.aa.configuration.CFGNaafServer;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.resources.enduser.NaafEndUserResDesc;
import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.source.IAuthenticationSourceHasAuthenticate;
import internal.osp.oidp.service.source.exceptions.IncorrectPasswordException;

/**
 * A user logs in with an AA method as a contract runs it: the method class builds its factors and
 * hands them to the source, whose logon process (create, do_logon, next) runs on a stand-in AA server
 * that checks the answers it is sent.
 */
class NaafMethodLogonTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** What the method left on the authentication context: messages, exception, page. */
    static final class Context {
        final Map<String, Object> m_calls = new HashMap<>();
        final AuthClassContext m_proxy = (AuthClassContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { AuthClassContext.class }, (p, m, args) -> {
                    switch (m.getName()) {
                    case "getLocale":
                        return Locale.ENGLISH;
                    case "getPageToShow":
                        return m_calls.get("setPageToShow");
                    case "userMessageExists":
                    case "checkAuthenticated":
                        return false;
                    default:
                        if (args != null && args.length > 0)
                            m_calls.put(m.getName(), args[0]);
                        return null;
                    }
                });

        String messageKey(String call) {
            Object value = m_calls.get(call);
            LocalizableMessage message = (value instanceof CoreException)
                    ? ((CoreException) value).getLocalizableMessages(null).get(0) : (LocalizableMessage) value;
            return message.getKey();
        }
    }

    /**
     * A loopback stand-in of the AA server with one logon process: its password is s3cret, after
     * which the chain goes on (NEXT) to a TOTP whose right answer is 123456. A logon started with
     * the first endpoint session is answered with the error given, if any.
     */
    static HttpServer aaServer(List<String> received, int errorStatus, String logonError) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String[] current = new String[1];
        int[] sessions = new int[1];
        http.createContext("/api/v1/", (HttpExchange exchange) -> {
            int status = 200;
            String answer;
            try (InputStream in = exchange.getRequestBody()) {
                byte[] bytes = in.readAllBytes();
                JsonNode body = bytes.length > 0 ? MAPPER.readTree(bytes) : MAPPER.createObjectNode();
                String path = exchange.getRequestURI().getPath();
                received.add(exchange.getRequestMethod() + " " + path);
                if (path.endsWith("/sessions")) {
                    answer = "{\"endpoint_session_id\":\"ES-" + ++sessions[0] + "\"}";
                } else if (path.equals("/api/v1/logon") && logonError != null
                        && "ES-1".equals(body.path("endpoint_session_id").asText())) {
                    status = errorStatus;
                    answer = logonError;
                } else if (path.equals("/api/v1/logon") || path.equals("/api/v1/logon/LP-1/next")) {
                    current[0] = body.path("method_id").asText();
                    answer = "{\"status\":\"MORE_DATA\",\"logon_process_id\":\"LP-1\",\"current_method\":\"" + current[0]
                            + "\",\"reason\":\"\"}";
                } else if (path.equals("/api/v1/logon/LP-1/do_logon")) {
                    boolean password = current[0].startsWith("PASSWORD");
                    if (!body.path("response").path("answer").asText().equals(password ? "s3cret" : "123456"))
                        answer = "{\"status\":\"MORE_DATA\",\"logon_process_id\":\"LP-1\",\"reason\":\"WRONG_PASSWORD\"}";
                    else if (password)
                        answer = "{\"status\":\"NEXT\",\"logon_process_id\":\"LP-1\",\"completed_methods\":[\"PASSWORD:1\"]}";
                    else
                        answer = "{\"status\":\"OK\",\"login_session_id\":\"LS-2\",\"user_id\":\"0123456789abcdef0123456789abcdef\",\"user_name\":\"LOCAL\\\\alice\"}";
                } else if (path.startsWith("/api/v1/users")) {
                    answer = "{\"user_id\":\"0123456789abcdef0123456789abcdef\",\"user_name\":\"alice\",\"repo_name\":\"LOCAL\"}";
                } else {
                    status = 444;
                    answer = "{\"reason\":\"RESOURCE_NOT_FOUND\",\"errors\":[{\"name\":\"AuError\",\"location\":\"server\"}]}";
                }
            }
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        http.start();
        return http;
    }

    static NaafSource source(int port) throws Exception {
        CFGNaafDataSource config = new CFGNaafDataSource("aa", "AA");
        config.setEndpointId("EP-1");
        config.setEndpointSecret("endpoint-secret");
        config.addServer(new CFGNaafServer("server1", "AA server", "http://127.0.0.1:" + port + "/api/v1"));
        return new NaafAdminLogonTest.TestSource(config);
    }

    /**
     * Stands in for the AA authentication source, which needs a running identity service: it
     * passes the state and the method's factor to the data source for the principal LOCAL\alice,
     * a wrong factor being a failed authentication.
     */
    static IAuthenticationSourceHasAuthenticate authSource(NaafSource source) {
        return (IAuthenticationSourceHasAuthenticate) Proxy.newProxyInstance(NaafMethodLogonTest.class.getClassLoader(),
                new Class<?>[] { IAuthenticationSourceHasAuthenticate.class }, (p, m, args) -> {
                    String state = null;
                    AuthFactor factor = null;
                    for (AuthFactor f : (Collection<? extends AuthFactor>) args[2]) {
                        if (NaafState.IDENTIFIER.equals(f.getIdentifier()))
                            state = StringUtil.toUTF8String(f.getData());
                        else
                            factor = f;
                    }
                    try {
                        return source.authenticateUser("alice", "LOCAL", state, null, factor, List.of(),
                                new NaafSource.UserAuthParams()) != null;
                    } catch (IncorrectPasswordException e) {
                        return false;
                    }
                });
    }

    static NaafAuthResult<?> execute(NaafAuthMethod method, NaafSource source, Context context, String state,
            String factor) throws Exception {
        NaafMethod<?> naafMethod = NaafMethodFactory.getMethodInstance(NaafMethodInstance.getInstance(method));
        return naafMethod.execute(new CFGNaafMethod(method), new NaafMethodParameters(state, factor), null,
                context.m_proxy, authSource(source));
    }

    /**
     * The chain password then TOTP, each method run with the state the one before left, as the
     * event contract runs them: a right password moves on, the TOTP is asked for, a wrong one is
     * asked again with the login-failed message and the right one logs the user in.
     */
    @Test
    @Timeout(30)
    void aUserLogsInThroughAPasswordAndTotpChain() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        HttpServer http = aaServer(received, 0, null);
        try {
            NaafSource source = source(http.getAddress().getPort());

            NaafAuthResult<?> password = execute(NaafAuthMethod.PASSWORD, source, new Context(), null, "s3cret");
            assertEquals(AuthState.CONTRACT_CONTINUE, password.getStatus());
            assertEquals("NEXT", password.getData().getStatus());

            NaafAuthResult<?> totp = execute(NaafAuthMethod.TOTP, source, new Context(), password.getState(), null);
            assertEquals(AuthState.CONTRACT_CONTINUE, totp.getStatus());
            assertEquals("LP-1|TOTP:1", totp.getState());

            Context wrongContext = new Context();
            NaafAuthResult<?> wrong = execute(NaafAuthMethod.TOTP, source, wrongContext, totp.getState(), "654321");
            assertEquals(AuthState.CONTRACT_CONTINUE, wrong.getStatus());
            assertEquals(OIDPEndUserResDesc.LOGIN_FAILED, wrongContext.messageKey("addMessages"));
            assertEquals(wrong.getState(), ((PageToShow) wrongContext.m_calls.get("setPageToShow")).getAttribute("nfst"));

            Context rightContext = new Context();
            NaafAuthResult<?> right = execute(NaafAuthMethod.TOTP, source, rightContext, wrong.getState(), "123456");
            assertEquals(AuthState.AUTHENTICATED, right.getStatus(), rightContext.m_calls.toString());

            assertEquals(List.of("POST /api/v1/endpoints/EP-1/sessions", "POST /api/v1/logon",
                    "POST /api/v1/logon/LP-1/do_logon", "POST /api/v1/logon/LP-1/next",
                    "POST /api/v1/logon/LP-1/do_logon", "POST /api/v1/logon/LP-1/do_logon"), received.subList(0, 6));
            assertTrue(received.get(received.size() - 1).startsWith("GET /api/v1/users"), received.toString());
        } finally {
            http.stop(0);
        }
    }

    /** A server that no longer knows the endpoint session gets a new one and the logon again. */
    @Test
    @Timeout(30)
    void aForgottenEndpointSessionIsRenewedAndTheLogonSentAgain() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        HttpServer http = aaServer(received, 433,
                "{\"reason\":\"RESOURCE_NOT_FOUND\",\"errors\":[{\"name\":\"AuError\",\"location\":\"server\"}]}");
        try {
            Context context = new Context();
            NaafAuthResult<?> totp = execute(NaafAuthMethod.TOTP, source(http.getAddress().getPort()), context, null, "123456");

            assertEquals(AuthState.AUTHENTICATED, totp.getStatus(), context.m_calls.toString());
            assertEquals(List.of("POST /api/v1/endpoints/EP-1/sessions", "POST /api/v1/logon",
                    "POST /api/v1/endpoints/EP-1/sessions", "POST /api/v1/logon"), received.subList(0, 4));
        } finally {
            http.stop(0);
        }
    }

    @Test
    @Timeout(30)
    void theServersRefusalAnExpiredLogonAndAnUnreachableServerBecomeTheUsersError() throws Exception {
        NaafAuthResult<?> result;
        List<String> received = new CopyOnWriteArrayList<>();
        HttpServer http = aaServer(received, 400, "{\"status\":\"FAILED\",\"reason\":\"OTP_CANNOT_SEND\","
                + "\"errors\":[{\"name\":\"AuError\",\"location\":\"server\",\"description\":\"No mobile phone\"}]}");
        try {
            Context refused = new Context();
            result = execute(NaafAuthMethod.SMS_OTP, source(http.getAddress().getPort()), refused, null, "");

            assertEquals(AuthState.NOT_AUTHENTICATED, result.getStatus());
            CoreException error = (CoreException) refused.m_calls.get("setException");
            assertEquals(NaafEndUserResDesc.OTP_CANNOT_SEND, refused.messageKey("setException"));
            assertArrayEquals(new String[] { "No mobile phone" }, error.getLocalizableMessages(null).get(0).getParams());

            Context expired = new Context();
            result = execute(NaafAuthMethod.TOTP, source(http.getAddress().getPort()), expired, "LP-GONE|TOTP:1", "123456");

            assertEquals(AuthState.NOT_AUTHENTICATED, result.getStatus());
            assertEquals(OIDPEndUserResDesc.LOGIN_SESSION_EXPIRED, expired.messageKey("setException"));
        } finally {
            http.stop(0);
        }

        Context unreachable = new Context();
        result = execute(NaafAuthMethod.TOTP, source(http.getAddress().getPort()), unreachable, null, "123456");

        assertEquals(AuthState.NOT_AUTHENTICATED, result.getStatus());
        assertEquals(NaafEndUserResDesc.COMMUNICATION_ERROR, unreachable.messageKey("setException"));
    }
}
