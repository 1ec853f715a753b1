/*
 * Turns the WS-Fed protocol configuration into runtime objects for one tenant. configure creates
 * an IdP descriptor and me identity provider, registers it and loads trusted SPs only when the IdP
 * section exists. It does the same for the SP section with trusted IdPs. It then wraps both
 * descriptors, either of which may be null, in one entity descriptor, which is signed when the
 * configuration asks for it. The overridden protected methods supply ConfiguratorBase with WS-Fed
 * cards, access policies and attribute name lists.
 */
package internal.osp.oidp.service.wsfed.configuration;

import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPKeys;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.oidp.configuration.protocol.wsfed.CFGWsFedIDP;
import internal.osp.oidp.configuration.protocol.wsfed.CFGWsFedIDPAccessSettings;
import internal.osp.oidp.configuration.protocol.wsfed.CFGWsFedProtocol;
import internal.osp.oidp.configuration.protocol.wsfed.CFGWsFedSP;
import internal.osp.oidp.configuration.protocol.wsfed.CFGWsFedSPAccessSettings;
import internal.osp.oidp.configuration.protocol.wsfed.CFGWsFedTrustedIDP;
import internal.osp.oidp.configuration.protocol.wsfed.CFGWsFedTrustedSP;
import internal.osp.oidp.configuration.protocol.wsfed.CFGWsFedTrustedSPTemplate;
import internal.osp.oidp.configuration.xml.schema.CFGAttribute;
import internal.osp.oidp.configuration.xml.schema.CFGAuthCard;
import internal.osp.oidp.configuration.xml.schema.CFGTrustedEntity;
import internal.osp.oidp.configuration.xml.schema.CFGTrustedIDP;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.card.SPAuthenticationCard;
import internal.osp.oidp.service.configuration.ConfigurationManager;
import internal.osp.oidp.service.configuration.ConfiguratorBase;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.protocol.provider.policy.AccessPolicy;
import internal.osp.oidp.service.wsfed.WSFedProtocol;
import internal.osp.oidp.service.wsfed.authentication.card.WSFedIDPAuthenticationCard;
import internal.osp.oidp.service.wsfed.authentication.card.WSFedSPAuthenticationCard;
import internal.osp.oidp.service.wsfed.metadata.WSFedEntityDescriptor;
import internal.osp.oidp.service.wsfed.provider.WSFedIDPDescriptor;
import internal.osp.oidp.service.wsfed.provider.WSFedMeIdentityProvider;
import internal.osp.oidp.service.wsfed.provider.WSFedMeServiceProvider;
import internal.osp.oidp.service.wsfed.provider.WSFedSPDescriptor;
import internal.osp.oidp.service.wsfed.provider.policy.WSFedIDPAccessPolicy;
import internal.osp.oidp.service.wsfed.provider.policy.WSFedSPAccessPolicy;

import java.security.PrivateKey;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

public class ConfiguratorWSFed
extends ConfiguratorBase<CFGWsFedSPAccessSettings, CFGWsFedIDPAccessSettings,
                         WSFedProtocol, CFGWsFedTrustedIDP, CFGWsFedTrustedSP,
                         CFGWsFedTrustedSPTemplate, CFGAttribute, CFGAttribute>
{
	
	/**
	 * Protocol configuration kept from construction and read by configure for the IdP, SP and
	 * metadata signing settings.
	 */
	private final CFGWsFedProtocol m_Cfg;

	public ConfiguratorWSFed(final NIDPAuthenticationService service,
			final CFGWsFedProtocol cfg,
			final WSFedProtocol me,
			final ConfigurationManager manager,
			final Properties properties)
	{
		super(service, me, manager, properties);
		m_Cfg = cfg;
	}

	/**
	 * Each call creates and registers new me providers with the protocol. The returned descriptor
	 * gets null for any role whose configuration section is missing.
	 */
	public WSFedEntityDescriptor configure(final String tenantEntityId,
			final CFGOHTTPInterface nidpHttpInterface,
			final LogMessageBuilder logBuilder,
			final int depth)
	throws CoreInitializationException
	{
		final CFGWsFedIDP idpProvider = m_Cfg.getWsFedIDP();
		final CFGWsFedSP spProvider = m_Cfg.getWsFedSP();
		final OSPKeys keys = getService().getTenant().getKeys();
		
		WSFedIDPDescriptor idpAsset = null;
		WSFedSPDescriptor spAsset = null;
		
		// Create THIS entity's IDP/SP representations
		
		if (idpProvider != null)
		{
			// The descriptor uses the tenant's keys and the protocol path for the given HTTP
			// interface.
			idpAsset = new WSFedIDPDescriptor(keys, tenantEntityId,
					getProtocol().getPath(nidpHttpInterface), 
					getService(), getSecurityProperties());
			final WSFedMeIdentityProvider me = new WSFedMeIdentityProvider(getService(), nidpHttpInterface, idpAsset);
			getProtocol().addMeIDP(me);
			// Trusted SPs are loaded against the me identity provider that was just added to the
			// protocol.
			loadTrustedSPs(me, idpProvider, nidpHttpInterface, logBuilder, depth);
		}
		if (spProvider != null)
		{
			spAsset = new WSFedSPDescriptor(keys, tenantEntityId,
					getProtocol().getPath(nidpHttpInterface), 
				getService(), getSecurityProperties());
			final WSFedMeServiceProvider me = new WSFedMeServiceProvider(getService(), nidpHttpInterface, spAsset);
			getProtocol().addMeSP(me);
			loadTrustedIDPs(me, spProvider.getTrustedIDPs(), nidpHttpInterface, logBuilder, depth);
		}
		final WSFedEntityDescriptor meAsset = new WSFedEntityDescriptor(
				tenantEntityId, idpAsset, spAsset, getService(), getSecurityProperties());		
		if (m_Cfg.isSignMetadata())
		{
			// Metadata signing uses the protocol-wide digest and canonicalization algorithms, not
			// per-provider settings.
			meAsset.setSignMetadata(getSignatureParameters(
					getProtocol().getSignatureDigestAlgorithm(),
					getProtocol().getSignatureC14nAlgorithm()));
		}

		return meAsset;
	}
	
	@Override
	protected void getIDPCards(final MeProvider asset,
			final TrustedProvider trustedAsset,
			final CFGTrustedEntity<? extends CFGWsFedIDPAccessSettings, ? extends CFGAttribute> idp,
			final LogMessageBuilder logBuilder,
			final int depth)
	{
		// WS-Fed has one card setup path for trusted IdPs, so this hook simply delegates.
		setupIDPCard(asset, trustedAsset, idp, logBuilder, depth);
	}

	@Override
	protected SPAuthenticationCard getIntersiteCard(
			final MeProvider asset,
			final TrustedProvider trustedAsset,
			final boolean anyTarget,
			final CFGAuthCard cfgCard)
	{
		final WSFedSPAuthenticationCard card = new WSFedSPAuthenticationCard(
				this.getAuthority().getService(), asset, trustedAsset, anyTarget, cfgCard);
		// When the card configuration lists no image set references, the protocol's default image
		// set for WS-Fed is assigned to the card.
		if (CollectionUtil.isEmpty(cfgCard.getImageSetRefIds()))
		{
			final String defaultIS = getService().getConfigurationManager().getDefaultImageSetForProtocol(WSFedProtocol.getProtocolId());
			card.setImageSetRefId(defaultIS);
		}
		return card;
	}

	private void setupIDPCard(final MeProvider asset,
			final TrustedProvider trustedAsset,
			final CFGTrustedEntity<? extends CFGWsFedIDPAccessSettings, ? extends CFGAttribute> idp,
			final LogMessageBuilder logBuilder,
			final int depth)
	{
		StringUtil.labelTerse(logBuilder, "Initialize IDP authentication cards", depth);
		
		// The chained getters expect access settings and the card container to be present for
		// every trusted IdP.
		Collection<? extends CFGAuthCard> authCards = idp.getAccessSettings().getAuthCards().getAuthCards();
		
		// If no cards are configured, the default IdP cards for this trusted provider are used, so
		// each trusted IdP normally gets at least one card.
		if (authCards.isEmpty())
		{
			StringUtil.messageVerbose(logBuilder, "Using default cards", depth+1);
			authCards = getDefaultIdpCards(trustedAsset);
		}
		
		for (final CFGAuthCard cfgCard : authCards)
		{
			// One card is created per configuration entry. With two entries, the trusted provider
			// receives two WSFedIDPAuthenticationCard instances.
			final WSFedIDPAuthenticationCard card = new WSFedIDPAuthenticationCard(this.getAuthority().getService(), asset, trustedAsset, cfgCard);
			
			// The card is registered before setCardAttrs and the contract references are applied
			// below. Registration logs to NULL_INSTANCE rather than logBuilder; the card's summary
			// is logged at the end of this iteration instead.
			trustedAsset.addAuthenticationCard(this.getAuthority().getService(), card, LogMessageBuilder.NULL_INSTANCE, 0);

			setCardAttrs(card, cfgCard);

			// The cast expects the policy that getIDPAccessPolicies created for this provider. A
			// different policy type throws ClassCastException.
			final WSFedIDPAccessPolicy wsFedIDPAccessPolicy = (WSFedIDPAccessPolicy) trustedAsset.getAccessPolicy();
			final String contractUri = wsFedIDPAccessPolicy.getSatisfiesContractUri();
			// With a contract URI, the card's context statement references become a one-element
			// list holding it; with null, they are left unchanged.
			if (contractUri != null)
			{
				card.setContextStatementRefs(Collections.singletonList(contractUri));
			}

			// Verbose logging dumps the whole card; otherwise one abbreviated line is written.
			if (logBuilder.isLoggableVerbose())
			{
				StringUtil.toStringVerbose(logBuilder, card, depth+1);
			}
			else
			{
				StringUtil.toStringAbbreviatedTerse(logBuilder, "Card", card, depth+1);
			}
		}
	}

	@Override
	protected AccessPolicy getIDPAccessPolicies(
			final CFGTrustedIDP<? extends CFGWsFedIDPAccessSettings, ? extends CFGAttribute> trustedIDP,
			final TrustedProvider trusted,
			final CFGWsFedIDPAccessSettings accessSettings,
			final LogMessageBuilder logBuilder,
			final int depth) throws CoreInitializationException 
	{
		final WSFedIDPAccessPolicy idpap = new WSFedIDPAccessPolicy();

        final PrivateKey signingKey = getSigningKey();
		// The signing key is passed along with the default digest algorithm.
		idpap.setDefaultSignatureDigestAlgorithm(getDefaultSignatureDigestAlgorithm(accessSettings), signingKey);
		idpap.setDefaultC14nAlgorithm(getDefaultSignatureC14nAlgorithm(accessSettings));
        idpap.setSignatureKeyIdentification(getSignatureKeyIdentification(accessSettings));
		getIDPAttrSettings(idpap, accessSettings, logBuilder, depth);
		
		// The new policy is attached to the trusted provider under its own provider ID before the
		// lifetime is set on it.
		trusted.setAccessPoint(trusted.getProviderID(), idpap, false);

		// The configured lifetime is multiplied by 1000, so 300 becomes 300000. The long literal
		// makes the product a long. A zero or negative result falls back to the protocol's
		// single-use token maximum lifetime.
		long ilt = trustedIDP.getMaxAssertionLifetime() * 1000L;
		if (ilt <= 0)
		{
			ilt = getProtocol().getSingleUseTokenMaxLifetime();
		}
		idpap.setMaxAssertionLifetime(ilt);
		
		return idpap;
	}

	@Override
	protected AccessPolicy getSPAccessPolicies(
			final MeProvider asset,
			final TrustedProvider trustedProviderAsset,
			final CFGWsFedSPAccessSettings spProfile,
			final LogMessageBuilder logBuilder,
			final int depth) throws CoreInitializationException 
	{
		final WSFedSPAccessPolicy as = new WSFedSPAccessPolicy();
		final PrivateKey signingKey = getSigningKey();
		as.setDefaultSignatureDigestAlgorithm(getDefaultSignatureDigestAlgorithm(spProfile), signingKey);
		as.setDefaultC14nAlgorithm(getDefaultSignatureC14nAlgorithm(spProfile));
		as.setSignatureKeyIdentification(getSignatureKeyIdentification(spProfile));

		// The policy is attached first, then filled by setSPAccessPolicy, the ID format settings
		// and the name extraction pattern.
		trustedProviderAsset.setAccessPoint(trustedProviderAsset.getProviderID(), as, false);

		setSPAccessPolicy(as, spProfile, logBuilder, depth);
		getIDFormatSettings(as, spProfile);

		final String nameExtractionPattern = spProfile.getNameExtractionPattern();
		as.setNameExtractionPattern(nameExtractionPattern);
		
		return as;
	}

	@Override
	protected Collection<? extends String> getIDPAuthAttrNames(
			final CFGWsFedIDPAccessSettings accessSettings)
	{
		// Returns the attribute names configured in the access settings.
		return accessSettings.getAttributeNames();
	}

	@Override
	protected Collection<? extends String> getSPAuthAttrNames(
			final CFGWsFedSPAccessSettings accessSettings)
	{
		return accessSettings.getAttributeNames();
	}

}
