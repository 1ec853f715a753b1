/*
 * Adapts an NIDPSession to DataSourceContext by pairing it with an event name fixed at
 * construction. Every item read, write, removal and iteration is passed straight to the session,
 * so items stored here are the session's own items and are visible through either object. The
 * loggable name joins the event name and the session's loggable name.
 */
package internal.osp.oidp.aa;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.data.DataSourceContext;

import java.util.Map;

public class NaafDataSourceContext implements DataSourceContext
{
    public NaafDataSourceContext(NIDPSession session, String eventName)
    {
        m_eventName = StringUtil.notEmpty(eventName);
        m_session = session;
    }

    public NIDPSession getSession()
    {
        return m_session;
    }

    @Override
    public String getEventName()
    {
        return m_eventName;
    }

    @Override
    public String getItem(String key)
    {
        // No local copy is kept, so the session's own rules for missing keys apply to each item
        // method.
        return getSession().getItem(key);
    }

    @Override
    public void putItem(String key, String value)
    {
        getSession().putItem(key, value);
    }

    @Override
    public String removeItem(String key)
    {
        return getSession().removeItem(key);
    }

    @Override
    public Iterable<Map.Entry<String, String>> items()
    {
        return getSession().items();
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        // Writes the class name, then the event name and an abbreviated session, each one indent
        // deeper.
        StringUtil.toStringSimpleClass(builder, this, indent);
        StringUtil.toString(builder, "Event name", getEventName(), indent + 1);
        StringUtil.toStringAbbreviated(builder, "Session", getSession(), indent + 1);
        return builder;
    }

    @Override
    public String getLoggableName()
    {
        StringBuilder builder = new StringBuilder();
        // For event "Helpdesk" and session loggable name S, this returns "Helpdesk/S".
        builder.append(getEventName()).append('/').append(getSession().getLoggableName());
        return builder.toString();
    }

    private final NIDPSession m_session;
    private final String m_eventName;
}
