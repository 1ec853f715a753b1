/*
 * Extends the shared authentication context with a retry flag, which starts as true for each new
 * context and is included in the debug string built by buildString.
 */
package internal.osp.oidp.service.protocol.authentication.classes;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.authentication.classes.AuthClassContextWrapper;

class IDPSelectionClassContext extends AuthClassContextWrapper
{
    private boolean                      m_Retry;
    
    IDPSelectionClassContext(AuthClassContext authClassContext)
    {
        super(authClassContext);

        m_Retry = true;
    }


    public boolean isRetry()
    {
        return m_Retry;
    }


    public void setRetry(boolean value)
    {
        m_Retry = value;
    }
    
    
    @Override
    public StringBuilder buildString(StringBuilder buffer, int indentLevel)
    {
        buffer = super.buildString(buffer, indentLevel);
        
        // The flag is written one level deeper than the wrapped context's output.
        StringUtil.toString(buffer, "Retry", isRetry(), indentLevel + 1);
        
        return buffer;
    }  
}
