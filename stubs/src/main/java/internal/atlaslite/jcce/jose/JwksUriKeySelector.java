// Replaces outside code: the key selector over a remote JSON Web Key Set (jwks_uri) of a JOSE library, written from its callers.
package internal.atlaslite.jcce.jose;

import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwk.HasJWKeySet;
import internal.atlaslite.jcce.jwk.JWKeySet;
import internal.atlaslite.jcce.jwk.JWKeySetFactory;
import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.net.HttpRequest;
import internal.atlaslite.jcce.net.content.StringResponseReader;
import internal.atlaslite.jcce.util.HttpUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * Selects keys from the key set published at a URI. The set is fetched on first use and again on
 * {@link #refreshKeys()}.
 */
public class JwksUriKeySelector extends JWKeySetSelector implements HasJWKeySet
{
    private final String                                                      m_uri;
    private final SSLSocketFactory                                            m_sslFactory;
    private final HostnameVerifier                                            m_hostnameVerifier;
    private final Map<? extends String, ? extends Collection<? extends String>> m_headers;
    private final CommonLogger                                                m_logger;
    private volatile JWKeySet                                                 m_keySet;
    private volatile String                                                   m_keySetJson;

    /**
     * @param uri              The https URI of the key set.
     * @param sslFactory       Socket factory for TLS (null for the default one).
     * @param hostnameVerifier Host name verifier (null for the default one).
     * @param headers          Extra request headers (null for none).
     * @param logger           Logs the requests (null for no logging).
     */
    public JwksUriKeySelector(String uri, SSLSocketFactory sslFactory, HostnameVerifier hostnameVerifier,
                              Map<? extends String, ? extends Collection<? extends String>> headers, CommonLogger logger)
    {
        super(null);
        if (uri == null)
        {
            throw new IllegalArgumentException("No JWKS URI");
        }
        m_uri = uri;
        m_sslFactory = sslFactory;
        m_hostnameVerifier = hostnameVerifier;
        m_headers = headers;
        m_logger = logger;
    }

    public String getUri()
    {
        return m_uri;
    }

    @Override
    protected JWKeySet getSelectableKeySet()
    {
        try
        {
            return getKeySet();
        }
        catch (JWValidationException | IOException | HttpException e)
        {
            if (m_logger != null)
            {
                m_logger.log(Level.WARNING, "Unable to read the JWKS at " + m_uri + ": " + e);
            }
            return null;
        }
    }

    /** The key set, fetched when not yet fetched. */
    public JWKeySet getKeySet() throws JWValidationException, IOException, HttpException
    {
        JWKeySet keySet = m_keySet;
        if (keySet == null)
        {
            synchronized (this)
            {
                if (m_keySet == null)
                {
                    fetch();
                }
                keySet = m_keySet;
            }
        }
        return keySet;
    }

    /** Fetches the set; returns true if its content changed. */
    private boolean fetch() throws JWValidationException, IOException, HttpException
    {
        HttpRequest<String> request = new HttpRequest<String>(HttpUtil.HttpMethod.GET, m_uri, new StringResponseReader(), null, null,
                                                              m_headers, m_sslFactory, m_hostnameVerifier);
        request.setRequestHeader("Accept", "application/jwk-set+json", "application/json");
        LogMessageBuilder log = null;
        if (m_logger != null)
        {
            log = new LogMessageBuilder(Level.FINER, Level.FINEST, m_logger);
            request.setLogMessageBuilder(log);
        }
        try
        {
            String json = request.issue();
            JWKeySet keySet;
            try
            {
                keySet = JWKeySetFactory.getInstance().newInstance(json);
            }
            catch (JSONParseException e)
            {
                throw new JWValidationException("Invalid JWKS at " + m_uri, e);
            }
            boolean changed = m_keySetJson == null || !m_keySetJson.equals(json);
            m_keySetJson = json;
            m_keySet = keySet;
            return changed;
        }
        finally
        {
            if (log != null)
            {
                log.close();
            }
        }
    }

    @Override
    public boolean canRefreshKeys()
    {
        return true;
    }

    @Override
    public synchronized boolean refreshKeys() throws HttpException, IOException
    {
        try
        {
            return fetch();
        }
        catch (JWValidationException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** The key set, fetched when not yet fetched; a key set that cannot be read is reported as an IOException. */
    @Override
    public JWKeySet getJwks() throws IOException, HttpException
    {
        try
        {
            return getKeySet();
        }
        catch (JWValidationException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public boolean isJwksRefreshable()
    {
        return true;
    }

    @Override
    public boolean refreshJwks() throws HttpException, IOException
    {
        return refreshKeys();
    }
}
