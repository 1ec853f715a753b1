package internal.osp.oidp.configuration.protocol.oauth2.jwt;

import internal.atlaslite.jcce.xml.XMLEnum;

/**
 * The JWE content encryption algorithms (RFC 7518, section 5) of the tokens the identity service encrypts.
 */
public enum ContentEncryptionAlgorithm
        implements XMLEnum<ContentEncryptionAlgorithm>
{
    /** The protocol's default algorithm. */
    DEFAULT("default", true, false),
    /** AES CBC with a 128 bit key and HMAC SHA-256. */
    A128CBC_HS256("A128CBC-HS256", true, true),
    /** AES CBC with a 192 bit key and HMAC SHA-384. */
    A192CBC_HS384("A192CBC-HS384", true, true),
    /** AES CBC with a 256 bit key and HMAC SHA-512. */
    A256CBC_HS512("A256CBC-HS512", true, true),
    /** AES GCM with a 128 bit key. */
    A128GCM("A128GCM", true, true),
    /** AES GCM with a 192 bit key. */
    A192GCM("A192GCM", true, true),
    /** AES GCM with a 256 bit key. */
    A256GCM("A256GCM", true, true);

    /**
     * The RFC 7518 name of the algorithm, except DEFAULT, which is "default". It is compared
     * case-sensitively after trimming the input.
     */
    private final String m_xml;
    private final boolean m_supported;
    private final boolean m_symmetric;

    /**
     * The arguments are, in order: the XML text, whether the algorithm is supported, and whether
     * it is symmetric.
     */
    ContentEncryptionAlgorithm(String xml, boolean supported, boolean symmetric)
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

    @Override
    public ContentEncryptionAlgorithm fromXml(String value)
    {
        if (null != value)
        {
            for (ContentEncryptionAlgorithm item : values())
            {
                if (item.m_xml.equals(value.trim()))
                {
                    return item;
                }
            }
        }
        // If the text is null or unknown, the constant fromXml was called on is returned. For
        // example, DEFAULT.fromXml(" A256GCM ") gives A256GCM, but DEFAULT.fromXml("a256gcm")
        // gives DEFAULT.
        return this;
    }

    @Override
    public String toXml()
    {
        return m_xml;
    }

    @Override
    public ContentEncryptionAlgorithm[] enumValues()
    {
        return values();
    }
}
