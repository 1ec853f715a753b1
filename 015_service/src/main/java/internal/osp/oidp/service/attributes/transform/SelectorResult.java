/*
 * Holds the result string that a selector yields, passed through StringUtil.notEmpty; EMPTY_RESULT
 * is the shared instance built from null.
 */
package internal.osp.oidp.service.attributes.transform;

import internal.atlaslite.jcce.util.StringUtil;

class SelectorResult
{
    static final SelectorResult EMPTY_RESULT = new SelectorResult((String)null);
    
    private final String m_result;
    
    SelectorResult (String result)
    {
        m_result = StringUtil.notEmpty(result);
    }
        
    public String getResult()
    {
        return m_result;
    }
}
