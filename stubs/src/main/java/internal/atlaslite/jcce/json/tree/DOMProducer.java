// Replaces outside code: the JSON-to-tree handler of a JSON library, written from its callers.
package internal.atlaslite.jcce.json.tree;

import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JsonHandlerBase;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A handler that builds the tree of the document it receives (see {@link JSONNode} for its form).
 */
public class DOMProducer extends JsonHandlerBase
{
    private final Document m_document;
    private Node           m_current;
    private String         m_pendingName;

    protected DOMProducer(Document document)
    {
        m_document = document;
        m_current = document;
    }

    public static DOMProducer newInstance()
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
            factory.setNamespaceAware(true);
            return new DOMProducer(factory.newDocumentBuilder().newDocument());
        }
        catch (ParserConfigurationException e)
        {
            throw new IllegalStateException("No DOM implementation", e);
        }
    }

    /** The root value of the document received so far, or null before the first value. */
    public JSONNode getJSONResult()
    {
        Element root = m_document.getDocumentElement();
        return (root != null) ? new JSONNode(root) : null;
    }

    private Element add(String type, String text) throws IOException
    {
        if ((m_current == m_document) && (m_document.getDocumentElement() != null))
        {
            throw new IOException("More than one JSON value at the top level");
        }
        Element element = m_document.createElementNS(null, type);
        if (m_pendingName != null)
        {
            element.setAttributeNS(null, JSONNode.ATTR_NAME, m_pendingName);
            m_pendingName = null;
        }
        if (text != null)
        {
            element.appendChild(m_document.createTextNode(text));
        }
        m_current.appendChild(element);
        return element;
    }

    @Override
    public JSONHandler startObject() throws IOException
    {
        super.startObject();
        m_current = add(JSONNode.OBJECT, null);
        return this;
    }

    @Override
    public JSONHandler endObject() throws IOException
    {
        super.endObject();
        m_current = m_current.getParentNode();
        return this;
    }

    @Override
    public JSONHandler startArray() throws IOException
    {
        super.startArray();
        m_current = add(JSONNode.ARRAY, null);
        return this;
    }

    @Override
    public JSONHandler endArray() throws IOException
    {
        super.endArray();
        m_current = m_current.getParentNode();
        return this;
    }

    @Override
    public JSONHandler name(String name) throws IOException
    {
        super.name(name);
        m_pendingName = name;
        return this;
    }

    @Override
    public JSONHandler stringValue(String value) throws IOException
    {
        super.stringValue(value);
        add(JSONNode.STRING, value);
        return this;
    }

    @Override
    public JSONHandler numberValue(String value) throws IOException
    {
        super.numberValue(value);
        add(JSONNode.NUMBER, value);
        return this;
    }

    @Override
    public JSONHandler booleanValue(boolean value) throws IOException
    {
        super.booleanValue(value);
        add(JSONNode.BOOLEAN, Boolean.toString(value));
        return this;
    }

    @Override
    public JSONHandler nullValue() throws IOException
    {
        super.nullValue();
        add(JSONNode.NULL, null);
        return this;
    }
}
