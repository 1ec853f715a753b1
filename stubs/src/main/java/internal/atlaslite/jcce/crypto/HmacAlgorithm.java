// Replaces outside code: the HMAC algorithms of a crypto library, written from its callers.
package internal.atlaslite.jcce.crypto;

import internal.atlaslite.jcce.xml.XMLEnum;

/**
 * HMAC algorithms, with their JCA Mac names, the digest they use and the names used in
 * configuration XML.
 */
public enum HmacAlgorithm implements XMLEnum<HmacAlgorithm>
{
    NONE("NONE", null, HashAlgorithm.NONE),
    HMAC_SHA_1("HMACSHA1", "HmacSHA1", HashAlgorithm.SHA),
    HMAC_SHA_256("HMACSHA256", "HmacSHA256", HashAlgorithm.SHA_256),
    HMAC_SHA_384("HMACSHA384", "HmacSHA384", HashAlgorithm.SHA_384),
    HMAC_SHA_512("HMACSHA512", "HmacSHA512", HashAlgorithm.SHA_512);

    private final String        m_xml;
    private final String        m_name;
    private final HashAlgorithm m_hash;

    HmacAlgorithm(String xml, String name, HashAlgorithm hash)
    {
        m_xml = xml;
        m_name = name;
        m_hash = hash;
    }

    /** The JCA Mac name (null for NONE). */
    public String getName()
    {
        return m_name;
    }

    public HashAlgorithm getHashAlgorithm()
    {
        return m_hash;
    }

    /** The length of a MAC in bytes, also the usual key length (0 for NONE). */
    public int getMacLength()
    {
        return m_hash.getDigestLength();
    }

    @Override
    public HmacAlgorithm[] enumValues()
    {
        return values();
    }

    public String toXml()
    {
        return m_xml;
    }

    /** The algorithm named by the XML or JCA name (case, '-' and '_' ignored); this one when unknown. */
    public HmacAlgorithm fromXml(String xml)
    {
        return HashAlgorithm.fromXmlOrName(this, xml);
    }

    @Override
    public String toString()
    {
        return m_xml;
    }
}
