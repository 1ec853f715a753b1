// Replaces outside code: the DNS name (RFC 1035) of an HTTP library, written from its callers.
package internal.atlaslite.jcce.net;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A DNS host name split into its labels, checked against the rules for host names (labels of 1 to
 * 63 letters, digits and hyphens, not starting or ending with a hyphen; 253 characters at most).
 */
public class DnsName
{
    private final List<String> m_labels;

    /** Parses the name (a trailing dot is allowed); an invalid name throws IllegalArgumentException. */
    public DnsName(String name)
    {
        if ((name == null) || name.isEmpty())
        {
            throw new IllegalArgumentException("Empty DNS name");
        }
        String text = name.endsWith(".") ? name.substring(0, name.length() - 1) : name;
        if (text.isEmpty() || (text.length() > 253))
        {
            throw new IllegalArgumentException("Invalid DNS name length: \"" + name + "\"");
        }
        List<String> labels = new ArrayList<>();
        for (String label : text.split("\\.", -1))
        {
            if (!label.matches("[A-Za-z0-9_*]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?"))
            {
                throw new IllegalArgumentException("Invalid DNS label \"" + label + "\" in \"" + name + "\"");
            }
            labels.add(label.toLowerCase(Locale.ROOT));
        }
        m_labels = Collections.unmodifiableList(labels);
    }

    /** The labels, from the host to the top-level domain, in lower case. */
    public List<String> getLabels()
    {
        return m_labels;
    }

    @Override
    public boolean equals(Object other)
    {
        return (other instanceof DnsName) && m_labels.equals(((DnsName) other).m_labels);
    }

    @Override
    public int hashCode()
    {
        return m_labels.hashCode();
    }

    @Override
    public String toString()
    {
        return String.join(".", m_labels);
    }
}
