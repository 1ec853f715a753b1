// Replaces outside code: the IPv6 address converter of an expression library, written from its callers.
package internal.atlaslite.jcce.expressions.select.eval.convert;

import java.math.BigInteger;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Reads IPv6 addresses (any textual form, optionally in brackets or with a zone) as numbers and
 * writes numbers below 2^128 as addresses.
 */
public class IPv6ToBigInteger extends IPToBigInteger
{
    @Override
    public BigInteger convert(String value)
    {
        if (value == null)
        {
            return null;
        }
        String text = value.trim();
        if (text.startsWith("[") && text.endsWith("]"))
        {
            text = text.substring(1, text.length() - 1);
        }
        int zone = text.indexOf('%');
        if (zone >= 0)
        {
            text = text.substring(0, zone);
        }
        // Only literals are read: a colon keeps InetAddress from looking up host names.
        if ((text.indexOf(':') < 0) || !text.matches("[0-9A-Fa-f:.]+"))
        {
            return null;
        }
        try
        {
            byte[] address = InetAddress.getByName(text).getAddress();
            if (address.length == 4)
            {
                // An IPv4-mapped address: give its IPv6 number.
                byte[] mapped = new byte[16];
                mapped[10] = (byte) 0xff;
                mapped[11] = (byte) 0xff;
                System.arraycopy(address, 0, mapped, 12, 4);
                address = mapped;
            }
            return toBigInteger(address);
        }
        catch (UnknownHostException e)
        {
            return null;
        }
    }

    @Override
    public String convertToString(BigInteger value)
    {
        byte[] address = toBytes(value, 16);
        if (address == null)
        {
            return null;
        }
        try
        {
            return Inet6Address.getByAddress(null, address, null).getHostAddress();
        }
        catch (UnknownHostException e)
        {
            return null;
        }
    }
}
