package internal.osp.oidp.configuration.protocol.oauth2.jwt;

import internal.atlaslite.jcce.xml.XMLEnum;

/**
 * The JWS signature algorithms (RFC 7518, section 3) of the tokens the identity service issues.
 */
public enum SignatureAlgorithm
        implements XMLEnum<SignatureAlgorithm>
{
    /** The protocol's default algorithm. */
    DEFAULT("default", true, false),
    /** Unsigned (RFC 7518, section 3.6). */
    NONE("none", false, false),
    /** HMAC with SHA-256. */
    HS256("HS256", true, true),
    /** HMAC with SHA-384. */
    HS384("HS384", true, true),
    /** HMAC with SHA-512. */
    HS512("HS512", true, true),
    /** RSASSA-PKCS1-v1_5 with SHA-256. */
    RS256("RS256", true, false),
    /** RSASSA-PKCS1-v1_5 with SHA-384. */
    RS384("RS384", true, false),
    /** RSASSA-PKCS1-v1_5 with SHA-512. */
    RS512("RS512", true, false),
    /** ECDSA with P-256 and SHA-256. */
    ES256("ES256", true, false),
    /** ECDSA with P-384 and SHA-384. */
    ES384("ES384", true, false),
    /** ECDSA with P-521 and SHA-512. */
    ES512("ES512", true, false),
    /** RSASSA-PSS with SHA-256. */
    PS256("PS256", true, false),
    /** RSASSA-PSS with SHA-384. */
    PS384("PS384", true, false),
    /** RSASSA-PSS with SHA-512. */
    PS512("PS512", true, false);

    /**
     * The RFC 7518 name, or "default". It is matched case-sensitively after trimming the input.
     */
    private final String m_xml;
    private final boolean m_supported;
    private final boolean m_symmetric;

    /**
     * NONE is the only constant marked unsupported. Symmetric is true only for the HS algorithms.
     */
    SignatureAlgorithm(String xml, boolean supported, boolean symmetric)
    {
        m_xml = xml;
        m_supported = supported;
        m_symmetric = symmetric;
    }

    /**
     * Indicates whether the algorithm may be asked for (DEFAULT, the protocol's own, included).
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
    public SignatureAlgorithm fromXml(String value)
    {
        if (null != value)
        {
            for (SignatureAlgorithm item : values())
            {
                if (item.m_xml.equals(value.trim()))
                {
                    return item;
                }
            }
        }
        // If the text is null or unknown, the constant fromXml was called on is returned. For
        // example, DEFAULT.fromXml("hs256") gives DEFAULT, while DEFAULT.fromXml(" HS256 ") gives
        // HS256.
        return this;
    }

    @Override
    public String toXml()
    {
        return m_xml;
    }

    @Override
    public SignatureAlgorithm[] enumValues()
    {
        return values();
    }
}
