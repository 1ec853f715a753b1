// Replaces outside code: the JWE protected header (RFC 7516 section 4, RFC 7518 section 4) of a JOSE library, written from its callers.
package internal.atlaslite.jcce.jwe;

import internal.atlaslite.jcce.jose.JOSEHeader;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwk.JWKey;
import internal.atlaslite.jcce.jws.Base64Url;

import java.util.Map;

/**
 * A JWE header: besides the common members the content encryption ("enc"), the ECDH-ES
 * parameters ("epk", "apu", "apv") and the AES GCM key wrap parameters ("iv", "tag").
 */
public class JWEHeader extends JOSEHeader
{
    public String getEncryptionAlgorithm()
    {
        return getStringValue("enc");
    }

    public void setEncryptionAlgorithm(String enc)
    {
        putValue("enc", enc);
    }

    /** The ECDH-ES agreement PartyUInfo ("apu"), or null. */
    public byte[] getAgreementPartyUInfo()
    {
        return bytes("apu");
    }

    public void setAgreementPartyUInfo(byte[] info)
    {
        putValue("apu", info == null ? null : Base64Url.encode(info));
    }

    /** The ECDH-ES agreement PartyVInfo ("apv"), or null. */
    public byte[] getAgreementPartyVInfo()
    {
        return bytes("apv");
    }

    public void setAgreementPartyVInfo(byte[] info)
    {
        putValue("apv", info == null ? null : Base64Url.encode(info));
    }

    /** The ECDH-ES ephemeral public key ("epk"), or null. */
    public JWKey getEphemeralPublicKey() throws JWValidationException
    {
        Map<String, Object> epk = getObjectValue("epk");
        return epk == null ? null : new JWKey(epk);
    }

    public void setEphemeralPublicKey(JWKey key)
    {
        putValue("epk", key == null ? null : key.toPublicMap());
    }

    /** The compression algorithm ("zip"), or null. */
    public String getCompressionAlgorithm()
    {
        return getStringValue("zip");
    }

    byte[] bytes(String name)
    {
        String value = getStringValue(name);
        return value == null ? null : Base64Url.decode(value);
    }

    void setBytes(String name, byte[] value)
    {
        putValue(name, value == null ? null : Base64Url.encode(value));
    }
}
