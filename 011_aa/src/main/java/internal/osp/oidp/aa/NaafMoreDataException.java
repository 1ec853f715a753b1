package internal.osp.oidp.aa;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.aa.rest.DoLogonResult;
import internal.osp.oidp.aa.rest.LogonSession;

import java.util.logging.Level;

/**
 * Base exception for an authentication step that needs more input. It carries the flow state, an
 * optional DoLogonResult and an optional user-message resource identifier. The logon session is
 * not set by any constructor: it is attached afterwards through setSession, and getSession returns
 * null until then.
 */
public class NaafMoreDataException extends CoreException
{
    private final String m_state;
    private final DoLogonResult m_result;
    private final String m_userMessageResId;
    /**
     * Not final, unlike the other fields, because it is set after construction; it is also left
     * out of buildString.
     */
    private LogonSession m_session;

    public NaafMoreDataException(String state)
    {
        this(state, null);
    }

    public NaafMoreDataException(String state, DoLogonResult result)
    {
        this(state, result, null, null);
    }

    public NaafMoreDataException(String state, DoLogonResult result, String message, String userMessageResId)
    {
        // A message that is not defined falls back to the generic more-data text. Every message is
        // logged at INFO level.
        super(new LoggableMessageBuilder(StringUtil.isDefined(message) ? message : "AA authentication process requires more data.", true)
                .level(Level.INFO)
                .build());
        m_state = state;
        m_result = result;
        // Subclasses such as the OTP-expired exception pass a resource identifier here for the
        // text shown to the user.
        m_userMessageResId = StringUtil.notEmpty(userMessageResId);
    }

    public String getState()
    {
        return m_state;
    }

    public void setSession(LogonSession session)
    {
        m_session = session;
    }

    public LogonSession getSession()
    {
        return m_session;
    }

    public DoLogonResult getResult()
    {
        return m_result;
    }

    public String getUserMessageResId()
    {
        return m_userMessageResId;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        // Adds state, resource identifier and result one indent level below the parent's output.
        builder = super.buildString(builder, indent);
        StringUtil.toStringEllipsis(builder, "State", getState(), indent + 1);
        StringUtil.toString(builder, "User message resource identifier", getUserMessageResId(), indent + 1);
        StringUtil.toString(builder, getResult(), indent + 1);
        return builder;
    }
}
