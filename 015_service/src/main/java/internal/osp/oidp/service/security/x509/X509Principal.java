/*
 * A principal backed by an X.509 certificate chain. It is created either with the chain or from an
 * XML element, and in the second case no chain is present. The chain is needed only to rebuild an
 * object identifier, so element-restored instances keep their id and attributes but cannot supply
 * one.
 */
package internal.osp.oidp.service.security.x509;

import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.source.data.ObjectIdentifier;

import java.security.cert.X509Certificate;

import org.w3c.dom.Element;

public class X509Principal extends NIDPPrincipal {

  private static final QName QNAME = new QName("x509pr", Namespace.NULL);
  
  private final X509Certificate[] m_certs;

  public X509Principal(NIDPAuthenticationService service, String id, String uid, X509Certificate[] certs) {
    super(service, id, uid);
    
    m_certs = certs;
 
  }
  
  /**
   * Element-restored principals keep a null chain, so getObjectIdentifier fails on them.
   */
  public X509Principal(NIDPAuthenticationService service, Element element) {
    super(service, element);
    
    //Certificates are not restored from the element
    m_certs = null;
    
  }
  
  public X509Principal(NIDPAuthenticationService service, Element element, boolean concise) {
    super(service, element, concise);
    
    //Certificates are not restored from the element
    m_certs = null;
    
  }
  
  protected X509Certificate[] getCerts() {
    return m_certs;
    
  }
  @SuppressWarnings("deprecation")
  @Override
  @Deprecated
  protected QName getDefaultElementName() {
    return QNAME;
    
  }

  @Override
  public boolean update(NIDPPrincipal principal) {
    // Always reports no change, whatever principal is passed in.
    return false;
      
  }

  @Override
  public String getUniqueIdentifier() {
    return getGuid();
    
  }
  
  /**
   * Throws instead of returning null, so callers learn right away that the principal came from an
   * element rather than from certificates.
   */
  @Override
  public ObjectIdentifier getObjectIdentifier() {
    if(getCerts() == null) {
      throw new IllegalStateException("Unable to create X.509 object identifier because X.509 cert chain is not available.");
    }
    else {
      return new X509ObjectIdentifier(getCerts());
    }
  
  }
  
}
