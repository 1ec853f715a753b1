/*
 * Turns the SAML 1.x protocol configuration into entity metadata, providers, access policies and
 * authentication cards. configure() reads the IDP and SP sections; for each one present it builds
 * an SSO descriptor, registers a "me" provider with the protocol, sets up endpoints and name-ID
 * formats, and loads the trusted partners. The overridden hooks build the policies and cards for
 * each trusted partner. getIDPAccessPolicies stores the first request statement reference as the
 * SAML1 contract URI, and setupIDPCard later reads that value back from the trusted provider's
 * policy to set each card's context statement. The IDP me policy's artifact and POST flags, set in
 * configure(), decide the response binding that getSPAccessPolicies picks when none is configured.
 */
package internal.osp.oidp.service.saml.authority.xml;

import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPKeys;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.oidp.configuration.protocol.CFGProtocolEncryptableBase;
import internal.osp.oidp.configuration.protocol.saml1.CFGSAML1AcceptIdFormat;
import internal.osp.oidp.configuration.protocol.saml1.CFGSAML1IDP;
import internal.osp.oidp.configuration.protocol.saml1.CFGSAML1IDPAccessSettings;
import internal.osp.oidp.configuration.protocol.saml1.CFGSAML1Protocol;
import internal.osp.oidp.configuration.protocol.saml1.CFGSAML1SP;
import internal.osp.oidp.configuration.protocol.saml1.CFGSAML1SPAccessSettings;
import internal.osp.oidp.configuration.protocol.saml1.CFGSAML1TrustedIDP;
import internal.osp.oidp.configuration.protocol.saml1.CFGSAML1TrustedSP;
import internal.osp.oidp.configuration.protocol.saml1.CFGSAML1TrustedSPTemplate;
import internal.osp.oidp.configuration.protocol.saml2.SAML2Constants;
import internal.osp.oidp.configuration.xml.schema.CFGAccessSettings;
import internal.osp.oidp.configuration.xml.schema.CFGAttribute;
import internal.osp.oidp.configuration.xml.schema.CFGAuthCard;
import internal.osp.oidp.configuration.xml.schema.CFGIdFormatAttribute;
import internal.osp.oidp.configuration.xml.schema.CFGTrustedEntity;
import internal.osp.oidp.configuration.xml.schema.CFGTrustedIDP;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.card.SPAuthenticationCard;
import internal.osp.oidp.service.configuration.ConfigurationManager;
import internal.osp.oidp.service.configuration.ConfiguratorSamlBase;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.protocol.provider.policy.AccessPolicy;
import internal.osp.oidp.service.saml.SAMLProtocol;
import internal.osp.oidp.service.saml.authentication.card.SAMLIDPAuthenticationCard;
import internal.osp.oidp.service.saml.authentication.card.SAMLSPAuthenticationCard;
import internal.osp.oidp.service.saml.core.protocol.SAMLPConstants;
import internal.osp.oidp.service.saml2.provider.SAML2MeIdentityProvider;
import internal.osp.oidp.service.saml2.provider.SAML2MeServiceProvider;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedServiceProvider;
import internal.osp.oidp.service.saml2.provider.metadata.AttributeAuthorityDescriptor;
import internal.osp.oidp.service.saml2.provider.metadata.EntityDescriptor;
import internal.osp.oidp.service.saml2.provider.metadata.IDPSSODescriptor;
import internal.osp.oidp.service.saml2.provider.metadata.SAML2ContactPerson;
import internal.osp.oidp.service.saml2.provider.metadata.SAML2Organization;
import internal.osp.oidp.service.saml2.provider.metadata.SPSSODescriptor;
import internal.osp.oidp.service.saml2.provider.policy.SAML2MeIDPPolicy;
import internal.osp.oidp.service.saml2.provider.policy.SAMLIDPAccessPolicy;
import internal.osp.oidp.service.saml2.provider.policy.SAMLSPAccessPolicy;

import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;

/**
 * Binds the generic SAML configurator to the SAML 1.x access settings, trusted entity, template
 * and attribute configuration types, with SAMLProtocol as the protocol.
 */
public class ConfiguratorSaml1
         extends
            ConfiguratorSamlBase<CFGSAML1SPAccessSettings, CFGSAML1IDPAccessSettings, SAMLProtocol, CFGSAML1TrustedIDP, CFGSAML1TrustedSP, CFGSAML1TrustedSPTemplate, CFGAttribute, CFGAttribute>
{
   private static final boolean REPORT_ATTRIBUTE_AUTH = false;

   /**
    * SAML 1.x protocol configuration read by configure(); it is set once in the constructor and
    * never replaced.
    */
   private final CFGSAML1Protocol m_Cfg;

   public ConfiguratorSaml1( NIDPAuthenticationService ida,
                             CFGSAML1Protocol config,
                             SAMLProtocol protocol,
                             ConfigurationManager configManager,
                             Properties securityProperties )
   {
      // The base class keeps the service, protocol, configuration manager and security properties;
      // the SAML1 configuration is held only here.
      super( ida, protocol, configManager, securityProperties );
      m_Cfg = config;
   }

   /**
    * Configure the descriptor given the authority configuration
    * 
    * @param providerID provider ID of this entity
    * @param config    the configuration
    * @param logMsg    buffer to append human readable strings
    * @param indent    amount to indent human readable data in log message
    * @return descriptor that has been configured.
    * @exception CoreInitializationException failure
    */
   public EntityDescriptor configure( String providerID, CFGOHTTPInterface config, LogMessageBuilder logMsg, int indent )
            throws CoreInitializationException
   {
      CFGSAML1Protocol p = m_Cfg;
      // Either section may be absent; a null section is skipped, and its descriptor stays null
      // when it is passed to the EntityDescriptor.
      CFGSAML1IDP saml1Idp = p.getSAML1IDP();
      CFGSAML1SP saml1Sp = p.getSAML1SP();

      IDPSSODescriptor idpDescriptor = null;
      SPSSODescriptor spDescriptor = null;

      // The tenant's keys are shared by the IDP, attribute authority and SP descriptors built
      // below.
      OSPKeys keys = getService().getTenant().getKeys();

      // Both SAMLP namespace URIs are listed, so the IDP and SP descriptors each advertise both
      // protocol namespaces; the capacity of 2 matches the two entries.
      Collection<String> protSet = new ArrayList<String>( 2 );
      protSet.add( SAMLPConstants.SAMLP_NS.getURI().getValue() );
      protSet.add( SAMLPConstants.SAMLP_11_NS.getURI().getValue() );

      AttributeAuthorityDescriptor aa = null;
      if ( saml1Idp != null )
      {
         // The descriptor gets the protocol path and the authenticated SOAP path for this
         // interface, omits encryption methods, and takes its rolled-key and mutual-TLS metadata
         // flags from configuration.
         idpDescriptor = new IDPSSODescriptor( keys,
                                               getProtocol().getPath( config ).toString(),
                                               getProtocol().getAuthenticatedSoapPath( config ).toString(),
                                               providerID,
                                               protSet,
                                               getService(),
                                               getSecurityProperties(),
                                               saml1Idp.isRolledKeysInMetadata(),
                                               CFGProtocolEncryptableBase.OmitEncryptionMethods.TRUE,
                                               getProtocol().getConfig().getTlsClientAuth().isMdOmitNonMutualAuth() );

         // These me policy flags are read again by getSPAccessPolicies when it has to pick a
         // response binding for a trusted SP that has none configured.
         SAML2MeIDPPolicy policy = new SAML2MeIDPPolicy();
         policy.setAllowAnyArtifact( saml1Idp.getSAMLAllProfArtifact() );
         policy.setAllowSSOPost( saml1Idp.getSAMLSSOProfPost() );
         SAML2MeIdentityProvider idp = new SAML2MeIdentityProvider( getService(),
                                                                    config,
                                                                    policy,
                                                                    idpDescriptor );
         // The me IDP and the self provider are registered before the descriptor's endpoints are
         // set and before the trusted SPs are loaded with this idp.
         getProtocol().addMeIDP( idp );
         getProtocol().addSelfProvider( saml1Idp, idpDescriptor, config );

         initializeIDP( saml1Idp, idpDescriptor );
         loadTrustedSPs( idp, saml1Idp, config, logMsg, indent );

         // Unlike protSet, the attribute authority lists only the first SAMLP namespace.
         List<String> aaprot = Collections.singletonList( SAMLPConstants.SAMLP_NS.getURI().getValue() );
         // aa is built here and set on the protocol, but is not passed to the EntityDescriptor
         // below.
         aa = new AttributeAuthorityDescriptor( keys,
                                                getProtocol().getPath( config ).toString(),
                                                getProtocol().getAuthenticatedSoapPath( config ).toString(),
                                                aaprot,
                                                getService(),
                                                getSecurityProperties(),
                  saml1Idp.isRolledKeysInMetadata(),
                  CFGProtocolEncryptableBase.OmitEncryptionMethods.TRUE,
                  getProtocol().getConfig().getTlsClientAuth().isMdOmitNonMutualAuth() );
         getProtocol().setAttributeDescriptor( aa );
      }

      if ( saml1Sp != null )
      {
         // Built the same way as the IDP descriptor, but from the SP section's rolled-key flag.
         spDescriptor = new SPSSODescriptor( keys,
                                             getProtocol().getPath( config ).toString(),
                                             getProtocol().getAuthenticatedSoapPath( config ).toString(),
                                             providerID,
                                             protSet,
                                             getService(),
                                             getSecurityProperties(),
                                             saml1Sp.isRolledKeysInMetadata(),
                                             CFGProtocolEncryptableBase.OmitEncryptionMethods.TRUE,
                                             getProtocol().getConfig().getTlsClientAuth().isMdOmitNonMutualAuth() );
         SAML2MeServiceProvider sp = new SAML2MeServiceProvider( getService(),
                                                                 config,
                                                                 spDescriptor );
         getProtocol().addMeSP( sp );
         getProtocol().addSelfProvider( saml1Sp, spDescriptor, config );
         initializeSP( saml1Sp, spDescriptor );
         // Trusted IDPs are loaded with this me SP, after its endpoints and name-ID formats are
         // set.
         loadTrustedIDPs( sp, saml1Sp.getTrustedIDPs(), config, logMsg, indent );

      }

      // Either descriptor may be null here, depending on which sections are configured.
      EntityDescriptor ent = new EntityDescriptor( providerID, idpDescriptor, spDescriptor, getService(), getSecurityProperties() );

      // The organization name, display name and URL are each added with a null second argument.
      SAML2Organization org = new SAML2Organization();
      org.addName( getAuthority().getOrgName(), null );
      org.addDisplayName( getAuthority().getOrgDisplayName(), null );
      org.addUrl( getAuthority().getOrgURL(), null );
      ent.setOrganization( org );

      // A contact person is added only when a contact type is set; the other contact fields are
      // copied as they are, even when empty.
      if ( getAuthority().getContactType() != null )
      {
         SAML2ContactPerson contact = new SAML2ContactPerson( getAuthority().getContactType() );
         contact.setCompany( getAuthority().getContactCompany() );
         contact.setGivenName( getAuthority().getContactGivenName() );
         contact.setSurName( getAuthority().getContactSurName() );
         contact.addEmailAddress( getAuthority().getContactEmail() );
         contact.addTelephoneNumber( getAuthority().getContactTelephone() );
         ent.setContactPerson( contact );
      }

      return ent;
   }

   /**
    * Initialize the service provider part of the descriptor based on configuration
    * 
    * @param sp         trusted service provider configuration
    * @param descriptor descriptor that is being updated
    */
   private void initializeSP( CFGSAML1SP sp,
                              SPSSODescriptor descriptor )
   {
      // Index assignment: with POST and artifact both on, POST gets index 0 and is the default
      // (first=true), and artifact gets index 1 with first=false. With only artifact on, artifact
      // gets index 0 and is the default.
      boolean first = true;
      int acsIndex = 0;
      if ( sp.getSAMLSSOProfPost() )
      {
         // The post-increment hands out index 0 and moves acsIndex to 1 for the artifact service.
         descriptor.setPostAssertionConsumerService( acsIndex++, first );
         first = false;
      }
      if ( sp.getSAMLAllProfArtifact() )
      {
         // The artifact profile needs both an artifact resolution endpoint and an artifact
         // assertion consumer endpoint.
         descriptor.setArtifactResolutionService();
         descriptor.setArtifactAssertionConsumerService( acsIndex, first );
      }
      // Each enabled accepted format is added as its resolved format string; when there are none,
      // an empty list is set rather than leaving the formats untouched.
      Collection<CFGSAML1AcceptIdFormat> nameIdFormats = sp.getEnabledAcceptedIdFormats();
      if ( !CollectionUtil.isEmpty( nameIdFormats ) )
      {
         Collection<String> formatUrls = new ArrayList<String>( nameIdFormats.size() );
         for ( CFGSAML1AcceptIdFormat fmt : nameIdFormats )
         {
            formatUrls.add( fmt.getResolvedFormat() );
         }
         descriptor.setNameIDFormats( formatUrls );
      }
      else
      {
         descriptor.setNameIDFormats( Collections.<String>emptyList() );
      }

      // The SP descriptor uses the SP intro domain with "getintro", while initializeIDP uses the
      // IDP intro domain with "setintro".
      descriptor.setIntroUrl( getAuthority().getSPIntroDomain(), null, "getintro" );
      // Whether the SP asks for signed assertions comes from the authority's setting, not from the
      // SAML1 section.
      descriptor.setWantAssertionsSigned( getAuthority().getRequireSignedAssertions() );
   }

   /**
    * Initialize the identity provider part of the descriptor based on configuration
    * 
    * @param idp        trusted identity provider configuration
    * @param descriptor descriptor that is being updated
    */
   private void initializeIDP( CFGSAML1IDP idp,
                               IDPSSODescriptor descriptor )
   {
      // Each enabled profile adds its endpoint; with neither enabled, no SSO or artifact endpoint
      // is set on the IDP descriptor.
      if ( idp.getSAMLSSOProfPost() )
      {
         descriptor.setSingleSignOnServicePost();
      }
      if ( idp.getSAMLAllProfArtifact() )
      {
         descriptor.setArtifactResolutionService();
      }
      descriptor.setWantAuthnRequestsSigned( getAuthority().getRequireSignedAuthnRequests() );
      descriptor.setIntroUrl( getAuthority().getIDPIntroDomain(), null, "setintro" );
      // The LinkedHashSet drops duplicate formats from templates and SPs while keeping their
      // order, with the shibboleth format first.
      Collection<String> nameFormats = new LinkedHashSet<String>();

      // Always accept the shibboleth name format
      nameFormats.add( "urn:mace:shibboleth:1.0:nameIdentifier" );
      // Add usable formats from all trust levels
      for ( CFGSAML1TrustedSPTemplate tmpl : idp.getTrustedSPTemplates() )
      {
         // Only templates whose access settings carry an ID format configuration add formats, and
         // then only their enabled attributes' effective formats.
         CFGAccessSettings settings = tmpl.getAccessSettings();
         if ( settings.getIdFormat() != null )
         {
            Collection<CFGIdFormatAttribute> fmts = settings.getIdFormat().getEnabledIdFormatAttributes();
            for ( CFGIdFormatAttribute attr : fmts )
            {
               nameFormats.add( attr.getEffectiveFormat() );
            }
         }
      }
      // Individually configured trusted SPs add their formats to the same set, after the
      // templates.
      for ( CFGSAML1TrustedSP p : idp.getTrustedSPs() )
      {
         CFGAccessSettings settings = p.getAccessSettings();
         if ( settings.getIdFormat() != null )
         {
            Collection<CFGIdFormatAttribute> fmts = settings.getIdFormat().getEnabledIdFormatAttributes();
            for ( CFGIdFormatAttribute attr : fmts )
            {
               nameFormats.add( attr.getEffectiveFormat() );
            }
         }
      }

      descriptor.setNameIDFormats( nameFormats );
   }

   @Override
   protected AccessPolicy getIDPAccessPolicies( CFGTrustedIDP<? extends CFGSAML1IDPAccessSettings, ? extends CFGAttribute> trustedIdpCfg,
                                                TrustedProvider trustedProvider,
                                                CFGSAML1IDPAccessSettings settings,
                                                LogMessageBuilder logMsg,
                                                int indent )
            throws CoreInitializationException
   {
      // Signature digest, canonicalization and key identification come from the access settings,
      // with the digest set against the signing key.
      SAMLIDPAccessPolicy policy = new SAMLIDPAccessPolicy();
      PrivateKey priv = getSigningKey();
      policy.setDefaultSignatureDigestAlgorithm( getDefaultSignatureDigestAlgorithm( settings ), priv );
      policy.setDefaultC14nAlgorithm( getDefaultSignatureC14nAlgorithm( settings ) );
      policy.setSignatureKeyIdentification( getSignatureKeyIdentification( settings ) );
      // The policy is registered under the provider's own ID before the SAML1-specific settings
      // below are applied to it.
      trustedProvider.setAccessPoint( trustedProvider.getProviderID(),
                                      policy,
                                      false );
      // Configure policy settings
      policy.setSAML1();
      // Attribute settings for the IDP are applied from the access settings, writing to the same
      // log.
      getIDPAttrSettings( policy, settings, logMsg, indent );
      // Only the first request statement reference is kept; setupIDPCard later reads it back as
      // the card's context statement.
      policy.setSAML1ContractUri( CollectionUtil.getFirst( settings.getRequestStatementReferences() ) );
      // Calculate the max lifetime for the assertion
      long maxLifetime = trustedIdpCfg.getMaxAssertionLifetime() * 1000L;
      // Zero or a negative value means the lifetime is not set, so the protocol's single-use token
      // maximum is used.
      if ( maxLifetime <= 0 )
      {
         maxLifetime = getProtocol().getSingleUseTokenMaxLifetime();
      }
      policy.setMaxAssertionLifetime( maxLifetime );

      return policy;
   }

   /**
    * Create a new SP access policy
    * 
    * @param settings access settings
    * @return the new policy that was created.
    * @throws CoreInitializationException failure
    */
   public SAMLSPAccessPolicy newSPAccessPolicy( CFGSAML1SPAccessSettings settings )
            throws CoreInitializationException
   {
      // With me and trusted both null, the dynamic binding choice and setAccessPoint are skipped,
      // so with no configured response binding the policy gets no response profile. The cast holds
      // because getSPAccessPolicies always returns a SAMLSPAccessPolicy.
      return (SAMLSPAccessPolicy) getSPAccessPolicies( null, null, settings, LogMessageBuilder.NULL_INSTANCE, 0 );
   }

   /**
    * Get the SP access policies.
    * 
    * @param me         me side configuration
    * @param trusted    trusted side configuration
    * @param settings   access settings
    * @param logMsg     buffer to append human readable strings
    * @param indent     amount to indent human readable data in log message
    * @return the new policy that was created.
    * @exception CoreInitializationException failure
    */
   @Override
   protected AccessPolicy getSPAccessPolicies( MeProvider me,
                                               TrustedProvider trusted,
                                               CFGSAML1SPAccessSettings settings,
                                               LogMessageBuilder logMsg,
                                               int indent )
            throws CoreInitializationException
   {
      // The unspecified SAML 1.1 name-ID format is the default until getIDFormatSettings applies
      // the configured formats.
      SAMLSPAccessPolicy policy = new SAMLSPAccessPolicy();
      policy.setDefaultFormat( "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified" );

      if ( StringUtil.isDefined( settings.getResponseBinding() ) )
      {
         String binding = settings.getResponseBinding();
         // A configured binding that is a known alias is replaced by its binding URI; any other
         // value is used as it is.
         String bindUrl = SAML2Constants.ALIAS_TO_BINDING.get( binding );
         if ( bindUrl != null )
         {
            binding = bindUrl;
         }
         policy.setResponseProfile( binding );
      }
      // If not configured, see if we can dynamically determine
      else if ( trusted != null )
      {
         // me and trusted are cast without a check, so this path needs a SAML2MeIdentityProvider
         // and a SAML2TrustedServiceProvider.
         SPSSODescriptor metadata = ( (SAML2TrustedServiceProvider) trusted ).getSPMetadata();
         SAML2MeIdentityProvider idp = (SAML2MeIdentityProvider) me;

         // Artifact wins over POST: if the IDP allows both and the SP advertises both endpoints,
         // HTTP-Artifact is chosen.
         if ( idp.getMePolicy().getAllowAnyArtifact() &&
              metadata.getAssertionConsumerServiceEndpoint( "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact" ) != null )
         {
            policy.setResponseProfile( "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact" );
         }
         else if ( idp.getMePolicy().getAllowSSOPost() &&
                   metadata.getAssertionConsumerServiceEndpoint( "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST" ) != null )
         {
            policy.setResponseProfile( "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST" );
         }
         else
         {
            // Configuration fails when neither binding is both allowed by this IDP and advertised
            // by the SP.
            throw new CoreInitializationException( "No response binding is available for provider " + trusted.getId()
                                                   + " either because one of the bindings isn't enable for this IDP " +
                                                   "or the SP is not advertising an appropriate endpoint." );
         }
      }

      // Signature settings are applied the same way as for trusted IDPs.
      PrivateKey priv = getSigningKey();
      policy.setDefaultSignatureDigestAlgorithm( getDefaultSignatureDigestAlgorithm( settings ), priv );
      policy.setDefaultC14nAlgorithm( getDefaultSignatureC14nAlgorithm( settings ) );
      policy.setSignatureKeyIdentification( getSignatureKeyIdentification( settings ) );

      // A trusted SP is given this policy at its own provider ID; a standalone policy from
      // newSPAccessPolicy is not registered anywhere.
      if ( trusted != null )
      {
         trusted.setAccessPoint( trusted.getProviderID(),
                                 policy,
                                 false );
      }

      // The SP policy settings, ID formats and audiences are applied after registration and after
      // the response profile is chosen.
      setSPAccessPolicy( policy, settings, logMsg, indent );
      getIDFormatSettings( policy, settings );

      policy.setAudiences( settings.getAudiences() );
      return policy;
   }

   /**
    * Get authentication cards for the identity provider that are listed in the configuration
    * 
    * @param me       OSP Me provider
    * @param trusted  OSP trusted provider
    * @param idpCfg   access settings
    * @param logMsg  buffer to append human readable strings
    * @param indent   amount to indent human readable data in log message
    */
   @Override
   protected void getIDPCards( MeProvider me,
                               TrustedProvider trusted,
                               CFGTrustedEntity<? extends CFGSAML1IDPAccessSettings, ? extends CFGAttribute> idpCfg,
                               LogMessageBuilder logMsg,
                               int indent )
   {
      // Cards for a trusted IDP come only from setupIDPCard.
      setupIDPCard( me, trusted, idpCfg, logMsg, indent );
   }

   /**
    * Get the SPAuthenticationCard used for intersite transfer URLs in SP initiated authentication
    *
    * @param me
    *           OSP Me provider
    * @param trusted
    *           OSP Trusted provider
    * @param anyTarget
    *           <code>true</code> if this card is being used as part of an any-site card
    * @param card
    *           definition of the card to build.
    * @return An SPAuthenticationCard SAML card
    */
   @Override
   protected SPAuthenticationCard getIntersiteCard( MeProvider me,
                                                    TrustedProvider trusted,
                                                    boolean anyTarget,
                                                    CFGAuthCard card )
   {
      // The card goes to the service provider for intersite transfer; anyTarget lets it serve any
      // provider.
      SAMLSPAuthenticationCard s = new SAMLSPAuthenticationCard( getAuthority().getService(),
                                                                 me,
                                                                 trusted,
                                                                 anyTarget,
                                                                 card );
      // A card with no image set references gets the configuration manager's default image set for
      // the SAML protocol.
      if ( CollectionUtil.isEmpty( card.getImageSetRefIds() ) )
      {
         s.setImageSetRefId( getService().getConfigurationManager().getDefaultImageSetForProtocol( SAMLProtocol.getProtocolId() ) );
      }
      return s;
   }

   /**
    * Create the authentication cards for the identity provider
    * 
    * @param me         OSP Me provider
    * @param trusted    OSP Trusted provider
    * @param idpCfg     access settings
    * @param logMsg     buffer to append human readable strings
    * @param indent     amount to indent human readable data in log message
    */
   private void setupIDPCard( MeProvider me,
                              TrustedProvider trusted,
                              CFGTrustedEntity<? extends CFGSAML1IDPAccessSettings, ? extends CFGAttribute> idpCfg,
                              LogMessageBuilder logMsg,
                              int indent )
   {
      // setupIDPCard builds one SAMLIDPAuthenticationCard for each configured card, or for each
      // default card when none are configured.
      StringUtil.labelTerse( logMsg, "Initialize IDP authentication cards", indent );

      Collection<? extends CFGAuthCard> cards = idpCfg.getAccessSettings().getAuthCards().getAuthCards();

      // When no cards are configured, the defaults for this trusted provider are used.
      if ( cards.isEmpty() )
      {
         StringUtil.messageVerbose( logMsg, "Using default cards", indent + 1 );
         cards = getDefaultIdpCards( trusted );
      }

      for ( CFGAuthCard cardSettings : cards )
      {
         SAMLIDPAuthenticationCard card = new SAMLIDPAuthenticationCard( getAuthority().getService(),
                                                                         me,
                                                                         trusted,
                                                                         cardSettings );

         // The card is added to the trusted provider with a null logger before its attributes, URL
         // and context statements are set on it.
         trusted.addAuthenticationCard( getAuthority().getService(),
                                        card,
                                        LogMessageBuilder.NULL_INSTANCE,
                                        0 );
         setCardAttrs( card, cardSettings );
         // This target URL is where the card sends the browser with a 303 redirect, and what it
         // returns as its login URL.
         card.setUrl( idpCfg.getAccessSettings().getTarget() );

         // The context statement is taken from the contract URI held by the access policy
         SAMLIDPAccessPolicy policy = (SAMLIDPAccessPolicy) trusted.getAccessPolicy();
         // This cast expects the trusted provider's policy to be the SAMLIDPAccessPolicy type that
         // getIDPAccessPolicies builds; an empty or undefined contract URI leaves the context
         // statements unset.
         String contractUri = policy.getSAML1ContractUri();
         if ( StringUtil.isDefined( contractUri ) )
         {
            card.setContextStatementRefs( Collections.singleton( contractUri ) );
         }
         // Verbose logging writes the full card, otherwise an abbreviated form labelled "Card".
         if ( logMsg.isLoggableVerbose() )
         {
            StringUtil.toStringVerbose( logMsg, card, indent + 1 );
         }
         else
         {
            StringUtil.toStringAbbreviatedTerse( logMsg, "Card", card, indent + 1 );
         }
      }
   }

   @Override
   protected Collection<? extends String> getIDPAuthAttrNames( CFGSAML1IDPAccessSettings accSettings )
   {
      // Attribute names for IDP authentication come straight from the SAML1 IDP access settings.
      return accSettings.getAttributeNames();
   }

   @Override
   protected Collection<? extends String> getSPAuthAttrNames( CFGSAML1SPAccessSettings accSettings )
   {
      // Attribute names for SP authentication come straight from the SAML1 SP access settings.
      return accSettings.getAttributeNames();
   }
}
