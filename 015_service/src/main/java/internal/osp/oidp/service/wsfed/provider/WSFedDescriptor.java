/*
 * Base for WS-Federation role metadata that keeps a trimmed passive requestor endpoint and an
 * optional signing key descriptor, and maps both to and from a RoleDescriptor element. Descriptors
 * are built in one of two ways: from a PID and endpoint, with a signing key taken from the tenant
 * key library or supplied ready-made, or by parsing an element whose KeyDescriptor and
 * PassiveRequestorEndpoint children are read through their factories. createElement, validate and
 * buildString all read the same two fields, so they reflect whatever the constructors or setters
 * last stored.
 */
package internal.osp.oidp.service.wsfed.provider;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.common.crypto.KeyUse;
import internal.osp.framework.OSPKeys;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.metadata.Descriptor;
import internal.osp.oidp.service.saml2.provider.metadata.SAML2MetadataConstants;
import internal.osp.oidp.service.wsfed.metadata.PassiveRequestorEndpoint;
import internal.osp.oidp.service.wsfed.metadata.WSFedMetadataConstants;

import java.security.cert.X509Certificate;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class WSFedDescriptor
  extends Descriptor
{
  private static final String ATTR_PROTOCOL_SUPPORTED_ENUMERATION =
      "protocolSupportEnumeration";

  private static final String ATTR_ID = "ID";
  private String m_Endpoint;
  private WSFedKeyDescriptor m_Signing;

  /**
   * Looks up the tenant signing certificate by alias. When none exists, no signing descriptor is
   * set and getCertificate later returns null.
   */
  protected WSFedDescriptor(OSPKeys ospKeys, String pid,
      String endpoint, NIDPAuthenticationService service,
      Properties fedProperties) {

    this(pid, endpoint, service, fedProperties);

    X509Certificate cert = (X509Certificate)ospKeys.getTenant()
        .getKeyLibrary()
        .getCertificate("internal.osp.framework.signing-cert");

    if (cert != null) {
      setSigning(new WSFedKeyDescriptor(cert, KeyUse.SIGNING));
    }
  }

  protected WSFedDescriptor(WSFedKeyDescriptor descriptor, String pid,
      String endpoint, NIDPAuthenticationService service,
      Properties fedProperties) {

    this(pid, endpoint, service, fedProperties);

    setSigning(descriptor);
  }

  /**
   * The other building constructors delegate here first, so the PID and endpoint are in place
   * before a signing key is attached.
   */
  protected WSFedDescriptor(String pid, String endpoint,
      NIDPAuthenticationService service, Properties fedProperties) {

    super("RoleDescriptor", SAML2MetadataConstants.SAML2_NS_MD, service, fedProperties);

    setPID(pid);
    setEndpoint(endpoint);
  }

  /**
   * The provider ID comes from the caller rather than the element. If no PassiveRequestorEndpoint
   * child is found, the endpoint ends up null through the overload below.
   */
  protected WSFedDescriptor(Element element, String providerId,
      NIDPAuthenticationService service, Properties fedProperties) {

    super(element, service, fedProperties);

    setProviderID(providerId);

    setSigning(newInstance(element, WSFedKeyDescriptor.getFactory()));
    setEndpoint(newInstance(element, PassiveRequestorEndpoint.getFactory()));
  }

  @Override
  protected String getIDAttributeName() {
    return ATTR_ID;
  }

  public String getEndpoint() {
    return m_Endpoint;
  }

  private void setEndpoint(String endpoint) {
    m_Endpoint = endpoint;
    if (null != m_Endpoint) {
      m_Endpoint = m_Endpoint.trim();
    }
  }

  protected void setEndpoint(PassiveRequestorEndpoint endpoint) {
    setEndpoint(endpoint != null ? endpoint.getAddress() : null);
  }

  protected WSFedKeyDescriptor getSigning() {
    return m_Signing;
  }

  protected void setSigning(WSFedKeyDescriptor signing) {
    m_Signing = signing;
  }

  /**
   * Null-safe shortcut that gives the signing key's certificate, or null when no signing
   * descriptor is set.
   */
  public X509Certificate getCertificate() {
    if (m_Signing == null) 
      return null;
    return m_Signing.getCertificate();
  }

  public WSFedKeyDescriptor getSigningDescriptor() {
    return m_Signing;
  }
  /**
   * Checks run inside a context pushed for this descriptor, which try-with-resources closes even
   * if a check throws. Base checks run before the signing descriptor is validated.
   */
  @Override
  public void validate(ValidationMessages messages) {
    try (ValidationMessages validation = messages.pushContext(this))
    {
      super.validate(validation);
      validate(validation, getSigning());
    }
  }

  /**
   * Marks protocol support with the WS-Federation namespace URI and declares the xsi and
   * WS-Federation namespaces that the subclasses' xsi:type values rely on. It then appends the
   * signing key, and adds a PassiveRequestorEndpoint child only when the endpoint is non-empty.
   */
  @Override
  public Element createElement(Document document) {
    Element element = super.createElement(document);
    
    XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PROTOCOL_SUPPORTED_ENUMERATION,
                                                    WSFedMetadataConstants.WSFED_NS.getURI().getValue());

    XMLUtil.declareNamespace(element, XSI_NS);
    XMLUtil.declareNamespace(element, WSFedMetadataConstants.WSFED_NS);

    append(element, getSigning());

    if (StringUtil.isDefined(getEndpoint())) {
      append(element, new PassiveRequestorEndpoint(getEndpoint()));
    }

    return element;
  }

  /**
   * Writes the endpoint and either the signing descriptor or a note that no signing cert exists,
   * one level deeper than the base output.
   */
  @Override
  public StringBuilder buildString(StringBuilder sb, int level) {
    sb = super.buildString(sb, level);
    
    StringUtil.toString(sb, "Endpoint", getEndpoint(), level + 1);
    
    if (getSigning() != null) {
      StringUtil.toString(sb, getSigning(), level + 1);
    }
    else {
      StringUtil.message(sb, "Signing cert is not available.", level + 1);
    }
    
    return sb;
  }
}
