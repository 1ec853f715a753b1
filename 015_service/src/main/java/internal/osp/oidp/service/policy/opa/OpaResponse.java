package internal.osp.oidp.service.policy.opa;

import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JsonHandlerBase;
import internal.osp.oidp.service.policy.PolicyEvaluationResponseAllow;

import java.io.IOException;

/**
 * Open Policy Agent response parser.
 */
public class OpaResponse implements PolicyEvaluationResponseAllow
{
	private static final String KEY_RESULT = "result";
	private static final String KEY_ALLOW = "allow";

	private boolean m_allow;

	/** {@inheritDoc} */
	@Override
	public boolean isAllowed()
	{
		return m_allow;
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
		public JSONHandler booleanValue(
			boolean value
		)
			throws IOException
		{
			// Accepts either a plain boolean {"result":true} or {"result":{"allow":true}}. Any
			// other shape leaves access denied.
			if (getDepth() == 1 && KEY_RESULT.equals(getMemberName()))
			{
				m_allow = value;
			}
			else if (getDepth() == 2 && isInObject() && KEY_RESULT.equals(getObjectName()) && KEY_ALLOW.equals(getMemberName()))
			{
				m_allow = value;
			}

			return super.booleanValue(value);
		}
	}
}
