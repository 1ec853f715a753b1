// Replaces outside code: the streaming parser of a JSON library (on Jackson), written from its callers.
package internal.atlaslite.jcce.json;

import internal.atlaslite.jcce.util.AtomizedStrings;

import java.io.IOException;
import java.io.Reader;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;

/**
 * Reads one JSON document and reports its content to the handler as events. Made by
 * {@link JSONParserFactory}.
 */
public class JSONParser
{
    private static final JsonFactory FACTORY = new JsonFactory();

    private final Reader          m_reader;
    private final AtomizedStrings m_atoms;
    private JSONHandler           m_handler;

    JSONParser(Reader reader, AtomizedStrings atoms)
    {
        m_reader = reader;
        m_atoms = atoms;
    }

    public void setHandler(JSONHandler handler)
    {
        m_handler = handler;
    }

    public JSONHandler getHandler()
    {
        return m_handler;
    }

    /**
     * Parses the whole document. Malformed JSON, and any IOException that the handler throws to
     * reject the content, are reported as a JSONParseException.
     */
    public void parse() throws JSONParseException
    {
        if (m_handler == null)
        {
            throw new IllegalStateException("No JSON handler set");
        }
        try (JsonParser parser = FACTORY.createParser(m_reader))
        {
            JsonToken token = parser.nextToken();
            if (token == null)
            {
                throw new JSONParseException("Empty JSON document");
            }
            int depth = 0;
            do
            {
                switch (token)
                {
                case START_OBJECT:
                    depth++;
                    m_handler.startObject();
                    break;
                case END_OBJECT:
                    depth--;
                    m_handler.endObject();
                    break;
                case START_ARRAY:
                    depth++;
                    m_handler.startArray();
                    break;
                case END_ARRAY:
                    depth--;
                    m_handler.endArray();
                    break;
                case FIELD_NAME:
                    m_handler.name(expand(parser.currentName()));
                    break;
                case VALUE_STRING:
                    m_handler.stringValue(expand(parser.getText()));
                    break;
                case VALUE_NUMBER_INT:
                case VALUE_NUMBER_FLOAT:
                    m_handler.numberValue(parser.getText());
                    break;
                case VALUE_TRUE:
                    m_handler.booleanValue(true);
                    break;
                case VALUE_FALSE:
                    m_handler.booleanValue(false);
                    break;
                case VALUE_NULL:
                    m_handler.nullValue();
                    break;
                default:
                    throw new JSONParseException("Unexpected JSON token " + token + " at "
                                                 + parser.currentLocation());
                }
            }
            while ((depth > 0) && ((token = parser.nextToken()) != null));

            if (depth > 0)
            {
                throw new JSONParseException("Unexpected end of JSON document");
            }
            if (parser.nextToken() != null)
            {
                throw new JSONParseException("Unexpected content after the JSON document at "
                                             + parser.currentLocation());
            }
        }
        catch (JsonProcessingException e)
        {
            throw new JSONParseException(e.getOriginalMessage(), e);
        }
        catch (IOException e)
        {
            throw new JSONParseException("Error processing JSON: " + e.getMessage(), e);
        }
    }

    private String expand(String value)
    {
        return (m_atoms != null) ? m_atoms.fromAtom(value) : value;
    }
}
