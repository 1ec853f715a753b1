package internal.osp.oidp.service.policy.authzsvc;

import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JsonHandlerBase;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.policy.PolicyEvaluationResponseAllow;

import java.io.IOException;

/**
 * Authorization Policy Service response parser.
 */
public class AuthzSvcResponse implements PolicyEvaluationResponseAllow
{
	private static final String KEY_RESULT = "result";
	private static final String KEY_APPLICATION_SUBSTATUS = "applicationSubStatus";
	private static final String KEY_APPLICATION_SUBSTATUSNAME = "applicationSubStatusName";

	private String m_clientObjectId;
	private boolean m_result;
	private String m_applicationSubStatus;
	private String m_applicationSubStatusName;
	
	private static final String VALUE_OBJECTNOTFOUND = "30001";
	private static final String VALUE_OBJECTNOTFOUND_NAME = "OBJECTNOTFOUND";
	
	/**
	 * Creates a new {@code AuthzSvcResponse}.
	 *
	 * @param clientObjectId The object ID of the client, as registered in the IDP.
	 */
	public AuthzSvcResponse(
		String clientObjectId
	)
	{
		m_clientObjectId = clientObjectId;
	}


	/** {@inheritDoc} */
	@Override
	public boolean isAllowed()
	{
		// A true result always allows, whatever sub-status was also reported.
		if (m_result)
			return true;
		
		// When the result is false, access is still allowed if the sub-status code and the name
		// together report the object-not-found status. Both must be present and must agree; the
		// name is compared trimmed and case-insensitively, while the code must match exactly.
		if (StringUtil.isDefined(m_applicationSubStatus) && StringUtil.isDefined(m_applicationSubStatusName))
		{
			return ((VALUE_OBJECTNOTFOUND.equals(m_applicationSubStatus)) &&
				(VALUE_OBJECTNOTFOUND_NAME.equals(m_applicationSubStatusName.trim().toUpperCase())));
		}

		return false;
	}


	/**
	 * Returns a handler that parses the API response into this object.
	 *
	 * @return The response handler.
	 */
	public JSONHandler getHandler()
	{
		return new Handler();
	}


	/**
	 * Handler for parsing the API response.
	 */
	private class Handler extends JsonHandlerBase
	{
		/** {@inheritDoc} */
		@Override
		public JSONHandler booleanValue(boolean value) throws IOException
		{
			// Success result
			if (getDepth() == 2 && isInObject() && m_clientObjectId.equals(getObjectName()) && KEY_RESULT.equals(getMemberName()))
				m_result = value;

			return super.booleanValue(value);
		}
		
		@Override
		public JSONHandler stringValue(String value) throws IOException
		{
			// The sub-status name is accepted either at the top level or inside the member named
			// by this client's object ID. Whichever value is read last wins.
			if ((getDepth() == 1) && KEY_APPLICATION_SUBSTATUSNAME.equals(getMemberName()))
				m_applicationSubStatusName = value;
			else if ((getDepth() == 2) && isInObject() && m_clientObjectId.equals(getObjectName()) &&
				KEY_APPLICATION_SUBSTATUSNAME.equals(getMemberName()))
				m_applicationSubStatusName = value;
			
			return super.stringValue(value);
		}

		@Override
		public JSONHandler numberValue(String value) throws IOException
		{
			// Sub-status (error) if not successful, sent in numeric format.
			if (getDepth() == 1  && KEY_APPLICATION_SUBSTATUS.equals(getMemberName()))
				m_applicationSubStatus = value;
			else if (getDepth() == 2 && isInObject() && m_clientObjectId.equals(getObjectName()) && KEY_APPLICATION_SUBSTATUS.equals(getMemberName()))
				m_applicationSubStatus = value;

			// Numeric sub-status values are kept as their text form, so the comparison in
			// isAllowed is against the string "30001".
			return super.stringValue(value);
		}
	}
}
