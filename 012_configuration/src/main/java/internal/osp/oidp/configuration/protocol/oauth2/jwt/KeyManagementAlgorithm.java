package internal.osp.oidp.configuration.protocol.oauth2.jwt;

import internal.atlaslite.jcce.xml.XMLEnum;

/**
 * The JWE key management algorithms (RFC 7518, section 4) of the tokens the identity service encrypts.
 */
public enum KeyManagementAlgorithm
        implements XMLEnum<KeyManagementAlgorithm>
{
    /** The protocol's default algorithm. */
    DEFAULT("default", true, false),
    /** Not encrypted. */
    NONE("none", true, false),
    /** RSAES-PKCS1-v1_5. */
    RSA1_5("RSA1_5", true, false),
    /** RSAES OAEP with the default parameters. */
    RSA_OAEP("RSA-OAEP", true, false),
    /** RSAES OAEP with SHA-256 and MGF1 with SHA-256. */
    RSA_OAEP_256("RSA-OAEP-256", true, false),
    /** AES key wrap with a 128 bit key. */
    A128KW("A128KW", true, true),
    /** AES key wrap with a 192 bit key. */
    A192KW("A192KW", true, true),
    /** AES key wrap with a 256 bit key. */
    A256KW("A256KW", true, true),
    /** Direct use of a shared symmetric key. */
    DIR("dir", true, true),
    /** Elliptic curve Diffie-Hellman ephemeral static key agreement. */
    ECDH_ES("ECDH-ES", true, false),
    /** ECDH-ES with A128KW. */
    ECDH_ES_A128KW("ECDH-ES+A128KW", true, false),
    /** ECDH-ES with A192KW. */
    ECDH_ES_A192KW("ECDH-ES+A192KW", true, false),
    /** ECDH-ES with A256KW. */
    ECDH_ES_A256KW("ECDH-ES+A256KW", true, false),
    /** Key wrapping with AES GCM and a 128 bit key. */
    A128GCMKW("A128GCMKW", true, true),
    /** Key wrapping with AES GCM and a 192 bit key. */
    A192GCMKW("A192GCMKW", true, true),
    /** Key wrapping with AES GCM and a 256 bit key. */
    A256GCMKW("A256GCMKW", true, true);

    /**
     * The RFC 7518 name, or "default" or "none". It is matched case-sensitively after trimming the
     * input.
     */
    private final String m_xml;
    private final boolean m_supported;
    private final boolean m_symmetric;

    /**
     * Every constant is supported. Symmetric is true only for the AES key wrap algorithms, the AES
     * GCM key wrap algorithms and "dir". The RSA and ECDH-ES algorithms are false.
     */
    KeyManagementAlgorithm(String xml, boolean supported, boolean symmetric)
    {
        m_xml = xml;
        m_supported = supported;
        m_symmetric = symmetric;
    }

    /**
     * Indicates whether the algorithm may be asked for (DEFAULT, the protocol's own, and "none" included).
     */
    public boolean isSupported()
    {
        return m_supported;
    }

    /**
     * Indicates whether the algorithm uses a symmetric key (derived from the client secret).
     */
    public boolean isSymmetric()
    {
        return m_symmetric;
    }

    @Override
    public KeyManagementAlgorithm fromXml(String value)
    {
        if (null != value)
        {
            for (KeyManagementAlgorithm item : values())
            {
                if (item.m_xml.equals(value.trim()))
                {
                    return item;
                }
            }
        }
        // If the text is null or unknown, the constant fromXml was called on is returned. For
        // example, NONE.fromXml("rsa-oaep") gives NONE, because "RSA-OAEP" only matches in that
        // exact case.
        return this;
    }

    @Override
    public String toXml()
    {
        return m_xml;
    }

    @Override
    public KeyManagementAlgorithm[] enumValues()
    {
        return values();
    }
}
