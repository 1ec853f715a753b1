// Replaces outside code: the IPv4 address converter of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.select.eval.convert;

import java.math.BigInteger;

/**
 * Reads dotted IPv4 addresses (a.b.c.d) as numbers and writes numbers below 2^32 as addresses.
 */
public class IPv4ToBigInteger extends IPToBigInteger
{
    @Override
    public BigInteger convert(String value)
    {
        if (value == null)
        {
            return null;
        }
        String[] parts = value.trim().split("\\.", -1);
        if (parts.length != 4)
        {
            return null;
        }
        byte[] address = new byte[4];
        for (int i = 0; i < 4; ++i)
        {
            if (!parts[i].matches("\\d{1,3}"))
            {
                return null;
            }
            int octet = Integer.parseInt(parts[i]);
            if (octet > 255)
            {
                return null;
            }
            address[i] = (byte) octet;
        }
        return toBigInteger(address);
    }

    @Override
    public String convertToString(BigInteger value)
    {
        byte[] address = toBytes(value, 4);
        if (address == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; ++i)
        {
            if (i > 0)
            {
                sb.append('.');
            }
            sb.append(address[i] & 0xff);
        }
        return sb.toString();
    }
}
