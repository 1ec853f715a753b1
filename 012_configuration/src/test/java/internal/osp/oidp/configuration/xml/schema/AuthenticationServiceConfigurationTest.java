/*
 * Tests how a whole authentication service configuration is read through CFGOTenant.newService.
 * The first test reads the identity service file the web application ships, the second a temporary
 * file with a listed plugin and a variable, and the last a file of mappings and provisioning that
 * is written and read again. Two in-memory checks cover resource lookup by request URI and the
 * writing of an event with two display links.
 */
package internal.osp.oidp.configuration.xml.schema;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import internal.atlaslite.jcce.crypto.HashAlgorithm;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.CFGOTenant;
import internal.osp.oidp.aa.configuration.CFGNaafEvent;
import internal.osp.oidp.configuration.auth.CFGPasswordAuthentication;
import internal.osp.oidp.configuration.authsource.file.CFGFileAuthenticationSource;
import internal.osp.oidp.configuration.authsource.plugin.CFGPasswordAuthPlugin;
import internal.osp.oidp.configuration.datasource.file.CFGFileDataSource;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Protocol;
import internal.osp.oidp.configuration.protocol.oauth2.CFGResourceIndicators;
import internal.osp.oidp.configuration.validation.AuthValidationMessages;

class AuthenticationServiceConfigurationTest
{
    /** The identity service file the web application starts with. */
    private static final File IDP_FILE = new File("../webapp/src/main/webapp/WEB-INF/conf/current/t1/services/idpcfg.xml");

    @Test
    void theIdentityServiceFileIsReadAsTheTenantReadsIt() throws Exception
    {
        // assertInstanceOf both checks the type of the returned service and casts it.
        CFGAuthenticationService idp = assertInstanceOf(CFGAuthenticationService.class,
                CFGOTenant.newService(IDP_FILE, null, null, false));

        CFGAuthentication authentication = idp.getAuthentication();
        assertEquals("pwdcontract", authentication.getDefaultContractRefId());
        // The contract found by its URI is expected to be the same one named as the default.
        CFGAuthContract contract = authentication.getAuthLocalContractByUri("name/password/uri");
        assertEquals("pwdcontract", contract.getId());
        // List.copyOf keeps iteration order, so the order pwd then admins is checked too.
        assertEquals(List.of("pwd", "admins"), List.copyOf(contract.getContractExecutableRefIds()));
        CFGPasswordAuthentication password = assertInstanceOf(CFGPasswordAuthentication.class,
                authentication.getContractExecutable("pwd"));
        assertEquals(List.of("users"), List.copyOf(password.getAuthSourceRefIds()));

        assertEquals("users", idp.getDefaultAuthSourceRefId());
        CFGFileAuthenticationSource users = assertInstanceOf(CFGFileAuthenticationSource.class, idp.getAuthSource("users"));
        // The data source is found through the authentication source's own reference, not by a
        // fixed id.
        CFGFileDataSource file = assertInstanceOf(CFGFileDataSource.class, idp.getDataSource(users.getDataSourceRefId()));
        assertEquals("users.csv", file.getPath());
        assertEquals("uid", file.getNamingFields().iterator().next().getName());
        assertEquals(HashAlgorithm.SHA_256, file.getPasswordField().getHashAlgorithm());

        CFGOAuth2Protocol oauth2 = assertInstanceOf(CFGOAuth2Protocol.class, authentication.getProtocol("oauth2"));
        CFGOAuth2Application client = oauth2.getApplication("demo-client");
        assertEquals("demo-client-secret-0123456789", client.getClientSecret());
        assertTrue(client.getOpenIdConnect().isEnabled());

        try (AuthValidationMessages messages = new AuthValidationMessages())
        {
            // Both validate overloads run, the second given the service itself; their errors
            // collect in one messages object, which the supplier turns into text only when the
            // assertion fails.
            idp.validate(messages);
            idp.validate(idp, messages);
            assertFalse(messages.anyErrors(), messages::toString);
        }
    }

    @Test
    void listedPluginsAreReadThroughTheirFactoriesAndVariablesAreResolved(@TempDir Path dir) throws Exception
    {
        Path file = dir.resolve("idpcfg.xml");
        // Plugin auto-configuration is off and one plugin is listed; the data source path is a
        // variable.
        Files.writeString(file, "<cfgo:AuthenticationService xmlns:cfgo=\"urn:internal:osp:framework:configuration\" id=\"idp\">"
                + "<cfgo:FileAuthenticationSource id=\"users\" dataSourceRef=\"usersFile\" pluginAutoConfig=\"false\">"
                + "<cfgo:PasswordAuthPlugin id=\"pwd\" userNameLocalAttribute=\"mail\"/></cfgo:FileAuthenticationSource>"
                + "<cfgo:FileDataSource id=\"usersFile\" path=\"$usersPath$\"/></cfgo:AuthenticationService>", StandardCharsets.UTF_8);
        Properties properties = new Properties();
        properties.setProperty("usersPath", "/data/users.csv");

        CFGAuthenticationService idp = (CFGAuthenticationService) CFGOTenant.newService(file.toFile(), null, properties, false);

        CFGFileAuthenticationSource users = (CFGFileAuthenticationSource) idp.getAuthSource("users");
        assertFalse(users.isPluginAutoConfig());
        // The listed plugin must be built as its concrete class by its own factory.
        CFGPasswordAuthPlugin plugin = assertInstanceOf(CFGPasswordAuthPlugin.class, users.getAuthPlugins().iterator().next());
        assertEquals("mail", plugin.getUserNameLocalAttribute());
        assertEquals("/data/users.csv", ((CFGFileDataSource) idp.getDataSource("usersFile")).getPath());
    }

    @Test
    void aBaseResourceStandsForTheUrisBelowItOnly()
    {
        CFGResourceIndicators.CFGResource api = new CFGResourceIndicators.CFGResource();
        api.setUri("https://api.example.com/v1");
        // Marks the resource as a base, so it should also match URIs below its own.
        api.setBase(true);
        CFGResourceIndicators indicators = new CFGResourceIndicators();
        indicators.addResource(api);

        assertSame(api, indicators.getResourceByRequestUri("https://api.example.com/v1"));
        assertSame(api, indicators.getResourceByRequestUri("https://api.example.com/v1/orders"));
        // The URI begins with the same characters as the base but does not continue with a slash,
        // so it is not below it and no resource is found.
        assertNull(indicators.getResourceByRequestUri("https://api.example.com/v1beta"));
    }

    @Test
    void anAdvancedAuthenticationEventWithTwoLinksIsWrittenAsValidXml()
    {
        CFGNaafEvent event = new CFGNaafEvent("event", "Event", "OSP", List.of());
        event.addDisplayLink(new CFGDisplayLink("https://example.com/help", CFGDisplayLinkBase.LinkTarget.BLANK, "help"));
        event.addDisplayLink(new CFGDisplayLink("https://example.com/terms", CFGDisplayLinkBase.LinkTarget.BLANK, "terms"));

        // The event is written into a fresh document and parsed back through its factory.
        CFGNaafEvent read = CFGNaafEvent.getFactory().newInstance(event.createElement(XMLUtil.newDocument()));

        // Both links must survive the round trip, and validation must not flag two links as an
        // error.
        assertEquals(2, read.getDisplayLinks().size());
        try (AuthValidationMessages messages = new AuthValidationMessages())
        {
            read.validate(messages);
            assertFalse(messages.anyErrors(), messages::toString);
        }
    }

    @Test
    void mappingsAndProvisioningWrittenAndReadAgainStayTheSame(@TempDir Path dir) throws Exception
    {
        // The same Equal expression is reused for the principal mapping, the role mapping and the
        // match of existing principals.
        String equal = "<cfgo:Expression><cfgo:Equal><cfgo:Source name=\"uid\"/><cfgo:Target name=\"uid\"/></cfgo:Equal></cfgo:Expression>";
        Path file = dir.resolve("idpcfg.xml");
        Files.writeString(file, "<cfgo:AuthenticationService xmlns:cfgo=\"urn:internal:osp:framework:configuration\" id=\"idp\"><cfgo:Authentication>"
                + "<cfgo:PrincipalMapping id=\"map\" destRef=\"users\">" + equal + "</cfgo:PrincipalMapping>"
                + "<cfgo:RoleMapping id=\"roles\"><cfgo:Role>admin</cfgo:Role>" + equal + "</cfgo:RoleMapping>"
                + "<cfgo:PrincipalProvisioning id=\"prov\" authSourceRef=\"users\"><cfgo:MatchExisting>" + equal + "</cfgo:MatchExisting>"
                + "<cfgo:AttributeProvisioning attrLocalName=\"cn\"/><cfgo:Value attrLocalName=\"mail\"/></cfgo:PrincipalProvisioning>"
                + "</cfgo:Authentication></cfgo:AuthenticationService>", StandardCharsets.UTF_8);
        CFGAuthentication read = ((CFGAuthenticationService) CFGOTenant.newService(file.toFile(), null, null, false)).getAuthentication();

        // The second read goes through the Authentication factory alone, without the tenant or a
        // file.
        CFGAuthentication again = CFGAuthentication.getFactory().newInstance(read.createElement(XMLUtil.newDocument()));

        assertNotNull(((CFGPrincipalMapping) again.getContractExecutable("map")).getExpression());
        assertNotNull(((CFGRoleMapping) again.getContractExecutable("roles")).getExpression());
        CFGPrincipalProvisioning provisioning = (CFGPrincipalProvisioning) again.getContractExecutable("prov");
        assertEquals("cn", provisioning.getAttrDefinitions().iterator().next().getAttrLocalName());
        assertEquals("mail", provisioning.getValues().iterator().next().getAttrLocalName());
        for (String id : List.of("map", "roles", "prov"))
        {
            // Matching string forms stand in for equal content of each executable before and after
            // the round trip.
            assertEquals(read.getContractExecutable(id).toString(), again.getContractExecutable(id).toString());
        }
    }
}
