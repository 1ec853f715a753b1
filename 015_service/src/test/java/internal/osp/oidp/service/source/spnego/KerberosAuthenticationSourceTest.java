/*
 * Tests the Kerberos (SPNEGO) authentication source with a generated key table and JAAS file.
 * start writes both into the temporary web application and starts the identity service with a
 * Kerberos contract whose data source gives only a realm, a KDC host and the JAAS file. One test
 * reads the service principals and a user's principal from the source; the other builds tokens by
 * hand with der and negTokenInit and sends them to the login URL, checking that a refused token
 * does not spoil the next negotiation.
 */
package internal.osp.oidp.service.source.spnego;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import internal.osp.framework.OSPContext;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.WebAppHarness;

class KerberosAuthenticationSourceTest
{
    /**
     * JVM-wide system properties; stop clears them after each test so no value outlives it into
     * other tests.
     */
    private static final String[] PROPERTIES = {"java.security.krb5.realm", "java.security.krb5.kdc",
        "java.security.auth.login.config", "javax.security.auth.useSubjectCredsOnly"};

    private OSPContext m_context;

    @AfterEach
    void stop()
    {
        WebAppHarness.stop(m_context);
        for (String property : PROPERTIES)
        {
            System.clearProperty(property);
        }
    }

    /** A key table (format 0x502) with one AES-128 key of HTTP/localhost@EXAMPLE.COM. */
    private static byte[] keyTable() throws Exception
    {
        // The entry goes into its own buffer because the table must write the entry's byte size
        // before the entry itself.
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(entry);
        out.writeShort(2);
        for (String part : new String[] {"EXAMPLE.COM", "HTTP", "localhost"})
        {
            // writeBytes keeps only the low byte of each char, so the parts must be ASCII, as
            // these are.
            out.writeShort(part.length());
            out.writeBytes(part);
        }
        out.writeInt(1);
        out.writeInt(0);
        out.writeByte(1);
        out.writeShort(17);
        out.writeShort(16);
        out.write(new byte[16]);
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream tableOut = new DataOutputStream(table);
        tableOut.writeShort(0x502);
        tableOut.writeInt(entry.size());
        tableOut.write(entry.toByteArray());
        return table.toByteArray();
    }

    /** Starts the service with the Kerberos contract, its source and a JAAS file naming the key table's principal. */
    private void start(Path webApp) throws Exception
    {
        Path keyTab = Files.write(webApp.resolve("http.keytab"), keyTable());
        // Backslashes become forward slashes so a Windows temporary path carries none into the
        // quoted JAAS and XML values.
        Path jaas = Files.writeString(webApp.resolve("jaas.conf"), "com.sun.security.jgss.krb5.accept {\n"
                + " com.sun.security.auth.module.Krb5LoginModule required useKeyTab=true keyTab=\"" + keyTab.toString().replace('\\', '/')
                + "\" principal=\"HTTP/localhost@EXAMPLE.COM\" storeKey=true isInitiator=false doNotPrompt=true;\n};\n");
        // The id "kerberos" is the default source and the one the SPNEGO method references, which
        // the tests fetch by that id.
        m_context = WebAppHarness.startService(webApp, "<cfgo:AuthenticationService xmlns:cfgo=\"urn:internal:osp:framework:configuration\""
                + " id=\"idp\" displayName=\"Identity Service\" defaultAuthSourceRef=\"kerberos\"><cfgo:Authentication>"
                + "<cfgo:SpnegoAuthentication id=\"krb\" displayName=\"Kerberos\">"
                + "<cfgo:Reference type=\"authenticationSource\" refId=\"kerberos\"/></cfgo:SpnegoAuthentication>"
                + "<cfgo:AuthContract id=\"krbcontract\" displayName=\"Kerberos\" uri=\"kerberos/uri\">"
                + "<cfgo:Reference type=\"contractExecutable\" refId=\"krb\"/></cfgo:AuthContract>"
                + "<cfgo:DefaultContract contractRef=\"krbcontract\"/></cfgo:Authentication>"
                + "<cfgo:KerberosAuthenticationSource id=\"kerberos\" displayName=\"Kerberos\" dataSourceRef=\"kdc\"/>"
                + "<cfgo:KerberosDataSource id=\"kdc\" displayName=\"KDC\" realm=\"EXAMPLE.COM\" kdc=\"localhost\" jaasConf=\""
                + jaas.toString().replace('\\', '/') + "\"/></cfgo:AuthenticationService>");
    }

    @Test
    void aSourceWithOnlyAJaasFileAcceptsItsPrincipalAndNamesItsUsers(@TempDir Path webApp) throws Exception
    {
        start(webApp);
        NIDPAuthenticationService idp = (NIDPAuthenticationService) m_context.getTenant("t1").getService("idp");
        KerberosAuthenticationSource kerberos = assertInstanceOf(KerberosAuthenticationSource.class,
                idp.getConfigurationManager().getAuthSource("kerberos"));
        // The only service principal reported is the one named in the JAAS file, while the
        // KerberosDataSource element names none.
        assertIterableEquals(List.of("HTTP/localhost@EXAMPLE.COM"), kerberos.getSource().getConfig().getServicePrincipals());
        // A name goes through getObjectIdentifier and getPrincipal, with no session, and must come
        // back unchanged.
        assertEquals("alice@EXAMPLE.COM",
                kerberos.getPrincipal(null, kerberos.getObjectIdentifier("alice@EXAMPLE.COM")).getUserIdentifier());
    }

    /** DER: the tag, the short length and the content. */
    private static byte[] der(int tag, byte[]... parts)
    {
        // Parts are joined first because their total length has to be written before them.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
        {
            out.writeBytes(part);
        }
        byte[] content = out.toByteArray();
        out.reset();
        out.write(tag);
        // write keeps only the low byte, so this short form holds only for content under 128
        // bytes; for example der(0x06, six bytes) gives eight bytes: the tag, 6, then the six.
        // Every token in these tests stays under that limit.
        out.write(content.length);
        out.writeBytes(content);
        return out.toByteArray();
    }

    /** A SPNEGO NegTokenInit offering the mechanisms (DER object identifiers) with a mechanism token or none. */
    private static String negTokenInit(byte[] mechToken, byte[]... mechs)
    {
        // The mechanism list goes in a sequence under tag 0xa0 and the token, when given, in an
        // octet string under 0xa2; mechs keep the order they are offered in.
        byte[] init = der(0x30, der(0xa0, der(0x30, mechs)), mechToken == null ? new byte[0] : der(0xa2, der(0x04, mechToken)));
        // The result is a header value: the scheme, a space and the Base64 token.
        return "Negotiate " + Base64.getEncoder().encodeToString(der(0x60, der(0x06, new byte[] {0x2b, 6, 1, 5, 5, 2}), der(0xa0, init)));
    }

    @Test
    void aRefusedTokenLeavesTheSharedContextReadyForTheNextLogin(@TempDir Path webApp) throws Exception
    {
        start(webApp);
        // Identifiers are passed as complete DER elements because negTokenInit copies them into
        // the list as given.
        byte[] krb5 = der(0x06, new byte[] {0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x12, 1, 2, 2});
        byte[] ntlm = der(0x06, new byte[] {0x2b, 6, 1, 4, 1, (byte) 0x82, 0x37, 2, 2, 10});
        String login = "http://localhost:8080/osp/a/t1/idp/app/login?contractId=krbcontract";

        // A Kerberos token the acceptor refuses (as a replayed one), then a negotiation that it answers
        // with its own mechanism, as it does on a fresh context.
        assertNull(WebAppHarness.send("GET", login, negTokenInit(new byte[] {0x60, 0}, krb5), null, new HashMap<>())
                .m_headers.get("www-authenticate"));
        // This list offers ntlm before krb5 with no token, and the reply must still carry a
        // Negotiate challenge, which holds only if the earlier refusal left the shared context
        // usable.
        assertTrue(WebAppHarness.send("GET", login, negTokenInit(null, ntlm, krb5), null, new HashMap<>())
                .m_headers.get("www-authenticate").startsWith("Negotiate "));
    }
}
