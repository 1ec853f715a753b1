package internal.osp.common.xml.w3c;

import java.math.BigInteger;

import javax.security.auth.x500.X500Principal;

/**
 * Key identifying a certificate by issuer name and serial number (as in an
 * XML signature's X509IssuerSerial); issuer names are compared in their
 * canonical form.
 */
public class X509IssuerSerialKey {
    private final String m_issuer;
    private final BigInteger m_serialNumber;

    /**
     * Constructor.
     *
     * @param issuerName   issuer distinguished name
     * @param serialNumber serial number
     */
    public X509IssuerSerialKey(String issuerName, BigInteger serialNumber) {
        String canonical;
        try {
            // Canonical form makes names differing in case or spacing equal; "CN=Test, O=Org" and
            // "cn=test,o=org" both become "cn=test,o=org".
            canonical = new X500Principal(issuerName).getName(X500Principal.CANONICAL);
        } catch (IllegalArgumentException e) {
            // A name that X500Principal cannot parse is kept as given and equals only the
            // identical string. A null name throws NullPointerException, which is not caught here.
            canonical = issuerName;
        }
        m_issuer = canonical;
        m_serialNumber = serialNumber;
    }

    public String getIssuer() {
        return m_issuer;
    }

    public BigInteger getSerialNumber() {
        return m_serialNumber;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof X509IssuerSerialKey)) {
            return false;
        }
        X509IssuerSerialKey other = (X509IssuerSerialKey) obj;
        return m_issuer.equals(other.m_issuer) && m_serialNumber.equals(other.m_serialNumber);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares.
        return 31 * m_issuer.hashCode() + m_serialNumber.hashCode();
    }

    @Override
    public String toString() {
        return m_issuer + " #" + m_serialNumber;
    }
}
