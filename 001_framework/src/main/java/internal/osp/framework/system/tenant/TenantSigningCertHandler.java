/*
 * Serves the tenant signing certificate chain through CertHandlerBase, which receives the endpoint
 * name, field, event name and description. Only the tenant chain is supplied, read from the tenant
 * key library under a fixed alias; the system chain is null.
 */
package internal.osp.framework.system.tenant;

import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.system.CertHandlerBase;

import java.security.cert.Certificate;

/**
 * Get the Tenant Signing Cert Chain object
 */

public class TenantSigningCertHandler extends CertHandlerBase
{

  private static final String TENANT_SIGNING_CERT_DESC = "Get the tenant signing public key certificate chain in one of several forms.";

  public TenantSigningCertHandler()
  {
    super("signing", "signingCertificate", "SigningCert", TENANT_SIGNING_CERT_DESC);
  }

  @Override
  protected Certificate[] getSystemChain()
  {
    // Not implemented for tenants
    return null;
  }

  @Override
  protected Certificate[] getTenantChain()
  {
    return OSPRequestContext.getThreadLocal().getTenant().getKeyLibrary().getCertificateChain("internal.osp.framework.signing-cert-chain");
  }

}
