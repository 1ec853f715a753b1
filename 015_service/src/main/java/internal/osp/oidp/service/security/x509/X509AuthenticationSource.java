/*
 * Turns an X.509 certificate chain into an authenticated principal for the identity service.
 * getPrincipal finds the chain in one of two places: session transient data keyed by the
 * identifier's string, or an X509ObjectIdentifier that carries the chain itself. It then reads
 * native attributes for that chain through the configured X509Source and wraps the result in an
 * X509Principal. The principal encoding methods all return null, so a principal from this source
 * is never serialized or restored through them.
 */
package internal.osp.oidp.service.security.x509;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.configuration.authsource.x509.CFGX509AuthenticationSource;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributesUtil;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;
import internal.osp.oidp.service.source.AuthenticationSourceBase;
import internal.osp.oidp.service.source.data.DataObject;
import internal.osp.oidp.service.source.data.ObjectIdentifier;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class X509AuthenticationSource extends AuthenticationSourceBase<CFGX509AuthenticationSource, X509Source> {

  public X509AuthenticationSource(NIDPAuthenticationService service, CFGX509AuthenticationSource source) throws CoreException {
    super(service, source, Collections.singleton(X509Source.class), X509Source.getNativeAttrNames());

  }

  public boolean isDefault() {

    return getConfig().isDefault();

  }

  @Override
  public NIDPPrincipal getPrincipal(NIDPSession session, ObjectIdentifier ooid) throws CoreExceptionWithOutcome {
    // Stays null when neither lookup finds a chain, and then the method returns null instead of a
    // principal.
    X509Certificate[] certs = null;
    
    if(ooid != null && ooid.hasStringIdentifier()) {
      // The session data is fetched for the current thread's request, so this lookup only works
      // while a request is bound to the calling thread.
      NIDPSessionData sd = session.getData(OSPRequestContext.getThreadLocal().getRequest());
       
      try {
        // A value stored under this key that is not an X509Certificate[] raises
        // ClassCastException, which is reported as a service error.
        certs = sd.getTransientData(ooid.getStringIdentifier(), X509Certificate[].class);
      }
      catch(ClassCastException e) {
        throw new CoreExceptionWithOutcome("Invalid data for principal identifier", XdasOutcome.XDAS_OUT_SERVICE_ERROR, e);
      }
    }
    // Used only as a fallback, so a chain found in session data takes precedence over one carried
    // by the identifier.
    if(certs == null && ooid instanceof X509ObjectIdentifier) {   
      X509ObjectIdentifier xooid = (X509ObjectIdentifier)ooid;
       
      certs = xooid.getCerts();
    }
    
    if(certs != null) {
      try {
        Collection attrsRequested = AttributesUtil.getNativeSearchReadAttrs(this);
        // The chain is wrapped in a fresh identifier, so the source sees the same shape whichever
        // way the chain was found.
        DataObject nativeAttrs = getSource().getAttributes(null, new X509ObjectIdentifier(certs), attrsRequested);
        String cn = CollectionUtil.getFirst(nativeAttrs.getAttributes().get("serialNumber"));
        
        // If the attribute is missing or blank, the first certificate's serial number is used in
        // hex, so serial 255 gives "ff". This assumes the chain has at least one element.
        if(!StringUtil.isDefined(cn)) {
          cn = certs[0].getSerialNumber().toString(16);
        }
        NIDPPrincipal p = new X509Principal(getService(), getId(), cn, certs);
        String friendlyName = CollectionUtil.getFirst(nativeAttrs.getAttributes().get("subjectName"));
        
        // May set a null user name when the source returns no subjectName.
        p.setUserName(friendlyName);
        p.getAttributeSource().addAttributes(AttributesUtil.toAttributeSourceValues(nativeAttrs, this, getSource(), getSchema()));
        
        return p;
      }
      catch(CoreException e) {
        throw new CoreExceptionWithOutcome("Error processing X509 certificates", XdasOutcome.XDAS_OUT_FAILURE, e); 
      }
     
    }
    else {
      return null;
    }
    
  }
  
  @Override  
  public byte[] toPrincipalEncoding(NIDPSession session, NIDPPrincipal principal) throws CoreExceptionWithOutcome {
    return null;
    
  }
  
  @Override
  public NIDPPrincipal fromPrincipalEncoding(NIDPSession session, byte enc[]) throws CoreExceptionWithOutcome {
    return null;
    
  }

  @Override
  public Map<String, String> fromPrincipalEncoding(byte enc[]) throws CoreExceptionWithOutcome {
    return null; 
  }
  
  @Override
  public Collection<? extends String> toStringPrincipalEncoding(byte[] enc) throws CoreExceptionWithOutcome {
    return null;
    
  }
  
}
