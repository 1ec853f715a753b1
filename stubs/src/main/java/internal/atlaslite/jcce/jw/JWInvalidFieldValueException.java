// Replaces outside code: the invalid-field error of a JOSE/JWT library, written from its callers.
package internal.atlaslite.jcce.jw;

/**
 * A field holds a value that is not allowed.
 */
public class JWInvalidFieldValueException extends JWValidationException
{
    private static final long serialVersionUID = 1L;

    private final String m_field;

    public JWInvalidFieldValueException(String field, String reason)
    {
        super("Invalid value of field '" + field + "'" + (reason != null ? ": " + reason : ""));
        m_field = field;
    }

    public JWInvalidFieldValueException(String field)
    {
        this(field, null);
    }

    /** The name of the offending field. */
    public String getField()
    {
        return m_field;
    }
}
