/*
 * Registers two instances of a nested handler class in the service configuration, each with its
 * own name value. A GET on each handler's id path must return that name, and an id that was never
 * configured must answer 404. The configuration text is rewritten before start by inserting the
 * handler elements ahead of the Protocols element. Each handler reads its name in initialize and
 * writes it in process, so the service must call initialize first.
 */
package internal.osp.oidp.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import internal.osp.oidp.service.WebAppHarness.Answer;
import internal.osp.oidp.service.servlets.handler.external.IExternalRequestHandler;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The external handler path (/osp/a/t1/idp/external/&lt;id&gt;): the deployer's handler classes that
 * the service configuration names, started from the web application's configuration.
 */
class ExternalHandlerTest
{
    private static final String EXTERNAL = "http://localhost:8080/osp/a/t1/idp/external/";

    @TempDir
    static Path s_webApp;

    /** A deployer's handler: answers with its handler's name, a named value of its configuration. */
    public static class Handler implements IExternalRequestHandler
    {
        /**
         * Stays null until initialize runs; process dereferences it.
         */
        private String m_name;

        @Override
        public boolean isUserRequest()
        {
            // The handler only writes a fixed name, so it declares no user request and resolves no
            // session.
            return false;
        }

        @Override
        public NIDPSession resolveSession(HttpServletRequest request)
        {
            return null;
        }

        @Override
        public void initialize(NIDPAuthenticationService service, Map<String, Map<String, String>> namedValues, Properties securityProperties)
        {
            // Takes the "name" entry of the first named-value group; the element built by handler
            // holds exactly one group, e.g. "handler one". An empty map would throw
            // NoSuchElementException here.
            m_name = namedValues.values().iterator().next().get("name");
        }

        @Override
        public void process(HttpServletRequest request, HttpServletResponse response, NIDPSession session)
        {
            try
            {
                // Writes the name as UTF-8 bytes and sets no content type; the test decodes the
                // body as UTF-8 to compare it.
                response.getOutputStream().write(m_name.getBytes(StandardCharsets.UTF_8));
            }
            catch (IOException e)
            {
                // process declares no checked exception, so the IOException is wrapped.
                throw new UncheckedIOException(e);
            }
        }
    }

    private static String handler(String id)
    {
        // Builds one ExternalHandler element whose id and display name are the given id and whose
        // class is the nested Handler; handler("two") carries the named value "handler two".
        return "<cfgo:ExternalHandler id=\"" + id + "\" displayName=\"" + id + "\" class=\"" + Handler.class.getName() + "\">"
            + "<cfgo:NamedValues><cfgo:NamedValue name=\"name\">handler " + id + "</cfgo:NamedValue></cfgo:NamedValues></cfgo:ExternalHandler>";
    }

    @BeforeAll
    static void start() throws Exception
    {
        // The function receives the service configuration text and returns the edited text.
        // replace inserts the handlers only where "<cfgo:Protocols>" occurs, so without that
        // element the text comes back unchanged.
        WebAppHarness.start(s_webApp, idpcfg -> idpcfg.replace("<cfgo:Protocols>", handler("one") + handler("two") + "<cfgo:Protocols>"));
    }

    @Test
    void eachConfiguredHandlerAnswersItsPathAndAnUnknownOneIsNotFound() throws Exception
    {
        for (String id : new String[] { "one", "two" })
        {
            Answer answer = WebAppHarness.send("GET", EXTERNAL + id, null, null, new HashMap<>());
            assertEquals(200, answer.m_status);
            assertEquals("handler " + id, answer.m_body.toString(StandardCharsets.UTF_8));
        }
        // "three" was never configured, so no handler owns that path.
        assertEquals(404, WebAppHarness.send("GET", EXTERNAL + "three", null, null, new HashMap<>()).m_status);
    }
}
