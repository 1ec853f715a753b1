/*
 * Adapts an authentication service and an X.509 check configuration to X509Env. It stores only
 * those two objects. Resource resolution and logging are passed to the service, while keys,
 * passwords and the CRL cache id come from the service's tenant at each call.
 */
package internal.osp.oidp.service.security.x509;

import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.i18n.resources.ResDesc;
import internal.osp.framework.OSPKeys;
import internal.osp.framework.configuration.PasswordLoader;
import internal.osp.framework.logging.OSPServiceLogger;
import internal.osp.oidp.configuration.auth.X509CertificateCheckConfig;
import internal.osp.oidp.service.NIDPAuthenticationService;

class X509ServiceEnv implements X509Env {
  
  private final NIDPAuthenticationService m_service;
  private final X509CertificateCheckConfig m_config;
  
  X509ServiceEnv(NIDPAuthenticationService service, X509CertificateCheckConfig config) {
    m_service = service;
    m_config = config;
    
  }
  
  protected NIDPAuthenticationService getService() {
    return m_service;
    
  }

  @Override
  public ResDesc resolve(String id) {
    // Resource ids resolve exactly as they would against the service.
    return getService().resolve(id);
    
  }

  @Override
  public OSPServiceLogger getLogger() {
    return getService().getLogging();
    
  }

  @Override
  public KeyLibrary getKeyLibrary() {
    return getService().getTenant().getKeyLibrary();
    
  }

  @Override
  public OSPKeys getOSPKeys() {
    return getService().getTenant().getKeys();
    
  }

  @Override
  public String getCRLCacheId() {
    // The tenant id serves as the CRL cache id, so every env built for the same tenant reports the
    // same cache id.
    return getService().getTenant().getId();
    
  }

  @Override
  public X509CertificateCheckConfig getConfig() {
    // Returns the configuration given at construction, not one read from the service.
    return m_config;
    
  }

  @Override
  public PasswordLoader getPasswordLoader() {
    return getService().getTenant().getPasswordLoader();
    
  }
 
}
