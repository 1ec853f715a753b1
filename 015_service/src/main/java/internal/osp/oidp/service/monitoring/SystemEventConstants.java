package internal.osp.oidp.service.monitoring;

import internal.atlaslite.jcce.util.StringUtil;

public class SystemEventConstants
{
    private static final String OID_SERVICE_COMPONENT = "oidp.service";

	public static final String OIDP_SYSTEM_EVENT_TYPE_LOAD_PROTOCOL_ERROR = "oidp.protocol.load.error";
	
	public static final String OIDP_SYSTEM_EVENT_TYPE_INITIALIZE_PROTOCOL_ERROR = "oidp.protocol.initialize.error";
	
	public static final String OIDP_SYSTEM_EVENT_TYPE_CERTIFICATE_CRLOCSP_FAILURE = "oidp.certificate.crl.ocsp.failure";
	
	public static final String OIDP_SYSTEM_EVENT_TYPE_MISSING_STRONG_SYMMETRIC_KEY = "oidp.keys.symmetric.missing";
	
	public static final String OIDP_SYSTEM_EVENT_TYPE_REPLICA_RESTART_BEGIN_PFX = "oidp.ldap.replica.restart.begin.";
	
	public static final String OIDP_SYSTEM_EVENT_TYPE_REPLICA_RESTART_RETRY_PFX = "oidp.ldap.replica.restart.retry.";
	
	public static final String OIDP_SYSTEM_EVENT_TYPE_REPLICA_RESTART_END_PFX = "oidp.ldap.replica.restart.end.";
	
	public static final String OIDP_SYSTEM_EVENT_TYPE_AUTH_CLASS_DEFINES_USER = "oidp.auth.class.incorrectly.defines user.";

	public static final String OIDP_SYSTEM_EVENT_TYPE_CONFIG_VALIDATION = "oidp.config.validation";
	
	/**
	 * Convenience method for building the system event service component string from the passed in strings.
	 * 
	 * @param clientId The clientId.
	 * @param method The method that is being executed.
	 * @param workflow Optional workflow information, will appear as the last string if defined.
	 * @return The service component string.
	 */
	public static String buildServiceComponentString(String clientId, String method, String...workflow)
	{
		StringBuilder builder = new StringBuilder(64);
		int emptyWftStrings = 0;
		
		// Worked example: clientId "c1", method "login" with no workflow gives
		// "oidp.service.c1.login".
		builder.append(OID_SERVICE_COMPONENT).append('.').append(clientId).append('.').append(method);
		if (null != workflow)
		{
			// Workflow entries are appended in order; a trailing run of undefined entries is
			// dropped.
			for (String aWft : workflow)
			{
				if (StringUtil.isDefined(aWft))
				{
					// undefined entries before a defined one are written as placeholders
					while(emptyWftStrings-- > 0)
						builder.append('.').append("<unknown>");
					builder.append('.').append(aWft);
				}
				else
					emptyWftStrings++;
			}
		}
		return builder.toString();
	}
}
