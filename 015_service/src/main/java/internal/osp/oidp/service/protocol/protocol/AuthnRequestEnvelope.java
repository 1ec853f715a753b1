/*
 * Wraps a protocol-specific AuthnRequest together with a proxied flag and the local provider
 * interface ID, so the request can be written to XML and rebuilt from it in two forms: a legacy
 * "AuthnRequest" element with long attribute names and a concise "ae" element with short ones.
 * When writing, the envelope sets its own attributes and then has the payload serialize itself
 * into the same element. When reading, the type attribute selects a trusted provider protocol from
 * the service, an HTTP interface is chosen, and that protocol parses the payload. Payload parse
 * failures are recorded as construction errors rather than thrown.
 */
package internal.osp.oidp.service.protocol.protocol;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.util.XmlConciseUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.ProtocolDescriptor;
import internal.osp.oidp.service.protocol.TrustedProviderProtocol;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.xml.HasToXmlConcise;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Generic envelope for an authentication request.
 */
public class AuthnRequestEnvelope
  extends XMLBase
  implements HasToXmlConcise
{
  /**
   * Construction time values.
   */
  private final boolean m_proxied;
  /**
   * May be null after parsing from XML if the protocol could not build a payload; the failure is
   * then kept in the construction messages.
   */
  private final AuthnRequest m_payload;
  /**
   * Written to and read from the "pid" attribute in both XML forms, and used on parse to choose
   * the HTTP interface the payload is bound to.
   */
  private final String m_providerInterfaceId;

  /**
   * Construction
   */
  public AuthnRequestEnvelope(
    AuthnRequest payload,
    boolean proxied
  )
  {
    super( LEGACY_TAG_NAME, Namespace.NULL );

    m_payload = payload;
    m_proxied = proxied;
    // The payload must be non-null and have a provider interface here, because its ID is read
    // eagerly and stored for serialization.
    m_providerInterfaceId = getPayload().getMeProvider().getProviderInterface().getId();
  }

  private AuthnRequestEnvelope(
    final NIDPAuthenticationService service,
    final Element element,
    final Properties securityProperties
  )
  {
    super( element );

    // A missing "proxied" attribute reads as false, the same default that createElement writes
    // with.
    m_proxied = XMLUtil.getBooleanAttributeNS( element, Namespace.NULL, LEGACY_ATTR_PROXIED, false );
    m_providerInterfaceId = XMLUtil.getAttributeNS( element, Namespace.NULL, ATTR_PROVIDER_INTERFACE_ID );

    final String type = XMLUtil.getAttributeNS( element, Namespace.NULL, LEGACY_ATTR_TYPE );
    final ProtocolDescriptor descriptor = service.getDescriptor( type );
    // The instanceof test also rejects a null descriptor, so an unknown or missing type attribute
    // ends in the IllegalStateException below.
    if( descriptor instanceof TrustedProviderProtocol ) {
      // Parse the interface we're being received into.
      CFGOHTTPInterface intf = null;
      // Interface choice: if "pid" is set and matches one of the descriptor's HTTP interfaces,
      // that one is used; if it is missing or matches none, the first interface is used instead.
      if( StringUtil.isDefined( getProviderInterfaceId() )) {
        intf = (CFGOHTTPInterface) CollectionUtil.findById( getProviderInterfaceId(), descriptor.getHTTPInterfaces() );
      }
      if( intf == null ) {
        // No interface information provided or no interface with that ID exists.
        intf = (CFGOHTTPInterface) CollectionUtil.getFirst( descriptor.getHTTPInterfaces() );
      }

      // A proxied request is bound to this server's IDP-side representation; otherwise it is bound
      // to the SP-side one.
      final MeProvider meProvider = isProxied() ? ((TrustedProviderProtocol)descriptor).getMeIDP(intf) : ((TrustedProviderProtocol)descriptor).getMeSP(intf);
      AuthnRequest payload = null;
      try {
        // The whole envelope element, not a child, goes to the protocol parser, since
        // createElement writes the payload directly into this element.
        payload = ((TrustedProviderProtocol)descriptor).getAuthnRequest( element, meProvider, isProxied(), securityProperties );

      } catch( Exception e ) {
        StackUtil.logThrowable( "Error parsing AuthnRequest payload", e, service.getLogging() );
        getConstructionMessages().addConstructionError( "Error parsing AuthnRequest payload", e );
      }
      // Covers both a parser that threw and one that returned null, so either case leaves a
      // construction error.
      if( payload == null ) {
        getConstructionMessages().addConstructionError( "No AuthnRequest payload" );
      }
      m_payload = payload;

    } else {
      throw new IllegalStateException( "AuthnRequest type '" + type + "' does not map to an available trusted provider protocol." );
    }
  }

  /**
   * Mirrors the legacy constructor but reads the short attribute names, calls the protocol's
   * concise parser, and takes security properties from the service rather than from the caller.
   */
  private AuthnRequestEnvelope(
    final NIDPAuthenticationService service,
    final Element element
  )
  {
    super( element );

    m_proxied = XmlConciseUtil.getBooleanAttributeNS( element, Namespace.NULL, ATTR_PROXIED, false );
    m_providerInterfaceId = XmlConciseUtil.getAttributeNS( element, Namespace.NULL, ATTR_PROVIDER_INTERFACE_ID );

    final String type = XmlConciseUtil.getAttributeNS( element, Namespace.NULL, ATTR_TYPE );
    final ProtocolDescriptor descriptor = service.getDescriptor( type );
    if( descriptor instanceof TrustedProviderProtocol ) {
      // Parse the interface we're being received into.
      CFGOHTTPInterface intf = null;
      if( StringUtil.isDefined( getProviderInterfaceId() )) {
        intf = (CFGOHTTPInterface) CollectionUtil.findById( getProviderInterfaceId(), descriptor.getHTTPInterfaces() );
      }
      if( intf == null ) {
        intf = (CFGOHTTPInterface) CollectionUtil.getFirst( descriptor.getHTTPInterfaces() );
      }

      final MeProvider meProvider = isProxied() ? ((TrustedProviderProtocol)descriptor).getMeIDP(intf) : ((TrustedProviderProtocol)descriptor).getMeSP(intf);
      AuthnRequest payload = null;
      try {
        payload = ((TrustedProviderProtocol)descriptor).getAuthnRequestConcise( element, meProvider, isProxied(), service.getSecurityProperties() );

      } catch( Exception e ) {
        StackUtil.logThrowable( "Error parsing AuthnRequest payload", e, service.getLogging() );
        getConstructionMessages().addConstructionError( "Error parsing AuthnRequest payload", e );
      }
      if( payload == null ) {
        getConstructionMessages().addConstructionError( "No AuthnRequest payload" );
      }
      m_payload = payload;

    } else {
      throw new IllegalStateException( "AuthnRequest type '" + type + "' does not map to an available trusted provider protocol." );
    }
  }

  /**
   * Get the type of the enclosed payload (null if no payload).
   */
  public String getType()
  {
    // Returns null when parsing left no payload.
    return getPayload() != null ? getPayload().getProtocolId() : null;
  }

  /**
   * Gets whether the request was proxied.
   */
  public boolean isProxied()
  {
    return m_proxied;
  }

  /**
   * Gets the provider interface identifier used to send the original request.
   */
  public String getProviderInterfaceId()
  {
    return m_providerInterfaceId;
  }

  /**
   * Get the underlying payload object.
   */
  public AuthnRequest getPayload()
  {
    return m_payload;
  }

  @Override
  public Element append(
    Node parent
  )
  {
    return super.append( parent );
  }

  /**
   * Protocol elements.
   */
  private static final String LEGACY_TAG_NAME = "AuthnRequest";
  /**
   * Short names for the concise form; the LEGACY_ names are used by createElement, the factory and
   * the legacy constructor.
   */
  private static final String TAG_NAME = "ae"; // Authn envelope
  private static final String LEGACY_ATTR_TYPE = "type";
  private static final String ATTR_TYPE = "at"; // type
  private static final String LEGACY_ATTR_PROXIED = "proxied";
  private static final String ATTR_PROXIED = "ap"; // proxied
  private static final String ATTR_PROVIDER_INTERFACE_ID = "pid"; // provider interface identifier

  /**
   * The factory matches only the legacy tag name, and every element it receives goes through the
   * legacy constructor with the captured service and security properties.
   */
  public static XMLBaseFactory<AuthnRequestEnvelope> getFactory(
      final NIDPAuthenticationService service,
      final Properties securityProperties
  )
  {
    return new XMLBaseFactoryImpl<AuthnRequestEnvelope>( Namespace.NULL, LEGACY_TAG_NAME ) {
      @Override
      public AuthnRequestEnvelope newInstance(
          Element element
      )
      {
        return new AuthnRequestEnvelope( service, element, securityProperties );
      }
    };
  }

  @Override
  public Element createElement(
    Document document
  )
  {
    Element e = super.createElement( document );
    XMLUtil.setAttributeNS( e, Namespace.NULL, LEGACY_ATTR_TYPE, getType() );
    // The trailing false is passed as the default for this attribute, matching the default the
    // legacy constructor reads with.
    XMLUtil.setAttributeNS( e, Namespace.NULL, LEGACY_ATTR_PROXIED, isProxied(), false );
    XMLUtil.setAttributeNS( e, Namespace.NULL, ATTR_PROVIDER_INTERFACE_ID, getProviderInterfaceId() );
    // The payload appends its own content beneath the envelope element after the envelope
    // attributes are set.
    getPayload().toXML( e );
    return e;
  }

  @Override
  public Element toXmlConcise(
      final Element parent
  )
      throws CoreException, XmlTransformException
  {
    // Unlike createElement, this appends a new "ae" child to the given parent and returns that
    // child.
    final Element e = XmlConciseUtil.appendChildNS( parent, Namespace.NULL, TAG_NAME );
    XmlConciseUtil.setAttributeNS( e, Namespace.NULL, ATTR_TYPE, getType() );
    XmlConciseUtil.setAttributeNS( e, Namespace.NULL, ATTR_PROXIED, isProxied(), false );
    XmlConciseUtil.setAttributeNS( e, Namespace.NULL, ATTR_PROVIDER_INTERFACE_ID, getProviderInterfaceId() );
    getPayload().toXmlConcise( e );
    return e;
  }

  public static Collection<? extends AuthnRequestEnvelope> fromXmlConciseMultiple(
      final NIDPAuthenticationService service,
      final Element parent
  )
  {
    // Only direct "ae" children of the parent are read; none gives an immutable empty list.
    final Collection<Element> elements = XMLUtil.getChildElementsNS( parent, Namespace.NULL, TAG_NAME );
    if( CollectionUtil.isEmpty( elements )) {
      return Collections.emptyList();
    }

    final Collection<AuthnRequestEnvelope> envelopes = new ArrayList<>( elements.size() );
    for( final Element child : elements ) {
      // Each child is parsed on its own, but a type with no trusted provider protocol throws
      // IllegalStateException and stops the whole loop.
      envelopes.add( new AuthnRequestEnvelope( service, child ));
    }
    return envelopes;
  }

  /**
   * Print out the payload (for diagnostic purposes only)
   */
  @Override
  public StringBuilder buildString(
    StringBuilder ret,
    int parentDepth
  )
  {
    // Envelope fields and the payload are nested one level below the parent depth so they print as
    // children of this object.
    ret = super.buildString( ret, parentDepth );
    StringUtil.toString( ret, "Type", getType(), parentDepth + 1 );
    StringUtil.toString( ret, "Proxied", Boolean.valueOf( isProxied() ), parentDepth + 1 );
    StringUtil.toString( ret, "Local provider interface identifier", getProviderInterfaceId(), parentDepth + 1 );
    StringUtil.toString( ret, getPayload(), parentDepth + 1 );
    return ret;
  }
}
