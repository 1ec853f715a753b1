/*
 * Tenant endpoint for the TLS client certificate, passing only its description to the shared base
 * handler.
 */
package internal.osp.framework.system.tenant;

import internal.osp.framework.system.TlsClientCertHandlerBase;

public class TenantTlsClientCertHandler
extends TlsClientCertHandlerBase
{
    TenantTlsClientCertHandler()
    {
        super(TENANT_TLS_CLIENT_CERT_DESC);
        return;
    }

    static final String TENANT_TLS_CLIENT_CERT_DESC =
        "Get the tenant TLS client authentication certificate in one of several forms.";
}
