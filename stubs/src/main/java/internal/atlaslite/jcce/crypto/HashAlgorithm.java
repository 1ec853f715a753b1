// Replaces outside code: the message digest algorithms of a crypto library, written from its callers.
package internal.atlaslite.jcce.crypto;

import internal.atlaslite.jcce.xml.XMLEnum;

/**
 * Message digest algorithms, with their JCA names and the names used in configuration XML.
 */
public enum HashAlgorithm implements XMLEnum<HashAlgorithm>
{
    NONE("NONE", null, 0),
    MD5("MD5", "MD5", 16),
    SHA("SHA1", "SHA-1", 20),
    SHA_224("SHA224", "SHA-224", 28),
    SHA_256("SHA256", "SHA-256", 32),
    SHA_384("SHA384", "SHA-384", 48),
    SHA_512("SHA512", "SHA-512", 64);

    private final String m_xml;
    private final String m_name;
    private final int    m_digestLength;

    HashAlgorithm(String xml, String name, int digestLength)
    {
        m_xml = xml;
        m_name = name;
        m_digestLength = digestLength;
    }

    /** The JCA MessageDigest name (null for NONE). */
    public String getName()
    {
        return m_name;
    }

    /** The length of a digest in bytes (0 for NONE). */
    public int getDigestLength()
    {
        return m_digestLength;
    }

    @Override
    public HashAlgorithm[] enumValues()
    {
        return values();
    }

    public String toXml()
    {
        return m_xml;
    }

    /**
     * The algorithm named by the XML or JCA name (case and '-' ignored, "SHA" is SHA-1); this one
     * when the name is null or unknown.
     */
    public HashAlgorithm fromXml(String xml)
    {
        return fromXmlOrName(this, xml);
    }

    /**
     * The constant of the type of <code>self</code> named by the XML or constant name (case, '-'
     * and '_' ignored); <code>self</code> when the name is null or unknown.
     */
    static <E extends Enum<E> & XMLEnum<E>> E fromXmlOrName(E self, String xml)
    {
        if (xml != null)
        {
            String key = xml.trim().replace("-", "").replace("_", "");
            for (E value : self.enumValues())
            {
                if (value.toXml().equalsIgnoreCase(key) || value.name().replace("_", "").equalsIgnoreCase(key))
                {
                    return value;
                }
            }
        }
        return self;
    }

    @Override
    public String toString()
    {
        return m_xml;
    }
}
