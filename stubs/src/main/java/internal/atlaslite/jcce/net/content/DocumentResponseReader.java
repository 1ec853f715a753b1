// Replaces outside code: the XML response body reader of an HTTP library, written from its callers.
package internal.atlaslite.jcce.net.content;

import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.net.ResponseReader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collection;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Reads an XML body into a namespace-aware DOM document (no DTDs or external entities). When
 * validating, the document must also be a SOAP 1.1 or 1.2 envelope.
 */
public class DocumentResponseReader extends ContentFormatterBase implements ResponseReader<Document>
{
    private static final Collection<? extends MediaType> TYPES = Arrays.asList(MediaType.TEXT_XML,
        MediaType.APPLICATION_XML, MediaType.APPLICATION_SOAP_XML);
    private static final String SOAP_11 = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String SOAP_12 = "http://www.w3.org/2003/05/soap-envelope";

    private boolean m_validating;

    public void setValidating(boolean validating)
    {
        m_validating = validating;
    }

    public boolean isValidating()
    {
        return m_validating;
    }

    @Override
    public Collection<? extends MediaType> getSupportedMediaTypes()
    {
        return TYPES;
    }

    @Override
    public Document constructResponse(InputStream stream, Charset charset) throws IOException
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
            factory.setNamespaceAware(true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(stream);
            if (m_validating)
            {
                Element root = document.getDocumentElement();
                if ((root == null) || !"Envelope".equals(root.getLocalName())
                    || !(SOAP_11.equals(root.getNamespaceURI()) || SOAP_12.equals(root.getNamespaceURI())))
                {
                    throw new IOException("Response is not a SOAP envelope");
                }
            }
            return document;
        }
        catch (ParserConfigurationException | SAXException e)
        {
            throw new IOException("Error parsing XML response: " + e.getMessage(), e);
        }
    }
}
