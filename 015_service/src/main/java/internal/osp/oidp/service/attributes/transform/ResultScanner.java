/*
 * Splits a result string into tokens: runs of literal text, with backslash escapes decoded, and
 * capture group references written as a backslash followed by decimal digits. A caller builds one
 * scanner per string and calls nextToken repeatedly; each call resumes from the shared cursor
 * m_index and returns null once the input is used up. The helper methods for Unicode escapes and
 * group references advance that same cursor, so the position each one leaves behind decides where
 * the next token starts. Malformed input fails with IllegalArgumentException.
 */
package internal.osp.oidp.service.attributes.transform;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;

class ResultScanner
{
    private final String m_input;
    /**
     * Cursor into m_input; between calls it points at the next unread character, and equals the
     * input length once everything has been consumed.
     */
    private int m_index;
    
    ResultScanner (String input)
    {
        m_index = 0;
        // A null input is treated as empty, so the first nextToken call returns null rather than
        // failing.
        m_input = (input == null) ? "":input;
    }
    
    protected String getInput ()
    {
        return m_input;
    }
    
    /**
     * Collects characters into one literal token until the input ends or a backslash-digit
     * reference begins. For "ab\1c" the first call returns literal "ab", the second returns
     * reference 1, the third returns literal "c" and the fourth returns null.
     */
    Token nextToken ()
    {
        Token returnValue;
        StringBuilder builder;
        
        returnValue = null;
        
        if (m_index < getInput().length() )
        {
            builder = new StringBuilder();
            while (m_index < getInput().length())
            {

                char c = getInput().charAt(m_index);
                if (c == '\\')
                {
                    // A lone trailing backslash cannot start any escape, so it is rejected before
                    // charAt would read past the end.
                    if (m_index+1 >= getInput().length())
                        throw new IllegalArgumentException (
                                "Invalid escape sequence: single backslash at end of string");

                    // The pre-increment moves the cursor onto the escape letter; the shared
                    // m_index++ further down then steps past it once the decoded character has
                    // been appended.
                    char ec = getInput().charAt(++m_index);
                    switch (ec)
                    {
                    case '"':
                        c = '\"';
                        break;
                    case '\'':
                        c = '\'';
                        break;
                    case '\\':
                        c = '\\';
                        break;
                    case 'b':
                        c = '\b';
                        break;
                    case 'f':
                        c = '\f';
                        break;
                    case 'n':
                        c = '\n';
                        break;
                    case 'r':
                        c = '\r';
                        break;
                    case 't':
                        c = '\t';
                        break;
                    case 'u':
                        // scanUnicodeReference leaves m_index on the fourth hex digit, which the
                        // increment below steps past.
                        c = scanUnicodeReference ();
                        break;
                    default:
                        if (builder.length() > 0)
                        {
                            // Steps back onto the backslash so the next call sees the same escape
                            // with an empty builder. Literal text is therefore never merged with a
                            // following reference, and an invalid escape after some text is
                            // reported only on that next call.
                            m_index--;
                            return new CharSequenceToken(builder);
                        }
                        /* here we're either at the start of a pattern replacement or we have an illegal escape */
                        if (ec < '0' || ec > '9')
                            throw new IllegalArgumentException (
                                    "Invalid escape sequence: '\\" + ec + "'.");
                        /* we're at the beginning of a pattern replacement
                         */
                        return scanCaptureGroupReference ();

                    }
                }
                builder.append(c);
                m_index++;
            }
            if (builder.length() > 0)
                returnValue = new CharSequenceToken(builder);
    
        }
        return returnValue;
    }
    
    /**
     * Consumes exactly four characters after 'u'. Each one must be a hex digit, otherwise
     * IllegalArgumentException is thrown. Each digit is shifted left by 12, 8, 4 and 0 bits in
     * turn, and the sum is narrowed to a char.
     */
    private char scanUnicodeReference ()
        throws IllegalArgumentException
    {
        char returnValue;
        
        

        // m_index is still on 'u' here, so four more characters must follow it.
        if (m_index + 5 > getInput().length())
            throw new IllegalArgumentException (
                    "Invalid escape sequence: '\\u' not followed by 4 digits.");
        
        int i = 0;
        int afactor = 12;
        for (int aloop = 0; aloop < 4; ++aloop)
        {
            // Each pre-increment moves to the next digit, so after the loop m_index sits on the
            // fourth digit.
            char c = getInput().charAt(++m_index);
            // Character.digit accepts upper and lower case hex letters and returns -1 for any
            // other character.
            int d = Character.digit(c, 16);
            if (d < 0)
                throw new IllegalArgumentException (
                        "Invalid escape sequence: '\\u' not followed by 4 digits.");
            
            i += d << afactor;
            afactor -= 4;
        }
        
        // Four hex digits reach at most 65535, which fits in a char, so the cast loses nothing.
        returnValue = (char)i;
        
        return returnValue;
    }
    
    /**
     * Entered with m_index on the first digit after the backslash. Reads the longest run of
     * decimal digits and leaves m_index on the first non-digit, or at the end of the input. For
     * "\12x" it yields group 12, and the next token starts at 'x'.
     */
    private CaptureGroupToken scanCaptureGroupReference ()
    {
        CaptureGroupToken returnValue;

        StringBuilder builder = new StringBuilder(10);
        while (m_index < getInput().length())
        {
            char c = getInput().charAt(m_index);
            if ( c >= '0' && c <= '9' )
            {
                builder.append(c);
                // NOTE: overflow concern is taken care of here
                if (builder.length() > 10)
                    throw new IllegalArgumentException (
                            "Invalid capture group reference: index out of int range");
                m_index++;
            }
            else
            {
                break;
            }
        }
        if (builder.length() == 0)
            throw new IllegalArgumentException (
                    "Invalid capture group reference: '\\' not followed by digit.");

        // Ten digits can still exceed Integer.MAX_VALUE, as 9999999999 does; parseInt then throws,
        // and the catch reports it as an invalid index.
        try
        {
            returnValue = new CaptureGroupToken(Integer.parseInt(builder.toString()));
        }
        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException (
                    "Invalid capture group reference: invalid index \"" + builder.toString() + "\".");
        }

        return returnValue;
    }
    
    /**
     * Base of both token kinds. toString renders a token through its own buildString, starting at
     * indent level 0.
     */
    static abstract class Token
    implements HasBuildString
    {
        
        @Override
        public final String toString()
        {
            return buildString(new StringBuilder(), 0).toString();
        }
    }
    
    static class CharSequenceToken
    extends Token
    {
        private final CharSequence m_value;
        
        CharSequenceToken (CharSequence value)
        {
            // Stores a String copy of the text, so the token keeps the content the builder held
            // when it was created.
            m_value = value.toString();
        }

        public CharSequence getValue ()
        {
            return m_value;
        }
        
        @Override
        public int hashCode ()
        {
            return HashCodeUtil.hash(0, getValue());
        }
        
        @Override
        public boolean equals (Object extObject)
        {
            boolean returnValue = this == extObject;
            
            if (! returnValue )
            {
                if (extObject instanceof CharSequenceToken)
                {
                    returnValue = StringUtil.areReferencesEqual(getValue(), ((CharSequenceToken)extObject).getValue());
                }
            }
            
            return returnValue;
        }
        
        @Override
        public StringBuilder buildString (StringBuilder builder, int indentLevel)
        {
            // Appends the decoded text as stored; escapes are not written back, so a literal that
            // holds a newline renders the newline itself.
            builder.append(getValue());
            return builder;
        }
        
    }
    
    static class CaptureGroupToken
    extends Token
    {
        private final int m_index;
        
        CaptureGroupToken (int index)
        {
            m_index = index;
        }

        public int getIndex ()
        {
            return m_index;
        }
        
        @Override
        public int hashCode ()
        {
            return HashCodeUtil.hash(0, getIndex());
        }
        
        @Override
        public boolean equals (Object extObject)
        {
            boolean returnValue = this == extObject;
            
            if (! returnValue )
            {
                if (extObject instanceof CaptureGroupToken)
                {
                    returnValue = (getIndex() == ((CaptureGroupToken)extObject).getIndex());
                }
            }
            
            return returnValue;
        }
        
        @Override
        public StringBuilder buildString (StringBuilder builder, int indentLevel)
        {
            // Renders the reference in its source form, so index 3 becomes \3.
            builder.append('\\').append(getIndex());
            return builder;
        }
        
    }
}
