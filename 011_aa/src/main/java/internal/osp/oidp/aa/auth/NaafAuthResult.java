package internal.osp.oidp.aa.auth;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.aa.rest.LogonSession;
import internal.osp.oidp.service.authentication.AuthState;

/**
 * Returns results of an authentication call.
 * @param <T> the type of {@link LogonSession} being returned
 */
public class NaafAuthResult<T extends LogonSession> implements HasBuildString
{
   /** The outcome of the authentication call. */
   private final AuthState m_status;
   /** The state (if any) for the name identifier page. */
   private final String m_state;
   /** The logon session data (if any). */
   private final T m_data;
   /** The natural person object associated with the process. */
   private LogonSession m_session;

   /**
    * Constructor with just an auth state.
    * @param status the authentication status
    */
   public NaafAuthResult(AuthState status)
   {
      // Only the status is set; state, data and session all stay null.
      this(status, null, null);
   }
   
   /**
    * Constructor for the full data.
    * @param status the authentication status
    * @param state the natural person selection page state
    * @param data the logon session data
    */
   public NaafAuthResult(AuthState status, String state, T data)
   {
      m_status = status;
      m_state = state;
      m_data = data;
   }

   /**
    * @return the authentication process status
    */
   public AuthState getStatus()
   {
      return m_status;
   }

   /**
    * @return the state to maintain the natural person selection GUI
    */
   public String getState()
   {
      return m_state;
   }
   
   /**
    * @return the logon session data
    */
   public T getData()
   {
      return m_data;
   }

   /**
    * @param session the natural person session
    */
   public void setSession(LogonSession session)
   {
      // The session is the only mutable field and is set after construction, so callers must not
      // assume it is present when the result is first created.
      m_session = session;
   }
   
   /**
    * @return the natural person session
    */
   public LogonSession getSession()
   {
      return m_session;
   }

   public StringBuilder buildString(StringBuilder output, int indent)
   {
      StringUtil.toStringSimpleClass(output, this, indent);
      // Nested values are indented one level deeper than the class header line.
      StringUtil.toString(output, "Status", getStatus(), indent + 1);
      StringUtil.toString(output, "State", getState(), indent + 1);
      // Data and session are written without labels, relying on their own string building.
      StringUtil.toString(output, getData(), indent + 1);
      StringUtil.toString(output, getSession(), indent + 1);
      return output;
   }
   
   /**
    * {@inheritDoc}
    * @return a text description of the object
    */
   @Override
   public final String toString()
   {
      // Final so that every subclass renders through buildString.
      return buildString(new StringBuilder(), 0).toString();
   }
}
