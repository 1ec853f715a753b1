/*
 * Gives the X.509 checking code access to logging, keys, passwords, the check configuration and a
 * CRL cache id, without tying it to the service classes.
 */
package internal.osp.oidp.service.security.x509;

import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.osp.framework.OSPKeys;
import internal.osp.framework.configuration.PasswordLoader;
import internal.osp.framework.logging.OSPServiceLogger;
import internal.osp.oidp.configuration.auth.X509CertificateCheckConfig;

public interface X509Env extends IResourceKeyResolver {
  
  public OSPServiceLogger getLogger();
  public KeyLibrary getKeyLibrary();
  public OSPKeys getOSPKeys();
  /**
   * Key under which loaded CRLs are cached. X509ServiceEnv supplies the tenant id here.
   */
  public String getCRLCacheId();
  public X509CertificateCheckConfig getConfig();
  public PasswordLoader getPasswordLoader();

}
