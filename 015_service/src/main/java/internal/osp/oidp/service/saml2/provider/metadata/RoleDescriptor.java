/*
 * Holds the metadata of one SAML role: base and SOAP base URL factories, the supported protocol
 * URIs, an error URL, TLS host names taken from https endpoints, and a list of key descriptors.
 * Instances are built either from the tenant's configured certificates or by parsing a role
 * element, and createElement writes the same data back as XML. Signature checking goes through
 * getSignatureKey, which matches the certificate, digest, issuer and serial, or SKI from an XML
 * KeyInfo against the signing key descriptors. The digest, issuer-serial and SKI lookups use maps
 * that are built lazily under m_keysLock. setKeyDescriptors drops those maps and bumps an epoch
 * counter, so callers can notice that the keys changed.
 */
package internal.osp.oidp.service.saml2.provider.metadata;

import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.UriConstructorFactory;
import internal.atlaslite.jcce.uri.UriConstructorFactoryImpl;
import internal.atlaslite.jcce.util.ByteUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlDSig;
import internal.osp.common.crypto.KeyUse;
import internal.osp.common.crypto.OSPKeyDescriptor;
import internal.osp.common.xml.w3c.HasSignaturePublicKey;
import internal.osp.common.xml.w3c.X509IssuerSerialKey;
import internal.osp.common.xml.w3c.XmlSecUtil;
import internal.osp.framework.OSPKeys;
import internal.osp.framework.OSPTenant;
import internal.osp.oidp.configuration.protocol.CFGProtocolEncryptableBase;
import internal.osp.oidp.configuration.protocol.saml2.SAML2PConstants;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.metadata.EntityMetadata;
import internal.osp.oidp.service.protocol.provider.metadata.KeyDescriptor;
import internal.osp.oidp.service.saml.core.protocol.SAMLPConstants;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.keys.content.x509.XMLX509Digest;
import org.apache.xml.security.keys.content.x509.XMLX509IssuerSerial;
import org.apache.xml.security.keys.keyresolver.KeyResolverException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class RoleDescriptor extends SAML2Descriptor
  implements EntityMetadata, HasSignaturePublicKey
  {
  /**
   * Guards m_keyDescriptors, the three lookup maps and m_keysEpoch; readers use lockForRead and
   * any change or lazy map build uses lockForWrite.
   */
  private final ReadWriteLock m_keysLock;
  private UriConstructorFactory m_baseUrlFactory;
  private UriConstructorFactory m_baseSoapUrlFactory;
  /**
   * Kept in insertion order, so lookups with no certificate given return the first descriptor of
   * the requested use.
   */
  private final Collection<SAML2KeyDescriptor> m_keyDescriptors;
  /**
   * Ordered with a case-insensitive comparator, so host names that differ only in letter case are
   * stored once.
   */
  private final Collection<String> m_tlsDomains;
  /**
   * Protocol URIs in the order given, as written to the space-separated protocolSupportEnumeration
   * attribute.
   */
  private final Collection<String> m_protocolSupportEnumeration;
  /**
   * A counter used to check if the key descriptors/certificates have
   * changed.
   */
  private int m_keysEpoch;
  /**
   * NOTE: Keys synchronized via m_keysLock.
   */
  private Map<String, Map<byte[], SAML2KeyDescriptor>> m_algToDigestMap;
  /**
   * NOTE: Keys synchronized via m_keysLock.
   */
  private Map<X509IssuerSerialKey, SAML2KeyDescriptor> m_issuerToDescMap;
  /**
   * NOTE: Keys synchronized via m_keysLock.
   */
  private Map<byte[], SAML2KeyDescriptor> m_skiToDescMap;
  /**
   * Value of the errorURL attribute; may be null when the element had none.
   */
  private String m_errorUrl;

  /**
   * Gathers the tenant's current signing certificate, the aged signing certificate when
   * oldSigningKey is set, and the encryption certificate; any alias with no certificate is
   * skipped, so the list may even be empty.
   */
  protected RoleDescriptor(OSPKeys keys,
    String baseUrl, String baseSoapUrl,
    Collection<? extends String> supportedProtocols,
    String localName, NIDPAuthenticationService nidp, Properties securityProperties,
    boolean oldSigningKey, CFGProtocolEncryptableBase.OmitEncryptionMethods omit)
    {
    this(keyDescriptorsFromKeys(keys, oldSigningKey),
      baseUrl, baseSoapUrl, supportedProtocols,
      localName, nidp, securityProperties, omit);
    }
  /**
   * Wraps a single key descriptor in a one-element list and delegates to the collection
   * constructor.
   */
  protected RoleDescriptor(OSPKeyDescriptor keyDescriptor,
    String baseUrl, String baseSoapUrl,
    Collection<? extends String> supportedProtocols,
    String localName, NIDPAuthenticationService nidp, Properties securityProperties,
    CFGProtocolEncryptableBase.OmitEncryptionMethods omit)
    {
    this(Collections.singletonList(keyDescriptor),
      baseUrl, baseSoapUrl, supportedProtocols,
      localName, nidp, securityProperties, omit);
    }
  /**
   * Builds a descriptor from the given key descriptors.
   */
  protected RoleDescriptor(Collection<? extends OSPKeyDescriptor> keyDescriptors,
    String baseUrl, String baseSoapUrl,
    Collection<? extends String> supportedProtocols,
    String localName, NIDPAuthenticationService nidp, Properties securityProperties,
    CFGProtocolEncryptableBase.OmitEncryptionMethods omit)
    {
    // The base class handles the element name, service and security properties before this class
    // sets up its own collections.
    super(localName, nidp, securityProperties);
    m_keysLock = new ReadWriteLock();
    m_keyDescriptors = new ArrayList<>();
    m_tlsDomains = new TreeSet<>(StringUtil.CASE_IGNORE_COMPARATOR);
    m_protocolSupportEnumeration = new ArrayList<>();
    // The base URL may be null, in which case setBaseUrl builds a factory with no base.
    setBaseUrl(baseUrl);
    // When no SOAP URL is defined, SOAP endpoints fall back to the ordinary base URL.
    setBaseSoapUrl(StringUtil.isDefined(baseSoapUrl)? baseSoapUrl: baseUrl);
    setSupportedProtocols(supportedProtocols);
    // Each key goes through setDescriptor, which wraps it in a SAML2KeyDescriptor with the omit
    // setting and the security properties and raises the epoch once per key.
    for (OSPKeyDescriptor keyDescriptor : keyDescriptors)
      setDescriptor(keyDescriptor, omit);
    }
  /**
   * Builds a descriptor by parsing the given role element.
   */
  protected RoleDescriptor(Element roleElement,
    NIDPAuthenticationService nidp, Properties securityProperties)
    {
    // Parsing path: base URLs are not part of the role element, so both factories are created
    // without a base.
    super(roleElement, nidp, securityProperties);
    m_keysLock = new ReadWriteLock();
    m_keyDescriptors = new ArrayList<>();
    m_tlsDomains = new TreeSet<>(StringUtil.CASE_IGNORE_COMPARATOR);
    m_protocolSupportEnumeration = new ArrayList<>();
    setBaseUrl(null);
    setBaseSoapUrl(null);
    // Key descriptors come from the role element's child elements, built through the
    // SAML2KeyDescriptor factory.
    setKeyDescriptors(newCollection(roleElement, (SAML2KeyDescriptor.getFactory())));
    // The attribute holds a space-separated list, so a value such as "uriA uriB" becomes two
    // supported protocols.
    setSupportedProtocols(
      StringUtil.fromSingleString(
        XMLUtil.getAttributeNS(roleElement, Namespace.NULL, "protocolSupportEnumeration"), " ")
    );
    setErrorUrl(XMLUtil.getAttributeNS(roleElement, Namespace.NULL, "errorURL"));
    }
  /**
   * Returns at most three descriptors: the current signing certificate, the optional aged one,
   * then the encryption one.
   */
  private static Collection<? extends OSPKeyDescriptor> keyDescriptorsFromKeys(OSPKeys keys, boolean oldSigningKey)
    {
    ArrayList<OSPKeyDescriptor> buf = new ArrayList<>(2);
    OSPTenant tenant = keys.getTenant();
    KeyLibrary library = tenant.getKeyLibrary();
    // Adding the current signing certificate first makes it the one getSigningDescriptor returns,
    // because that lookup picks the first SIGNING entry that has a certificate.
    addSigningCert(buf, library, "internal.osp.framework.signing-cert");
    if (oldSigningKey)
      addSigningCert(buf, library, "internal.osp.framework.signing-cert-aged");
    addEncryptionCert(buf, library, tenant, "internal.osp.framework.enc-cert");
    return buf;
    }
  private static void addSigningCert(Collection<OSPKeyDescriptor> coll,
    KeyLibrary library, String alias)
    {
    // The key library returns a generic certificate, which is cast to X509Certificate; a null
    // result means the alias is not present.
    X509Certificate cert = (X509Certificate)library.getCertificate(alias);
    if (cert != null)
      coll.add(new OSPKeyDescriptor(cert, KeyUse.SIGNING));
    }
  private static void addEncryptionCert(Collection<OSPKeyDescriptor> coll,
    KeyLibrary library, OSPTenant tenant, String alias)
    {
    X509Certificate cert = (X509Certificate)library.getCertificate(alias);
    if (cert != null)
      coll.add(new OSPKeyDescriptor(cert, KeyUse.ENCRYPTION));
    }
  protected ReadWriteLock getKeysLock()
    {
    return m_keysLock;
    }
  public UriConstructorFactory getBaseUrlFactory()
    {
    return m_baseUrlFactory;
    }
  public UriConstructorFactory getBaseSoapUrlFactory()
    {
    return m_baseSoapUrlFactory;
    }
  /**
   * A null URL yields a factory made with the no-argument constructor, and buildString still calls
   * newInstance on it.
   */
  protected void setBaseUrl(String url)
    {
    m_baseUrlFactory = (url != null)?
      new UriConstructorFactoryImpl(url): new UriConstructorFactoryImpl();
    }
  protected void setBaseSoapUrl(String url)
    {
    m_baseSoapUrlFactory = (url != null)?
      new UriConstructorFactoryImpl(url): new UriConstructorFactoryImpl();
    }
  public String getErrorUrl()
    {
    return this.m_errorUrl;
    }
  public void setErrorUrl(String errorUrl)
    {
    this.m_errorUrl = errorUrl;
    }
  public void setSupportedProtocols(Collection<? extends String> supportedProtocols)
    {
    // The stored list backs getSupportedProtocols, isVersion and the protocolSupportEnumeration
    // attribute.
    CollectionUtil.copy(m_protocolSupportEnumeration, supportedProtocols);
    }
  public Collection<? extends String> getSupportedProtocols()
    {
    // Read-only view of the live list, so later calls to setSupportedProtocols show through an
    // earlier view.
    return Collections.unmodifiableCollection(m_protocolSupportEnumeration);
    }
  @Override
  public Collection<? extends String> getTlsDomains()
    {
    return Collections.unmodifiableCollection(m_tlsDomains);
    }
  protected void setTlsDomains(Collection<? extends String> tlsDomains)
    {
    CollectionUtil.copy(m_tlsDomains, tlsDomains);
    }
  protected void addTlsDomain(String location)
    {
    if (StringUtil.isDefined(location))
      {
      GenericURI uri = new GenericURI(location);
      if ("https".equalsIgnoreCase(uri.getScheme()) &&
        StringUtil.isDefined(uri.getHost()))
        m_tlsDomains.add(uri.getHost());
      }
    }
  @Override
  public void validate(ValidationMessages messages)
    {
    // Messages added inside this block are reported under this descriptor's context, and
    // try-with-resources closes that context on exit.
    try (ValidationMessages messages2 = messages.pushContext(this);)
      {
      super.validate(messages2);
      // A role with an empty protocol list is reported as an error, though validation goes on to
      // check the keys.
      if (getSupportedProtocols().isEmpty())
        messages2.addError("No supported protocol specified.");
      // Each key descriptor is validated under the same context through an inherited helper.
      validate(messages2, getKeyDescriptors());
      }
    }
  @Override
  public Element createElement(Document document)
    {
    Element element = super.createElement(document);
    // Joins the protocol URIs with single spaces, the reverse of how the parsing constructor
    // splits them.
    XMLUtil.setAttributeNS(element, Namespace.NULL,
      "protocolSupportEnumeration", StringUtil.toSingleString(getSupportedProtocols(), " "));
    XMLUtil.setAttributeNS(element, Namespace.NULL, "errorURL",
      this.getErrorUrl());
    // Key descriptor elements are appended after whatever content the superclass element already
    // holds.
    append(element, getKeyDescriptors());
    return element;
    }
  /**
   * Builds an endpoint from each child element whose namespace and local name match the factory,
   * and records the host of each https location as a TLS domain along the way.
   */
  public EndpointContainer newEndpoints(Element roleElement, EndpointFactory<? extends Endpoint> factory)
    {
    EndpointContainer container = new EndpointContainer(this, factory.getDescription());
    for (Element element : XMLUtil.getChildElementsNS(roleElement,
      factory.getNamespace(), factory.getLocalName()))
      {
      Endpoint endpoint = factory.newInstance(element);
      container.add(endpoint);
      addTlsDomain(endpoint.getLocation());
      }
    return container;
    }
  public IndexedEndpointContainer newIndexedEndpoints(Element roleElement,
    IndexedEndpointFactory<? extends IndexedEndpoint> factory)
    {
    // Same as newEndpoints but for indexed endpoints; the TLS domain set is updated in the same
    // way.
    IndexedEndpointContainer container = new IndexedEndpointContainer(this, factory.getDescription());
    for (Element element : XMLUtil.getChildElementsNS(roleElement,
      factory.getNamespace(), factory.getLocalName()))
      {
      IndexedEndpoint endpoint = factory.newInstance(element);
      container.add(endpoint);
      addTlsDomain(endpoint.getLocation());
      }
    return container;
    }
  /**
   * Method is invoked to locate a public key whose private key was used to
   * generate the specified XML key information
   */
  @Override
  public PublicKey getSignatureKey(KeyInfo keyInfo)
    {
    // Stays null until a match is found; the loop stops at the first X509Data entry that resolves
    // to a metadata signing certificate.
    X509Certificate signingCert = null;
    try
      {
      if (keyInfo.containsX509Data())
        {
        for (int index = 0; signingCert == null && index < keyInfo.lengthX509Data(); ++index)
          {
          X509Data x509Data = keyInfo.itemX509Data(index);
          // Inside one X509Data only the first item of the first kind present is tried, in this
          // order: full certificate, digest, issuer and serial, then SKI.
          if (x509Data.containsCertificate())
            signingCert = getCertificate(x509Data.itemCertificate(0).getX509Certificate(),
              KeyUse.SIGNING);
          else if (x509Data.containsDigest())
            {
            XMLX509Digest x509Digest = x509Data.itemDigest(0);
            signingCert = getSignatureCertificate(
              x509Digest.getDigestBytes(), x509Digest.getAlgorithm());
            }
          else if (x509Data.containsIssuerSerial())
            {
            XMLX509IssuerSerial issuerSerial = x509Data.itemIssuerSerial(0);
            signingCert = getSignatureCertificate(
              issuerSerial.getIssuerName(), issuerSerial.getSerialNumber());
            }
          else if (x509Data.containsSKI())
            {
            signingCert = getSignatureCertificate(x509Data.itemSKI(0).getSKIBytes());
            }
          }
        }
      }
    catch (XMLSecurityException e)
      {
      e.printStackTrace();
      }

    // A null result means no metadata signing certificate matched the key information.
    return (signingCert != null)? signingCert.getPublicKey(): null;
    }
  /**
   * Returns an iterable instance that can be used to iterator over the
   * signing public keys of this role descriptor.
   */
  @Override
  public Iterable<? extends PublicKey> getSignatureKeys()
    {
    // Each call to iterator starts a new walk over the current signing certificates and maps each
    // one to its public key.
    return new Iterable<PublicKey>()
      {
      @Override
      public Iterator<PublicKey> iterator()
        {
        return new Iterator<PublicKey>()
          {
          private final Iterator<? extends X509Certificate> m_it =
            getSigningCertificates().iterator();
          @Override
          public boolean hasNext(){return m_it.hasNext();}
          @Override
          public PublicKey next(){return m_it.next().getPublicKey();}
          };
        }
      };
    }
  /**
   * Walks the key descriptors in order and returns the first one with the given use. With cert
   * null, that is the first descriptor of that use that has a certificate; otherwise the
   * certificates must agree on serial number, subject, issuer and signature bytes. Returns null
   * when nothing matches.
   */
  public SAML2KeyDescriptor getKeyDescriptor(X509Certificate cert, KeyUse use)
    {
    SAML2KeyDescriptor keyDescriptor;
    // Logs at FINER in terse form and FINEST in detail; the builder is closed in the finally block
    // so the message is flushed on every exit.
    LogMessageBuilder buf = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging());
    try
      {
      StringUtil.labelTerse(buf, "Find signature key descriptor", 0);
      if (buf.isLoggableTerse())
        {
        if (cert != null)
          {
          StringUtil.labelTerse(buf, "Signed data certificate", 1);
          KeyDescriptor.log(cert, use, buf, 2);
          }
        else
          StringUtil.messageTerse(buf, "No signed data certificate specified; return first found", 1);
        }
      // The loop has no exit condition of its own and ends only at one of the two breaks: a match,
      // or running out of descriptors.
      for (Iterator<? extends SAML2KeyDescriptor> iterator = getKeyDescriptors().iterator(); ; )
        {
        if (iterator.hasNext())
          {
          keyDescriptor = iterator.next();
          if (use == keyDescriptor.getUse())
            {
            X509Certificate mdCert = keyDescriptor.getCertificate();
            if (mdCert != null && cert != null)
              {
              if (buf.isLoggableTerse())
                {
                StringUtil.labelTerse(buf, "Comparing to metadata certificate", 1);
                keyDescriptor.log(buf, 2);
                }
              // Comparing the signature bytes as well separates two certificates that share
              // issuer, subject and serial number but differ in content.
              if (!mdCert.getSerialNumber().equals(cert.getSerialNumber()) ||
                  !mdCert.getSubjectX500Principal().equals(cert.getSubjectX500Principal()) ||
                  !mdCert.getIssuerX500Principal().equals(cert.getIssuerX500Principal()) ||
                  !Arrays.equals(mdCert.getSignature(), cert.getSignature()))
                mdCert = null;
              else
                StringUtil.messageTerse(buf, "Matched", 1);
              }
            if (mdCert != null)
              {
              break;
              }
            }
          }
        else
          {
          StringUtil.messageTerse(buf, "No matching certificate found", 1);
          // Reset so a descriptor examined earlier but rejected is not returned.
          keyDescriptor = null;
          break;
          }
        }
      }
    finally
      {
      buf.close();
      }
    return keyDescriptor;
    }
  /**
   * Convenience wrapper that returns the matched descriptor's certificate, or null when there is
   * none.
   */
  public X509Certificate getCertificate(X509Certificate cert, KeyUse use)
    {
    SAML2KeyDescriptor keyDescriptor = getKeyDescriptor(cert, use);
    return (keyDescriptor != null)? keyDescriptor.getCertificate(): null;
    }
  /**
   * Resolves a KeyInfo digest. The algorithm URI is turned into a JCA name for MessageDigest, and
   * null is returned when it has no mapping. A read-locked fast path serves algorithms already
   * indexed; otherwise, under the write lock, every SIGNING certificate's DER encoding is hashed
   * once and indexed for that algorithm.
   */
  protected X509Certificate getSignatureCertificate(
    byte[] digestBytes, String digestAlg)
    throws KeyResolverException
    {
    SAML2KeyDescriptor keyDescriptor;
    String alg = XmlDSig.toJava(digestAlg);
    if (alg == null)
      return null;
    try (ReadWriteLock.LockState state = getKeysLock().lockForRead();)
      {
      if (m_algToDigestMap != null)
        {
        // One inner map per algorithm, so digests made with different algorithms are never
        // compared.
        Map<byte[], SAML2KeyDescriptor> byteToDescMap = m_algToDigestMap.get(alg);
        if (byteToDescMap != null)
          {
          keyDescriptor = byteToDescMap.get(digestBytes);
          return (keyDescriptor != null)? keyDescriptor.getCertificate(): null;
          }
        }
      }
    try (ReadWriteLock.LockState state = getKeysLock().lockForWrite();)
      {
      Map<byte[], SAML2KeyDescriptor> byteToDescMap = null;
      // The state is checked again under the write lock because another thread may have built the
      // map between releasing the read lock and taking the write lock; an existing inner map is
      // then reused.
      if (m_algToDigestMap == null)
        m_algToDigestMap = new HashMap<String,Map<byte[], SAML2KeyDescriptor>>();
      else
        byteToDescMap = m_algToDigestMap.get(alg);
      if (byteToDescMap == null)
        {
        // byte[] has identity equality, so a TreeMap ordered by ByteUtil.COMPARATOR is needed to
        // look up digests by content.
        byteToDescMap = new TreeMap<byte[], SAML2KeyDescriptor>(ByteUtil.COMPARATOR);
        m_algToDigestMap.put(alg, byteToDescMap);
        MessageDigest md;
        try
          {
          md = MessageDigest.getInstance(alg);
          }
        catch (NoSuchAlgorithmException exc)
          {
          throw new KeyResolverException(exc, "Unexpected error attempting to obtain a MessageDigest instance");
          }
        for (Iterator<? extends SAML2KeyDescriptor> it = getKeyDescriptors().iterator(); it.hasNext(); )
          {
          keyDescriptor = it.next();
          if (keyDescriptor.getUse() == KeyUse.SIGNING)
            {
            X509Certificate cert = keyDescriptor.getCertificate();
            if (cert != null)
              {
              byte[] encoded;
              try
                {
                encoded = cert.getEncoded();
                }
              catch (CertificateEncodingException exc)
                {
                throw new KeyResolverException(exc, "Unexpected error getting X.509 certificate encoded value");
                }
              // Starts each certificate's digest from an empty state so earlier input cannot leak
              // into it.
              md.reset();
              byteToDescMap.put(md.digest(encoded), keyDescriptor);
              }
            }
          }
        }
      keyDescriptor = byteToDescMap.get(digestBytes);
      return (keyDescriptor != null)? keyDescriptor.getCertificate(): null;
      }
    }
  /**
   * Resolves a KeyInfo issuer name and serial number. The key is built before any locking, so a
   * malformed name or serial fails fast as a KeyResolverException. The index covers every SIGNING
   * certificate and is built once under the write lock.
   */
  protected X509Certificate getSignatureCertificate(
    String issuerName, BigInteger serialNumber)
    throws KeyResolverException
    {
    SAML2KeyDescriptor keyDescriptor;
    X509IssuerSerialKey key;
    try
      {
      key = new X509IssuerSerialKey(issuerName, serialNumber);
      }
    catch (IllegalArgumentException exc)
      {
      throw new KeyResolverException(exc, "Invalid issuer name or certificate serial number");
      }
    try (ReadWriteLock.LockState state = getKeysLock().lockForRead();)
      {
      if (m_issuerToDescMap != null)
        {
        keyDescriptor = m_issuerToDescMap.get(key);
        return (keyDescriptor != null)? keyDescriptor.getCertificate(): null;
        }
      }
    try (ReadWriteLock.LockState state = getKeysLock().lockForWrite();)
      {
      if (m_issuerToDescMap == null)
        {
        // A HashMap keyed by X509IssuerSerialKey depends on that class's equals and hashCode for
        // matching.
        m_issuerToDescMap = new HashMap<>();
        for (Iterator<? extends SAML2KeyDescriptor> it = getKeyDescriptors().iterator(); it.hasNext(); )
          {
          keyDescriptor = it.next();
          if (keyDescriptor.getUse() == KeyUse.SIGNING)
            {
            X509Certificate cert = keyDescriptor.getCertificate();
            if (cert != null)
              {
              try
                {
                // Metadata issuer names come from getIssuerX500Principal().getName(), which gives
                // the RFC 2253 string form, while incoming names come straight from the XML.
                m_issuerToDescMap.put(new X509IssuerSerialKey(cert.getIssuerX500Principal().getName(),
                  cert.getSerialNumber()), keyDescriptor);
                }
              catch (IllegalArgumentException exc)
                {
                throw new KeyResolverException(exc, "Unexpected error creating X.509 issuer serial number entry");
                }
              }
            }
          }
        }
      keyDescriptor = m_issuerToDescMap.get(key);
      return (keyDescriptor != null)? keyDescriptor.getCertificate(): null;
      }
    }
  /**
   * Resolves a KeyInfo subject key identifier by building, on first use, an SKI index over every
   * SIGNING certificate; certificates for which XmlSecUtil returns no SKI are left out of the
   * index.
   */
  protected X509Certificate getSignatureCertificate(byte[] skiBytes)
    throws KeyResolverException
    {
    SAML2KeyDescriptor keyDescriptor;
    try (ReadWriteLock.LockState state = getKeysLock().lockForRead();)
      {
      if (m_skiToDescMap != null)
        {
        keyDescriptor = m_skiToDescMap.get(skiBytes);
        return (keyDescriptor != null)? keyDescriptor.getCertificate(): null;
        }
      }
    try (ReadWriteLock.LockState state = getKeysLock().lockForWrite();)
      {
      if (m_skiToDescMap == null)
        {
        // Ordered by ByteUtil.COMPARATOR so SKI byte arrays are matched by content rather than
        // identity.
        m_skiToDescMap = new TreeMap<>(ByteUtil.COMPARATOR);
        for (Iterator<? extends SAML2KeyDescriptor> it = getKeyDescriptors().iterator(); it.hasNext(); )
          {
          keyDescriptor = it.next();
          if (keyDescriptor.getUse() == KeyUse.SIGNING)
            {
            X509Certificate cert = keyDescriptor.getCertificate();
            if (cert != null)
              {
              byte[] bytes = XmlSecUtil.getX509SKI(cert);
              if (bytes != null)
                m_skiToDescMap.put(bytes, keyDescriptor);
              }
            }
          }
        }
      keyDescriptor = m_skiToDescMap.get(skiBytes);
      return (keyDescriptor != null)? keyDescriptor.getCertificate(): null;
      }
    }
  /**
   * The returned Iterable may be used to iterate over each signing
   * certificate from this metadata.
   *
   * <P><B>NOTE:</B> The {@code Iterator} returned by the returned object
   * does not support the {@link Iterator#remove} method.
   *
   * @return a non-{@code null} object for iteration over each signing
   * certificate.
   */
  public Iterable<? extends X509Certificate> getSigningCertificates()
    {
    // Each call returns a new filtering view, so each iteration reflects the key descriptors at
    // that moment.
    return new UseIterable(KeyUse.SIGNING);
    }
  /**
   * The returned Iterable may be used to iterate over each encryption
   * certificate from this metadata.
   *
   * <P><B>NOTE:</B> The {@code Iterator} returned by the returned object
   * does not support the {@link Iterator#remove} method.
   *
   * @return a non-{@code null} object for iteration over each encryption
   * certificate.
   */
  public Iterable<? extends X509Certificate> getEncryptionCertificates()
    {
    return new UseIterable(KeyUse.ENCRYPTION);
    }
  public Collection<? extends SAML2KeyDescriptor> getKeyDescriptors()
    {
    // The lock only covers creating the view; the view stays backed by the live list after it is
    // released.
    try (ReadWriteLock.LockState state = getKeysLock().lockForRead();)
      {
      return Collections.unmodifiableCollection(m_keyDescriptors);
      }
    }
  public void setKeyDescriptors(Collection<? extends SAML2KeyDescriptor> keys)
    {
    try (ReadWriteLock.LockState state = getKeysLock().lockForWrite();)
      {
      // Changing the list makes the cached lookup maps stale, so all three are dropped and rebuilt
      // from the new list on their next lookup.
      CollectionUtil.copy(m_keyDescriptors, keys);
      m_algToDigestMap = null;
      m_issuerToDescMap = null;
      m_skiToDescMap = null;
      // The epoch goes up on every key change, so a caller holding an earlier value can tell the
      // keys have changed.
      ++m_keysEpoch;
      }
    }
  public SAML2KeyDescriptor getSigningDescriptor()
    {
    // Passing no certificate makes getKeyDescriptor return the first SIGNING descriptor that has a
    // certificate.
    return getKeyDescriptor(null, KeyUse.SIGNING);
    }
  public SAML2KeyDescriptor getEncryptionDescriptor()
    {
    return getKeyDescriptor(null, KeyUse.ENCRYPTION);
    }
  public void setDescriptor(OSPKeyDescriptor descriptor,
    CFGProtocolEncryptableBase.OmitEncryptionMethods omit)
    {
    // The wrapper is built outside the lock so only the list append and the epoch bump happen
    // while the write lock is held.
    SAML2KeyDescriptor kd = new SAML2KeyDescriptor(
      descriptor, omit, getSecurityProperties());
    try (ReadWriteLock.LockState state = getKeysLock().lockForWrite();)
      {
      m_keyDescriptors.add(kd);
      ++m_keysEpoch;
      }
    }
  @Override
  public int getKeysEpoch()
    {
    // Read under the lock so a caller sees a value consistent with the latest key change.
    try (ReadWriteLock.LockState state = getKeysLock().lockForRead();)
      {
      return m_keysEpoch;
      }
    }
  /**
   * Returns {@code true} if this descriptor supports SAML 1.0.
   */
  public boolean isVersion10()
    {
    // Each isVersion check is a case-insensitive search of the supported protocols for one
    // protocol namespace URI.
    return isVersion(SAMLPConstants.SAMLP_NS.getURI().getValue());
    }
  /**
   * @return {@code true} IFF this descriptor supports SAML 1.1.
   */
  public boolean isVersion11()
    {
    return isVersion(SAMLPConstants.SAMLP_11_NS.getURI().getValue());
    }
  /**
   * @return {@code true} IFF this descriptor supports SAML 2.0.
   */
  public boolean isVersion20()
    {
    return isVersion(SAML2PConstants.SAMLP_NS.getURI().getValue());
    }
  /**
   * Returns true as soon as one supported protocol equals the URI ignoring case, and false for an
   * empty list.
   */
  private boolean isVersion(String uri)
    {
    for (Iterator<? extends String> it = getSupportedProtocols().iterator(); it.hasNext(); )
      {
      if (it.next().equalsIgnoreCase(uri))
        return true;
      }
    return false;
    }
  @Override
  public StringBuilder buildString(StringBuilder buf, int indent)
    {
    buf = super.buildString(buf, indent);
    // Both factories always exist, because setBaseUrl and setBaseSoapUrl build one even for a null
    // URL.
    StringUtil.toString(buf, "Base URL", getBaseUrlFactory().newInstance().toString(), indent+1);
    StringUtil.toString(buf, "Base SOAP URL", getBaseSoapUrlFactory().newInstance().toString(), indent+1);
    if (!getKeyDescriptors().isEmpty())
      {
      StringUtil.label(buf, "Key descriptors", indent+1);
      int idx = 0;
      // Key descriptors are labelled by position, starting at "0", in list order.
      for (Iterator<? extends SAML2KeyDescriptor> it = getKeyDescriptors().iterator(); it.hasNext(); )
        StringUtil.toStringAbbreviated(buf, Integer.toString(idx++), it.next(), indent+2);
      }
    StringUtil.toStringLabeled(buf, "TLS domains", getTlsDomains(), indent+1);
    StringUtil.toStringLabeled(buf, "Supported protocols", getSupportedProtocols(), indent+1);
    return buf;
    }
  /**
   * Filters the key descriptors down to those with one use that have a certificate, and yields
   * their certificates.
   */
  private class UseIterable implements Iterable<X509Certificate>
    {
    private final KeyUse m_use;

    UseIterable(KeyUse use)
      {
      m_use = use;
      }
    @Override
    public Iterator<X509Certificate> iterator()
      {
      return new Iterator<X509Certificate>()
        {
        private final Iterator<? extends SAML2KeyDescriptor> m_it =
          getKeyDescriptors().iterator();
        private SAML2KeyDescriptor m_next = null;

        @Override
        public boolean hasNext()
          {
          // Advances until a matching descriptor is cached in m_next, so repeated hasNext calls do
          // not skip entries.
          while (m_next == null && m_it.hasNext())
            {
            m_next = m_it.next();
            if (m_use != m_next.getUse() || m_next.getCertificate() == null)
              m_next = null;
            }
          return (m_next != null);
          }
        @Override
        public X509Certificate next()
          {
          // When no match is left, this returns null instead of throwing NoSuchElementException.
          X509Certificate cert = null;
          if (hasNext())
            {
            cert = m_next.getCertificate();
            // Clearing the cached entry makes the next hasNext call search forward from the
            // following descriptor.
            m_next = null;
            }
          return cert;
          }
        };
      }
    }
  }
