/*
 * Maps each OIDC prompt value to its wire string and to a one-character atom, so a prompt can be
 * kept as a single char or one-char string; fromXml matches wire strings case sensitively because
 * isIgnoreCase returns false.
 */
package internal.osp.oidp.service.oauth2.oic;

import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;

/******************************************************************************
 * Represents the OIDC "prompt" parameter.
 ******************************************************************************
 */
public enum Prompt implements XMLEnum<Prompt>
{
    INVALID("%#%", '\0'),
    DEFAULT("#%#", '\1'),
    NONE("none", '\2'),
    LOGIN("login", '\3'),
    CONSENT("consent", '\4'),
    SELECT_ACCOUNT("select_account", '\5');

    Prompt(String a_wire_value, char a_atom_value)
    {
        m_value = a_wire_value;
        m_atom = a_atom_value;
        // The one-char string is built once per constant, so every getAtomString call on a
        // constant returns the same instance.
        m_atom_string = new String(new char[] { m_atom });
    }

    @Override
    public Prompt fromXml(String a_value)              { return XMLEnumImpl.fromXml(a_value, this); }
    @Override
    public Prompt[] enumValues()                       { return values(); }
    @Override
    public boolean isIgnoreCase()                      { return false; }
    @Override
    public String toXml()                              { return m_value; }

    public char getAtom()                              { return m_atom; }
    public String getAtomString()                      { return m_atom_string; }
    
    /**
     * Works on any constant: NONE.fromAtom('\3') returns LOGIN. An atom that matches no constant
     * returns the receiver itself, so the caller picks the fallback by choosing which constant to
     * call on.
     */
    public Prompt fromAtom(char a_atom)
    {
        for (Prompt prompt : values())
        {
            if (prompt.getAtom() == a_atom)
            {
                return prompt;
            }
        }
        return this;
    }

    private final String m_value;
    private final char m_atom;
    private final String m_atom_string;
}
