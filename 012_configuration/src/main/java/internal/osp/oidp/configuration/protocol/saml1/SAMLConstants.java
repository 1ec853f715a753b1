package internal.osp.oidp.configuration.protocol.saml1;

import internal.atlaslite.jcce.xml.w3c.Namespace;

/**
 * Constants of SAML 1.1 assertions.
 */
public final class SAMLConstants
{
    /** The namespace of SAML 1.x assertions. */
    public static final Namespace SAML_NS = Namespace.get("urn:oasis:names:tc:SAML:1.0:assertion", "saml");

    /**
     * Holds only constants, so no instance is ever created.
     */
    private SAMLConstants()
    {
    }
}
