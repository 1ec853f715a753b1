// Replaces outside code: the concise (atomized) JSON writer of a JSON library, written from its callers.
package internal.atlaslite.jcce.json;

import internal.atlaslite.jcce.util.AtomizedStrings;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes JSON like {@link JSONSerializer} but with member names and string values replaced by
 * their atoms in the given map; a parser in concise mode with the same map reads it back.
 */
public class JSONConciseSerializer extends JSONSerializer
{
    private final AtomizedStrings m_atoms;

    public JSONConciseSerializer(Writer writer, AtomizedStrings atoms)
    {
        super(writer);
        m_atoms = atoms;
    }

    private String atom(String value)
    {
        return ((m_atoms != null) && (value != null)) ? m_atoms.toAtom(value) : value;
    }

    @Override
    public JSONHandler name(String name) throws IOException
    {
        return super.name(atom(name));
    }

    @Override
    public JSONHandler stringValue(String value) throws IOException
    {
        return super.stringValue(atom(value));
    }
}
