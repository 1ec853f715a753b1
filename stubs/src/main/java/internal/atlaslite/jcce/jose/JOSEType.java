// Replaces outside code: the JOSE compact serialization kinds of a JOSE library, written from its callers.
package internal.atlaslite.jcce.jose;

import internal.atlaslite.jcce.jw.JWValidationException;

/**
 * The kind of a JOSE compact serialization: a JWS has three parts, a JWE five.
 */
public enum JOSEType
{
    SIGNED,
    ENCRYPTED;

    /**
     * Tells a JWS from a JWE by the number of dot-separated parts, without parsing them.
     *
     * @throws JWValidationException The text is not a compact serialization.
     */
    public static JOSEType fromCompactSerialization(String serialized) throws JWValidationException
    {
        if (serialized == null)
        {
            throw new JWValidationException("No compact serialization");
        }
        int dots = 0;
        for (int i = 0; i < serialized.length(); i++)
        {
            char c = serialized.charAt(i);
            if (c == '.')
            {
                dots++;
            }
            else if (!(Character.isLetterOrDigit(c) && c < 128) && c != '-' && c != '_')
            {
                throw new JWValidationException("Invalid character in compact serialization");
            }
        }
        if (dots == 2 && serialized.indexOf('.') > 0)
        {
            return SIGNED;
        }
        if (dots == 4 && serialized.indexOf('.') > 0)
        {
            return ENCRYPTED;
        }
        throw new JWValidationException("Not a JOSE compact serialization");
    }
}
