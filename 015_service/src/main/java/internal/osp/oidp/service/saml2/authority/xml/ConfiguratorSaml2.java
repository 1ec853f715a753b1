/*
 * Builds the SAML 2.0 side of an authority at startup: from the protocol configuration it creates
 * the local identity provider and service provider roles, their metadata descriptors, and the
 * access policies and authentication cards for each trusted partner. configure is the entry point.
 * It registers each local role with the SAML2Protocol and fills in that role's metadata through
 * initializeIDP or initializeSP. It then passes the trusted partners to the inherited loaders, and
 * the overridden hooks below supply the SAML-specific trusted providers, cards, policies and
 * attribute settings. Settings such as artifact enabling, artifact lifetime and cluster wait come
 * from the most specific level that sets them: partner access settings, then the local role, then
 * the protocol-wide configuration.
 */
package internal.osp.oidp.service.saml2.authority.xml;

import internal.atlaslite.jcce.crypto.HashAlgorithm;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.XmlKeyIdentification;
import internal.osp.framework.OSPKeys;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.oidp.configuration.attr.transform.CFGAttrTransformation;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.protocol.saml2.CFGSAML2AcceptIdFormat;
import internal.osp.oidp.configuration.protocol.saml2.CFGSAML2AccessSettings;
import internal.osp.oidp.configuration.protocol.saml2.CFGSAML2IDP;
import internal.osp.oidp.configuration.protocol.saml2.CFGSAML2IDPAccessSettings;
import internal.osp.oidp.configuration.protocol.saml2.CFGSAML2Protocol;
import internal.osp.oidp.configuration.protocol.saml2.CFGSAML2SP;
import internal.osp.oidp.configuration.protocol.saml2.CFGSAML2SPAccessSettings;
import internal.osp.oidp.configuration.protocol.saml2.CFGSAML2SPAttribute;
import internal.osp.oidp.configuration.protocol.saml2.CFGSAML2TrustedIDP;
import internal.osp.oidp.configuration.protocol.saml2.CFGSAML2TrustedSP;
import internal.osp.oidp.configuration.protocol.saml2.CFGSAML2TrustedSPTemplate;
import internal.osp.oidp.configuration.protocol.saml2.SAML2Constants;
import internal.osp.oidp.configuration.protocol.saml2.SAML2PConstants;
import internal.osp.oidp.configuration.xml.schema.CFGAccessSettings;
import internal.osp.oidp.configuration.xml.schema.CFGAttribute;
import internal.osp.oidp.configuration.xml.schema.CFGAuthCard;
import internal.osp.oidp.configuration.xml.schema.CFGIdFormatAttribute;
import internal.osp.oidp.configuration.xml.schema.CFGProtocolBinding;
import internal.osp.oidp.configuration.xml.schema.CFGTrustedEntity;
import internal.osp.oidp.configuration.xml.schema.CFGTrustedIDP;
import internal.osp.oidp.configuration.xml.schema.CFGTrustedSP;
import internal.osp.oidp.configuration.xml.schema.TrustedSPSupplier;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.transform.AttrTransformation;
import internal.osp.oidp.service.authentication.card.SPAuthenticationCard;
import internal.osp.oidp.service.configuration.ConfigurationManager;
import internal.osp.oidp.service.configuration.ConfiguratorSamlBase;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.protocol.provider.policy.AccessPolicy;
import internal.osp.oidp.service.protocol.provider.policy.SPAccessPolicy;
import internal.osp.oidp.service.saml2.SAML2Protocol;
import internal.osp.oidp.service.saml2.authentication.card.SAML2IDPAuthenticationCard;
import internal.osp.oidp.service.saml2.authentication.card.SAML2SPAuthenticationCard;
import internal.osp.oidp.service.saml2.provider.SAML2MeIdentityProvider;
import internal.osp.oidp.service.saml2.provider.SAML2MeServiceProvider;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedProvider;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedServiceProvider;
import internal.osp.oidp.service.saml2.provider.metadata.AttributeAuthorityDescriptor;
import internal.osp.oidp.service.saml2.provider.metadata.EntityDescriptor;
import internal.osp.oidp.service.saml2.provider.metadata.IDPSSODescriptor;
import internal.osp.oidp.service.saml2.provider.metadata.SAML2ContactPerson;
import internal.osp.oidp.service.saml2.provider.metadata.SAML2Organization;
import internal.osp.oidp.service.saml2.provider.metadata.SPSSODescriptor;
import internal.osp.oidp.service.saml2.provider.policy.SAML2IDPAccessPolicy;
import internal.osp.oidp.service.saml2.provider.policy.SAML2MeIDPPolicy;
import internal.osp.oidp.service.saml2.provider.policy.SAML2SPAccessPolicy;

import java.security.PrivateKey;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

@SuppressWarnings("deprecation")
public class ConfiguratorSaml2 extends ConfiguratorSamlBase<CFGSAML2SPAccessSettings,CFGSAML2IDPAccessSettings,SAML2Protocol,CFGSAML2TrustedIDP,CFGSAML2TrustedSP,CFGSAML2TrustedSPTemplate,CFGSAML2SPAttribute,CFGAttribute> {
    /**
     * Protocol-wide configuration. It supplies both local role configurations and the fallback
     * value for any artifact or lifetime setting that a role or partner leaves unset.
     */
    private final CFGSAML2Protocol m_config;
    /**
     * Local identity provider configuration. When it is null, configure builds no IDP metadata, no
     * local IDP provider and no attribute authority descriptor.
     */
    private final CFGSAML2IDP m_meIDPConfig;
    /**
     * Local service provider configuration. When it is null, configure builds no SP metadata and
     * loads no trusted IDPs.
     */
    private final CFGSAML2SP m_meSPConfig;

    public ConfiguratorSaml2(NIDPAuthenticationService service,
                             CFGSAML2Protocol config,
                             SAML2Protocol protocol,
                             ConfigurationManager configuration,
                             Properties securityProperties){
        super(service, protocol, configuration, securityProperties);
        m_config = config;
        // Both role configurations are read through getProtocolConfig, so m_config must be
        // assigned first; reading them before that assignment would dereference a null field.
        m_meIDPConfig = getProtocolConfig().getSAML2IDP();
        m_meSPConfig = getProtocolConfig().getSAML2SP();
    }

    protected CFGSAML2Protocol getProtocolConfig(){
        return m_config;
    }

    protected CFGSAML2IDP getMeIDPConfig(){
        return m_meIDPConfig;
    }

    protected CFGSAML2SP getMeSPConfig(){
        return m_meSPConfig;
    }

    /**
     * Builds the authority's EntityDescriptor. Each role descriptor stays null when its role
     * configuration is absent, and the attribute authority descriptor exists only with the IDP
     * role; these nulls are handed on as they are to the EntityDescriptor. Each local provider is
     * registered with the protocol before it is passed to the trusted-partner loader.
     */
    public EntityDescriptor configure(String authorityId,
                                      CFGOHTTPInterface httpInterface,
                                      LogMessageBuilder builder,
                                      int indent) throws CoreInitializationException {
        IDPSSODescriptor idpMetadata = null;
        SPSSODescriptor spMetadata = null;
        AttributeAuthorityDescriptor attributeAuthorityDescriptor = null;
        OSPKeys keys = getService().getTenant().getKeys();
        // Both role descriptors and the attribute authority advertise the same single
        // protocol-support entry: the SAMLP namespace URI.
        List<String> protoSupport = Collections.singletonList(SAML2PConstants.SAMLP_NS.getURI().getValue());

        if(getMeIDPConfig() != null){
            idpMetadata = new IDPSSODescriptor(keys,
                                               getProtocol().getPath(httpInterface).toString(),
                                               getProtocol().getAuthenticatedSoapPath(httpInterface).toString(),
                                               authorityId,
                                               protoSupport,
                                               getService(),
                                               getSecurityProperties(),
                                               getMeIDPConfig().isRolledKeysInMetadata(),
                                               getProtocolConfig().getOmitMetadataEncryptionMethods(),
                                               getProtocolConfig().getTlsClientAuth().isMdOmitNonMutualAuth());
            // The error URL is the protocol path with errFromSpHandler appended as a further path
            // component.
            idpMetadata.setErrorUrl(getProtocol().getPath(httpInterface).appendPathComponent("errFromSpHandler").toString());
            SAML2MeIDPPolicy policy = new SAML2MeIDPPolicy();
            policy.setStorePersistentIds(getMeIDPConfig().isStorePersistentIds());
            SAML2MeIdentityProvider provider =new SAML2MeIdentityProvider(getService(),
                                                                          httpInterface,
                                                                          policy,
                                                                          idpMetadata);
            provider.setHandleEmptySLORequest(getMeIDPConfig().isHandleEmptySLO());
            getProtocol().addMeIDP(provider);
            getProtocol().addSelfProvider(getMeIDPConfig(), idpMetadata, httpInterface);
            // initializeIDP reads the trusted SP and SP template lists from this same
            // configuration to collect the name ID formats it advertises. This happens before
            // those SPs are loaded as providers on the next step.
            initializeIDP(getMeIDPConfig(), idpMetadata);

            // The cast requires the IDP configuration object to also implement TrustedSPSupplier;
            // otherwise a ClassCastException ends configuration.
            loadTrustedSPs(provider, (TrustedSPSupplier)getMeIDPConfig(), httpInterface, builder, indent);

            // Uses the same keys, endpoints and metadata options as the IDP descriptor but takes
            // no authority id. It is attached to the EntityDescriptor separately rather than
            // passed to its constructor.
            attributeAuthorityDescriptor =
                    new AttributeAuthorityDescriptor(keys,
                                                     getProtocol().getPath(httpInterface).toString(),
                                                     getProtocol().getAuthenticatedSoapPath(httpInterface).toString(),
                                                     protoSupport,
                                                     getService(),
                                                     getSecurityProperties(),
                                                     getMeIDPConfig().isRolledKeysInMetadata(),
                                                     getProtocolConfig().getOmitMetadataEncryptionMethods(),
                                                     getProtocolConfig().getTlsClientAuth().isMdOmitNonMutualAuth());
        }
        if(getMeSPConfig() != null){
            spMetadata = new SPSSODescriptor(keys,
                                             getProtocol().getPath(httpInterface).toString(),
                                             getProtocol().getAuthenticatedSoapPath(httpInterface).toString(),
                                             authorityId,
                                             protoSupport,
                                             getService(),
                                             getSecurityProperties(),
                                             getMeSPConfig().isRolledKeysInMetadata(),
                                             getProtocolConfig().getOmitMetadataEncryptionMethods(),
                                             getProtocolConfig().getTlsClientAuth().isMdOmitNonMutualAuth());
            SAML2MeServiceProvider provider = new SAML2MeServiceProvider(getService(),
                                                                         httpInterface,
                                                                         spMetadata);
            getProtocol().addMeSP(provider);
            getProtocol().addSelfProvider(getMeSPConfig(), spMetadata, httpInterface);
            initializeSP(getMeSPConfig(), spMetadata);

            // Trusted IDPs come straight from the SP configuration's list, whereas the IDP branch
            // passes the whole IDP configuration as a supplier.
            loadTrustedIDPs(provider, getMeSPConfig().getTrustedIDPs(), httpInterface, builder, indent);
        }

        EntityDescriptor authorityDescriptor = new EntityDescriptor(authorityId, idpMetadata, spMetadata, getService(), getSecurityProperties());
        authorityDescriptor.setAttributeDescriptor(attributeAuthorityDescriptor);
        // A signed-metadata request uses the protocol's signature digest and canonicalization
        // algorithms; without the flag, no signature parameters are set.
        if(getProtocolConfig().isSignMetadata()){
            authorityDescriptor.setSignMetadata(
                getSignatureParameters(
                    getProtocol().getSignatureDigestAlgorithm(),
                    getProtocol().getSignatureC14nAlgorithm()));
        }

        // The organization block is set unconditionally. A contact person is added only when a
        // contact type is configured.
        SAML2Organization organization = new SAML2Organization();
        organization.addName(getAuthority().getOrgName(), null);
        organization.addDisplayName(getAuthority().getOrgDisplayName(), null);
        organization.addUrl(getAuthority().getOrgURL(), null);

        authorityDescriptor.setOrganization(organization);

        if(getAuthority().getContactType() != null){
            SAML2ContactPerson contactPerson = new SAML2ContactPerson(getAuthority().getContactType());
            contactPerson.setCompany(getAuthority().getContactCompany());
            contactPerson.setGivenName(getAuthority().getContactGivenName());
            contactPerson.setSurName(getAuthority().getContactSurName());
            contactPerson.addEmailAddress(getAuthority().getContactEmail());
            contactPerson.addTelephoneNumber(getAuthority().getContactTelephone());

            authorityDescriptor.setContactPerson(contactPerson);
        }
        return authorityDescriptor;
    }

    // also copies the authentication source references onto the trusted SP
    @Override
    protected TrustedProvider getTrustedSP(MeProvider provider,
                                           CFGTrustedSP<? extends CFGSAML2SPAccessSettings,? extends CFGSAML2SPAttribute> spCfg,
                                           CFGOHTTPInterface httpInterface,
                                           LogMessageBuilder builder,
                                           int indent) throws CoreInitializationException {
        // The downcast requires the base class to have built a SAML2TrustedServiceProvider for
        // this trusted SP, and spCfg must likewise be a CFGSAML2TrustedSP.
        SAML2TrustedServiceProvider trustedSP = (SAML2TrustedServiceProvider)super.getTrustedSP(provider, spCfg, httpInterface, builder, indent);
        trustedSP.setAuthSourceRefIds(((CFGSAML2TrustedSP)spCfg).getAuthSourceRefIds());
        return trustedSP;
    }

    /**
     * Fills in the local SP metadata from its role configuration. Assertion consumer services get
     * consecutive indexes in the fixed order POST, Redirect, Artifact, and the first enabled one
     * is marked default. For example, with POST off and Redirect and Artifact on, Redirect gets
     * index 0 as default and Artifact gets index 1. Always returns true, and configure ignores the
     * result.
     */
    private boolean initializeSP(CFGSAML2SP sp,
                                 SPSSODescriptor metadata){
        boolean makeDefault = true;
        int ix = 0;
        if(sp.isSsoPost()){
            metadata.setPostAssertionConsumerService(ix++, makeDefault);
            makeDefault = false;
        }
        if(sp.isSsoRedirect()){
            metadata.setRedirectAssertionConsumerService(ix++, makeDefault);
            makeDefault = false;
        }
        if(sp.isSsoArtifact()){
            metadata.setArtifactAssertionConsumerService(ix++, makeDefault);
            ix = 0;
        }
        boolean enableArtifacts;
        // An explicit SP-level artifact setting wins; otherwise the protocol-wide flag decides
        // whether an ArtifactResolutionService is advertised.
        if(sp.isEnableArtifactsSet()){
            enableArtifacts = sp.isEnableArtifacts();
        } else{
            enableArtifacts = getProtocolConfig().isEnableArtifacts();
        }
        if(enableArtifacts){
            metadata.setArtifactResolutionService();
        }
        // Single logout bindings are independent flags and carry no index or default marker.
        if(sp.isSloPost()){
            metadata.setSingleLogoutServicePost();
        }
        if(sp.isSloRedirect()){
            metadata.setSingleLogoutServiceRedirect();
        }
        if(sp.isSloArtifact()){
            metadata.setSingleLogoutServiceArtifact();
        }

        // The SP intro URL uses the getintro path component, while the IDP side uses setintro.
        metadata.setIntroUrl(getAuthority().getSPIntroDomain(), null, "getintro");
        // Both signing requirements come from the authority, not from the SP role configuration.
        metadata.setWantAssertionsSigned(getAuthority().getRequireSignedAssertions());
        metadata.setAuthnRequestsSigned(getAuthority().getSignAuthnRequests());

        // The HashSet drops repeats, so an accepted format equal to transient or persistent
        // appears once. The order in which the formats are advertised is not fixed.
        Collection<String> idFormats = new HashSet<>();
        idFormats.add("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");
        idFormats.add("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent");
        for(CFGSAML2AcceptIdFormat format: sp.getEnabledAcceptedIdFormats()){
            idFormats.add(format.getResolvedFormat());
        }
        metadata.setNameIDFormats(idFormats);
        return true;
    }

    /**
     * Fills in the local IDP metadata. Unlike the SP side, its single sign-on and logout endpoints
     * take no index or default flag. Artifact resolution follows the same rule: the role's setting
     * first, then the protocol's. Always returns true.
     */
    private boolean initializeIDP(CFGSAML2IDP idp,
                                  IDPSSODescriptor metadata){
        if(idp.isSloPost()){
            metadata.setSingleLogoutServicePost();
        }
        if(idp.isSloRedirect()){
            metadata.setSingleLogoutServiceRedirect();
        }
        if(idp.isSsoRedirect()){
            metadata.setSingleSignOnServiceRedirect();
        }
        if(idp.isSsoPost()){
            metadata.setSingleSignOnServicePost();
        }
        if(idp.isSsoArtifact()){
            metadata.setSingleSignonServiceArtifact();
        }
        if(idp.isSloArtifact()){
            metadata.setSingleLogoutServiceArtifact();
        }
        boolean enableArtifacts;
        if(idp.isEnableArtifactsSet()){
            enableArtifacts = idp.isEnableArtifacts();
        } else{
            enableArtifacts = getProtocolConfig().isEnableArtifacts();
        }
        if(enableArtifacts){
            metadata.setArtifactResolutionService();
        }
        metadata.setWantAuthnRequestsSigned(getAuthority().getRequireSignedAuthnRequests());
        metadata.setIntroUrl(getAuthority().getIDPIntroDomain(), null, "setintro");

        // The LinkedHashSet keeps first-insertion order and drops repeats. The advertised list
        // therefore starts with persistent and transient, followed by template formats and then
        // trusted SP formats. A trusted SP format that a template already contributed stays in the
        // template's position.
        Collection<String> idFormats = new LinkedHashSet<>();
        // persistent and transient formats are always advertised
        idFormats.add("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent");
        idFormats.add("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");
        // add in formats for trusted SPTemplates
        for(CFGSAML2TrustedSPTemplate spTemplate: idp.getTrustedSPTemplates()){
            CFGAccessSettings access = spTemplate.getAccessSettings();
            // A partner without an id format section contributes nothing. Only enabled id format
            // attributes are added, using their effective format.
            if(access.getIdFormat() != null){
                Collection<? extends CFGIdFormatAttribute> attributes = access.getIdFormat().getEnabledIdFormatAttributes();
                for(CFGIdFormatAttribute attribute: attributes){
                    idFormats.add(attribute.getEffectiveFormat());
                }
            }
        }

        // add in formats for trusted SPs
        for(CFGSAML2TrustedSP trustedSP: idp.getTrustedSPs()){
            CFGAccessSettings access = trustedSP.getAccessSettings();
            if(access.getIdFormat() != null){
                Collection<? extends CFGIdFormatAttribute> attributes = access.getIdFormat().getEnabledIdFormatAttributes();
                for(CFGIdFormatAttribute attribute: attributes){
                    idFormats.add(attribute.getEffectiveFormat());
                }
            }
        }

        metadata.setNameIDFormats(idFormats);
        return true;
    }

    @Override
    protected void getIDPCards(MeProvider provider,
                               TrustedProvider tProvider,
                               CFGTrustedEntity<? extends CFGSAML2IDPAccessSettings,? extends CFGAttribute> entityCfg,
                               LogMessageBuilder builder,
                               int indent){
        // Card setup for trusted IDPs is delegated entirely to setupIDPCard.
        setupIDPCard(provider, tProvider, entityCfg, builder, indent);
    }

    @Override
    protected SPAuthenticationCard getIntersiteCard(MeProvider provider,
                                                    TrustedProvider tProvider,
                                                    boolean appOwned,
                                                    CFGAuthCard card){
        // Wraps the card configuration in a SAML2SPAuthenticationCard for the given local and
        // trusted providers.
        SAML2SPAuthenticationCard authCard = new SAML2SPAuthenticationCard(getAuthority().getService(), provider,
                                                                            tProvider, appOwned, card);
        // A card configured with no image set references gets the configuration manager's default
        // image set for the SAML 2 protocol id; configured references are left untouched.
        if(CollectionUtil.isEmpty(card.getImageSetRefIds())){
            authCard.setImageSetRefId(getService().getConfigurationManager().getDefaultImageSetForProtocol(SAML2Protocol.getProtocolId()));
        }
        return authCard;
    }

    /**
     * Builds one SAML2IDPAuthenticationCard for each configured card, or for each card from
     * getDefaultIdpCards when none are configured, and registers each card with the trusted IDP.
     * The provider must be a SAML2TrustedProvider whose metadata is an IDPSSODescriptor, or the
     * casts fail. A binding problem is only logged and leaves that card without a response
     * profile. An unhandled request context type, however, throws IllegalStateException and stops
     * the remaining cards.
     */
    private void setupIDPCard(MeProvider me,
                              TrustedProvider provider,
                              CFGTrustedEntity<? extends CFGSAML2IDPAccessSettings,? extends CFGAttribute> trustedEntityCfg,
                              LogMessageBuilder builder,
                              int indent){
        StringUtil.labelTerse(builder, "Initialize IDP authentication cards", indent);
        StringUtil.toStringTerse(builder, "Provider", provider.getProviderID(), indent+1);
        Collection<? extends CFGAuthCard> cardsConfig = trustedEntityCfg.getAccessSettings().getAuthCards().getAuthCards();
        if(cardsConfig.isEmpty()){
            StringUtil.messageVerbose(builder, "Using default cards", indent+1);
            cardsConfig = getDefaultIdpCards(provider);
        }
        for(CFGAuthCard c: cardsConfig){
            SAML2IDPAuthenticationCard card = new SAML2IDPAuthenticationCard(getAuthority().getService(), me, (SAML2TrustedProvider)provider, c);
            // Registration output goes to LogMessageBuilder.NULL_INSTANCE, keeping it out of the
            // caller's log; each card's summary is logged at the end of the loop instead.
            provider.addAuthenticationCard(getAuthority().getService(), card, LogMessageBuilder.NULL_INSTANCE, 0);
            setCardAttrs(card, c);

            IDPSSODescriptor idpSSODescriptor = (IDPSSODescriptor)provider.getMetadata();
            // Everything inside this try concerns bindings. A CoreInitializationException here is
            // only logged, and the card settings after the catch are still applied.
            try{
                card.setBinding();

                String binding = trustedEntityCfg.getAccessSettings().getResponseBinding();
                // Without a configured binding, the choice follows the partner metadata: POST if
                // the partner offers a POST single sign-on service, else Redirect if it offers
                // that, else none. For example, metadata with only a Redirect service yields
                // HTTP-Redirect. A configured value is passed through the access policy's alias
                // mapping instead.
                if(!StringUtil.isDefined(binding)){
                    binding = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
                    if(!idpSSODescriptor.supportsSingleSignOnServicePost()){
                        binding = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
                        if(!idpSSODescriptor.supportsSingleSignOnServiceRedirect()){
                            binding = "none";
                        }
                    }
                } else{
                    binding = provider.getAccessPolicy().mapBindingAlias(binding);
                }

                // none is compared case-insensitively and means no response profile is set.
                // Artifact is accepted only when the IDP metadata has an
                // ArtifactResolutionService; otherwise the exception thrown here is caught just
                // below and logged.
                if(!"none".equalsIgnoreCase(binding)){
                    if("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact".equals(binding) && !idpSSODescriptor.supportsArtifactResolution()){
                        throw new CoreInitializationException("Configured AuthnRequest response binding "+binding+" " +
                                                              "cannot be used because provider's metadata does not have an ArtifactResolutionService.");
                    }
                    card.setResponseProfile(binding);
                }
            } catch(CoreInitializationException ex){
                // The builder is raised to INFO level only for the duration of this
                // try-with-resources block, so the error is recorded even when less detailed
                // logging is configured.
                try(LogMessageBuilder.LevelState state = builder.pushLevel(Level.INFO)){
                    StringUtil.toStringTerse(builder, "Error initializing IDP authentication parameters", ex.getMessage(), indent+1);
                }
            }
            card.setAutoIntro(trustedEntityCfg.getAccessSettings().getAutoIntro());
            card.setForceAuthn(trustedEntityCfg.getAccessSettings().getForceAuthAtIDP());
            card.setFederateFromLogin(trustedEntityCfg.getAccessSettings().getCreateFedsAtLogin());
            card.setProxyCount(trustedEntityCfg.getAccessSettings().getAllowIDPProxyIndirects());
            // A short identifier format alias is replaced by its full name from
            // ALIAS_TO_NAME_FORMAT, and a value with no mapping is used unchanged. A null format
            // leaves the card's name ID format unset.
            String identifierFormat = trustedEntityCfg.getAccessSettings().getIdentifierFormat();
            if(identifierFormat != null){
                String fullFormat = SAML2Constants.ALIAS_TO_NAME_FORMAT.get(identifierFormat);
                if(fullFormat != null){
                    identifierFormat = fullFormat;
                }
                card.setNameIDFormat(identifierFormat);
            }
            card.setRequestedSubjectIdentifierFormat(trustedEntityCfg.getAccessSettings().getRequestedSubjectIdentifierFormat());
            card.setOmitRequestedSubject(trustedEntityCfg.getAccessSettings().isOmitRequestedSubject());
            // Consent is applied only when configured; a null consent type leaves the card's
            // consent untouched.
            String consentType = trustedEntityCfg.getAccessSettings().getConsentType();
            if(consentType != null){
                card.setConsent(consentType);
            }

            // Any value other than NONE, CLASS_REF and DECL_REF ends in IllegalStateException,
            // which the earlier try does not cover.
            switch(trustedEntityCfg.getAccessSettings().getRequestContextType()){
                case NONE:
                    card.setNoContextType();
                    break;

                case CLASS_REF:
                    setRequestByClassRef(card, trustedEntityCfg);
                    break;

                case DECL_REF:
                    setRequestByDeclRef(card, trustedEntityCfg);
                    break;

                default:
                    throw new IllegalStateException("Unhandled context type "+trustedEntityCfg.getAccessSettings().getRequestContextType().toString());
            }

            // Verbose logging prints the full card; below verbose, only an abbreviated terse line
            // is written.
            if(builder.isLoggableVerbose()){
                StringUtil.toStringVerbose(builder, card, indent+1);
            } else{
                StringUtil.toStringAbbreviatedTerse(builder, "Card", card, indent+1);
            }
        }
    }

    /**
     * Marks the card as requesting by context class and adds each configured class reference in
     * normalized form. A name already in AUTHN_CONTEXT_TYPES is kept. Otherwise a short alias from
     * AC_ALIAS_TO_AC_TYPE is used, and failing that, a name that parses as an AuthClassType other
     * than INVALID is mapped through AUTH_CLASS_TYPE_TO_SAML_AUTHN_TYPE. A name matching none of
     * these is added as written. With a null configuration, only the context type is set.
     */
    protected void setRequestByClassRef(SAML2IDPAuthenticationCard card,
                                        CFGTrustedEntity<? extends CFGSAML2IDPAccessSettings,? extends CFGAttribute> trustedEntityCfg){
        card.setClassContextType();
        if(null != trustedEntityCfg){
            card.setContextComparisonType(trustedEntityCfg.getAccessSettings().getContextComparisonType());
            for(String refName: trustedEntityCfg.getAccessSettings().getRequestClassReferences()){
                if(!SAML2PConstants.AUTHN_CONTEXT_TYPES.contains(refName)){
                    // try to match refname short name aliases
                    String authContextName = SAML2PConstants.AC_ALIAS_TO_AC_TYPE.get(refName);
                    if(StringUtil.isDefined(authContextName)){
                        refName = authContextName;
                    } else{
                        // try to match reference name to internal AuthClassType
                        AuthClassType authClassType = AuthClassType.INVALID.fromXml(refName);
                        if(authClassType != AuthClassType.INVALID){
                            authContextName = SAML2PConstants.AUTH_CLASS_TYPE_TO_SAML_AUTHN_TYPE.get(authClassType);
                            if(StringUtil.isDefined(authContextName)){
                                refName = authContextName;
                            }
                        }
                    }
                }
                card.addContextClassRef(refName);
            }
        }
    }

    /**
     * Marks the card as requesting by declaration reference. Declaration references are passed on
     * as configured, without the alias normalization used for class references. A null
     * configuration sets only the context type.
     */
    protected void setRequestByDeclRef(SAML2IDPAuthenticationCard card,
                                       CFGTrustedEntity<? extends CFGSAML2IDPAccessSettings,? extends CFGAttribute> trustedEntityCfg){
        card.setStatementContextType();
        if(null != trustedEntityCfg){
            card.setContextComparisonType(trustedEntityCfg.getAccessSettings().getContextComparisonType());
            card.setContextStatementRefs(trustedEntityCfg.getAccessSettings().getRequestDeclReferences());
        }
    }

    /**
     * DEFAULT means the access settings leave the choice open, so the protocol-wide key
     * identification is returned instead; any other value is returned as set.
     */
    protected XmlKeyIdentification getEncryptionKeyIdentification(CFGSAML2AccessSettings<?,?> accessSettings){
        XmlKeyIdentification keyIdentification = accessSettings.getEncryptionKeyIdentification();
        if(keyIdentification == XmlKeyIdentification.DEFAULT){
            keyIdentification = getProtocol().getEncryptionKeyIdentification();
        }
        return keyIdentification;
    }

    /**
     * Builds the access policy for a trusted IDP and registers it on the provider under the
     * provider's own id before the attribute settings are added. The signing key is read once and
     * shared by the default digest setup and the binding setup.
     */
    @Override protected AccessPolicy getIDPAccessPolicies(CFGTrustedIDP<? extends CFGSAML2IDPAccessSettings,? extends CFGAttribute> idpConfig,
                                                                  TrustedProvider provider,
                                                                  CFGSAML2IDPAccessSettings accessSettings,
                                                                  LogMessageBuilder builder,
                                                                  int indent) throws CoreInitializationException{
        SAML2IDPAccessPolicy policy = new SAML2IDPAccessPolicy(getService());
        PrivateKey signingKey = getSigningKey();
        policy.setDefaultSignatureDigestAlgorithm(getDefaultSignatureDigestAlgorithm(accessSettings), signingKey);
        policy.setDefaultC14nAlgorithm(getDefaultSignatureC14nAlgorithm(accessSettings));
        policy.setSignatureKeyIdentification(getSignatureKeyIdentification(accessSettings));
        policy.setKeyManagementAlgorithms(accessSettings.getEnabledKeyManagementAlgorithms());
        policy.setContentEncryptionAlgorithm(accessSettings.getContentEncryptionAlgorithm());
        policy.setEncryptionKeyIdentification(getEncryptionKeyIdentification(accessSettings));
        policy.setEncryptedKeyPlacement(accessSettings.getEncryptedKeyPlacement());
        policy.setBindings(accessSettings.getEnabledBindings(),
                           accessSettings.getSignatureDigestAlgorithm(),
                           accessSettings.getSignatureC14nAlgorithm(),
                           signingKey);
        policy.setServiceEndpoints(accessSettings.getServiceEndpoints());
        provider.setAccessPoint(provider.getProviderID(), policy, false);
        getIDPAttrSettings(policy, accessSettings, builder, indent);
        policy.setEncryptIdentifier(accessSettings.getEncryptNameIds());
        policy.setIgnoreConsent(accessSettings.isIgnoreConsent());
        // The configured maximum assertion lifetime is treated as seconds and converted to
        // milliseconds. The long literal makes the multiplication run in long arithmetic, so large
        // values cannot overflow int. For example, 300 becomes 300000, while zero or a negative
        // value falls back to the protocol's single-use token maximum lifetime.
        long assertionLifetime = idpConfig.getMaxAssertionLifetime() * 1000L;
        if(assertionLifetime <= 0){
            assertionLifetime = getProtocol().getSingleUseTokenMaxLifetime();
        }
        policy.setMaxAssertionLifetime(assertionLifetime);
        // The artifact TTL comes from the partner access settings, then the local SP
        // configuration, then the protocol. Each fallback is used only when the level before it
        // was not explicitly set.
        int ttl = accessSettings.getArtifactTTL();
        if(!accessSettings.isArtifactTTLSet()){
            ttl = getMeSPConfig().getArtifactTTL();
            if(!getMeSPConfig().isArtifactTTLSet()){
                ttl = getProtocolConfig().getArtifactTTL();
            }
        }
        policy.setArtifactTTL(ttl);
        // The cluster artifact wait applies only when the tenant has a cluster channel handle;
        // otherwise it stays 0. When clustered, it falls back through the same three levels as the
        // TTL.
        int wait = 0;
        if(getService().getTenant().getClusterChannelHandle() != null){
            wait = accessSettings.getClusterArtifactWait();
            if(!accessSettings.isClusterArtifactWaitSet()){
                wait = getMeSPConfig().getClusterArtifactWait();
                if(!getMeSPConfig().isClusterArtifactWaitSet()){
                    wait = getProtocolConfig().getClusterArtifactWait();
                }
            }
        }
        policy.setClusterArtifactWait(wait);
        return policy;
    }

    /**
     * Builds a standalone SP access policy from access settings alone. With no local or trusted
     * provider and a silent log builder, the provider-dependent steps are skipped: no access point
     * is registered, no response profile is chosen, and only the access settings decide whether
     * assertions are signed.
     */
    public SAML2SPAccessPolicy newSPAccessPolicy(CFGSAML2SPAccessSettings spAccessSettings) throws CoreInitializationException{
        return (SAML2SPAccessPolicy)getSPAccessPolicies(null, null, spAccessSettings, LogMessageBuilder.NULL_INSTANCE, 0);
    }

    /**
     * Builds the access policy for a trusted SP. When spProvider is null, registration,
     * metadata-based signing and response profile selection are skipped. When it is present, its
     * metadata must be an SPSSODescriptor for response profile selection to work.
     */
    @Override
    protected AccessPolicy getSPAccessPolicies(MeProvider me,
                                               TrustedProvider spProvider,
                                               CFGSAML2SPAccessSettings accessSettings,
                                               LogMessageBuilder builder,
                                               int indent) throws CoreInitializationException{
        StringUtil.labelTerse(builder, "Loading SP access policies", indent);

        SAML2SPAccessPolicy policy = new SAML2SPAccessPolicy(getService());

        PrivateKey privateKey = getSigningKey();
        // The defaulted digest and canonicalization algorithms are computed once and used both as
        // the policy defaults and for the per-binding setup.
        HashAlgorithm digestAlgorithm = getDefaultSignatureDigestAlgorithm(accessSettings);
        policy.setDefaultSignatureDigestAlgorithm(digestAlgorithm, privateKey);
        String c14n = getDefaultSignatureC14nAlgorithm(accessSettings);
        policy.setDefaultC14nAlgorithm(c14n);
        policy.setSignatureKeyIdentification(getSignatureKeyIdentification(accessSettings));
        policy.setKeyManagementAlgorithms(accessSettings.getEnabledKeyManagementAlgorithms());
        policy.setContentEncryptionAlgorithm(accessSettings.getContentEncryptionAlgorithm());
        policy.setEncryptionKeyIdentification(getEncryptionKeyIdentification(accessSettings));
        policy.setEncryptedKeyPlacement(accessSettings.getEncryptedKeyPlacement());
        policy.setBindings(accessSettings.getEnabledBindings(), digestAlgorithm, c14n, privateKey);
        policy.setServiceEndpoints(accessSettings.getServiceEndpoints());
        if(spProvider != null){
            spProvider.setAccessPoint(spProvider.getProviderID(), policy, false);
        }
        // The persistent and transient checks further down set a default format only when none is
        // defined after these calls.
        setSPAccessPolicy(policy, accessSettings, builder, indent);
        getIDFormatSettings(policy, accessSettings);
        policy.setEncryptIdentifier(accessSettings.getEncryptNameIds());
        policy.setEncryptAssertion(accessSettings.getEncryptAssertions());
        // Assertions are signed if either the SP metadata asks for signed assertions or the access
        // settings require it. For example, metadata with WantAssertionsSigned true and a settings
        // flag of false still yields true.
        boolean signAssertions = (spProvider != null && spProvider.getMetadata() instanceof SPSSODescriptor && ((SPSSODescriptor)spProvider.getMetadata()).getWantAssertionsSigned())
                || accessSettings.isSignAssertions();
        policy.setSignAssertion(signAssertions);
        policy.setAllowProxying(accessSettings.getProxyReqFromSPs());
        // Persistent is checked first, so when both formats are enabled and no default exists yet,
        // persistent becomes the default. If neither sets a default and exactly one name ID format
        // is configured, that format becomes the default. With two or more configured formats and
        // no default, the default stays undefined.
        if(accessSettings.getIdFormat() != null){
            if(accessSettings.getIdFormat().getUsePersistent()){
                policy.setAllowPersistentIdentifier();
                if(!StringUtil.isDefined(policy.getDefaultFormat())){
                    policy.setDefaultFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent");
                }
            }
            if(accessSettings.getIdFormat().getUseTransient()){
                policy.setAllowTransientIdentifier();
                if(!StringUtil.isDefined(policy.getDefaultFormat())){
                    policy.setDefaultFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");
                }
            }
            // fall over to use the single one that is configured/enabled
            if(!StringUtil.isDefined(policy.getDefaultFormat()) && policy.getConfiguredNameIDFormats().size() == 1){
                policy.setDefaultFormat(CollectionUtil.getFirst(policy.getConfiguredNameIDFormats()));
            }
            policy.setRequestedSubjectIds(accessSettings.getIdFormat().getEnabledRequestedSubjectIds());
        }
        if(spProvider != null){
            SPSSODescriptor spssoDescriptor = (SPSSODescriptor)spProvider.getMetadata();
            String responseProfile = accessSettings.getResponseBinding();
            // Without a configured response binding, the first workable choice wins, in the order
            // POST, Redirect, Artifact. A binding is unusable if the SP metadata lacks that
            // assertion consumer service or the binding is configured but not allowed for SSO; an
            // unconfigured binding counts as allowed. Artifact also needs artifacts enabled on the
            // local IDP, by its own setting or else the protocol's. If nothing fits, the result is
            // none.
            if(!StringUtil.isDefined(responseProfile)){
                responseProfile = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
                CFGProtocolBinding binding = accessSettings.getBinding(responseProfile);
                if(!spssoDescriptor.supportsAssertionConsumerServicePost()
                        || (binding != null && !binding.isAllowedForSSO())){
                    responseProfile = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
                    binding = accessSettings.getBinding(responseProfile);
                    if(!spssoDescriptor.supportsAssertionConsumerServiceRedirect()
                            || (binding != null && !binding.isAllowedForSSO())){
                        responseProfile = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact";
                        binding = accessSettings.getBinding(responseProfile);
                        boolean isEnableArtifacts;
                        if(spssoDescriptor.supportsAssertionConsumerServiceArtifact() && (binding == null || binding.isAllowedForSSO())){
                            if(getMeIDPConfig().isEnableArtifactsSet()){
                                isEnableArtifacts = getMeIDPConfig().isEnableArtifacts();
                            } else{
                                isEnableArtifacts = getProtocolConfig().isEnableArtifacts();
                            }
                            if(!isEnableArtifacts){
                                responseProfile = "none";
                            }
                        } else{
                            responseProfile = "none";
                        }
                    }
                }
            } else{
                responseProfile = policy.mapBindingAlias(responseProfile);
            }
            // A none result leaves the policy's response profile untouched. Any other binding is
            // checked again, which matters most for explicitly configured ones: a binding the SP's
            // consumer services do not support, or artifact while IDP artifacts are disabled, is
            // logged at INFO and stored as null.
            if(!"none".equalsIgnoreCase(responseProfile)){
                // if we don't find a configured assertion consumer service binding, then set the response to null
                if(!spssoDescriptor.assertionConsumerServiceSupports(responseProfile)){
                    try(LogMessageBuilder.LevelState state = builder.pushLevel(Level.INFO)){
                        StringUtil.labelTerse(builder, "Error: configured default response binding is not supported by provider", indent+1);
                        StringUtil.toStringTerse(builder, "Binding", responseProfile, indent+2);
                    }
                    responseProfile = null;
                } else if("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact".equals(responseProfile)){
                    // did they enable the IDP artifact?
                    boolean isEnabled;
                    if(getMeIDPConfig().isEnableArtifactsSet()){
                        isEnabled = getMeIDPConfig().isEnableArtifacts();
                    } else{
                        isEnabled = getProtocolConfig().isEnableArtifacts();
                    }
                    if(!isEnabled){
                        try(LogMessageBuilder.LevelState state = builder.pushLevel(Level.INFO)){
                            StringUtil.labelTerse(builder, "Error: configured default response binding cannot be used because artifacts are not enabled for this IDP", indent+1);
                            StringUtil.toStringTerse(builder, "Binding", responseProfile, indent+2);
                        }
                        responseProfile = null;
                    }
                }
                policy.setResponseProfile(responseProfile);
            }
        }
        policy.setExcludeDestinationFromAudiences(accessSettings.isExcludeDestinationFromAudiences());
        policy.setAudiences(accessSettings.getAudiences());
        policy.setOmitDeclRef(accessSettings.isOmitDeclRef());
        policy.setIgnoreConsent(accessSettings.isIgnoreConsent());

        // The artifact TTL falls back from the access settings to the local IDP configuration when
        // one exists, then to the protocol. Without a local IDP, it goes straight to the protocol
        // value.
        int artifactTTL = accessSettings.getArtifactTTL();
        if(!accessSettings.isArtifactTTLSet()){
            if(getMeIDPConfig() != null){
                artifactTTL = getMeIDPConfig().getArtifactTTL();
                if(!getMeIDPConfig().isArtifactTTLSet()){
                    artifactTTL = getProtocolConfig().getArtifactTTL();
                }
            } else{
                artifactTTL = getProtocolConfig().getArtifactTTL();
            }
        }
        policy.setArtifactTTL(artifactTTL);

        // The cluster artifact wait uses the same fallback chain but stays 0 unless the tenant has
        // a cluster channel handle.
        int clusterArtifactWait = 0;
        if(getService().getTenant().getClusterChannelHandle() != null){
            clusterArtifactWait = accessSettings.getClusterArtifactWait();
            if(!accessSettings.isClusterArtifactWaitSet()){
                if(getMeIDPConfig() != null){
                    clusterArtifactWait = getMeIDPConfig().getClusterArtifactWait();
                    if(!getMeIDPConfig().isClusterArtifactWaitSet()){
                        clusterArtifactWait = getProtocolConfig().getClusterArtifactWait();
                    }
                } else{
                    clusterArtifactWait = getProtocolConfig().getClusterArtifactWait();
                }
            }
        }
        policy.setClusterArtifactWait(clusterArtifactWait);
        return policy;
    }

    @Override
    protected void getIDFormatSettings(SPAccessPolicy policy,
                                       CFGSAML2SPAccessSettings accessSettings){
        // The SAML-specific security token modifier attribute is applied after the base id format
        // settings.
        super.getIDFormatSettings(policy, accessSettings);
        policy.setSecurityTokenModifierAttribute(accessSettings.getSecurityTokenModifierAttribute());
    }

    @Override
    protected Collection<? extends String> getIDPAuthAttrNames(CFGSAML2IDPAccessSettings accessSettings){
        // Both IDP and SP partners use the access settings' attribute names as their
        // authentication attribute names.
        return accessSettings.getAttributeNames();
    }

    @Override
    protected Collection<? extends String> getSPAuthAttrNames(CFGSAML2SPAccessSettings accessSettings){
        return accessSettings.getAttributeNames();
    }

    /**
     * Extends the base attribute settings with query attributes and attributes to encrypt; policy
     * must be a SAML2SPAccessPolicy. The query attribute summary is logged only at terse level or
     * above. It lists the names when verbose and gives only their count otherwise.
     */
    @Override
    protected void getSPAttrSettings(AccessPolicy policy,
                                     CFGSAML2SPAccessSettings accessSettings,
                                     LogMessageBuilder builder,
                                     int indent) throws CoreInitializationException{
        super.getSPAttrSettings(policy, accessSettings, builder, indent);

        StringUtil.labelTerse(builder, "Trusted SP query attribute settings", indent+1);
        SAML2SPAccessPolicy samlPolicy = (SAML2SPAccessPolicy)policy;
        Collection<? extends String> queryAttrNames = accessSettings.getQueryAttributeNames();
        if(builder.isLoggableTerse()){
            if(!CollectionUtil.isEmpty(queryAttrNames)){
                if(builder.isLoggableVerbose()){
                    StringUtil.toStringVerbose(builder, "Attributes", StringUtil.toSingleString(queryAttrNames), indent+2);
                } else{
                    StringUtil.toStringTerse(builder, "Attribute count", Integer.valueOf(queryAttrNames.size()), indent+2);
                }
            } else{
                StringUtil.messageTerse(builder, "No attributes", indent+2);
            }
        }
        samlPolicy.setQueryAttrNames(queryAttrNames);
        // Only query attributes with a configured transformation get one, added to the policy
        // under that attribute's name. The others get no transformation entry.
        for(String name: queryAttrNames){
            CFGAttrTransformation transformCfg = accessSettings.getAttrTransformation(name);
            if(transformCfg != null){
                AttrTransformation transform = AttrTransformation.getTransformation(transformCfg);
                policy.addAttrTransformation(name, transform);
            }
        }
        // The attributes to encrypt are logged only at verbose level and only when non-empty, but
        // they are stored on the policy in every case.
        Collection<? extends String> encryptAttrNames = accessSettings.getEncryptAttributeNames();
        if(!CollectionUtil.isEmpty(encryptAttrNames) && builder.isLoggableVerbose()){
            StringUtil.toStringVerbose(builder, "Attributes to encrypt", StringUtil.toSingleString(encryptAttrNames), indent+1);
        }
        samlPolicy.setEncryptAttrNames(encryptAttrNames);
    }
}
