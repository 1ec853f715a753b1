package internal.osp.common.crypto;

import internal.atlaslite.jcce.xml.XMLEnum;

/**
 * What a public key is used for (the <code>use</code> of a metadata key
 * descriptor).
 */
public enum KeyUse implements XMLEnum<KeyUse> {
    SIGNING("signing"),
    ENCRYPTION("encryption");

    private final String m_xml;

    KeyUse(String xml) {
        m_xml = xml;
    }

    @Override
    public KeyUse fromXml(String value) {
        for (KeyUse use : values()) {
            // Matching ignores case, so "Signing" gives SIGNING. An unknown value gives null
            // rather than an exception, and so does a null value.
            if (use.m_xml.equalsIgnoreCase(value)) {
                return use;
            }
        }
        return null;
    }

    @Override
    public String toXml() {
        return m_xml;
    }

    @Override
    public KeyUse[] enumValues() {
        return values();
    }
}
