// Replaces outside code: the parse error of a JSON library, written from its callers.
package internal.atlaslite.jcce.json;

/**
 * Thrown when a JSON text is malformed or when a handler rejects its content.
 */
public class JSONParseException extends Exception
{
    private static final long serialVersionUID = 1L;

    public JSONParseException(String message)
    {
        super(message);
    }

    public JSONParseException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
