/*
 * Tests the LDAP authentication source against an UnboundID in-memory directory on the loopback
 * interface. start launches the directory with one user, then starts the identity service with
 * configuration XML whose data source points at the directory's port and whose source uses
 * ou=people with uid as naming attribute; m_directory and m_context are kept for stop. The login
 * helper looks a user up by name and then authenticates with a password factor, so tests can check
 * correct, wrong and unknown logins, also after a pooled connection has timed out.
 */
package internal.osp.oidp.service.source.ldap;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import internal.osp.framework.OSPContext;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.WebAppHarness;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.exceptions.SourceAuthenticationException;
import internal.osp.oidp.service.source.factor.PasswordFactor;

class LDAPAuthenticationSourceTest
{
    private InMemoryDirectoryServer m_directory;

    private OSPContext m_context;

    @AfterEach
    void stop()
    {
        WebAppHarness.stop(m_context);
        // start can fail before the directory exists, leaving m_directory null.
        if (null != m_directory)
        {
            // Passing true also closes open client connections, not only the listener.
            m_directory.shutDown(true);
        }
    }

    /** As the password login class: found by name, then refused when the source's exception carries a message. */
    private static boolean login(LDAPAuthenticationSource users, String name, String password) throws Exception
    {
        NIDPSession session = new NIDPSession(users.getService(), NIDPSession.SessionType.TEMPORARY);
        Collection<? extends LDAPPrincipal> found = users.searchUserByNameEx(session, name, false);
        // An unknown name, such as carol, ends here without any authentication attempt.
        if (found.isEmpty())
        {
            return false;
        }
        assertEquals(1, found.size());
        // try-with-resources closes the factor once authenticate returns or throws.
        try (PasswordFactor factor = new PasswordFactor(password))
        {
            return users.authenticate(session, found.iterator().next(), Collections.singleton(factor));
        }
        catch (SourceAuthenticationException e)
        {
            // A wrong password lands here with a message, giving false; an exception without any
            // message counts as a success.
            return e.getLocalizableMessages(null).isEmpty();
        }
    }

    /** Starts a directory with alice and the service with its LDAP source; the source. */
    private LDAPAuthenticationSource start(Path webApp) throws Exception
    {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Must match adminUsername and adminPassword of the LDAPDataSource in the configuration
        // below.
        config.addAdditionalBindCredentials("cn=admin", "admin-password");
        // Port 0 lets the system pick a free port, read back with getListenPort when the
        // configuration is built.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        m_directory = new InMemoryDirectoryServer(config);
        m_directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        m_directory.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        // alice's userPassword is the value the logins in the tests are checked against.
        m_directory.add("dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice", "cn: Alice",
                "sn: Alice", "userPassword: alice-password");
        m_directory.startListening();

        // The id "users" is both the default source and the one the password method references, so
        // getAuthSource("users") below returns this LDAP source.
        m_context = WebAppHarness.startService(webApp, "<cfgo:AuthenticationService xmlns:cfgo=\"urn:internal:osp:framework:configuration\""
                + " id=\"idp\" displayName=\"Identity Service\" defaultAuthSourceRef=\"users\"><cfgo:Authentication>"
                + "<cfgo:PasswordAuthentication id=\"pwd\" displayName=\"Name/Password\">"
                + "<cfgo:Reference type=\"authenticationSource\" refId=\"users\"/></cfgo:PasswordAuthentication>"
                + "<cfgo:AuthContract id=\"pwdcontract\" displayName=\"Name/Password\" uri=\"name/password/uri\">"
                + "<cfgo:Reference type=\"contractExecutable\" refId=\"pwd\"/></cfgo:AuthContract>"
                + "<cfgo:DefaultContract contractRef=\"pwdcontract\"/></cfgo:Authentication>"
                + "<cfgo:LDAPAuthenticationSource id=\"users\" displayName=\"Users\" dataSourceRef=\"directory\">"
                + "<cfgo:Context dn=\"ou=people,dc=example,dc=com\"/><cfgo:NamingAttr name=\"uid\"/></cfgo:LDAPAuthenticationSource>"
                + "<cfgo:LDAPDataSource id=\"directory\" displayName=\"Directory\" adminUsername=\"cn=admin\" adminPassword=\"admin-password\">"
                + "<cfgo:LDAPServer id=\"server\" displayName=\"Server\" host=\"localhost\" port=\"" + m_directory.getListenPort() + "\"/>"
                + "</cfgo:LDAPDataSource></cfgo:AuthenticationService>");

        NIDPAuthenticationService idp = (NIDPAuthenticationService) m_context.getTenant("t1").getService("idp");
        assertEquals(OSPContext.OSPComponentState.STATE_STARTED, idp.getState());
        return assertInstanceOf(LDAPAuthenticationSource.class, idp.getConfigurationManager().getAuthSource("users"));
    }

    @Test
    void thePasswordIsCheckedByABindToTheDirectory(@TempDir Path webApp) throws Exception
    {
        LDAPAuthenticationSource users = start(webApp);
        assertTrue(login(users, "alice", "alice-password"));
        assertFalse(login(users, "alice", "bob-password"));
        assertFalse(login(users, "carol", "alice-password"));
    }

    @Test
    void aPooledConnectionThatIdledPastTheReadTimeoutIsReplacedByANewOne(@TempDir Path webApp) throws Exception
    {
        LDAPAuthenticationSource users = start(webApp);
        // The system's TCP request timeout is the read timeout of the LDAP sockets: a connection idle for longer is closed.
        m_context.getConfig().setTCPTimeoutRequest(1);
        // This first login opens a connection under the new timeout, which the pool then holds.
        assertTrue(login(users, "alice", "alice-password"));

        // The 2.5 s sleep is meant to outlast the timeout set above so the idle pooled connection
        // is closed; the next login must succeed on a replacement, and a wrong password must still
        // fail.
        Thread.sleep(2500);
        assertTrue(login(users, "alice", "alice-password"));
        assertFalse(login(users, "alice", "bob-password"));
    }
}
