/*
 * Holds the authentication context that a SAML assertion reports: a statement URI and the
 * authentication-method reference from its statement. Class-type questions are answered by having
 * the SAML protocol descriptor, fetched from the service on every call, map the stored reference
 * to native AuthClassType values. No authenticating providers are listed, and both XML methods
 * leave the given element unchanged.
 */
package internal.osp.oidp.service.saml.core.authentication;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthnContext;
import internal.osp.oidp.service.saml.SAMLProtocol;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Element;

public class SAMLAuthnContext
  implements AuthnContext {

  private String m_URI=null;
  private String m_ClassRef=null;
  private NIDPAuthenticationService m_Service;

  public SAMLAuthnContext(NIDPAuthenticationService service) {
    m_Service = service;
  }

  @Override
  public String getStatementURI() {
    return m_URI;
  }

  @Override
  public void setStatementURI(String uri) {
    m_URI = uri;
  }

  @Override
  public AuthClassType getAuthClassType() {
    // When the reference maps to several classes, only the first one is returned.
    return (AuthClassType) CollectionUtil.getFirst(((SAMLProtocol)m_Service.getDescriptor(SAMLProtocol.getProtocolId())).getNativeClasses(getProtocolAuthClassType()));
  }

  @Override
  public String getProtocolAuthClassType() {
    return m_ClassRef;
  }

  @Override
  public boolean isAuthClassType(AuthClassType authClassType) {
    // True when the given class is any of the classes mapped from the reference, not only the
    // first.
    return
      CollectionUtil.isObjectIn(
          authClassType,
          ((SAMLProtocol)m_Service.getDescriptor(SAMLProtocol.getProtocolId())).getNativeClasses(getProtocolAuthClassType()));
  }

  public void setProtocolAuthClassType(String ref) {
    m_ClassRef = ref;
  }

  @Override
  public boolean isProtocolAuthClassType(String authClassType) {
    // A null stored reference never matches, even when the argument is also null.
    return (getProtocolAuthClassType() != null) && StringUtil.areReferencesEqual(getProtocolAuthClassType(), authClassType);
  }

  @Override
  public Collection<? extends String> getAuthenticatingProviders() {
    return Collections.emptyList();
  }

  public NIDPAuthenticationService getService() {
    return m_Service;
  }

  @Override
  public void toXML(Element thisEl) {
  }

  @Override
  public Element toXmlConcise(Element thisEl) throws CoreException, XmlTransformException {
    return thisEl;
  }

  @Override
  public StringBuilder buildString(StringBuilder sb, int indent) {
    // The URI is written two indent steps in and the class reference one step in.
    StringUtil.toStringSimpleClass(sb, this, indent);
    StringUtil.toString(sb, "URI", getStatementURI(), indent+2);
    StringUtil.toString(sb, "Class Ref", getProtocolAuthClassType(), indent+1);
    return sb;
  }

  public final String toString(int indent) {
    // Starts with a 128-character buffer and lets buildString fill it.
    return buildString(new StringBuilder(128), indent).toString();
  }
}
