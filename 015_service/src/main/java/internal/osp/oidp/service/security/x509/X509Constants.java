/*
 * Holds the names of the directory attributes that carry certificate and authority revocation
 * lists.
 */
package internal.osp.oidp.service.security.x509;

public class X509Constants {
  
  public static final String ATTR_CERT_REVOK_LIST = "certificateRevocationList";
  public static final String ATTR_AUTH_REVOK_LIST = "authorityRevocationList";
  

}
