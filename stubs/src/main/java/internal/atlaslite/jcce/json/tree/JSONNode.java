// Replaces outside code: the JSON tree node of a JSON library (kept as a DOM element), written from its callers.
package internal.atlaslite.jcce.json.tree;

import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One value of a JSON document held as a tree. The tree is a DOM document made by
 * {@link DOMProducer}: each value is an element named after its type ({@value #OBJECT},
 * {@value #ARRAY}, {@value #STRING}, {@value #NUMBER}, {@value #BOOLEAN}, {@value #NULL}), members
 * of objects carry their name in the attribute {@value #ATTR_NAME}, and scalars keep their text as
 * element text. Paths made by {@link PathFactory} are XPath expressions over this tree.
 */
public class JSONNode implements HasToJson
{
    public static final String OBJECT    = "object";
    public static final String ARRAY     = "array";
    public static final String STRING    = "string";
    public static final String NUMBER    = "number";
    public static final String BOOLEAN   = "boolean";
    public static final String NULL      = "null";
    public static final String ATTR_NAME = "name";

    private final Element m_element;

    public JSONNode(Element element)
    {
        m_element = element;
    }

    /** The DOM element that holds this value. */
    public Element getElement()
    {
        return m_element;
    }

    private boolean is(String type)
    {
        return type.equals(m_element.getLocalName() != null ? m_element.getLocalName() : m_element.getTagName());
    }

    public boolean isObject()
    {
        return is(OBJECT);
    }

    public boolean isArray()
    {
        return is(ARRAY);
    }

    public boolean isString()
    {
        return is(STRING);
    }

    public boolean isNumber()
    {
        return is(NUMBER);
    }

    public boolean isBoolean()
    {
        return is(BOOLEAN);
    }

    public boolean isNull()
    {
        return is(NULL);
    }

    /** The member name of this value in its object, or null for array elements and the root. */
    public String getName()
    {
        return m_element.hasAttribute(ATTR_NAME) ? m_element.getAttribute(ATTR_NAME) : null;
    }

    /** The text of a string value, or null when this is not a string. */
    public String getString()
    {
        return isString() ? m_element.getTextContent() : null;
    }

    /** The JSON text of a number value, or null when this is not a number. */
    public String getNumber()
    {
        return isNumber() ? m_element.getTextContent() : null;
    }

    /** The value of a boolean, false when this is not a boolean. */
    public boolean getBoolean()
    {
        return isBoolean() && Boolean.parseBoolean(m_element.getTextContent());
    }

    /** The child values (object members in document order, or array elements). */
    public List<JSONNode> getChildren()
    {
        List<JSONNode> children = new ArrayList<>();
        for (Node child = m_element.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child instanceof Element)
            {
                children.add(new JSONNode((Element) child));
            }
        }
        return children;
    }

    /** The names of the members of an object (empty for other values). */
    public Collection<String> getChildNames()
    {
        Collection<String> names = new ArrayList<>();
        if (isObject())
        {
            for (JSONNode child : getChildren())
            {
                names.add(child.getName());
            }
        }
        return names;
    }

    /** The member of an object with the given name (the last one if repeated), or null. */
    public JSONNode getChild(String name)
    {
        JSONNode found = null;
        if (isObject() && (name != null))
        {
            for (JSONNode child : getChildren())
            {
                if (name.equals(child.getName()))
                {
                    found = child;
                }
            }
        }
        return found;
    }

    /** The element of an array at the given index, or null. */
    public JSONNode getChild(int index)
    {
        if (isArray() && (index >= 0))
        {
            List<JSONNode> children = getChildren();
            if (index < children.size())
            {
                return children.get(index);
            }
        }
        return null;
    }

    /**
     * The value reached from this one by the given steps: a String names an object member, a
     * Number indexes an array. Null when a step finds nothing.
     */
    public JSONNode getNode(Object[] path)
    {
        JSONNode node = this;
        for (int i = 0; (node != null) && (path != null) && (i < path.length); i++)
        {
            Object step = path[i];
            if (step instanceof Number)
            {
                node = node.getChild(((Number) step).intValue());
            }
            else
            {
                node = node.getChild(String.valueOf(step));
            }
        }
        return node;
    }

    /** The first value that the path (from {@link PathFactory}) selects from this one, or null. */
    public JSONNode getNode(XPathExpression path)
    {
        try
        {
            Object result = path.evaluate(m_element, XPathConstants.NODE);
            return (result instanceof Element) ? new JSONNode((Element) result) : null;
        }
        catch (XPathExpressionException e)
        {
            throw new IllegalArgumentException("Error evaluating JSON path", e);
        }
    }

    @Override
    public void toJson(JSONHandler handler) throws IOException
    {
        if (isObject())
        {
            handler.startObject();
            for (JSONNode child : getChildren())
            {
                handler.name(child.getName());
                child.toJson(handler);
            }
            handler.endObject();
        }
        else if (isArray())
        {
            handler.startArray();
            for (JSONNode child : getChildren())
            {
                child.toJson(handler);
            }
            handler.endArray();
        }
        else if (isString())
        {
            handler.stringValue(getString());
        }
        else if (isNumber())
        {
            handler.numberValue(getNumber());
        }
        else if (isBoolean())
        {
            handler.booleanValue(getBoolean());
        }
        else
        {
            handler.nullValue();
        }
    }

    @Override
    public String toString()
    {
        java.io.StringWriter writer = new java.io.StringWriter();
        try
        {
            toJson(new internal.atlaslite.jcce.json.JSONSerializer(writer));
        }
        catch (IOException e)
        {
            return super.toString();
        }
        return writer.toString();
    }
}
