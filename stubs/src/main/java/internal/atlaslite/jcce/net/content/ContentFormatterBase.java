// Replaces outside code: the base of loggable HTTP bodies of an HTTP library, written from its callers.
package internal.atlaslite.jcce.net.content;

import java.nio.charset.Charset;

/**
 * Base of request writers and response readers whose body can be shown in the request log; a
 * formatter (set for JSON bodies) rewrites the body text for the log, e.g. masking secrets.
 */
public abstract class ContentFormatterBase
{
    private JsonLoggingContentFormatter m_formatter;

    public void setFormatter(JsonLoggingContentFormatter formatter)
    {
        m_formatter = formatter;
    }

    public JsonLoggingContentFormatter getFormatter()
    {
        return m_formatter;
    }

    /** The body as shown in the log: formatted when a formatter is set, else as text. */
    public String formatForLog(byte[] content, Charset charset)
    {
        String text = new String(content, charset);
        return (m_formatter != null) ? m_formatter.format(text) : text;
    }
}
