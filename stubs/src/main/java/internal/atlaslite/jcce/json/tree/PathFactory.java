// Replaces outside code: the JSONPath compiler of a JSON library, written from its callers.
package internal.atlaslite.jcce.json.tree;

import java.text.ParseException;

import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/**
 * Turns JSONPath expressions into XPath expressions over the tree of {@link JSONNode}, to be
 * evaluated with {@link JSONNode#getNode(XPathExpression)} from the root value. Supported:
 * {@code $}, {@code .name}, {@code ['name']}, {@code [n]} (from 0), {@code [*]}, {@code .*} and
 * {@code ..name}; a path without the leading {@code $} is taken relative to the root, so
 * {@code address.city} equals {@code $.address.city}.
 */
public class PathFactory
{
    private final XPathFactory m_xpathFactory = XPathFactory.newDefaultInstance();

    public XPathExpression parsePath(String jsonPath) throws ParseException
    {
        String xpath = toXPath(jsonPath);
        try
        {
            return m_xpathFactory.newXPath().compile(xpath);
        }
        catch (XPathExpressionException e)
        {
            ParseException pe = new ParseException("Invalid JSON path \"" + jsonPath + "\"", 0);
            pe.initCause(e);
            throw pe;
        }
    }

    /** The XPath text of a JSONPath expression. */
    static String toXPath(String jsonPath) throws ParseException
    {
        if ((jsonPath == null) || jsonPath.trim().isEmpty())
        {
            throw new ParseException("Empty JSON path", 0);
        }
        String path = jsonPath.trim();
        StringBuilder xpath = new StringBuilder(".");
        int i = 0;
        if (path.charAt(0) == '$')
        {
            i = 1;
        }
        else
        {
            path = "." + path;
        }
        while (i < path.length())
        {
            char c = path.charAt(i);
            if (c == '.')
            {
                boolean descendant = (i + 1 < path.length()) && (path.charAt(i + 1) == '.');
                i += descendant ? 2 : 1;
                int end = i;
                while ((end < path.length()) && (path.charAt(end) != '.') && (path.charAt(end) != '['))
                {
                    end++;
                }
                String name = path.substring(i, end);
                if (name.isEmpty())
                {
                    if (descendant && (end < path.length()) && (path.charAt(end) == '['))
                    {
                        xpath.append("/");
                        i = end;
                        continue;
                    }
                    throw new ParseException("Missing member name in JSON path \"" + jsonPath + "\"", i);
                }
                xpath.append(descendant ? "//" : "/").append(step(name));
                i = end;
            }
            else if (c == '[')
            {
                int end = path.indexOf(']', i);
                if (end < 0)
                {
                    throw new ParseException("Missing ] in JSON path \"" + jsonPath + "\"", i);
                }
                String inside = path.substring(i + 1, end).trim();
                if (inside.equals("*"))
                {
                    xpath.append("/*");
                }
                else if ((inside.length() >= 2)
                         && (((inside.charAt(0) == '\'') && (inside.charAt(inside.length() - 1) == '\''))
                             || ((inside.charAt(0) == '"') && (inside.charAt(inside.length() - 1) == '"'))))
                {
                    xpath.append("/").append(step(inside.substring(1, inside.length() - 1)));
                }
                else
                {
                    try
                    {
                        int index = Integer.parseInt(inside);
                        if (index < 0)
                        {
                            xpath.append("/*[last()").append(index + 1 == 0 ? "" : String.valueOf(index + 1)).append("]");
                        }
                        else
                        {
                            xpath.append("/*[").append(index + 1).append("]");
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        throw new ParseException("Unsupported JSON path step [" + inside + "] in \"" + jsonPath + "\"", i);
                    }
                }
                i = end + 1;
            }
            else
            {
                throw new ParseException("Unexpected '" + c + "' in JSON path \"" + jsonPath + "\"", i);
            }
        }
        return xpath.toString();
    }

    private static String step(String name)
    {
        if (name.equals("*"))
        {
            return "*";
        }
        return "*[@" + JSONNode.ATTR_NAME + "=" + literal(name) + "]";
    }

    private static String literal(String value)
    {
        if (value.indexOf('\'') < 0)
        {
            return "'" + value + "'";
        }
        if (value.indexOf('"') < 0)
        {
            return "\"" + value + "\"";
        }
        return "concat('" + value.replace("'", "',\"'\",'") + "')";
    }
}
