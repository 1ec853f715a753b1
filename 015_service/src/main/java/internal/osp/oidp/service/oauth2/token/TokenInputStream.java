/*
 * Reads the length-prefixed strings and octet strings of a binary token from an in-memory stream,
 * and exposes the wrapped MemoryInputStream's mark and position.
 */
package internal.osp.oidp.service.oauth2.token;

import internal.atlaslite.jcce.io.HasMark;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.stream.BinaryInputStream;
import internal.atlaslite.jcce.util.StringUtil;

import java.io.IOException;

class TokenInputStream
    extends
        BinaryInputStream
    implements
        HasMark
{
    TokenInputStream(MemoryInputStream stream)
    {
        super(stream);
    }

    public String readShortLenString() throws IOException
    {
        // The two-byte prefix is read as unsigned, so lengths run from 0 to 65535 rather than
        // going negative.
        int len = readShort() & 0xffff;

        if (len == 0) return(new String());

        byte[] buffer = new byte[len];
        readFully(buffer);

        return(StringUtil.toUTF8String(buffer));
    }

    public byte[] readByteLenOctetString() throws IOException
    {
        // The one-byte prefix is read as unsigned: 0xC8 gives length 200, not -56, and zero gives
        // an empty array without reading.
        int len = readByte() & 0xff;

        byte[] buffer = new byte[len];

        if (len > 0) readFully(buffer);

        return(buffer);
    }

    public byte[] readShortLenOctetString() throws IOException
    {
        int len = readShort() & 0xffff;

        byte[] buffer = new byte[len];

        if (len > 0) readFully(buffer);

        return(buffer);
    }

    public void mark()
    {
        ((MemoryInputStream) in).mark();
    }

    public long position()
    {
        return(((MemoryInputStream) in).position());
    }
}
