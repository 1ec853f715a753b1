// Replaces outside code: shared helpers of the HTTP body readers and writers of an HTTP library, written from its callers.
package internal.atlaslite.jcce.net.content;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers shared by the body readers and writers.
 */
final class ContentUtil
{
    private ContentUtil()
    {
    }

    /** Appends {@code ClassName} and one labelled value, indented, for buildString. */
    static StringBuilder describe(StringBuilder builder, int indent, Object object, String label, Object value)
    {
        StringBuilder out = (builder != null) ? builder : new StringBuilder();
        String spaces = "  ".repeat(Math.max(indent, 0));
        out.append(spaces).append(object.getClass().getSimpleName()).append('\n');
        out.append(spaces).append("  ").append(label).append(": ").append(value).append('\n');
        return out;
    }

    static byte[] readAll(InputStream stream) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        stream.transferTo(out);
        return out.toByteArray();
    }
}
