package internal.osp.framework.system;

/**
 * Handler that retrieves the system's TLS Client certificate.
 */
class SystemTlsClientCertHandler extends TlsClientCertHandlerBase
{
	/** A string describing this end point.
	 */
	static final String SYSTEM_TLS_CLIENT_CERT_DESC =
		"Get the system TLS client authentication certificate in one of "
			+ "several forms.";

	/**
	 * Constructor
	 */
	SystemTlsClientCertHandler()
	{
		// Certificate selection between system and tenant scope is done by the base class.
		super(SYSTEM_TLS_CLIENT_CERT_DESC);
	}
}
