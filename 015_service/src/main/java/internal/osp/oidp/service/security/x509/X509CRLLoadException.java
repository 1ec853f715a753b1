/*
 * Reports a failed CRL download for a given URL. It also records whether the innermost cause looks
 * like a transient network problem, which callers can read through isLikelyTransient.
 */
package internal.osp.oidp.service.security.x509;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;
import internal.atlaslite.jcce.util.HttpUtil;

/**
 * Indicates an error has occurred loading a CRL.
 */
@SuppressWarnings("serial")
public class X509CRLLoadException extends CoreException {
  
  private final boolean m_transient;

  public X509CRLLoadException(String url, Throwable ex) {
    super(new LoggableMessageBuilder("Error when attempting to load X.509 CRL from " + url, true).build(), ex);
    
    // Walk to the root cause
    for(; ex != null && ex.getCause() != null; ex = ex.getCause())
      ;
       
    // The transient check sees only the deepest cause, not any wrapper exception.
    m_transient = HttpUtil.isLikelyTransient(ex);
    
  }

  public boolean isLikelyTransient() {
    return m_transient;
    
  }
  
}
