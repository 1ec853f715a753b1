/*
 * Base for selectors that map an input value to a SelectorResult, keeping the selector text
 * exactly as given.
 */
package internal.osp.oidp.service.attributes.transform;

abstract class Selector
{
    private final String m_selectorString;
    
    protected Selector (String selectorStr)
    {
        m_selectorString = selectorStr;
    }
    
    public abstract SelectorResult applySelector (String value);
    
    public String getSelectorString ()
    {
        return m_selectorString;
    }
    
}
