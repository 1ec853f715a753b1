// Replaces outside code: the Content-Security-Policy header (W3C CSP level 3) of an HTTP library, written from its callers.
package internal.atlaslite.jcce.net.headers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A Content-Security-Policy built from directives and their source lists; {@link #toString()}
 * gives the header value. Policies can be merged, joining the sources of each directive.
 */
public class HttpContentSecurityPolicy
{
    /** One source expression of a source list. */
    public interface Source
    {
        /** The source expression as written in the header. */
        String toHeaderValue();
    }

    /** The keyword sources; written quoted. */
    public enum KeywordSource implements Source
    {
        NONE("'none'"),
        SELF("'self'"),
        UNSAFE_INLINE("'unsafe-inline'"),
        UNSAFE_EVAL("'unsafe-eval'"),
        STRICT_DYNAMIC("'strict-dynamic'"),
        UNSAFE_HASHES("'unsafe-hashes'");

        private final String m_value;

        KeywordSource(String value)
        {
            m_value = value;
        }

        @Override
        public String toHeaderValue()
        {
            return m_value;
        }
    }

    /** A scheme source such as {@code data:}. */
    public static class SchemeSource implements Source
    {
        private final String m_scheme;

        /** The scheme, with or without the trailing ':'. */
        public SchemeSource(String scheme)
        {
            if ((scheme == null) || !scheme.matches("[A-Za-z][A-Za-z0-9+.-]*:?"))
            {
                throw new IllegalArgumentException("Invalid CSP scheme source: \"" + scheme + "\"");
            }
            m_scheme = scheme.endsWith(":") ? scheme : scheme + ':';
        }

        @Override
        public String toHeaderValue()
        {
            return m_scheme;
        }

        @Override
        public boolean equals(Object other)
        {
            return (other instanceof SchemeSource) && m_scheme.equalsIgnoreCase(((SchemeSource) other).m_scheme);
        }

        @Override
        public int hashCode()
        {
            return m_scheme.toLowerCase().hashCode();
        }
    }

    /** A host source such as {@code https://*.example.com:443/path}. */
    public static class HostSource implements Source
    {
        private final String m_host;

        public HostSource(String host)
        {
            if ((host == null) || host.isEmpty() || host.matches(".*[\\s;,'].*"))
            {
                throw new IllegalArgumentException("Invalid CSP host source: \"" + host + "\"");
            }
            m_host = host;
        }

        @Override
        public String toHeaderValue()
        {
            return m_host;
        }

        @Override
        public boolean equals(Object other)
        {
            return (other instanceof HostSource) && m_host.equalsIgnoreCase(((HostSource) other).m_host);
        }

        @Override
        public int hashCode()
        {
            return m_host.toLowerCase().hashCode();
        }
    }

    public static final String SCRIPT_SRC  = "script-src";
    public static final String STYLE_SRC   = "style-src";
    public static final String IMG_SRC     = "img-src";
    public static final String FRAME_SRC   = "frame-src";
    public static final String CONNECT_SRC = "connect-src";

    private final Map<String, Set<Source>> m_directives = new LinkedHashMap<>();

    /** Adds a source to the directive's source list. */
    public HttpContentSecurityPolicy addSource(String directive, Source source)
    {
        m_directives.computeIfAbsent(directive, k -> new LinkedHashSet<>()).add(source);
        return this;
    }

    public HttpContentSecurityPolicy addScriptSrc(Source source)
    {
        return addSource(SCRIPT_SRC, source);
    }

    public HttpContentSecurityPolicy addStyleSrc(Source source)
    {
        return addSource(STYLE_SRC, source);
    }

    public HttpContentSecurityPolicy addImgSrc(Source source)
    {
        return addSource(IMG_SRC, source);
    }

    public HttpContentSecurityPolicy addFrameSrc(Source source)
    {
        return addSource(FRAME_SRC, source);
    }

    public HttpContentSecurityPolicy addConnectSrc(Source source)
    {
        return addSource(CONNECT_SRC, source);
    }

    /** Adds the sources of every directive of the other policy to this one. */
    public HttpContentSecurityPolicy merge(HttpContentSecurityPolicy other)
    {
        if (other != null)
        {
            for (Map.Entry<String, Set<Source>> directive : other.m_directives.entrySet())
            {
                for (Source source : directive.getValue())
                {
                    addSource(directive.getKey(), source);
                }
            }
        }
        return this;
    }

    /** The header value, e.g. {@code script-src 'unsafe-eval'; img-src 'self' data:}. */
    @Override
    public String toString()
    {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, Set<Source>> directive : m_directives.entrySet())
        {
            StringBuilder part = new StringBuilder(directive.getKey());
            for (Source source : directive.getValue())
            {
                part.append(' ').append(source.toHeaderValue());
            }
            parts.add(part.toString());
        }
        return String.join("; ", parts);
    }
}
