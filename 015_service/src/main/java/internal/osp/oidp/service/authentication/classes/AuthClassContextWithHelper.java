/*
 * Adds one helper context of type C, set after construction, to a wrapped authentication class
 * context, and appends it to the debug text built by buildString; a context reached with the
 * recursion bit already set prints nothing.
 */
package internal.osp.oidp.service.authentication.classes;

import internal.atlaslite.jcce.util.StringUtil;

public class AuthClassContextWithHelper<C extends AuthClassContext> extends AuthClassContextWrapper {

    private C m_helperClassContext;

    private static int FLAG_RECURSION = 0x10000;
    protected AuthClassContextWithHelper(AuthClassContext delegate)
    {
        super(delegate);
    }

    public C getHelperClassContext()
    {
        return m_helperClassContext;
    }
    
	public void setHelperClassContext(C m_helperClassContext) {
		this.m_helperClassContext = m_helperClassContext;
	}

	@Override
	public StringBuilder buildString(StringBuilder sb, int flags) {
	    int thisFlag = FLAG_RECURSION;
	    // the helper context is printed with the recursion flag set, so it is not expanded again
	    if ((flags & thisFlag) != 0) {
	        return sb;
	    }
	    super.buildString(sb, flags);
	    // The low bits of flags serve as indent depth: with flags 0 the heading is indented by
	    // getSpaces(1), and the helper is printed with 0x10001.
	    flags ++;
	    if (getHelperClassContext() != null) {
	        sb.append(StringUtil.getSpaces(flags)).append("Helper class context:").append('\n');
	        StringUtil.toString(sb, getHelperClassContext(), flags | thisFlag);
	    }
	    return sb;
	}
}
