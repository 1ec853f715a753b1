// Replaces outside code: the IP address converter base of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.select.eval.convert;

import internal.atlaslite.jcce.expressions.select.eval.ValueConverter;

import java.math.BigInteger;

/**
 * Reads IP addresses as the unsigned number of their bytes and writes numbers back as addresses.
 * Both directions give null for values of another address family.
 */
public abstract class IPToBigInteger implements ValueConverter<BigInteger>
{
    /** The unsigned number of the address bytes. */
    protected static BigInteger toBigInteger(byte[] address)
    {
        return new BigInteger(1, address);
    }

    /** The bytes of the number as an address of the given length, or null when it does not fit. */
    protected static byte[] toBytes(BigInteger value, int length)
    {
        if ((value == null) || (value.signum() < 0) || (value.bitLength() > length * 8))
        {
            return null;
        }
        byte[] raw = value.toByteArray();
        byte[] result = new byte[length];
        int copy = Math.min(raw.length, length);
        System.arraycopy(raw, raw.length - copy, result, length - copy, copy);
        return result;
    }
}
