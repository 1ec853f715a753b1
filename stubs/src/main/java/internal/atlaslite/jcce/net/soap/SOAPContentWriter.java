// Replaces outside code: the SOAP message body writer of an HTTP library, written from its callers.
package internal.atlaslite.jcce.net.soap;

import internal.atlaslite.jcce.net.ContentWriter;
import internal.atlaslite.jcce.net.MediaType;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes a SOAP envelope (a DOM document or element) as a UTF-8 XML body. The media type is
 * text/xml for SOAP 1.1 and application/soap+xml for SOAP 1.2 unless set.
 */
public class SOAPContentWriter implements ContentWriter
{
    private static final String SOAP_12 = "http://www.w3.org/2003/05/soap-envelope";

    private final Node m_envelope;
    private MediaType  m_mediaType;

    public SOAPContentWriter(Node envelope)
    {
        if (envelope == null)
        {
            throw new IllegalArgumentException("No SOAP envelope");
        }
        m_envelope = envelope;
    }

    public void setMediaType(MediaType mediaType)
    {
        m_mediaType = mediaType;
    }

    @Override
    public MediaType getMediaType()
    {
        if (m_mediaType != null)
        {
            return m_mediaType;
        }
        Element root = (m_envelope instanceof Document) ? ((Document) m_envelope).getDocumentElement()
                                                        : (m_envelope instanceof Element) ? (Element) m_envelope : null;
        return ((root != null) && SOAP_12.equals(root.getNamespaceURI())) ? MediaType.APPLICATION_SOAP_XML
                                                                           : MediaType.TEXT_XML;
    }

    @Override
    public Charset getEncoding()
    {
        return StandardCharsets.UTF_8;
    }

    @Override
    public void writeContent(OutputStream stream) throws IOException
    {
        try
        {
            Transformer transformer = TransformerFactory.newDefaultInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, getEncoding().name());
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            transformer.transform(new DOMSource(m_envelope), new StreamResult(stream));
        }
        catch (TransformerException e)
        {
            throw new IOException("Error writing SOAP message", e);
        }
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder out = (builder != null) ? builder : new StringBuilder();
        String spaces = "  ".repeat(Math.max(indent, 0));
        out.append(spaces).append("SOAPContentWriter\n");
        out.append(spaces).append("  Media type: ").append(getMediaType().toContentType()).append('\n');
        return out;
    }
}
