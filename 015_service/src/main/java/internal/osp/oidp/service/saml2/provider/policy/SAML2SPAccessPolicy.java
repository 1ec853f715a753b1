/*
 * Holds the settings a site keeps for one trusted SAML 2 service provider: XML encryption choices,
 * assertion and consent flags, artifact timing, attribute name sets and per-binding permissions.
 * Encryption getters and setters all pass through getHelper() to one helper made in the
 * constructor, so a subclass that overrides getHelper() redirects every one of them. The three
 * binding checks use the binding configured for the URI when there is one and fall back to a fixed
 * rule when there is not. buildString appends this class's settings after whatever the superclass
 * writes.
 */
package internal.osp.oidp.service.saml2.provider.policy;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.XmlEncParameters;
import internal.atlaslite.jcce.xml.w3c.XmlEncryptedKeyPlacement;
import internal.atlaslite.jcce.xml.w3c.XmlKeyIdentification;
import internal.osp.oidp.configuration.protocol.saml2.HasArtifactLifetime;
import internal.osp.oidp.configuration.protocol.xmlenc.CFGKeyManagementAlgorithm;
import internal.osp.oidp.configuration.xml.schema.CFGProtocolBinding;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.HasXmlEncryptionParameters;

import java.security.PublicKey;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.TreeSet;

/**
 * Declaration for site trust of remote SAML2 service providers.
 */
public class SAML2SPAccessPolicy
  extends SAMLSPAccessPolicy
  implements HasXmlEncryptionParameters, HasArtifactLifetime
{
  /**
   * Construct service provider access policy object with defaults.
   *
   * @param context The authentication service.
   */
  public SAML2SPAccessPolicy( NIDPAuthenticationService context )
  {
    // The helper is final and made once per policy, so encryption settings stay with this policy
    // for its whole life.
    m_helper = new SAML2AccessPolicyEncryptionHelper( context );
  }

  protected SAML2AccessPolicyEncryptionHelper getHelper()
  {
    return m_helper;
  }

  @Override
  public XmlEncParameters getXmlSecParameters( PublicKey key )
  {
    return getHelper().getXmlSecParameters( key );
  }

  public void setKeyManagementAlgorithms(
    Collection<? extends CFGKeyManagementAlgorithm> algorithms )
  {
    getHelper().setKeyManagementAlgorithms( algorithms );
  }

  public void setContentEncryptionAlgorithm( String algorithm )
  {
    getHelper().setContentEncryptionAlgorithm( algorithm );
  }

  public XmlKeyIdentification getEncryptionKeyIdentification()
  {
    return getHelper().getEncryptionKeyIdentification();
  }

  public void setEncryptionKeyIdentification(
    XmlKeyIdentification identification )
  {
    getHelper().setEncryptionKeyIdentification( identification );
  }

  public XmlEncryptedKeyPlacement getEncryptedKeyPlacement()
  {
    return getHelper().getEncryptedKeyPlacement();
  }

  public void setEncryptedKeyPlacement(
    XmlEncryptedKeyPlacement placement )
  {
    getHelper().setEncryptedKeyPlacement( placement );
  }

  public boolean isOmitDeclRef()
  {
    return m_omitDeclRef;
  }

  public void setOmitDeclRef( boolean omit )
  {
    m_omitDeclRef = omit;
  }

  public boolean isIgnoreConsent()
  {
    return m_ignoreConsent;
  }

  public void setIgnoreConsent( boolean b )
  {
    m_ignoreConsent = b;
  }

  public boolean isSignAssertion()
  {
    return m_signAssertion;
  }

  public void setSignAssertion( boolean sign )
  {
    m_signAssertion = sign;
  }

  public Collection<? extends String> getQueryAttrNames()
  {
    // The returned view is read-only but live, so later calls to setQueryAttrNames show through
    // views handed out earlier.
    return Collections.unmodifiableCollection( m_queryAttrNames );
  }

  public void setQueryAttrNames( Collection<? extends String> names )
  {
    CollectionUtil.copy( m_queryAttrNames, names );
  }

  public Collection<? extends String> getEncryptAttrNames()
  {
    return Collections.unmodifiableCollection( m_encryptAttrNames );
  }

  public void setEncryptAttrNames( Collection<? extends String> names )
  {
    CollectionUtil.copy( m_encryptAttrNames, names );
  }

  public boolean anyAttrsToEncrypt()
  {
    return !m_encryptAttrNames.isEmpty();
  }

  public boolean isEncryptAttr( String name )
  {
    // Matching is exact because the encrypt set is a HashSet: with "mail" stored,
    // isEncryptAttr("Mail") returns false.
    return m_encryptAttrNames.contains( name );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isBindingAllowedForSSO( String bindURI )
  {
    CFGProtocolBinding binding = getBinding( bindURI );

    // With no configured binding, every binding except HTTP-Artifact is allowed, so artifact use
    // needs an explicit binding entry.
    if ( binding == null )
      return !"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact".equals( bindURI );

    return binding.isAllowedForSSO();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isBindingAllowedForSLO( String bindURI )
  {
    CFGProtocolBinding binding = getBinding( bindURI );

    // Same fallback as for SSO: an unconfigured HTTP-Artifact binding is refused for logout.
    if ( binding == null )
      return !"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact".equals( bindURI );

    return binding.isAllowedForSLO();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isBindingAllowedForNameManagement( String bindURI )
  {
    CFGProtocolBinding binding = getBinding( bindURI );

    // Same fallback again: an unconfigured HTTP-Artifact binding is refused for name management.
    if ( binding == null )
      return !"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact".equals( bindURI );

    return binding.isAllowedForNameManagement();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getArtifactTTL()
  {
    return m_artifactTTL;
  }

  /**
   * Modify artifact lifetime.
   *
   * @param artifactTTL Seconds.
   */
  public void setArtifactTTL( int artifactTTL )
  {
    // Values below 1 fall back to the 120-second default, so 0 or -5 both store 120.
    if ( artifactTTL < 1 )
      artifactTTL = 120;

    m_artifactTTL = artifactTTL;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getClusterArtifactWait()
  {
    return m_clusterArtifactWait;
  }

  /**
   * Modify cluster artifact request delay.
   *
   * @param sWait Time in seconds.
   */
  public void setClusterArtifactWait( int sWait )
  {
    // Only negative values fall back to 5 seconds; 0 is kept and means no wait.
    if ( sWait < 0 )
      sWait = 5;

    m_clusterArtifactWait = sWait;
  }

  @Override
  public StringBuilder buildString( StringBuilder sb, int indent )
  {
    // The superclass entries come first, and this class's entries follow one indent level deeper.
    sb = super.buildString( sb, indent );

    StringUtil.toStringNotEmpty( sb, getHelper(), indent + 1 );
    StringUtil.toString(
      sb, "Sign assertions", isSignAssertion(), indent + 1 );
    StringUtil.toString(
      sb, "Omit authn context decl ref", isOmitDeclRef(), indent + 1 );
    StringUtil.toString(
      sb, "Omit authn request consent", isIgnoreConsent(), indent + 1 );
    StringUtil.toString(
      sb, "Artifact lifetime (seconds)", getArtifactTTL(), indent + 1 );
    StringUtil.toString(
      sb, "Cluster artifact wait (seconds)",
      getClusterArtifactWait(), indent + 1 );
    // The name sets are flattened to one string each so that they fit one labelled entry.
    StringUtil.toString(
      sb, "Query attr names",
      StringUtil.toSingleString( getQueryAttrNames() ), indent + 1 );
    StringUtil.toString(
      sb, "Encrypt attr names",
      StringUtil.toSingleString( getEncryptAttrNames() ), indent + 1 );

    return sb;
  }

  private final SAML2AccessPolicyEncryptionHelper m_helper;
  private boolean m_omitDeclRef;
  private boolean m_ignoreConsent;
  /**
   * Assertions are signed unless setSignAssertion(false) is called.
   */
  private boolean m_signAssertion = true;
  /**
   * Default artifact lifetime in seconds; setArtifactTTL falls back to the same value.
   */
  private int m_artifactTTL = 120;
  private int m_clusterArtifactWait = 5;
  /**
   * Query names use a case-insensitive sorted set, so "Mail" and "mail" are one entry and
   * buildString lists the names in sorted order.
   */
  private final Collection<String> m_queryAttrNames =
    new TreeSet<>( StringUtil.CS_CASE_IGNORE_COMPARATOR );
  /**
   * Unlike the query names, encrypt names are case-sensitive and have no order.
   */
  private final Collection<String> m_encryptAttrNames = new HashSet<>();
}
