/*
 * Drives the identity service's application commands through the web application harness, which is
 * started once for the class in a JUnit temporary folder. Two tests first log a user in with a
 * credential form post that fills a shared cookie map, then send that map on the later calls so
 * they run in the logged-in session. The branding test needs no login. The checks look at each
 * answer's status and at fragments of its JSON or XML body.
 */
package internal.osp.oidp.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.osp.oidp.service.WebAppHarness.Answer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The commands of the identity service's application path (/osp/a/t1/idp/app/...), started from
 * the web application's configuration.
 */
class AppCommandsTest
{
    /**
     * Base of every command URL; the command name is appended, e.g. APP + "authCards".
     */
    private static final String APP = "http://localhost:8080/osp/a/t1/idp/app/";

    @TempDir
    static Path s_webApp;

    @BeforeAll
    static void start() throws Exception
    {
        WebAppHarness.start(s_webApp);
    }

    @Test
    void commandsAnswerInCamelCaseAndAuthCardsListsTheCards() throws Exception
    {
        // The harness keeps the login's cookies in this map; passing the same map to the later
        // calls carries the session to them.
        Map<String, String> cookies = new HashMap<>();
        // The trailing strings alternate names and values: cexid=pwd, option=credential and the
        // user's id and password.
        WebAppHarness.send("POST", APP + "login", null, null, cookies, "cexid", "pwd", "option", "credential",
            "Ecom_User_ID", "bob", "Ecom_Password", "bob-password");
        Answer cards = WebAppHarness.send("GET", APP + "authCards", null, null, cookies, "output", "json");
        assertEquals(200, cards.m_status);
        // The cards node is turned into text and searched for the card id, so the check depends on
        // the compact text form of the node; the body is the failure message.
        assertTrue(cards.json().get("AuthenticationCards").toString().contains("\"id\":\"saml2-sp-$default-sp-card$\""), cards.m_body.toString());
        // For uiIcons only the status is checked, within the same session.
        assertEquals(200, WebAppHarness.send("GET", APP + "uiIcons", null, null, cookies).m_status);
    }

    @Test
    void authCardsTrimmedToALocaleKeepTheCardsAndTheirIcons() throws Exception
    {
        Map<String, String> cookies = new HashMap<>();
        WebAppHarness.send("POST", APP + "login", null, null, cookies, "cexid", "pwd", "option", "credential",
            "Ecom_User_ID", "bob", "Ecom_Password", "bob-password");
        // Adding locale=en asks for cards trimmed to one locale.
        Answer cards = WebAppHarness.send("GET", APP + "authCards", null, null, cookies, "output", "json", "locale", "en");
        assertEquals(200, cards.m_status, cards.m_body.toString());
        // "\"Icon\":[{" only matches when an icon array is present and holds at least one object,
        // so trimming must not drop the icons.
        assertTrue(cards.json().get("AuthenticationCards").toString().contains("\"Icon\":[{"), cards.m_body.toString());
    }

    @Test
    void brandingAnswersInJsonAndXml() throws Exception
    {
        // With no output parameter the answer is read as JSON; the fresh cookie map means the call
        // has no session.
        Answer json = WebAppHarness.send("GET", APP + "branding", null, null, new HashMap<>());
        assertEquals("undefined", json.json().get("BrandingInjection").asText(), json.m_body.toString());
        // output=xml returns the same data as XML; the body bytes are decoded as UTF-8 and
        // searched for the element nesting.
        String xml = WebAppHarness.send("GET", APP + "branding", null, null, new HashMap<>(), "output", "xml").m_body.toString(StandardCharsets.UTF_8);
        assertTrue(xml.contains("<Branding><BrandingInjection>undefined</BrandingInjection>"), xml);
    }
}
