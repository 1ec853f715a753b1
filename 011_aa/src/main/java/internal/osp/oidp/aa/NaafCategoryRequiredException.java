/*
 * Signals that the authentication flow needs a category chosen by the user, carrying the flow
 * state and an optional DoLogonResult. The message is logged at INFO level.
 */
package internal.osp.oidp.aa;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.aa.rest.DoLogonResult;

import java.util.logging.Level;

public class NaafCategoryRequiredException extends CoreException
{
    private final String m_state;
    private final DoLogonResult m_result;

    public NaafCategoryRequiredException(String state)
    {
        // Delegates with a null result, so getResult and the result line in buildString see null.
        this(state, null);
    }

    public NaafCategoryRequiredException(String state, DoLogonResult result)
    {
        super(new LoggableMessageBuilder("AA authentication process requires Category input from User.", true).level(Level.INFO).build());
        m_state = state;
        m_result = result;
    }

    public String getState()
    {
        return m_state;
    }

    public DoLogonResult getResult()
    {
        return m_result;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        // Appends state and result one indent level deeper than the parent's output, with the
        // state shortened through the ellipsis helper.
        builder = super.buildString(builder, indent);
        StringUtil.toStringEllipsis(builder, "State", getState(), indent + 1);
        StringUtil.toString(builder, getResult(), indent + 1);
        return builder;
    }
}
