// Replaces outside code: the signed JWT header factory of a JWT library, written from its callers.
package internal.atlaslite.jcce.jwt;

import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jws.JWSHeaderFactory;

/**
 * Makes signed JWT headers; new ones carry "typ": "JWT".
 */
public class SignedJWTHeaderFactory implements JWSHeaderFactory
{
    private static final SignedJWTHeaderFactory SINGLETON = new SignedJWTHeaderFactory();

    public static SignedJWTHeaderFactory getInstance()
    {
        return SINGLETON;
    }

    public static SignedJWTHeaderFactory getNewInstance()
    {
        return new SignedJWTHeaderFactory();
    }

    @Override
    public SignedJWTHeader newInstance()
    {
        SignedJWTHeader header = new SignedJWTHeader();
        header.setType("JWT");
        return header;
    }

    @Override
    public SignedJWTHeader newInstance(String encodedHeader) throws JWValidationException, JSONParseException
    {
        SignedJWTHeader header = new SignedJWTHeader();
        header.decode(encodedHeader);
        return header;
    }
}
