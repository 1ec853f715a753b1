package internal.osp.oidp.aa;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.source.data.StringObjectIdentifier;

public class NaafObjectIdentifier extends StringObjectIdentifier
{
    /** Constructs a Naaf object identifier from an object name only; the user ID and flag are ignored. */
    public NaafObjectIdentifier(String objectName,
                                String userID, boolean placeholder)
    {
        this(objectName, null, null);
    }

    /** Constructs a Naaf object identifier using an object name, user ID, and event name. */
    public NaafObjectIdentifier(String objectName,
                                String userID,
                                String eventName)
    {
        super(objectName);
        // Both values pass through StringUtil.notEmpty, so blank input is normalised.
        m_userId = StringUtil.notEmpty(userID);
        m_eventName = StringUtil.notEmpty(eventName);
    }

    /** Returns the user ID. */
    public String getUserId()
    {
        return m_userId;
    }

    /** Returns the event name. */
    public String getEventName()
    {
        return m_eventName;
    }

    // ** HasBuildString **

    @Override
    public StringBuilder buildString(StringBuilder sb, int indent)
    {
        sb = super.buildString(sb, indent);
        StringUtil.toString(sb, "user_id", getUserId(), indent + 1);
        StringUtil.toString(sb, "event_name", getEventName(), indent + 1);
        return sb;
    }

    private final String m_userId;
    private final String m_eventName;
}
