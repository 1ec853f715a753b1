package internal.osp.oidp.service.saml2;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XmlEnc;
import internal.atlaslite.jcce.xml.w3c.XmlEncParameters;
import internal.atlaslite.jcce.xml.w3c.XmlEncryptedKeyPlacement;
import internal.atlaslite.jcce.xml.w3c.XmlKeyIdentification;
import internal.osp.common.xml.w3c.LibraryKeyResolver;
import internal.osp.common.xml.w3c.XMLEncryptable;
import internal.osp.oidp.configuration.protocol.xmlenc.CFGKeyManagementAlgorithm;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.HasXmlEncryptionParameters;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.saml2.provider.metadata.SAML2KeyDescriptor;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.w3c.dom.Element;

/**
 * Specific implementation of the encryption object for the SAML2.
 */
public abstract class SAML2Encryptable extends XMLEncryptable {

  /**
   * Only the parsing constructor sets a local provider; objects built for generation hold null
   * here.
   */
  private final NIDPAuthenticationService m_service;
  private final MeProvider                m_MeProvider;

  /**
   * Constructor of the class for the generation
   *
   * @param certificate     X509 certificate of the destination object
   * @param localName       local name of the element
   * @param namespace       XML namespace
   * @param service         authentication service
   * @param ctx             security properties
   */
  protected SAML2Encryptable(final X509Certificate certificate, final String localName, final
      Namespace namespace, final NIDPAuthenticationService service, final Properties ctx) {
    super(certificate, localName, namespace, ctx);
    m_service = service;
    m_MeProvider = null;
  }

  /**
   * Constructor of the class for the propagation elements.
   *
   * @param EncryptedDataElement XML element of the SAML2 EncryptedData element
   * @param Me                   local SAML2 provider
   * @param keyResolver          key resolver
   * @param service              authentication service
   * @param ctx                  security properties
   */
  protected SAML2Encryptable(final Element EncryptedDataElement,
                             final MeProvider Me,
                             final LibraryKeyResolver keyResolver,
                             final NIDPAuthenticationService service, final Properties ctx) {
    super(EncryptedDataElement, keyResolver, ctx);
    m_service = service;
    m_MeProvider = Me;
  }

  /**
   * Returns the authentication service the encryptable object was initialized with.
   *
   * @return authentication service
   */
  protected NIDPAuthenticationService getService() {
    return m_service;
  }
  
  /**
   * Null for objects created for generation.
   */
  protected MeProvider getMeProvider() {
    return m_MeProvider;
  }

  /**
   * The peer's metadata overrides the local defaults only where it lists algorithms; with neither
   * list present the local defaults are returned unchanged.
   */
  protected static XmlEncParameters getXmlEncParameters(final HasXmlEncryptionParameters hasXML, final SAML2KeyDescriptor keyDescriptor) {
    final PublicKey key = keyDescriptor.getCertificate().getPublicKey();
    if(!CollectionUtil.isEmpty(keyDescriptor.getKeyManagementAlgorithms()) || // peer specifies key management algorithms
       !CollectionUtil.isEmpty(keyDescriptor.getContentEncryptionAlgorithms())) {  // peer specifies content encryption algorithms

      final XmlEncParameters defaultParams = hasXML.getXmlSecParameters(key);
      String keyMgmtAlg = defaultParams.getKeyManagementAlgorithm();

      // Set defaults
      String digestMethod = defaultParams.getKeyManagementParameters().getDigestMethod();
      String MGF          = defaultParams.getKeyManagementParameters().getMGF();
      byte[] OAEPparams   = defaultParams.getKeyManagementParameters().getOEAPparams();
      final XmlKeyIdentification keyIdMethod  = defaultParams.getKeyInfoMethod();
      final XmlEncryptedKeyPlacement keyPlacement = defaultParams.getEncryptedKeyPlacement();

      // Overwrite with the peer's preferred algorithms
      if(!CollectionUtil.isEmpty(keyDescriptor.getKeyManagementAlgorithms())) {
        final Map<String, CFGKeyManagementAlgorithm> keyMgmtAlgs = new TreeMap<String, CFGKeyManagementAlgorithm>(XmlEnc.KEY_MANAGEMENT_ALG_COMPARATOR);
        for (CFGKeyManagementAlgorithm filter: keyDescriptor.getKeyManagementAlgorithms()) {
          // Only algorithms matching the certificate key type (e.g. RSA) are kept; the
          // comparator-ordered map then puts the preferred one first.
          if(filter.getKeyType().equalsIgnoreCase(key.getAlgorithm())) {
            keyMgmtAlgs.put(filter.getAlgorithm(), filter);
          }
        }
        final CFGKeyManagementAlgorithm  candidate = CollectionUtil.getFirst(keyMgmtAlgs.values());
        // When no listed algorithm fits the key type, the local key management defaults stay in
        // effect.
        if(!(candidate == null)) {
          keyMgmtAlg = candidate.getAlgorithm();
          // Empty sub-elements in the peer entry clear the default to null; they do not keep it.
          digestMethod = candidate.getDigestMethod().isEmpty() ? null : candidate.getDigestMethod().getAlgorithm();
          MGF = candidate.getMGF().isEmpty() ? null : candidate.getMGF().getAlgorithm();
          OAEPparams = candidate.getOAEPparams().isEmpty() ? null : candidate.getOAEPparams().getParams();
        }
      }
      // set content encryption
      String contentEnc = defaultParams.getCeAlg();
      if(!CollectionUtil.isEmpty(keyDescriptor.getContentEncryptionAlgorithms()))
      {
        final List<String> filters = new ArrayList(keyDescriptor.getContentEncryptionAlgorithms());
        // The comparator puts the preferred content encryption algorithm first; key identification
        // and placement always come from the local defaults.
        if(filters.size() > 1) {   // then sort
          filters.sort(XmlEnc.CONTENT_ENCRYPTION_ALG_COMPARATOR);
        }
        contentEnc = CollectionUtil.getFirst(filters);

      }
      return new XmlEncParameters(keyMgmtAlg, contentEnc,
          new XmlEncParameters.KeyManagementParameters(digestMethod, MGF, OAEPparams), keyIdMethod, keyPlacement);
    }
    else {
      return hasXML.getXmlSecParameters(key);
    }
  }
}
