package internal.osp.framework.system;

import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;

import java.security.cert.Certificate;

/**
 * Handler that retrieves the system's TLS client certificate by default
 * but has scope set to "Tenant" which overrides and retrieves the tenant's certificate instead.
 */
public abstract class TlsClientCertHandlerBase extends CertHandlerBase
{
	/**
	 * Constructor
	 * @param description Command description
	 */
	protected TlsClientCertHandlerBase(String description)
	{
		// Fixes the endpoint identity used for the TLS client certificate command.
		super("tls", "tlsClientCertificate", "TlsClientCert", description);
	}

	@Override
	protected Certificate[] getSystemChain()
	{
		return OSPContext.getOSPContext().getTrust().getTlsClientCertChain();
	}

	@Override
	protected Certificate[] getTenantChain()
	{
		// Tenant scope reads from the tenant bound to the current request thread, so it relies on
		// a tenant being set for the request.
		return OSPRequestContext.getThreadLocal().getTenant().getKeys().getTlsClientCertChain();
	}
}
