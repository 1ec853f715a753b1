/*
 * Tests the file-backed authentication source by starting the identity service over a temporary
 * copy of the web application's tenant configuration. Each test builds a fresh web application in
 * a JUnit temporary directory through start, which copies users.csv, can rewrite idpcfg.xml and
 * keeps the started context in m_context for stop to shut down afterwards. Tests then fetch the
 * source named "users" from the service and check logins or a search against it.
 */
package internal.osp.oidp.service.source.file;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import internal.atlaslite.jcce.expressions.select.MatchingExpression;
import internal.atlaslite.jcce.expressions.select.builder.SelectExpressionBuilder;
import internal.osp.framework.OSPContext;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.WebAppHarness;
import internal.osp.oidp.service.principal.NIDPPrincipal;

class FileAuthenticationSourceTest
{
    /**
     * Resolved against the JVM working directory, so the tests expect to run from the module
     * directory that sits next to webapp.
     */
    private static final Path SERVICES = Path.of("../webapp/src/main/webapp/WEB-INF/conf/current/t1/services");

    private OSPContext m_context;

    /** Starts the framework over the web application's identity service, with its file changed by the edit. */
    private OSPContext start(Path webApp, UnaryOperator<String> edit) throws Exception
    {
        Path services = Files.createDirectories(webApp.resolve("WEB-INF/conf/current/t1/services"));
        Files.copy(SERVICES.resolve("users.csv"), services.resolve("users.csv"));
        // The edit receives the whole idpcfg.xml text; UnaryOperator.identity() starts the service
        // on the configuration as it is.
        m_context = WebAppHarness.startService(webApp, edit.apply(Files.readString(SERVICES.resolve("idpcfg.xml"))));
        return m_context;
    }

    @AfterEach
    void stop()
    {
        // Runs after every test, a failed one included, so a service started in start does not
        // stay up into the next test.
        WebAppHarness.stop(m_context);
    }

    /** alice logs in with her password only: not with another one, and no unknown user does. */
    private static void assertPasswordsChecked(OSPContext context) throws Exception
    {
        NIDPAuthenticationService idp = (NIDPAuthenticationService) context.getTenant("t1").getService("idp");
        assertEquals(OSPContext.OSPComponentState.STATE_STARTED, idp.getState());
        FileAuthenticationSource users = assertInstanceOf(FileAuthenticationSource.class,
                idp.getConfigurationManager().getAuthSource("users"));

        // The first login must succeed and the next two fail: a wrong password for a known user,
        // then a name not in users.csv.
        assertTrue(WebAppHarness.login(users, "alice", "alice-password"));
        assertFalse(WebAppHarness.login(users, "alice", "bob-password"));
        assertFalse(WebAppHarness.login(users, "carol", "alice-password"));
    }

    @Test
    void thePasswordIsCheckedAgainstTheUsersFileOfTheStartedService(@TempDir Path webApp) throws Exception
    {
        assertPasswordsChecked(start(webApp, UnaryOperator.identity()));
    }

    @Test
    void aLoginMethodNamingAnUnknownSourceStopsTheServiceFromStarting(@TempDir Path webApp) throws Exception
    {
        // Both replacements match exact attribute text in idpcfg.xml; if that text changes they do
        // nothing and the service starts, failing the assertion below. The first sets
        // mitigateValidationErrors to false, and the second points the password method at a source
        // id that does not exist.
        OSPContext context = start(webApp, xml -> xml.replace("defaultAuthSourceRef=", "mitigateValidationErrors=\"false\" defaultAuthSourceRef=")
                .replace("type=\"authenticationSource\" refId=\"users\"", "type=\"authenticationSource\" refId=\"nobody\""));
        assertEquals(OSPContext.OSPComponentState.STATE_STOPPED, context.getTenant("t1").getService("idp").getState());
    }

    /** A search for one user or another finds both, not only the one the left side matches. */
    @Test
    void aSearchForOneUserOrAnotherFindsBoth(@TempDir Path webApp) throws Exception
    {
        NIDPAuthenticationService idp = (NIDPAuthenticationService) start(webApp, UnaryOperator.identity()).getTenant("t1").getService("idp");
        FileAuthenticationSource users = (FileAuthenticationSource) idp.getConfigurationManager().getAuthSource("users");
        MatchingExpression either = SelectExpressionBuilder.newMatchingInstance()
                .target("uid").equal().value("alice").or().target("uid").equal().value("bob").toExpression();

        Collection<? extends NIDPPrincipal> found = users.searchUser(null, either, null, false);
        // A TreeSet makes the comparison independent of the order the search returns users in, and
        // collapses duplicates.
        Collection<String> names = new TreeSet<>();
        for (NIDPPrincipal user : found)
        {
            names.add(user.getUserIdentifier());
        }
        assertEquals(new TreeSet<>(List.of("alice", "bob")), names);
    }
}
