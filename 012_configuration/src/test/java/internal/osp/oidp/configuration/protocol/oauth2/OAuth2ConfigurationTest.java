/*
 * Checks that two OAuth 2.0 configuration elements keep their parts apart, both when read from XML
 * and after being written and read again. The helper returns both objects, so every assertion in a
 * loop runs once on the parsed object and once on the round-tripped one. A write that merged or
 * dropped parts would therefore fail on the second pass.
 */
package internal.osp.oidp.configuration.protocol.oauth2;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOReference;

class OAuth2ConfigurationTest
{
    /**
     * Spliced in right after the element name so that the cfgo prefix resolves; the leading space
     * separates it from the tag name.
     */
    private static final String NS = " xmlns:cfgo=\"urn:internal:osp:framework:configuration\"";

    /** Reads the element, writes what was read and reads that again; gives both objects read. */
    private static <T extends XMLBase> List<T> readWrittenAndReadAgain(XMLBaseFactory<T> factory, String xml) throws Exception
    {
        T read = factory.newInstance(XMLUtil.getDocumentFromString(xml).getDocumentElement());
        // The first object is written into a fresh document and parsed by the same factory; the
        // list holds the object read from the string first and the round-tripped one second.
        return List.of(read, factory.newInstance(read.createElement(XMLUtil.newDocument())));
    }

    @Test
    void theDefaultResourceOfTokenExchangeIsNotOneOfItsListedResources() throws Exception
    {
        // The default resource sits inside DefaultResource, and its id differs from its URI, so
        // the test does not depend on id and URI being equal.
        for (CFGTokenExchange exchange : readWrittenAndReadAgain(CFGTokenExchange.getFactory(), "<cfgo:TokenExchange" + NS
                + " enabled=\"true\"><cfgo:Resource id=\"http://localhost:8080/api\" uri=\"http://localhost:8080/api\"/>"
                + "<cfgo:DefaultResource><cfgo:Resource id=\"urn:uuid:4ead6b79-a39d-4847-a45c-ac97552f1686\" uri=\"http://localhost:8080/other\"/>"
                + "</cfgo:DefaultResource></cfgo:TokenExchange>"))
        {
            // Only the listed resource is expected here; the default one must not show up among
            // the resource definitions.
            assertEquals(List.of("http://localhost:8080/api"), exchange.getResourceDefs().stream().map(CFGTokenExchange.CFGResource::getUri).toList());
            assertEquals("http://localhost:8080/other", exchange.getDefaultResource().getUri());
        }
    }

    @Test
    void anApplicationKeepsItsAuthorizedAndExtensionGrantContractsApart() throws Exception
    {
        // Both references have type authContract; they differ only in that the second carries a
        // decorator.
        for (CFGOAuth2Application app : readWrittenAndReadAgain(CFGOAuth2Application.getFactory(), "<cfgo:OAuth2Application" + NS
                + " id=\"client\" displayName=\"Client\"><cfgo:Reference type=\"authContract\" refId=\"pwdcontract\"/>"
                + "<cfgo:Reference type=\"authContract\" refId=\"tokencontract\" decorator=\"token/uri\"/></cfgo:OAuth2Application>"))
        {
            assertEquals(List.of("pwdcontract"), app.getAuthorizedContractReferences().stream().map(CFGOReference::getRefId).toList());
            // The decorated reference is expected among the extension-grant contracts, and the
            // undecorated one among the authorized contracts.
            assertEquals(List.of("tokencontract"), app.getExtGrantContractReferences().stream().map(CFGOReference::getRefId).toList());
        }
    }
}
