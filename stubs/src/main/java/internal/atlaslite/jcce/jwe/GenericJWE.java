// Replaces outside code: the JWE with a byte payload of a JOSE library, written from its callers.
package internal.atlaslite.jcce.jwe;

/**
 * A JWE whose payload is plain bytes.
 */
public class GenericJWE extends JWEBase<JWEHeader, byte[]>
{
    private byte[] m_payload;

    GenericJWE(JWEHeader header)
    {
        super(header);
    }

    public void setRawPayload(byte[] payload)
    {
        m_payload = payload == null ? null : payload.clone();
    }

    @Override
    public byte[] getRawPayload()
    {
        if (m_payload == null)
        {
            throw new IllegalStateException("No payload");
        }
        return m_payload.clone();
    }

    @Override
    public byte[] getPayload()
    {
        return m_payload == null ? null : m_payload.clone();
    }
}
