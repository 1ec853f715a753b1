// Replaces outside code: the parser factory of a JSON library, written from its callers.
package internal.atlaslite.jcce.json;

import internal.atlaslite.jcce.util.AtomizedStrings;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Makes JSON parsers. In concise mode the parsers expand the atoms that a
 * {@link JSONConciseSerializer} wrote back into their strings.
 */
public class JSONParserFactory
{
    private AtomizedStrings m_atoms;

    public static JSONParserFactory newInstance()
    {
        return new JSONParserFactory();
    }

    /** Makes the parsers read member names and string values written as atoms of the given map. */
    public JSONParserFactory setConciseMode(AtomizedStrings atoms)
    {
        m_atoms = atoms;
        return this;
    }

    public JSONParser newParser(Reader reader)
    {
        return new JSONParser(reader, m_atoms);
    }

    /** A parser of the stream in the given character set (UTF-8 when null). */
    public JSONParser newParser(InputStream stream, Charset charset)
    {
        return newParser(new InputStreamReader(stream, (charset != null) ? charset : StandardCharsets.UTF_8));
    }
}
