// Replaces outside code: the multipart/form-data body (RFC 7578) reader of an HTTP library, written from its callers.
package internal.atlaslite.jcce.net.content;

import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.net.headers.HttpContentType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The fields of a multipart/form-data body, in order, each field with its values; file fields
 * keep their file name.
 */
public class MultipartFormData
{
    /** One value of a field. */
    public static class FieldValue
    {
        private final String    m_name;
        private final MediaType m_mediaType;
        private final Charset   m_charset;
        private final byte[]    m_octets;

        FieldValue(String name, MediaType mediaType, Charset charset, byte[] octets)
        {
            m_name = name;
            m_mediaType = mediaType;
            m_charset = charset;
            m_octets = octets;
        }

        public String getName()
        {
            return m_name;
        }

        /** The media type of the part (text/plain for a part without Content-Type). */
        public MediaType getMediaType()
        {
            return m_mediaType;
        }

        public byte[] getOctets()
        {
            return m_octets.clone();
        }

        /** The value as text, in the part's charset (UTF-8 when none). */
        public String getStringValue()
        {
            return new String(m_octets, m_charset);
        }

        /** @throws IOException When the value cannot be read. */
        public InputStream getStreamValue() throws IOException
        {
            return new ByteArrayInputStream(m_octets);
        }
    }

    /** The value of a file field. */
    public static class FileFieldValue extends FieldValue
    {
        private final String m_filename;

        FileFieldValue(String name, MediaType mediaType, Charset charset, byte[] octets, String filename)
        {
            super(name, mediaType, charset, octets);
            m_filename = filename;
        }

        public String getFilename()
        {
            return m_filename;
        }
    }

    private final Map<String, List<FieldValue>> m_fields = new LinkedHashMap<>();

    /** Reads the body of the given Content-Type (which holds the boundary). */
    public static MultipartFormData fromStream(InputStream stream, HttpContentType contentType) throws IOException
    {
        String boundary = (contentType != null) ? contentType.getBoundary() : null;
        if ((boundary == null) || boundary.isEmpty())
        {
            throw new IOException("No multipart boundary");
        }
        return new MultipartFormData(ContentUtil.readAll(stream), boundary);
    }

    private MultipartFormData(byte[] body, String boundary) throws IOException
    {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        if (pos < 0)
        {
            throw new IOException("Multipart boundary not found");
        }
        while (true)
        {
            pos += delimiter.length;
            if ((pos + 1 < body.length) && (body[pos] == '-') && (body[pos + 1] == '-'))
            {
                break;
            }
            pos = skipLineEnd(body, pos);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            if (headersEnd < 0)
            {
                throw new IOException("Malformed multipart part headers");
            }
            String headers = new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8);
            int dataStart = headersEnd + 4;
            int next = indexOf(body, delimiter, dataStart);
            if (next < 0)
            {
                throw new IOException("Unterminated multipart body");
            }
            int dataEnd = next;
            if ((dataEnd >= dataStart + 2) && (body[dataEnd - 2] == '\r') && (body[dataEnd - 1] == '\n'))
            {
                dataEnd -= 2;
            }
            addPart(headers, Arrays.copyOfRange(body, dataStart, dataEnd));
            pos = next;
        }
    }

    private void addPart(String headers, byte[] data) throws IOException
    {
        String name = null;
        String filename = null;
        HttpContentType type = null;
        for (String line : headers.split("\r\n"))
        {
            int colon = line.indexOf(':');
            if (colon < 0)
            {
                continue;
            }
            String header = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(colon + 1).trim();
            if (header.equals("content-disposition"))
            {
                HttpContentType disposition = new HttpContentType(value);
                name = disposition.getParameter("name");
                filename = disposition.getParameter("filename");
            }
            else if (header.equals("content-type"))
            {
                type = new HttpContentType(value);
            }
        }
        if (name == null)
        {
            throw new IOException("Multipart part without field name");
        }
        Charset charset = (type != null) ? type.getCharset(StandardCharsets.UTF_8) : StandardCharsets.UTF_8;
        FieldValue value;
        if (filename != null)
        {
            MediaType mediaType = (type != null) ? type.getMediaType() : MediaType.APPLICATION_OCTET_STREAM;
            value = new FileFieldValue(name, mediaType, charset, data, filename);
        }
        else
        {
            value = new FieldValue(name, (type != null) ? type.getMediaType() : MediaType.TEXT_PLAIN, charset, data);
        }
        m_fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    private static int skipLineEnd(byte[] body, int pos)
    {
        while ((pos < body.length) && ((body[pos] == ' ') || (body[pos] == '\t')))
        {
            pos++;
        }
        if ((pos + 1 < body.length) && (body[pos] == '\r') && (body[pos + 1] == '\n'))
        {
            return pos + 2;
        }
        return ((pos < body.length) && (body[pos] == '\n')) ? pos + 1 : pos;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from)
    {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++)
        {
            for (int j = 0; j < pattern.length; j++)
            {
                if (data[i + j] != pattern[j])
                {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** The first value of the field, or null. */
    public FieldValue getFirstFieldValue(String name)
    {
        List<FieldValue> values = m_fields.get(name);
        return ((values == null) || values.isEmpty()) ? null : values.get(0);
    }

}
