// Replaces outside code: the factory of byte-payload JWEs of a JOSE library, written from its callers.
package internal.atlaslite.jcce.jwe;

import internal.atlaslite.jcce.jose.JOSEAlgValidator;
import internal.atlaslite.jcce.jose.JOSEHeaderFactory;
import internal.atlaslite.jcce.jose.JOSEKeySelector;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWValidationException;

/**
 * Makes JWEs with byte payloads: new ones to encrypt, or decrypted from a compact serialization.
 */
public class GenericJWEFactory
{
    private static final GenericJWEFactory SINGLETON = new GenericJWEFactory();

    public static GenericJWEFactory getInstance()
    {
        return SINGLETON;
    }

    public JOSEHeaderFactory<JWEHeader> getHeaderFactory()
    {
        return JWEHeaderFactoryImpl.getInstance();
    }

    public GenericJWE newInstance()
    {
        return new GenericJWE(getHeaderFactory().newInstance());
    }

    /**
     * Decrypts a JWE.
     *
     * @param validator Decides whether the key management algorithm ("alg") may be used.
     * @param selector  Finds the decryption key.
     */
    public GenericJWE newInstance(String serialized, JOSEAlgValidator validator, JOSEKeySelector selector)
        throws JWValidationException, JSONParseException
    {
        GenericJWE jwe = newInstance();
        jwe.setRawPayload(JWEBase.decrypt(serialized, jwe.getHeader(), validator, selector));
        return jwe;
    }
}
