// Replaces outside code: the JWE header factory of a JOSE library, written from its callers.
package internal.atlaslite.jcce.jwe;

import internal.atlaslite.jcce.jose.JOSEHeaderFactory;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWValidationException;

/**
 * Makes JWE headers.
 */
public class JWEHeaderFactoryImpl implements JOSEHeaderFactory<JWEHeader>
{
    private static final JWEHeaderFactoryImpl SINGLETON = new JWEHeaderFactoryImpl();

    public static JWEHeaderFactoryImpl getInstance()
    {
        return SINGLETON;
    }

    @Override
    public JWEHeader newInstance()
    {
        return new JWEHeader();
    }

    @Override
    public JWEHeader newInstance(String encodedHeader) throws JWValidationException, JSONParseException
    {
        JWEHeader header = newInstance();
        header.decode(encodedHeader);
        return header;
    }
}
