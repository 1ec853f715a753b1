package internal.osp.oidp.service.saml2.assertion;

import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.NamespacePrefix;
import internal.atlaslite.jcce.xml.w3c.NamespaceURI;

/**
 * Constants of SAML 2.0 assertions.
 */
public class SAML2AssertionConstants
{
    /**
     * Assertion namespace, "urn:oasis:names:tc:SAML:2.0:assertion" bound to the "saml" prefix.
     */
    public static final Namespace SAML_NS = Namespace.get(NamespaceURI.get("urn:oasis:names:tc:SAML:2.0:assertion"),
                                                          NamespacePrefix.get("saml"));
}
