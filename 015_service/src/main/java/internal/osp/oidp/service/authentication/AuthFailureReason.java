/*
 * Failure reasons for an authentication attempt, each carrying an integer index that serves as its
 * XML form. toXml writes the index as a decimal string, and fromXml maps such a string back to the
 * matching constant, so the two round-trip.
 */
package internal.osp.oidp.service.authentication;

import internal.atlaslite.jcce.xml.XMLEnum;

public enum AuthFailureReason
implements XMLEnum<AuthFailureReason>
{
    /**
     * Indices run from -1 to 6 with no duplicates, so the search in fromXml finds at most one
     * match.
     */
    INVALID                 (-1),
    INSUFFICIENT_INPUT      (0),
    NO_PRINCIPAL_FOUND      (1),
    MULTIPLE_PRINCIPALS_FOUND   (2),
    INVALID_PRINCIPAL_NAME      (3),
    INVALID_AUTH_FACTOR         (4),
    INVALID_AUTH_METHOD         (5),
    USER_CANCELED               (6);
    
    private final int m_index;
    
    AuthFailureReason (int index)
    {
        m_index = index;
    }
    
    public int getIndex ()
    {
        return m_index;
    }

    @Override
    public AuthFailureReason fromXml (String xmlValue)
    {
        // unknown or unparsable values fall back to this constant
        AuthFailureReason returnValue = this;
        
        try
        {
            // Example: INVALID.fromXml("4") returns INVALID_AUTH_FACTOR, while
            // INVALID.fromXml("7") or INVALID.fromXml("x") returns INVALID, the receiver.
            int index = Integer.parseInt(xmlValue);
            for (AuthFailureReason a : values())
            {
                if (a.getIndex() == index)
                {
                    returnValue = a;
                    break;
                }
            }
        }
        catch (NullPointerException | NumberFormatException e)
        {
            returnValue = this;
        }
        
        return returnValue;
    }

    public String toXml ()
    {
        return Integer.toString(getIndex());
    }

    @Override
    public AuthFailureReason[] enumValues ()
    {
        return values();
    }
}
