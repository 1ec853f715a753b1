package internal.osp.oidp.aa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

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
import internal.osp.oidp.aa.auth.methods.NaafNemId;
import internal.osp.oidp.aa.auth.methods.NaafState;
import internal.osp.oidp.aa.configuration.CFGNaafDataSource;
import internal.osp.oidp.aa.configuration.CFGNaafMethod;
import internal.osp.oidp.aa.configuration.CFGNaafServer;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.resources.enduser.NaafEndUserResDesc;
import internal.osp.oidp.aa.rest.DoLogonResult;
import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.source.IAuthenticationSourceHasAuthenticate;
import internal.osp.oidp.service.source.data.DataObject;
import internal.osp.oidp.service.source.exceptions.IncorrectPasswordException;
import internal.standin.aa.AAServer;

/**
 * A user logs in with an AA method as a contract runs it: the method class builds its factors and
 * hands them to the source, whose logon process (create, do_logon, next) runs on the stand-in AA
 * server of stubs/, which checks the answers it is sent.
 */
class NaafMethodLogonTest {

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

    static final String TOTP_SECRET = "JBSWY3DPEHPK3PXP";

    /**
     * The stand-in AA server of stubs/ on a loopback port (0 for any) with one endpoint and the user
     * LOCAL\\alice, whose password is s3cret and whose TOTP secret is TOTP_SECRET.
     */
    static HttpServer aaServer(int port) throws Exception {
        String data = "endpoint EP-1 endpoint-secret true\nuser LOCAL alice s3cret " + TOTP_SECRET + "\n";
        return new AAServer(new BufferedReader(new StringReader(data)))
                .start(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    static String totpNow() {
        return AAServer.totp(AAServer.base32(TOTP_SECRET), System.currentTimeMillis() / 30000);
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
        return authSource(source, List.of(), new AtomicReference<>());
    }

    /** As above, asking for the attributes attrNames and leaving the logged-in user in user. */
    static IAuthenticationSourceHasAuthenticate authSource(NaafSource source, Collection<String> attrNames,
            AtomicReference<DataObject> user) {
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
                        user.set(source.authenticateUser("alice", "LOCAL", state, null, factor, attrNames,
                                new NaafSource.UserAuthParams()));
                        return user.get() != null;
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
        HttpServer http = aaServer(0);
        try {
            NaafSource source = source(http.getAddress().getPort());

            NaafAuthResult<?> password = execute(NaafAuthMethod.PASSWORD, source, new Context(), null, "s3cret");
            assertEquals(AuthState.CONTRACT_CONTINUE, password.getStatus());
            assertEquals("NEXT", password.getData().getStatus());
            // The event contract goes on in the answer's chain: the completed password, then the TOTP.
            Iterator<? extends NaafMethodInstance> chain = password.getData().getChains().iterator().next().getMethods().iterator();
            assertSame(password.getData().getCompletedMethods().iterator().next(), chain.next());
            assertSame(NaafMethodInstance.getInstance(NaafAuthMethod.TOTP), chain.next());

            NaafAuthResult<?> totp = execute(NaafAuthMethod.TOTP, source, new Context(), password.getState(), null);
            assertEquals(AuthState.CONTRACT_CONTINUE, totp.getStatus());
            assertTrue(totp.getState().endsWith("|TOTP:1"), totp.getState());

            Context wrongContext = new Context();
            String wrongCode = totpNow().equals("654321") ? "123456" : "654321";
            NaafAuthResult<?> wrong = execute(NaafAuthMethod.TOTP, source, wrongContext, totp.getState(), wrongCode);
            assertEquals(AuthState.CONTRACT_CONTINUE, wrong.getStatus());
            assertEquals(OIDPEndUserResDesc.LOGIN_FAILED, wrongContext.messageKey("addMessages"));
            assertEquals(wrong.getState(), ((PageToShow) wrongContext.m_calls.get("setPageToShow")).getAttribute("nfst"));

            Context rightContext = new Context();
            NaafAuthResult<?> right = execute(NaafAuthMethod.TOTP, source, rightContext, wrong.getState(), totpNow());
            assertEquals(AuthState.AUTHENTICATED, right.getStatus(), rightContext.m_calls.toString());
        } finally {
            http.stop(0);
        }
    }

    /** The attributes the source asks for come with the user once the logon is complete. */
    @Test
    @Timeout(30)
    void theAskedForAttributesComeWithTheLoggedInUser() throws Exception {
        HttpServer http = aaServer(0);
        try {
            NaafSource source = source(http.getAddress().getPort());
            AtomicReference<DataObject> user = new AtomicReference<>();
            Context context = new Context();
            NaafAuthResult<?> totp = NaafMethodFactory.getMethodInstance(NaafMethodInstance.getInstance(NaafAuthMethod.TOTP))
                    .execute(new CFGNaafMethod(NaafAuthMethod.TOTP), new NaafMethodParameters(null, totpNow()), null,
                            context.m_proxy, authSource(source, List.of("naafAuthMethods"), user));

            assertEquals(AuthState.AUTHENTICATED, totp.getStatus(), context.m_calls.toString());
            assertEquals(List.of("TOTP:1"), List.copyOf(user.get().getAttributes().get("naafAuthMethods")));
        } finally {
            http.stop(0);
        }
    }

    /** A server that no longer knows the endpoint session (restarted) gets a new one and the logon again. */
    @Test
    @Timeout(30)
    void aForgottenEndpointSessionIsRenewedAndTheLogonSentAgain() throws Exception {
        HttpServer http = aaServer(0);
        int port = http.getAddress().getPort();
        NaafSource source = source(port);
        assertEquals(AuthState.CONTRACT_CONTINUE, execute(NaafAuthMethod.TOTP, source, new Context(), null, null).getStatus());
        http.stop(0);
        http = aaServer(port);
        try {
            Context context = new Context();
            NaafAuthResult<?> totp = execute(NaafAuthMethod.TOTP, source, context, null, totpNow());

            assertEquals(AuthState.AUTHENTICATED, totp.getStatus(), context.m_calls.toString());
        } finally {
            http.stop(0);
        }
    }

    @Test
    @Timeout(30)
    void anExpiredLogonAndAnUnreachableServerBecomeTheUsersError() throws Exception {
        NaafAuthResult<?> result;
        HttpServer http = aaServer(0);
        try {
            Context expired = new Context();
            result = execute(NaafAuthMethod.TOTP, source(http.getAddress().getPort()), expired, "LP-GONE|TOTP:1", totpNow());

            assertEquals(AuthState.NOT_AUTHENTICATED, result.getStatus());
            assertEquals(OIDPEndUserResDesc.LOGIN_SESSION_EXPIRED, expired.messageKey("setException"));
        } finally {
            http.stop(0);
        }

        Context unreachable = new Context();
        result = execute(NaafAuthMethod.TOTP, source(http.getAddress().getPort()), unreachable, null, totpNow());

        assertEquals(AuthState.NOT_AUTHENTICATED, result.getStatus());
        assertEquals(NaafEndUserResDesc.COMMUNICATION_ERROR, unreachable.messageKey("setException"));
    }

    /** Runs the NemID method for a user whose AA server asks for more data at the NemID server origin. */
    static NaafAuthResult<?> nemIdStep(NaafNemId<?> nemId, String origin) throws Exception {
        DoLogonResult result = new DoLogonResult();
        result.setAppletOrigin(origin);
        IAuthenticationSourceHasAuthenticate source = (IAuthenticationSourceHasAuthenticate) Proxy.newProxyInstance(
                NaafMethodLogonTest.class.getClassLoader(), new Class<?>[] { IAuthenticationSourceHasAuthenticate.class }, (p, m, args) -> {
                    throw new NaafMoreDataException("LP-1|NEMID:1", result);
                });
        return nemId.execute(new CFGNaafMethod(NaafAuthMethod.NEMID), new NaafMethodParameters(null, null), null,
                new Context().m_proxy, source);
    }

    /**
     * Two users at the NemID step at once, each on a request thread of its own, on the one method
     * instance: the page of the first still shows the NemID server named for the first.
     */
    @Test
    @Timeout(30)
    void eachUsersNemIdPageShowsTheServerNamedForThatUser() throws Exception {
        NaafNemId<?> nemId = (NaafNemId<?>) NaafMethodFactory.getMethodInstance(NaafMethodInstance.getInstance(NaafAuthMethod.NEMID));
        ExecutorService aliceThread = Executors.newSingleThreadExecutor();
        try {
            assertEquals(AuthState.CONTRACT_CONTINUE, aliceThread.submit(() -> nemIdStep(nemId, "https://alice.nemid.example")).get().getStatus());
            nemIdStep(nemId, "https://bob.nemid.example");

            assertEquals("https://alice.nemid.example", aliceThread.submit(nemId::getServerUrlPrefix).get());
        } finally {
            aliceThread.shutdown();
        }
    }
}
