package internal.osp.oidp.service.source.file;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import internal.osp.framework.OSPContext;
import internal.osp.framework.servlet.ExternalResourcesSupportFactory;
import internal.osp.servlet.Filter;
import internal.osp.servlet.FilterRegistration;
import internal.osp.servlet.Servlet;
import internal.osp.servlet.ServletContext;
import internal.osp.servlet.ServletRegistration;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.source.factor.PasswordFactor;

class FileAuthenticationSourceTest
{
    private static final Path SERVICES = Path.of("../webapp/src/main/webapp/WEB-INF/conf/current/t1/services");

    private OSPContext m_context;

    /** The framework's context over a web application folder of the test. */
    static class TestContext extends OSPContext
    {
        private final File m_webInf;

        TestContext(File webInf)
        {
            m_webInf = webInf;
        }

        @Override
        public File getWebInfDirectory()
        {
            return m_webInf;
        }

        @Override
        public Collection<String> getWebAppContextPath()
        {
            return List.of("osp");
        }

        @Override
        public String getDeviceId()
        {
            return "device";
        }
    }

    /** The container's context: only its temporary directory is asked for. */
    static class TestServletContext implements ServletContext
    {
        private final File m_tempDir;

        TestServletContext(File tempDir)
        {
            m_tempDir = tempDir;
        }

        public Object getAttribute(String name) { return m_tempDir; }
        public void setAttribute(String name, Object object) { }
        public String getInitParameter(String name) { return null; }
        public String getContextPath() { return "/osp"; }
        public String getRealPath(String path) { return null; }
        public String getServerInfo() { return "test"; }
        public ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet) { return null; }
        public FilterRegistration.Dynamic addFilter(String filterName, Filter filter) { return null; }
    }

    private static boolean login(FileAuthenticationSource users, String name, String password) throws Exception
    {
        Collection<? extends NIDPPrincipal> found = users.searchUserByNameEx(null, name, false);
        if (found.isEmpty())
        {
            return false;
        }
        assertEquals(1, found.size());
        try (PasswordFactor factor = new PasswordFactor(password))
        {
            return users.authenticate(null, found.iterator().next(), Collections.singleton(factor));
        }
    }

    /** Starts the framework over the web application's identity service, with its file changed by the edit. */
    private OSPContext start(Path webApp, UnaryOperator<String> edit) throws Exception
    {
        Path current = webApp.resolve("WEB-INF/conf/current");
        Files.createDirectories(current.resolve("t1/services"));
        Files.writeString(current.resolve("ospcfg.xml"), "<cfgo:OSP xmlns:cfgo=\"urn:internal:osp:framework:configuration\">"
                + "<cfgo:Reference type=\"tenant\" refId=\"t1\"/></cfgo:OSP>", StandardCharsets.UTF_8);
        Files.writeString(current.resolve("t1/tenantcfg.xml"), "<cfgo:Tenant xmlns:cfgo=\"urn:internal:osp:framework:configuration\" id=\"t1\">"
                + "<cfgo:Reference type=\"service\" refId=\"idp\"/>"
                + "<cfgo:HTTPInterface id=\"main\" name=\"Main\" address=\"localhost\" port=\"8080\"/></cfgo:Tenant>", StandardCharsets.UTF_8);
        Files.writeString(current.resolve("t1/services/idpcfg.xml"), edit.apply(Files.readString(SERVICES.resolve("idpcfg.xml"))));
        Files.copy(SERVICES.resolve("users.csv"), current.resolve("t1/services/users.csv"));
        System.setProperty(ExternalResourcesSupportFactory.EXT_CONTEXT_PROPERTY, webApp.toString());
        ExternalResourcesSupportFactory.getExternalContextDir(new TestServletContext(webApp.resolve("tmp").toFile()));
        m_context = new TestContext(webApp.resolve("WEB-INF").toFile());
        m_context.start();
        return m_context;
    }

    @AfterEach
    void stop()
    {
        if (null != m_context)
        {
            m_context.stop(true);
        }
        System.clearProperty(ExternalResourcesSupportFactory.EXT_CONTEXT_PROPERTY);
    }

    /** alice logs in with her password only: not with another one, and no unknown user does. */
    private static void assertPasswordsChecked(OSPContext context) throws Exception
    {
        NIDPAuthenticationService idp = (NIDPAuthenticationService) context.getTenant("t1").getService("idp");
        assertEquals(OSPContext.OSPComponentState.STATE_STARTED, idp.getState());
        FileAuthenticationSource users = assertInstanceOf(FileAuthenticationSource.class,
                idp.getConfigurationManager().getAuthSource("users"));

        assertTrue(login(users, "alice", "alice-password"));
        assertFalse(login(users, "alice", "bob-password"));
        assertFalse(login(users, "carol", "alice-password"));
    }

    @Test
    void thePasswordIsCheckedAgainstTheUsersFileOfTheStartedService(@TempDir Path webApp) throws Exception
    {
        assertPasswordsChecked(start(webApp, UnaryOperator.identity()));
    }

    @Test
    void aPasswordPluginListedInTheConfigurationChecksThePassword(@TempDir Path webApp) throws Exception
    {
        assertPasswordsChecked(start(webApp, xml -> xml.replace("dataSourceRef=\"usersFile\"/>",
                "dataSourceRef=\"usersFile\" pluginAutoConfig=\"false\"><cfgo:PasswordAuthPlugin id=\"pwd\"/></cfgo:FileAuthenticationSource>")));
    }

    @Test
    void aLoginMethodNamingAnUnknownSourceStopsTheServiceFromStarting(@TempDir Path webApp) throws Exception
    {
        OSPContext context = start(webApp, xml -> xml.replace("defaultAuthSourceRef=", "mitigateValidationErrors=\"false\" defaultAuthSourceRef=")
                .replace("type=\"authenticationSource\" refId=\"users\"", "type=\"authenticationSource\" refId=\"nobody\""));
        assertEquals(OSPContext.OSPComponentState.STATE_STOPPED, context.getTenant("t1").getService("idp").getState());
    }
}
