/*
 * Identifies a subject by its X.509 certificate chain instead of a string key. It holds the array
 * it is given and returns that same array, and it renders the chain's subjects and issuers for
 * diagnostics.
 */
package internal.osp.oidp.service.security.x509;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.service.source.data.ObjectIdentifier;

import java.security.cert.X509Certificate;

public class X509ObjectIdentifier implements ObjectIdentifier {

  private final X509Certificate[] m_certs;
  
  public X509ObjectIdentifier(X509Certificate[] certs) {
    m_certs = certs;
    
  }

  @Override
  public boolean hasStringIdentifier() {
    // Always false, so callers that branch on string identifiers must read the chain through
    // getCerts.
    return false;  
  }
  
  public X509Certificate[] getCerts() {
    return m_certs;
    
  }

  @Override
  public StringBuilder buildString(StringBuilder sb, int indent) {
    StringUtil.toStringSimpleClass(sb, this, indent);
    
    StringUtil.label(sb, "Certificate chain", indent + 1);
    
    // Each later certificate is indented one level deeper. The first goes at indent+2 under the
    // label at indent+1, the second at indent+3, and so on, so the chain shows as a nested list.
    int i = 2;
    for(X509Certificate cert: getCerts()) {
      StringUtil.toString(sb, "Subject"  , cert.getSubjectX500Principal().getName(), indent + i);
      StringUtil.toString(sb, "Issuer", cert.getIssuerX500Principal().getName(), indent + i);
      
      i++;
    }
    
    return sb;
    
  }
  
  @Override
  public final String toString() {
    return buildString(new StringBuilder(), 0).toString();
    
  }

}
