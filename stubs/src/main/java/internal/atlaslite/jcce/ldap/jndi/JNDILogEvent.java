// Replaces outside code: the log event of a directory library, written from its callers.
package internal.atlaslite.jcce.ldap.jndi;

/**
 * Something a {@link JNDIStore} reports to its {@link IJNDILogEventListener}.
 */
public class JNDILogEvent
{
    /** A trace message. */
    public static final int ID_TRACE = 0;
    /** Connecting to a replica failed; the object is the replica's display name. */
    public static final int ID_REPLICA_INIT_FAILED = 3;
    /** Connecting to a replica that had failed succeeded again; the object is the replica's display name. */
    public static final int ID_REPLICA_INIT_SUCCEEDED = 4;

    private final int m_id;
    private final String m_message;
    private final String m_className;
    private final String m_methodName;
    private final int m_lineNumber;
    private final Object[] m_objects;

    /** An event about the code that calls this constructor. */
    public JNDILogEvent(int id, String message, Object... objects)
    {
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        m_id = id;
        m_message = message;
        m_className = caller.getClassName();
        m_methodName = caller.getMethodName();
        m_lineNumber = caller.getLineNumber();
        m_objects = objects;
    }

    public int getId()
    {
        return m_id;
    }

    public String getMessage()
    {
        return m_message;
    }

    public String getClassName()
    {
        return m_className;
    }

    public String getMethodName()
    {
        return m_methodName;
    }

    public int getLineNumber()
    {
        return m_lineNumber;
    }

    /** The objects the event is about (may be empty). */
    public Object[] getObjects()
    {
        return m_objects;
    }
}
