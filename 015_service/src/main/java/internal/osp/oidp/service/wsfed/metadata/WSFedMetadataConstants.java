/*
 * Holds the WS-Federation namespace, with prefix fed, and the element and type names used to read
 * and write WS-Federation metadata.
 */
package internal.osp.oidp.service.wsfed.metadata;

import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.NamespacePrefix;
import internal.atlaslite.jcce.xml.w3c.NamespaceURI;

public class WSFedMetadataConstants
{
    private static final NamespacePrefix WSFED_PFX = NamespacePrefix.get("fed");
    private static final NamespaceURI WSFED_URI = NamespaceURI
            .get("http://docs.oasis-open.org/wsfed/federation/200706");
    public static final Namespace WSFED_NS = Namespace.get(WSFED_URI, WSFED_PFX);

    public static final String ELM_PASSIVEREQUESTORENDPOINT = "PassiveRequestorEndpoint";
    
    /**
     * These type values already carry the fed prefix, so they only resolve where that prefix is
     * declared.
     */
    public static final String TYPE_TOKENSERVICE = "fed:SecurityTokenServiceType";
    public static final String TYPE_APPLICATION = "fed:ApplicationServiceType";
}
