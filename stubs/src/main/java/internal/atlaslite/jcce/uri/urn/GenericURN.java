// Replaces outside code: the URN parser and builder (RFC 8141, with q-component) of a URI library, written from its callers.
package internal.atlaslite.jcce.uri.urn;

import internal.atlaslite.jcce.uri.FormQuery;

/**
 * A URN {@code urn:<nid>:<nss>} with optional r-component ({@code ?+}), q-component ({@code ?=},
 * kept as form items) and fragment ({@code #}).
 */
public class GenericURN
{
    private final String    m_name;
    private String          m_rComponent;
    private final FormQuery m_qComponent;
    private String          m_fragment;

    /** Parses the URN; a text not starting with "urn:" throws an IllegalArgumentException. */
    public GenericURN(String urn)
    {
        if ((urn == null) || !urn.regionMatches(true, 0, "urn:", 0, 4))
        {
            throw new IllegalArgumentException("Not a URN: \"" + urn + "\"");
        }
        String rest = urn;
        int hash = rest.indexOf('#');
        if (hash >= 0)
        {
            m_fragment = rest.substring(hash + 1);
            rest = rest.substring(0, hash);
        }
        String query = null;
        int q = rest.indexOf("?=");
        if (q >= 0)
        {
            query = rest.substring(q + 2);
            rest = rest.substring(0, q);
        }
        int r = rest.indexOf("?+");
        if (r >= 0)
        {
            m_rComponent = rest.substring(r + 2);
            rest = rest.substring(0, r);
        }
        if (rest.indexOf(':', 4) < 0)
        {
            throw new IllegalArgumentException("URN without namespace-specific string: \"" + urn + "\"");
        }
        m_name = rest;
        m_qComponent = new FormQuery(query);
    }

    /** The assigned name, {@code urn:<nid>:<nss>}. */
    public String getName()
    {
        return m_name;
    }

    /** The q-component items (changes show in {@link #toString()}). */
    public FormQuery getFormQComponent()
    {
        return m_qComponent;
    }

    /** The encoded q-component, or null when there is none. */
    public String getRawQComponent()
    {
        return m_qComponent.getEncoded();
    }

    public String getRComponent()
    {
        return m_rComponent;
    }

    public String getFragment()
    {
        return m_fragment;
    }

    @Override
    public String toString()
    {
        StringBuilder out = new StringBuilder(m_name);
        if (m_rComponent != null)
        {
            out.append("?+").append(m_rComponent);
        }
        String q = getRawQComponent();
        if (q != null)
        {
            out.append("?=").append(q);
        }
        if (m_fragment != null)
        {
            out.append('#').append(m_fragment);
        }
        return out.toString();
    }
}
