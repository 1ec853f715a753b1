/*
 * Wraps an AuthClassContext and adds a retry flag, which also appears in the debug text.
 */
package internal.osp.oidp.service.protocol.authentication.classes;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.authentication.classes.AuthClassContextWrapper;

class IDPAuthClassContext extends AuthClassContextWrapper
{
    IDPAuthClassContext(AuthClassContext context)
    {
        super(context);
    }

    public boolean isRetry()
    {
        return m_Retry;
    }

    public void setRetry(boolean val)
    {
        m_Retry = val;
    }

    @Override
    public StringBuilder buildString(StringBuilder sb, int indentLevel)
    {
        StringBuilder result = super.buildString(sb, indentLevel);
        // Retry is written one level deeper than the wrapped context's own output.
        StringUtil.toString(result, "Retry", this.isRetry(), indentLevel + 1);
        return result;
    }

    /**
     * Retry starts as true and stays true until setRetry(false) is called.
     */
    private boolean m_Retry = true;
}
