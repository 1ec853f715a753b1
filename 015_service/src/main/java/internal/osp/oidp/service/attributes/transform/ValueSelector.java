/*
 * Selects a fixed result when an input value equals the configured selector value. The constructor
 * picks the comparator from isCaseSensitive and parses the result text once through ResultScanner,
 * so a malformed result fails at construction. After that, applySelector only compares values and
 * returns the same SelectorResult instance on every match.
 */
package internal.osp.oidp.service.attributes.transform;

import internal.atlaslite.jcce.util.StringUtil;

import java.util.Comparator;

class ValueSelector
extends Selector
{
    private final String m_selectorValue;
    private final Comparator<? super String> m_comparator;
    private final SelectorResult m_selectedResult;
    
    ValueSelector (String selectorValue, boolean isCaseSensitive, String selectorResult)
    throws IllegalArgumentException
    {
        super (selectorValue);
        m_selectorValue = selectorValue;
        m_comparator = isCaseSensitive ? StringUtil.CASE_COMPARATOR : StringUtil.CASE_IGNORE_COMPARATOR;
        m_selectedResult = getSelectorResult(selectorResult);
    }
    
    private static SelectorResult getSelectorResult (String resultValue)
    throws IllegalArgumentException
    {
        SelectorResult returnValue;
        
        ResultScanner scanner = new ResultScanner(resultValue);
        ResultScanner.Token t = scanner.nextToken();
        if (t == null)
        {
            returnValue = SelectorResult.EMPTY_RESULT;
        }
        else
        {
            // The result must be exactly one literal token: "a\1" fails on its second token, and
            // "\1" fails because its only token is a reference.
            if ( scanner.nextToken() != null || ! (t instanceof ResultScanner.CharSequenceToken) )
                throw new IllegalArgumentException ("Invalid result value for non-pattern selector: \""
                                                    + resultValue + "\".");
            
            returnValue = new SelectorResult (((ResultScanner.CharSequenceToken)t).getValue().toString());
        }
        
        return returnValue;
    }

    protected String getSelectorValue ()
    {
        return m_selectorValue;
    }
    
    protected Comparator<? super String> getComparator ()
    {
        return m_comparator;
    }
    
    @Override
    public SelectorResult applySelector (String value)
    {
        // A mismatch yields null, which differs from EMPTY_RESULT, the value returned on a match
        // when the result string was null or empty.
        return (getComparator().compare(getSelectorValue(), value) == 0) ? m_selectedResult : null;
    }
}
