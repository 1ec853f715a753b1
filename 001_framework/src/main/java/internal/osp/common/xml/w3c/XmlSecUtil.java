package internal.osp.common.xml.w3c;

import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * XML security helpers.
 */
public final class XmlSecUtil {
    /**
     * OID of the subject key identifier extension.
     */
    private static final String SKI_OID = "2.5.29.14";

    private XmlSecUtil() {
    }

    /**
     * Returns the subject key identifier of a certificate (the content of
     * its SubjectKeyIdentifier extension, as used in an X509SKI element).
     *
     * @param cert certificate
     * @return key identifier, or <code>null</code> when the certificate has
     * none
     */
    public static byte[] getX509SKI(X509Certificate cert) {
        byte[] extension = cert.getExtensionValue(SKI_OID);
        if (extension == null) {
            return null;
        }
        // The extension value is an OCTET STRING wrapping the KeyIdentifier
        // OCTET STRING; skip both headers.
        int offset = skipHeader(extension, 0);
        offset = skipHeader(extension, offset);
        return Arrays.copyOfRange(extension, offset, extension.length);
    }

    private static int skipHeader(byte[] der, int offset) {
        // The second byte is the length. Below 0x80 it is the length itself. Otherwise its low
        // seven bits count the length bytes after it, so 0x82 puts the content at offset + 4.
        int length = der[offset + 1] & 0xff;
        if (length < 0x80) {
            return offset + 2;
        }
        return offset + 2 + (length & 0x7f);
    }
}
