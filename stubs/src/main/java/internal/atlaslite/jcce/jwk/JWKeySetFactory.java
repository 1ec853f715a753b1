// Replaces outside code: the JSON Web Key Set factory of a JOSE library, written from its callers.
package internal.atlaslite.jcce.jwk;

import internal.atlaslite.jcce.interfaces.security.HasPasswords;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWObject;
import internal.atlaslite.jcce.jw.JWValidationException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Makes JSON web key sets: empty, from JSON, or from the entries of a key store.
 */
public class JWKeySetFactory
{
    private static final JWKeySetFactory SINGLETON = new JWKeySetFactory();

    public static JWKeySetFactory getInstance()
    {
        return SINGLETON;
    }

    public JWKeySet newInstance()
    {
        return new JWKeySet();
    }

    /** Reads a set from JSON text. */
    public JWKeySet newInstance(String json) throws JSONParseException, JWValidationException
    {
        JWKeySet set = new JWKeySet();
        set.read(JWObject.parseObject(json));
        return set;
    }

    /** Reads a set from a UTF-8 JSON stream. */
    public JWKeySet newInstance(InputStream json) throws IOException, JSONParseException, JWValidationException
    {
        return newInstance(new String(json.readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * Makes a set from the certificate and key entries of a key store; each key has the entry's
     * alias as key id. Private keys are loaded for the aliases the passwords give a password for.
     *
     * @param only The aliases to take, or null for all.
     */
    public JWKeySet newInstance(KeyStore keyStore, HasPasswords passwords, java.util.Collection<? extends String> only) throws GeneralSecurityException
    {
        JWKeySet set = new JWKeySet();
        for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();)
        {
            String alias = aliases.nextElement();
            if (only != null && !only.contains(alias))
            {
                continue;
            }
            Certificate[] chain = keyStore.getCertificateChain(alias);
            if (chain == null && keyStore.getCertificate(alias) != null)
            {
                chain = new Certificate[] { keyStore.getCertificate(alias) };
            }
            if (chain == null || !(chain[0] instanceof X509Certificate))
            {
                continue;
            }
            List<X509Certificate> x509 = new ArrayList<X509Certificate>();
            for (Certificate cert : chain)
            {
                x509.add((X509Certificate) cert);
            }
            PrivateKey privateKey = null;
            char[] password = passwords == null ? null : passwords.getPassword(alias);
            if (password != null && keyStore.isKeyEntry(alias))
            {
                Key key = keyStore.getKey(alias, password);
                if (key instanceof PrivateKey)
                {
                    privateKey = (PrivateKey) key;
                }
            }
            JWKey jwk = new JWKey(Collections.unmodifiableList(x509), privateKey);
            jwk.setKeyId(alias);
            set.addKey(jwk);
        }
        return set;
    }
}
