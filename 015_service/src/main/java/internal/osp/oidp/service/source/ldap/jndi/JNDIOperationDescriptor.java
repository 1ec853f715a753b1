/*
 * Captures one JNDI operation for logging: its name, connection id, input and output parameter
 * maps, duration and success flag, plus the constructing thread's name and the creation timestamp.
 * The constructor stores both maps by reference as passed, and the getters return those same
 * references. toString builds a single header line, then an indented "key = value" block for each
 * parameter map that is non-null and has at least one key.
 */
package internal.osp.oidp.service.source.ldap.jndi;

import internal.atlaslite.jcce.util.DateTimeUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.Iterator;
import java.util.Map;

public class JNDIOperationDescriptor
{

	// private variables
	private String					m_strOperationName;
	private String					m_strThreadName;
	private String					m_strConnectionId;
	private Map<String, String> 	m_hmInParameters;
	private Map<String, String> 	m_hmOutParameters;
	private long					m_lDuration;
	/**
	 * Field initializers run before the constructor body, so this records when the descriptor was
	 * built, not when the operation began.
	 */
	private long					m_lCreationTime	= System.currentTimeMillis();
	private boolean					m_bSuccess;

	public JNDIOperationDescriptor(	String 					strOperationName,
									String 					strConnectionId,
									Map<String, String>		hmInParameters,
									Map<String, String>		hmOutParameters,
									long 					lDuration,
									boolean 				bSuccess) 
	{
		super();

		// Records the thread that builds the descriptor, so create it on the thread that ran the
		// operation.
		m_strThreadName = Thread.currentThread().getName();
		m_strOperationName = strOperationName;
		m_strConnectionId = strConnectionId;
		m_hmInParameters = hmInParameters;
		m_hmOutParameters = hmOutParameters;
		m_lDuration = lDuration;
		m_bSuccess = bSuccess;
	}
	
	public String getOperationName()
	{
		return(m_strOperationName);
	}

	public long getCreationTime()
	{
		return(m_lCreationTime);
	}

	public Map<String, String> getInParameters()
	{
		return(m_hmInParameters);
	}

	public Map<String, String> getOutParameters()
	{
		return(m_hmOutParameters);
	}

	public long getDuration()
	{
		return(m_lDuration);
	}

	public boolean isSuccess()
	{
		return(m_bSuccess);
	}

	public String getThreadName()
	{
		return(m_strThreadName);
	}

	public String getConnectionId()
	{
		return(m_strConnectionId);
	}
	
    // toString
    @Override
    public String toString()
    {
        StringBuilder   sb = new StringBuilder();
        
        sb.append("JNDI: (").append(DateTimeUtil.getTime(DateTimeUtil.DF_YMDHMSM, getCreationTime())).append(")");
        
        // Operation name and connection id are left out when StringUtil.isDefined rejects them,
        // but duration and the SUCCESS/FAILURE status are always printed.
        if (StringUtil.isDefined(getOperationName()))
        {
            sb.append(" Op: ").append(getOperationName()); 
        }

        sb.append(" Dur: ").append(DateTimeUtil.getDuration(m_lDuration));

        if (StringUtil.isDefined(getConnectionId()))
        {
            sb.append(" Conn: ").append(getConnectionId()); 
        }

        if (isSuccess())
        {
            sb.append(" SUCCESS"); 
        }
        else
        {
            sb.append(" FAILURE"); 
        }
        
        // Ends the header line; parameter blocks, if any, start on the following lines.
        sb.append("\n");

        if (null != getInParameters())
        {
        	Iterator<String> it = getInParameters().keySet().iterator();
        	// A null or empty map adds no heading. For example, {"filter" -> "(uid=x)"} appends "
        	// Input Parameters:\n   filter = (uid=x)\n".
        	if (it.hasNext())
        	{
	        	sb.append(" Input Parameters:\n");
	        	String strParam;
	        	String strValue;
	        	
	        	while ( it.hasNext() )
				{
					strParam = it.next();
					// Lines follow the map's own key iteration order, and a null value is appended
					// as the text "null".
					strValue = getInParameters().get(strParam);

					sb.append("   ").append(strParam).append(" = ").append(strValue).append("\n");
				}        		
        	}
		}
        
        if (null != getOutParameters())
        {
        	Iterator<String> it = getOutParameters().keySet().iterator();
        	if (it.hasNext())
        	{
	        	sb.append(" Output Parameters:\n");
	        	String strParam;
	        	String strValue;
	        	
	        	while ( it.hasNext() )
				{
					strParam = it.next();
					strValue = getOutParameters().get(strParam);

					sb.append("   ").append(strParam).append(" = ").append(strValue).append("\n");
				}        		
        	}
		}        
        
        return(sb.toString());
    } // end toString

}
