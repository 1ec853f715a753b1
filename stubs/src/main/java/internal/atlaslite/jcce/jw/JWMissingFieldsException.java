// Replaces outside code: the missing-field error of a JOSE/JWT library, written from its callers.
package internal.atlaslite.jcce.jw;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * One or more required fields are absent.
 */
public class JWMissingFieldsException extends JWValidationException
{
    private static final long serialVersionUID = 1L;

    private final Collection<String> m_fields;

    public JWMissingFieldsException(String... fields)
    {
        super("Missing required field(s): " + String.join(", ", fields));
        m_fields = Collections.unmodifiableList(Arrays.asList(fields));
    }

    /** The names of the missing fields. */
    public Collection<String> getFields()
    {
        return m_fields;
    }
}
