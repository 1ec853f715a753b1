// Replaces outside code: the XOR pad cipher of a crypto library, written from its callers.
package internal.atlaslite.jcce.crypto;

/**
 * XORs data in place with a pad, the pad repeated as often as needed. Applying it twice with the
 * same pad gives the data back, so encrypt and decrypt do the same.
 */
public final class OneTimePad
{
    private OneTimePad()
    {
    }

    public static void encrypt(byte[] data, byte[] pad)
    {
        xor(data, pad);
    }

    public static void decrypt(byte[] data, byte[] pad)
    {
        xor(data, pad);
    }

    private static void xor(byte[] data, byte[] pad)
    {
        if ((data == null) || (pad == null) || (pad.length == 0))
        {
            throw new IllegalArgumentException("Data and a non-empty pad are required");
        }
        for (int i = 0; i < data.length; i++)
        {
            data[i] ^= pad[i % pad.length];
        }
    }
}
