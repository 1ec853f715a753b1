/*
 * Turns SAML 1.x and 2.0 assertions into principals for OAuth2 token exchange, and issues SAML
 * assertions as exchanged tokens. Validation resolves the assertion through a trusted-provider
 * auth source that is configured on first use for each protocol. It then picks an attribute map
 * from the assertion's issuer and audience (this provider's own IDP or SP, a peer provider, a
 * token exchange resource or an OAuth client), renames and classifies the principal's attributes
 * with it, and extracts an auth tracking ID and the latest authentication instant. Issuance logs
 * the principal into a temporary session, reuses or builds an SP access policy cached on the
 * OAuth2 protocol by resource ID, chooses audiences, and wraps the encoded assertion in a JSON
 * token response. Matching a provider ID stores that SP's own policy under the same key
 * beforehand, and derived attribute maps are stored in the configuration manager under prefixed
 * IDs for later reuse.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.identity.IdentityDataClassifier;
import internal.atlaslite.jcce.identity.IdentitySchema;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.logging.AuditEventFilterFactory;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.auth.AuthContextMethod;
import internal.osp.oidp.configuration.authsource.CFGAuthSource;
import internal.osp.oidp.configuration.authsource.idp.CFGIDPAuthenticationSource;
import internal.osp.oidp.configuration.datasource.CFGDataSource;
import internal.osp.oidp.configuration.datasource.CFGIDPDataSourceBase;
import internal.osp.oidp.configuration.datasource.saml.CFGSAML1DataSource;
import internal.osp.oidp.configuration.datasource.saml2.CFGSAML2DataSource;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2AttributeMapEntry;
import internal.osp.oidp.configuration.protocol.oauth2.CFGTokenExchange;
import internal.osp.oidp.configuration.protocol.saml1.CFGSAML1Protocol;
import internal.osp.oidp.configuration.protocol.saml1.CFGSAML1SPAccessSettings;
import internal.osp.oidp.configuration.protocol.saml2.CFGSAML2Protocol;
import internal.osp.oidp.configuration.protocol.saml2.CFGSAML2SPAccessSettings;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.assertion.AssertionAttributeMap;
import internal.osp.oidp.service.attributes.assertion.AssertionMapEntry;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.authentication.ContractExecutable;
import internal.osp.oidp.service.oauth2.OAuth2AuthnContext;
import internal.osp.oidp.service.oauth2.OAuth2Protocol;
import internal.osp.oidp.service.oauth2.oic.JWTIssuer;
import internal.osp.oidp.service.principal.IdpPrincipal;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.protocol.TrustedProviderAuthenticationSource;
import internal.osp.oidp.service.protocol.TrustedProviderProtocol;
import internal.osp.oidp.service.protocol.authentication.classes.IDPAuthenticationClass;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.protocol.provider.policy.AccessPolicy;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.saml.SAMLProtocol;
import internal.osp.oidp.service.saml.authority.xml.ConfiguratorSaml1;
import internal.osp.oidp.service.saml.core.pbind.SAMLProfile;
import internal.osp.oidp.service.saml2.SAML2Protocol;
import internal.osp.oidp.service.saml2.assertion.ExpiredAssertionException;
import internal.osp.oidp.service.saml2.authority.xml.ConfiguratorSaml2;
import internal.osp.oidp.service.saml2.profile.SAML2AttributeQueryProfile;
import internal.osp.oidp.service.saml2.profile.SAML2SSOProfile;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedIdentityProvider;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedServiceProvider;
import internal.osp.oidp.service.saml2.provider.policy.SAML2SPAccessPolicy;
import internal.osp.oidp.service.saml2.provider.policy.SAMLSPAccessPolicy;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.authentication.NIDPAuthnContext;
import internal.osp.oidp.service.session.authentication.NIDPLocalAuthentication;
import internal.osp.oidp.service.source.AbstractIDPDataSource;
import internal.osp.oidp.service.source.AuthenticationSourceReference;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.IDataSource;
import internal.osp.oidp.service.source.data.StringObjectIdentifier;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;

/**
 * Token exchange utilities for interacting with SAML protocols.
 */
abstract class TokenExchangeSAML
{
    /**
     * One shared fetcher per protocol; each holds only fixed IDs derived from its protocol ID, so
     * a single instance serves every request.
     */
    private static final GetTrustedProviderAuthSource SAML1_AUTH_SOURCE = new GetSaml1AuthSource();
    private static final GetTrustedProviderAuthSource SAML2_AUTH_SOURCE = new GetSaml2AuthSource();

    /**
     * Everything here is static, so the class is abstract and its constructor private to keep it
     * from being instantiated.
     */
    private TokenExchangeSAML(){}  //non-instantiable

    /**
     * Resolves a provider ID against the SAML 2.0 protocol's own IDP and, if the ID names a
     * trusted SP that has an access policy, registers a token exchange resource for it. Returns
     * null when the SAML 2.0 protocol, the own IDP, the trusted SP or its policy is absent, so the
     * caller can treat the ID as unmatched. The value returned is the one putTxResource gives
     * back, not necessarily the object built here.
     */
    static CFGTokenExchange.CFGResource matchSAML2Provider(final OAuth2HandlerContext context, final String providerId) {
        final SAML2Protocol samlProtocol = (SAML2Protocol)context.getService().
            getDescriptor(SAML2Protocol.getProtocolId());
        if(samlProtocol == null)
            return null;
        else {
            // The own IDP is looked up per request interface, taken from the thread-local context
            // of the current request.
            final MeProvider idp = samlProtocol.getMeIDP(OSPRequestContext.getThreadLocal().getRequestInterface());
            if(idp == null)
                return null;
            else {
                final TrustedProvider sp = idp.getTrustedProvider(providerId);
                if(sp == null)
                    return null;
                else {
                    //access policies are stored per protocol type so the desired type can be fetched later;
                    // getTxSaml2AccessPolicy is only used here to see if putTxSaml2AccessPolicy has already been called
                    final SAML2SPAccessPolicy saml2Policy = (SAML2SPAccessPolicy)sp.getAccessPolicy();
                    // The cast above assumes a SAML 2.0 trusted provider carries a
                    // SAML2SPAccessPolicy; a provider without any policy is not matched.
                    if(saml2Policy == null)
                        return null;
                    else {
                        final OAuth2Protocol oauthProtocol = context.getProtocol();
                        // The policy is keyed by the provider ID, the same value the resource
                        // below is built from, so getSaml2Policy later finds this SP's real policy
                        // instead of building one from the default access settings set on the
                        // output token.
                        if(oauthProtocol.getTxSaml2AccessPolicy(providerId) == null) //if there are multiple resources that use this same SP, we don't need to put the policy more than once
                            oauthProtocol.putTxSaml2AccessPolicy(providerId, saml2Policy);
                        // The resource gets exactly one output token, of the SAML 2.0 token type,
                        // with default access settings that are used only if no policy is cached
                        // when an assertion is issued.
                        final CFGTokenExchange.CFGResource resource = new CFGTokenExchange.CFGResource(providerId);
                        final CFGTokenExchange.CFGOutputToken output =
                            new CFGTokenExchange.CFGOutputToken("urn:ietf:params:oauth:token-type:saml2");
                        output.setSAML2AccessSettings(new CFGSAML2SPAccessSettings());
                        resource.addOutputTokenDef(output);
                        // putTxResource's result is returned, so callers work with whatever
                        // resource the protocol holds under this ID after the put.
                        return oauthProtocol.putTxResource(resource);
                    }
                }
            }
        }
    }

    /**
     * SAML 1.x counterpart of matchSAML2Provider, with the same null returns; it looks up the SAML
     * 1.x protocol, casts the SP's policy to SAMLSPAccessPolicy, caches it through the SAML 1.x
     * policy store, and declares a SAML 1.x output token.
     */
    static CFGTokenExchange.CFGResource matchSAML1Provider(final OAuth2HandlerContext context, final String providerId) {
        final SAMLProtocol samlProtocol = (SAMLProtocol)context.getService().
            getDescriptor(SAMLProtocol.getProtocolId());
        if(samlProtocol == null)
            return null;
        else {
            final MeProvider idp = samlProtocol.getMeIDP(OSPRequestContext.getThreadLocal().getRequestInterface());
            if(idp == null)
                return null;
            // Reached only when the own IDP exists; the provider ID must name a trusted provider
            // of that IDP.
            final TrustedProvider sp = idp.getTrustedProvider(providerId);
            if(sp == null)
                return null;
            else {
                //access policies are stored per protocol type so the desired type can be fetched later;
                // getTxSaml1AccessPolicy is only used here to see if the policy has been stored yet
                final SAMLSPAccessPolicy saml1Policy = (SAMLSPAccessPolicy)sp.getAccessPolicy();
                if(saml1Policy == null)
                    return null;
                else {
                    final OAuth2Protocol oauthProtocol = context.getProtocol();
                    // Keyed by provider ID just like the resource, so getSaml1Policy later returns
                    // this SP's policy rather than building a new one.
                    if(oauthProtocol.getTxSaml1AccessPolicy(providerId) == null) //if there are multiple resources that use this same SP, we don't need to put the policy more than once
                        oauthProtocol.putTxSaml1AccessPolicy(providerId, saml1Policy);
                    final CFGTokenExchange.CFGResource resource = new CFGTokenExchange.CFGResource(providerId);
                    final CFGTokenExchange.CFGOutputToken output =
                        new CFGTokenExchange.CFGOutputToken("urn:ietf:params:oauth:token-type:saml1");
                    output.setSAML1AccessSettings(new CFGSAML1SPAccessSettings());
                    resource.addOutputTokenDef(output);
                    return oauthProtocol.putTxResource(resource);
                }
            }
        }
    }

    /**
     * Validates a SAML 1.x assertion string through the shared SAML 1.x auth source; paramName
     * only labels the error messages.
     */
    static TokenExchange.PrincipalInfo validateSAML1Assertion(final OAuth2HandlerContext context,
                                                              final String assertion,
                                                              final String paramName)
        throws HandlerException, CoreException
    { return validateSAMLAssertion(context, assertion, paramName, SAML1_AUTH_SOURCE); }

    /**
     * Validates a SAML 2.0 assertion string through the shared SAML 2.0 auth source; paramName
     * only labels the error messages.
     */
    static TokenExchange.PrincipalInfo validateSAML2Assertion(final OAuth2HandlerContext context,
                                                              final String assertion,
                                                              final String paramName)
        throws HandlerException, CoreException
    { return validateSAMLAssertion(context, assertion, paramName, SAML2_AUTH_SOURCE); }

    /**
     * Resolves the assertion to a principal via the given protocol's trusted-provider auth source,
     * maps its attributes, and packs the auth tracking ID, principal, latest authentication
     * instant and issuer ID into a PrincipalInfo. Expiry, any other CoreException from resolution,
     * and a null principal each become a HandlerException with error "invalid_token"; only expiry
     * uses the "exptoken" code.
     */
    private static TokenExchange.PrincipalInfo validateSAMLAssertion(final OAuth2HandlerContext context,
                                                                     final String assertion,
                                                                     final String paramName,
                                                                     final GetTrustedProviderAuthSource sourceFetcher)
        throws HandlerException, CoreException
    {
        // On the first call per protocol this also adds the data source and auth source to the
        // configuration.
        final TrustedProviderAuthenticationSource samlAuthSource = sourceFetcher.getAuthSource(context);
        final IdpPrincipal subject;
        // The raw assertion string is passed as the object identifier, and the auth source
        // resolves it to a principal within the request session.
        try { subject = samlAuthSource.getPrincipalReportError(context.getSession(),
                                                               new StringObjectIdentifier(assertion)); }
        catch(final ExpiredAssertionException eaex) {
            // Expired assertions are reported separately from other failures, with their own
            // message and the "exptoken" code.
            throw new HandlerException(context, paramName + ": assertion has expired.",
                                       new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                       XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                       "invalid_token", "exptoken");
        } catch(final CoreException cex) {
            // Any other resolution failure is reported with status 400 and the original exception
            // kept as the cause.
            throw new HandlerException(context, paramName + ": invalid assertion.",
                                       new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                       XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                       "invalid_token",
                                       "invtoken", 400, cex);
        }
        // A resolution that returns no principal without throwing is also rejected as an invalid
        // token.
        if(subject == null)
            throw new HandlerException(context, paramName + ": unable to resolve subject to principal.",
                                       new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                       XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                       "invalid_token", "invtoken");
        // Besides returning the chosen map, this adds the renamed attributes to the subject's
        // attribute source; null means no map was applied.
        final AssertionAttributeMap tokenAttrs = mapSAMLPrincipalAttrs(context, subject, paramName, sourceFetcher.getProtocolId());
        // Starts at -1 and becomes the largest authn instant across the subject's IDP
        // authentication contexts; for instants 1000 and 1500 it ends at 1500. It stays -1 when
        // there is no IDP authentication or no context, and issuance copies it to the session only
        // when it is above zero.
        long authTime = -1L;
        if(subject.getIdpAuthentication() != null)
            for(final NIDPAuthnContext authnCtx : subject.getIdpAuthentication().getAuthnContexts())
                if(authnCtx.getAuthnInstant() > authTime)
                    authTime = authnCtx.getAuthnInstant();
        // txId is set only when a map was applied and that map defines an auth tracking ID entry
        // with a matching attribute on the subject.
        String txId = null;
        if(tokenAttrs != null) {
            final Map.Entry<? extends String,? extends AssertionMapEntry> txAttrInfo = tokenAttrs.getAuthTrackingIdInfo();
            if(txAttrInfo != null) {
                // Tries the tracking entry's key first and then its native name, so the value is
                // found whether or not the attribute was renamed by the mapping step.
                AttributeSourceValue txAttrVal = subject.getAttribute(context.getSession(), txAttrInfo.getKey());
                if(txAttrVal == null)
                    txAttrVal = subject.getAttribute(context.getSession(), txAttrInfo.getValue().getNativeName());
                if(txAttrVal != null)
                    txId = txAttrVal.getDataItemValue();
            }
        }
        // The issuer's provider ID comes from the subject; the last two fields are left null.
        return new TokenExchange.PrincipalInfo(txId, subject, authTime, subject.getProviderId(), null, null);
    }

    /**
     * Picks the attribute map for the assertion by issuer and audience, applies it to the
     * subject's attributes, and returns it. Returns null when the subject has no attributes or no
     * attribute maps are configured. Throws IllegalStateException when the protocol is not
     * registered, and a HandlerException for a SAML 2.0 assertion that is neither issued by nor
     * addressed to this provider.
     */
    private static AssertionAttributeMap mapSAMLPrincipalAttrs(final OAuth2HandlerContext context, final IdpPrincipal subject,
                                                               final String paramName, final String protocolId)
        throws CoreExceptionWithOutcome
    {
        // With no attributes there is nothing to rename, so no map is chosen and no tracking ID
        // can be read.
        if(subject.getAttributeSource().isEmpty()) {
            return null;
        }
        final Collection<? extends AssertionAttributeMap> maps = context.getService().getConfigurationManager().getAttributeMaps();
        if(CollectionUtil.isEmpty(maps))
            return null;
        
        //There are three cases:
        // 1.) Incoming object is an assertion issued by this provider - fetch ME IDP's map
        // 2.) Incoming object is an assertion targeting this provider (as SP or IDP)
        //      - fetch specific peer provider's map
        // 3.) Incoming object is an assertion targeting an OAuth client
        //      - fetch specific application's map
        
        final TrustedProviderProtocol protocol = (TrustedProviderProtocol)
            context.getService().getDescriptor(protocolId);
        // protocolId comes from the fetcher's fixed ID, so this only fires when that protocol is
        // not registered with the service.
        if(protocol == null)
            throw new IllegalStateException("No "+ protocolId +" protocol");
        AssertionAttributeMap providerMap = null;
        final String issuer = subject.getProviderId();
        // Case 1 needs an exact match between the issuer and this provider's ID; case 2 needs this
        // provider's ID or any self-audience value from JWTIssuer among the assertion's audiences.
        // A SAML 1.x assertion matching neither is still handled as case 2.
        if(protocol.getProviderID().equals(issuer)) //This is Case 1
            providerMap = getMapForMeIssuedAssertion(context, subject, protocolId);
        else if(subject.getAssertionAudience().contains(protocol.getProviderID()) || //Case 2
                StringUtil.isStringIn(JWTIssuer.getAllSelfAudienceValues(), subject.getAssertionAudience()))
            providerMap = getMapForMeTargetedAssertion(context, subject, protocolId);
        else
        {
            //SAML1 is treated the same as an assertion targeting this provider
            if(SAMLProtocol.getProtocolId().equals(protocolId))
                providerMap = getMapForMeTargetedAssertion(context, subject, protocolId);
            else //SAML2 has a target, and this one does not clearly apply, so fail
                throw new HandlerException(context, paramName + ": assertion is not issued by nor directed to this provider.",
                                           new LocalizableMessage(context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                           XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                           "invalid_token", "invtoken");
        }
        // Fallback when no specific map was found: with exactly one configured map it is used,
        // with two or more none is chosen and the attributes stay as they are.
        if(providerMap == null && maps.size() == 1) //use the single map
            providerMap = CollectionUtil.getFirst(maps);
        // The chosen map is applied to the subject before returning, so the caller can read mapped
        // attribute names afterwards.
        if(providerMap != null)
            mapPrincipalAssertionAttrs(context, subject, providerMap);
        return providerMap;
    }

    /**
     * For an assertion this provider issued, the audiences say whom it was for; each is tried as a
     * trusted SP of the own IDP, then as a trusted IDP of the own SP, then against token exchange
     * resources, then as an OAuth client ID. The first hit wins, and an empty audience returns
     * null at once.
     */
    private static AssertionAttributeMap getMapForMeIssuedAssertion(final OAuth2HandlerContext context,
                                                                    final IdpPrincipal subject,
                                                                    final String peerProtocolId)
        throws CoreExceptionWithOutcome
    {
        final Collection<? extends String> audiences = subject.getAssertionAudience();
        if(CollectionUtil.isEmpty(audiences))
            return null;

        final TrustedProviderProtocol protocol = (TrustedProviderProtocol)
            context.getService().getDescriptor(peerProtocolId);
        AssertionAttributeMap providerMap;
        // An audience unknown to the own IDP gives a null provider, which getMapForTrustedSP's
        // type check turns into a null map, so the loop moves on.
        final MeProvider mespl = protocol.getPrimaryMeIDP();
        if(mespl != null)
        {
            for(final String sp : audiences)
            {
                providerMap = getMapForTrustedSP(context, mespl.getTrustedProvider(sp));
                if(providerMap != null)
                    return providerMap;
            }
        }
        final MeProvider meidpl = protocol.getPrimaryMeSP();
        if(meidpl != null)
        {
            for(final String idp : audiences)
            {
                providerMap = getMapForTrustedIDP(context, meidpl.getTrustedProvider(idp));
                if(providerMap != null)
                    return providerMap;
            }
        }
        //Not one of our providers; check for a token exchange resource
        providerMap = null;
        // Holds the output token of a matching resource, chosen by protocol below.
        CFGTokenExchange.CFGOutputToken tokenType;
        // A resource matches when its URI or any of its audiences appears in the assertion's
        // audiences; a match without the protocol's output token type is skipped and the search
        // continues.
        for(final CFGTokenExchange.CFGResource res : context.getProtocol().getTxResources())
        {
            if(audiences.contains(res.getUri()) || StringUtil.isStringIn(res.getAudiences(), audiences))
            {   //got it
                if(protocol.getProtocolID().equals(SAMLProtocol.getProtocolId()))
                    tokenType = res.getOutputToken("urn:ietf:params:oauth:token-type:saml1");
                else
                    tokenType = res.getOutputToken("urn:ietf:params:oauth:token-type:saml2");
                // The map is looked up by the attribute map reference of the output token's access
                // settings and returned even when that lookup gives null, which ends the search
                // before OAuth clients are tried.
                if(tokenType != null)
                    return context.getService().getConfigurationManager().getAttributeMap(
                        tokenType.getSAMLAccessSettings().getAttributeMapRefId());
            }
        }
        //Still not one of our providers; might be an OAuth client
        CFGOAuth2Application appl;
        AssertionAttributeMap map;
        // Each audience is tried as an OAuth client ID; the first registered application decides
        // the map.
        for(final String client : audiences)
        {
            appl = context.getProtocol().getApplication(client);
            if(appl != null)
            {   //must be OAuth
                // The cache ID embeds the client ID, e.g. client "app1" gives
                // "{$txam-oauth2}-app1", so each client gets one derived map that later requests
                // reuse.
                final String mapId = "{$txam-oauth2}-"+ appl.getClientId();
                map = context.getService().getConfigurationManager().getAttributeMap(mapId);
                if(map == null) {   //need to create/cache
                    map = new AssertionAttributeMap(mapId, mapId);
                    // Only enabled mapping entries are copied, keyed by local attribute name with
                    // the client attribute name as the mapped name.
                    for(CFGOAuth2AttributeMapEntry mapEntry : (Collection<CFGOAuth2AttributeMapEntry>)(Collection)appl.getClientAttributeMapping().getEnabledValues())
                        map.put(mapEntry.getLocalAttrName(), mapEntry.getClientAttrName());
                    // The map held by the configuration manager after the put is the one returned.
                    map = context.getService().getConfigurationManager().putAttributeMap(map);
                }
                return map;
            }
        }
        return null;
    }

    /**
     * For an assertion directed at this provider, the issuer is tried first as a trusted IDP of
     * the own SP and then as a trusted SP of the own IDP; null when neither yields a map.
     */
    private static AssertionAttributeMap getMapForMeTargetedAssertion(final OAuth2HandlerContext context,
                                                                      final IdpPrincipal subject,
                                                                      final String peerProtocolId)
        throws CoreExceptionWithOutcome
    {
        final TrustedProviderProtocol protocol = (TrustedProviderProtocol)
            context.getService().getDescriptor(peerProtocolId);
        AssertionAttributeMap providerMap;
        final MeProvider mesp = protocol.getPrimaryMeSP();
        if(mesp != null)
        {
            providerMap = getMapForTrustedIDP(context,
                mesp.getTrustedProvider(subject.getProviderId()));
            if(providerMap != null)
                return providerMap;
        }
        final MeProvider mepl = protocol.getPrimaryMeIDP();
        if(mepl != null)
            return getMapForTrustedSP(context,
                mepl.getTrustedProvider(subject.getProviderId()));
        return null;
    }

    /**
     * Only SAML 2.0 identity providers whose access policy carries an attribute map qualify. A
     * derived copy is cached under "{$txam-samlidp}-" plus the provider ID; on first use the
     * policy's map is copied and given classifiers from a SAML 2.0 IDP auth source found in the
     * contracts. When no such source exists, the policy's own map is returned uncached, so the
     * search repeats on the next request.
     */
    private static AssertionAttributeMap getMapForTrustedIDP(final OAuth2HandlerContext context, final TrustedProvider idp)
        throws CoreExceptionWithOutcome
    {
        if(idp instanceof SAML2TrustedIdentityProvider)
        {
            final AccessPolicy policy = idp.getAccessPolicy();
            if(policy != null && policy.getAttributeMap() != null)  //got a dynamic map
            {
                final String mapId = "{$txam-samlidp}-"+ idp.getProviderID();
                AssertionAttributeMap map = context.getService().getConfigurationManager().getAttributeMap(mapId);
                if(map != null) //already mapped
                    return map;
                else
                {
                    map = policy.getAttributeMap();
                    final IAuthenticationSource authSrc = findAuthSourceForTrustedIDP(context, (SAML2TrustedIdentityProvider)idp);
                    // The single auth source is wrapped in a one-element iterator to reuse the
                    // multi-source copy routine.
                    if(authSrc != null)   //add classifiers for local attribute names if known
                        map = copyAndUpdateProviderMap(context, mapId, map, Collections.singleton(authSrc).iterator());
                    return map;
                }
            }
        }
        return null;
    }

    /**
     * Only SAML 2.0 service providers qualify. A derived copy is cached under "{$txam-samlsp}-"
     * plus the provider ID; on first use the policy's map is copied and given classifiers from
     * every candidate auth source of the attribute query profile. Without candidates the policy's
     * own map is returned uncached, and a provider without a policy or map yields null.
     */
    private static AssertionAttributeMap getMapForTrustedSP(final OAuth2HandlerContext context, final TrustedProvider sp)
        throws CoreExceptionWithOutcome
    {
        if(sp instanceof SAML2TrustedServiceProvider)
        {
            final String mapId = "{$txam-samlsp}-"+ sp.getProviderID();
            AssertionAttributeMap map = context.getService().getConfigurationManager().getAttributeMap(mapId);
            if(map != null) //already mapped
                return map;
            else
            {
                map = sp.getAccessPolicy() != null ? sp.getAccessPolicy().getAttributeMap() : null;
                if(map != null)
                {
                    //add classifiers for local attribute names if known
                    final Iterator<? extends IAuthenticationSource> authSources = SAML2AttributeQueryProfile.
                        getCandidateAuthSources(context.getService(), (SAML2TrustedServiceProvider)sp).iterator();
                    // hasNext is checked first so that a map with no candidate sources is returned
                    // without being copied or stored.
                    if(authSources.hasNext())
                        map = copyAndUpdateProviderMap(context, mapId, map, authSources);
                }
                return map;
            }
        }
        return null;
    }

    /**
     * Returns the first auth source backed by a SAML 2.0 IDP data source among the contracts: all
     * configured contracts when the IDP authorizes none, otherwise only its authorized contracts
     * in their listed order, with unknown contract IDs skipped. Returns null when none qualifies.
     */
    private static IAuthenticationSource findAuthSourceForTrustedIDP(final OAuth2HandlerContext context,
                                                                     final TrustedProvider idp) {
        IAuthenticationSource authSrc;
        if(CollectionUtil.isEmpty(idp.getAuthorizedContracts())) //all contracts fair game
        {
            for(final AuthenticationContract contract : context.getService().getConfigurationManager().getAuthenticationContracts()) {
                authSrc = getAuthSourceForSAML(context, contract);
                if(authSrc != null)
                    return authSrc;
            }
            return null;
        } else {
            final LogMessageBuilder dummyLogger = LogMessageBuilder.NULL_INSTANCE; //don't really care about logging what goes on here for audit purposes
            // Zero indent, used only with the null logger above.
            final int dummyPad = 0;
            AuthenticationContract contract;
            for(final String contractId : idp.getAuthorizedContracts()) {
                contract = context.getService().getConfigurationManager().getAuthenticationContract(contractId, dummyLogger, dummyPad);
                if(contract != null) {
                    authSrc = getAuthSourceForSAML(context, contract);
                    if(authSrc != null)
                        return authSrc;
                }
            }
            return null;
        }
    }

    /**
     * Scans the contract's executables whose class is an IDP authentication class and, for each
     * auth source reference, resolves its auth source configuration and then that configuration's
     * data source. The first reference whose data source is an IDP data source bound to the SAML
     * 2.0 protocol wins; references with no auth source configuration are skipped.
     */
    private static IAuthenticationSource getAuthSourceForSAML(final OAuth2HandlerContext context, final AuthenticationContract contract)
    {
        for(final ContractExecutable execr : contract.getExecutables())
        {
            // isAssignableFrom accepts IDPAuthenticationClass and any subclass of it.
            if(IDPAuthenticationClass.class.isAssignableFrom(execr.getContractExecutableClass())) //IDPs only
            {
                for(final AuthenticationSourceReference asr : execr.getAuthSourceRefs())
                {
                    final CFGAuthSource as = context.getService().getConfigurationManager().
                        getConfiguration().getAuthSource(asr.getId());
                    if(as != null)
                    {
                        final CFGDataSource ds = context.getService().getConfigurationManager().
                            getConfiguration().getDataSource(as.getDataSourceRefId());
                        if(ds instanceof CFGIDPDataSourceBase && //IDP data source, and
                            SAML2Protocol.getProtocolId().equals( //SAML 2
                                ((CFGIDPDataSourceBase)ds).getProtocolRefId()))
                            return asr.getAuthenticationSource();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Copies the source map under mapId so the policy's own map is left unchanged, fills in
     * classifiers for entries that lack one from each auth source schema in turn, then stores the
     * copy and returns it. Because a set classifier stops further updates, the earliest source
     * that knows a name wins: if sources A and B both classify "mail", A's classifier is kept.
     */
    private static AssertionAttributeMap copyAndUpdateProviderMap(final OAuth2HandlerContext context,
                                                                  final String mapId,
                                                                  AssertionAttributeMap srcMap,
                                                                  final Iterator<? extends IAuthenticationSource> authSources)
        throws CoreExceptionWithOutcome
    {
        //Work on a copy of the source map
        srcMap = new AssertionAttributeMap(srcMap, mapId, mapId);
        //Now modify the copy as desired
        IdentitySchema attrSrc;
        while(authSources.hasNext())
        {
            attrSrc = authSources.next().getSchema();
            // Updates are collected in a side map and applied after the loop, so the entry set
            // being iterated is not modified while it is traversed; the side map is created only
            // when something needs updating.
            Map<String,AssertionMapEntry> localEntries = null; //local name to local classifier (and/or name) MAP
            for(final Map.Entry<String,AssertionMapEntry> mapEntry : srcMap.getEntries())
                if(mapEntry.getValue().getIdentityData() == null)
                {   //classifier not yet set, so set it
                    // The schema is asked by the entry key, the local attribute name.
                    final IdentityDataClassifier mapClass = attrSrc.getClassifier(mapEntry.getKey());
                    if(mapClass != null)
                    {
                        if(localEntries == null)
                            localEntries = new HashMap<String,AssertionMapEntry>();
                        localEntries.put(mapEntry.getKey(), new AssertionMapEntry(mapEntry.getValue(), mapClass));
                    }
                }
            if(!CollectionUtil.isEmpty(localEntries))
                for(final Map.Entry<String,AssertionMapEntry> mapEntry : localEntries.entrySet())
                    srcMap.putEntry(mapEntry.getKey(), mapEntry.getValue());
        }
        // Stored under mapId so later calls to getMapForTrustedIDP or getMapForTrustedSP find it
        // in the cache and skip this copy.
        context.getService().getConfigurationManager().putAttributeMap(srcMap);
        return srcMap;
    }

    /**
     * Reads every obtainable attribute of the subject, renames those that have a map entry for
     * their native name and gives them a classifier (the value's own, else the entry's), merges
     * values that end up with the same name into one multi-valued attribute, and adds the result
     * back to the subject's attribute source. Each rename is logged when verbose logging is on.
     */
    private static void mapPrincipalAssertionAttrs(final OAuth2HandlerContext context,
                                                   final NIDPPrincipal subject,
                                                   final AssertionAttributeMap map)
    {
        // try-with-resources closes the log builder even when reading or adding attributes fails.
        try(final LogMessageBuilder logMsg =
                new LogMessageBuilder(Level.FINER, Level.FINEST, context.getService().getLogging()))
        {
            StringUtil.labelTerse(logMsg, "Continue handling token exchange request", 0);
            StringUtil.messageTerse(logMsg, "Map principal attribute using assertion attribute map", 1);
            StringUtil.toStringAbbreviatedTerse(logMsg, "Map", map, 1);
            AttributeSourceValue mappedVal, groupVal;
            AssertionMapEntry entry;
            final Map<String,AttributeSourceValue> values = new HashMap<String,AttributeSourceValue>();
            for(final AttributeSourceValue nativeVal : subject.getAttributeSource().getAttributes(
                    context.getSession(), subject, subject.getAttributeSource().getObtainableAttributes()))
            {
                // The map is searched by native name; attributes without an entry keep their
                // native name unchanged.
                entry = map.getEntryByNativeName(nativeVal.getName());
                if(entry == null)
                    mappedVal = nativeVal;
                else
                {
                    mappedVal = new AttributeSourceValue(map.getLocalNameFromNativeName(nativeVal.getName()), nativeVal);
                    // A classifier already on the native value takes precedence over the map
                    // entry's classifier.
                    IdentityDataClassifier classifier = nativeVal.getIdentityDataClassifier();
                    if(classifier == null)
                        classifier = entry.getIdentityData();
                    mappedVal.setIdentityDataClassifier(classifier);
                }
                if(logMsg.isLoggableVerbose())
                {
                    logMsg.append(StringUtil.getIndent(2)).
                        append(nativeVal.getName()).append("->").//native to local name
                        append(mappedVal.getName());
                    if(mappedVal.getIdentityDataClassifier() != null)
                        logMsg.append(" [").append(mappedVal.getIdentityDataClassifier().getLoggableName()).append(']');
                    logMsg.append('\n');
                }
                // Grouping by resulting name merges values: if native "mail" and "email" both map
                // to local "email", one attribute holds both sets of data items and keeps the
                // first one's classifier unless it had none.
                groupVal = values.get(mappedVal.getName());
                if(groupVal == null) //first entry for attribute name, so set as is
                    values.put(mappedVal.getName(), mappedVal);
                else //multi-value: append next value to existing value
                {
                    groupVal.addDataItemValues(mappedVal.getDataItemValues());
                    if(groupVal.getIdentityDataClassifier() == null && //if existing no classifier, but new has classifier
                        mappedVal.getIdentityDataClassifier() != null) //  force existing to have new classifier
                        groupVal.setIdentityDataClassifier(mappedVal.getIdentityDataClassifier()); //if both have classifier, go with first
                }
            }
            // All grouped values are added in one call, logged at indent 1.
            subject.getAttributeSource().addAttributes(values.values(), logMsg, 1);
        }
    }

    /**
     * Issues a SAML 1.x assertion about the subject for the given resource and returns it as a
     * single JSON token response. The subject is logged into a temporary session with an OAuth2
     * token authn context naming the calling client, audiences are chosen, and the assertion bytes
     * are encoded per the output token's encoding.
     */
    static Collection<? extends HasToJson> produceSAML1Assertion(final OAuth2HandlerContext context,
                                                                 final CFGTokenExchange.CFGResource resource,
                                                                 final CFGTokenExchange.CFGOutputToken outputToken,
                                                                 final TokenExchange.PrincipalInfo subject,
                                                                 final TokenExchange.PrincipalInfo actor,
                                                                 final LogMessageBuilder msg, final int indent)
        throws CoreException
    {
        // Fetched first because its audiences serve as a fallback below; when no policy is cached
        // for the resource one is built from the output token's settings.
        final SAMLSPAccessPolicy accessPolicy = getSaml1Policy(context, resource, outputToken);

        //map the user
        NIDPSession localSession = new NIDPSession(context.getService(), NIDPSession.SessionType.TEMPORARY);
        // The local authentication identifies the principal by GUID.
        NIDPLocalAuthentication localAuth = new NIDPLocalAuthentication(context.getService(),
            subject.getPrincipal().getGuid(), "OAuth2 Access Token Authentication");
        // Records the calling application's client ID as the authentication context.
        OAuth2AuthnContext oauthAuthnCtx = new OAuth2AuthnContext(context.getApplication().getClientId());
        NIDPAuthnContext nidpAuthnCtx = new NIDPAuthnContext(context.getService(), oauthAuthnCtx,
                new AuthContextMethod(AuthClassType.TOKEN, OAuth2Protocol.getProtocolId(), null));
        localAuth.addAuthnContext(nidpAuthnCtx);
        // Account authentication audit events are excluded for this internal login, and the
        // finally restores auditing even if authenticate throws.
        context.getService().getLogging().suppressAudit( //no audit message for us
            AuditEventFilterFactory.
                newExcludeFilter(new XdasTaxonomy[]{XdasTaxonomy.XDAS_AE_AUTHENTICATE_ACCOUNT}));
        try { localSession.authenticate(localAuth, subject.getPrincipal(), null, true); }
        finally { context.getService().getLogging().unsuppressAudit(); }
        // The -1 left by validation when no authn instant was known fails this test, so the
        // session keeps its own time.
        if(subject.getAuthenticatedTime() > 0L)
        {
            StringUtil.toStringLogDateVerbose(msg, "Setting authenticated time from subject", subject.getAuthenticatedTime(), indent);
            localSession.setAuthenticatedTime(subject.getAuthenticatedTime());
        }

        // Audience priority: request "audience" parameters, then the resource's audiences, then
        // the policy's audiences, then the resource ID. With no parameter and a resource without
        // audiences, a policy listing "sp-a" yields ["sp-a"].
        final String[] audFromReq = context.getRequest().getParameterValues("audience");
        final Collection<? extends String> audito;
        if(!ArrayUtil.isEmpty(audFromReq))
            audito = Arrays.asList(audFromReq);
        else if(!CollectionUtil.isEmpty(resource.getAudiences()))
            audito = resource.getAudiences();
        else if(!CollectionUtil.isEmpty(accessPolicy.getAudiences()))
            audito = accessPolicy.getAudiences();
        else //fall back to the resource ID
            audito = Collections.singleton(resource.getId());

        // The assertion is built by the SAML 1.x profile from the temporary session and the chosen
        // policy.
        final byte[] assertion = SAMLProfile.
            produceOutOfBandAssertion(context.getService(), localSession, accessPolicy, audito, 1);
        
        final String encoded;
        // BASE64URL selects URL-safe encoding; any other encoding falls through to standard
        // Base64.
        switch(outputToken.getTokenEncoding())
        {
            case BASE64URL: encoded = Base64Url.encode(assertion); break;
            default: encoded = Base64Util.encode(assertion);
        }
        // One object written as access_token, issued_token_type, token_type "Bearer" and
        // expires_in set to the output token's TTL written as a number.
        return Collections.singleton(new HasToJson() {
            public void toJson(final JSONHandler json) throws IOException {
                json.name("access_token").stringValue(encoded);
                json.name("issued_token_type").stringValue(outputToken.getTokenType());
                json.name("token_type").stringValue("Bearer");
                json.name("expires_in").numberValue(Long.toString(outputToken.getTokenTTL()));
            }
        });
    }

    /**
     * SAML 2.0 counterpart of produceSAML1Assertion with the same session, audience and encoding
     * steps; it uses the SAML 2.0 policy and the SAML 2.0 SSO profile to build the assertion.
     */
    static Collection<? extends HasToJson> produceSAML2Assertion(final OAuth2HandlerContext context,
                                                                 final CFGTokenExchange.CFGResource resource,
                                                                 final CFGTokenExchange.CFGOutputToken outputToken,
                                                                 final TokenExchange.PrincipalInfo subject,
                                                                 final TokenExchange.PrincipalInfo actor,
                                                                 final LogMessageBuilder msg, final int indent)
        throws CoreException
    {
        // Fetched first because its audiences are a fallback below; a missing policy is built from
        // the output token's SAML 2.0 settings and cached.
        final SAML2SPAccessPolicy accessPolicy = getSaml2Policy(context, resource, outputToken);
        
        //map the user
        NIDPSession localSession = new NIDPSession(context.getService(), NIDPSession.SessionType.TEMPORARY);
        NIDPLocalAuthentication localAuth = new NIDPLocalAuthentication(context.getService(),
            subject.getPrincipal().getGuid(), "OAuth2 Access Token Authentication");
        OAuth2AuthnContext oauthAuthnCtx = new OAuth2AuthnContext(context.getApplication().getClientId());
        NIDPAuthnContext nidpAuthnCtx = new NIDPAuthnContext(context.getService(), oauthAuthnCtx,
                new AuthContextMethod(AuthClassType.TOKEN, OAuth2Protocol.getProtocolId(), null));
        localAuth.addAuthnContext(nidpAuthnCtx);
        // Account authentication auditing is suppressed for this internal login and restored in
        // the finally.
        context.getService().getLogging().suppressAudit( //no audit message for us
            AuditEventFilterFactory.
                newExcludeFilter(new XdasTaxonomy[]{XdasTaxonomy.XDAS_AE_AUTHENTICATE_ACCOUNT}));
        try { localSession.authenticate(localAuth, subject.getPrincipal(), null, true); }
        finally { context.getService().getLogging().unsuppressAudit(); }
        // A subject time above zero replaces the session's authenticated time.
        if(subject.getAuthenticatedTime() > 0L)
        {
            StringUtil.toStringLogDateVerbose(msg, "Setting authenticated time from subject", subject.getAuthenticatedTime(), indent);
            localSession.setAuthenticatedTime(subject.getAuthenticatedTime());
        }

        // Same audience priority as the SAML 1.x path: request parameters, resource, policy, then
        // resource ID.
        final String[] audFromReq = context.getRequest().getParameterValues("audience");
        final Collection<? extends String> audito;
        if(!ArrayUtil.isEmpty(audFromReq))
            audito = Arrays.asList(audFromReq);
        else if(!CollectionUtil.isEmpty(resource.getAudiences()))
            audito = resource.getAudiences();
        else if(!CollectionUtil.isEmpty(accessPolicy.getAudiences()))
            audito = accessPolicy.getAudiences();
        else //fall back to the resource ID
            audito = Collections.singleton(resource.getId());

        // Built by the SAML 2.0 SSO profile from the temporary session, the chosen policy and the
        // audiences.
        final byte[] assertion = SAML2SSOProfile.
            produceOutOfBandAssertion(context.getService(), localSession, accessPolicy, audito, null);
        
        final String encoded;
        // BASE64URL gives URL-safe encoding; every other setting uses standard Base64.
        switch(outputToken.getTokenEncoding())
        {
            case BASE64URL: encoded = Base64Url.encode(assertion); break;
            default: encoded = Base64Util.encode(assertion);
        }
        // Single JSON response object carrying the encoded assertion as the access token.
        return Collections.singleton(new HasToJson() {
            public void toJson(final JSONHandler json) throws IOException {
                json.name("access_token").stringValue(encoded);
                json.name("issued_token_type").stringValue(outputToken.getTokenType());
                json.name("token_type").stringValue("Bearer");
                json.name("expires_in").numberValue(Long.toString(outputToken.getTokenTTL()));
            }
        });
    }

    /**
     * Returns the SAML 1.x policy cached for the resource ID, else builds one from the output
     * token's settings and caches it, returning the value the put gives back. A policy stored
     * earlier by matchSAML1Provider under the same ID takes precedence over building.
     */
    private static SAMLSPAccessPolicy getSaml1Policy(final OAuth2HandlerContext context,
                                                     final CFGTokenExchange.CFGResource resource,
                                                     final CFGTokenExchange.CFGOutputToken token)
        throws CoreInitializationException
    {        
        SAMLSPAccessPolicy accessPolicy = context.getProtocol().getTxSaml1AccessPolicy(resource.getId());
        if(accessPolicy == null)
            accessPolicy = context.getProtocol().putTxSaml1AccessPolicy(resource.getId(), newSAML1AccessPolicy(context, resource, token));
        return accessPolicy;
    }

    /**
     * Returns the SAML 2.0 policy cached for the resource ID, else builds one from the output
     * token's settings and caches it, returning the value the put gives back. A policy stored
     * earlier by matchSAML2Provider under the same ID takes precedence.
     */
    private static SAML2SPAccessPolicy getSaml2Policy(final OAuth2HandlerContext context,
                                                      final CFGTokenExchange.CFGResource resource,
                                                      final CFGTokenExchange.CFGOutputToken token)
        throws CoreInitializationException
    {        
        SAML2SPAccessPolicy accessPolicy = context.getProtocol().getTxSaml2AccessPolicy(resource.getId());
        if(accessPolicy == null)
            accessPolicy = context.getProtocol().putTxSaml2AccessPolicy(resource.getId(), newSAML2AccessPolicy(context, resource, token));
        return accessPolicy;
    }

    /**
     * Builds a SAML 1.x SP access policy through the protocol's configurator from the output
     * token's access settings. Throws IllegalStateException when the protocol is not registered,
     * has no configuration, or the token has no SAML 1.x settings. Ensures "{$oauth-app-id}" is an
     * authorization attribute mapped to "client_id", and sets the validity window from the token
     * TTL.
     */
    private static SAMLSPAccessPolicy newSAML1AccessPolicy(final OAuth2HandlerContext context,
                                                           final CFGTokenExchange.CFGResource resource,
                                                           final CFGTokenExchange.CFGOutputToken token)
        throws CoreInitializationException
    {
        SAMLSPAccessPolicy accessPolicy;
        final SAMLProtocol protocol = (SAMLProtocol)context.getService().getDescriptor(SAMLProtocol.getProtocolId());
        if(protocol == null)
            throw new IllegalStateException("SAML 1.x protocol is not enabled.");
        else {
            final CFGSAML1Protocol cfgPro = (CFGSAML1Protocol)
                context.getService().getConfigurationManager().getConfiguration().getAuthentication().
                    getProtocol(SAMLProtocol.getProtocolId());
            if(cfgPro == null)
                throw new IllegalStateException("No SAML 1.x protocol configuration.");
            final ConfiguratorSaml1 configurator = new ConfiguratorSaml1(
                context.getService(), cfgPro, protocol, context.getService().getConfigurationManager(), context.getService().getSecurityProperties());
            final CFGSAML1SPAccessSettings accSet = token.getSAML1AccessSettings();
            if(accSet == null)
                throw new IllegalStateException("No SAML 1.x SP access settings.");
            accessPolicy = configurator.newSPAccessPolicy(accSet);
            
            final AssertionAttributeMap acMap = accessPolicy.getAttributeMap();
            // When the authorization attributes already include the app ID, neither the map nor
            // the attribute set is touched.
            if(!accessPolicy.getAuthAttrs().contains("{$oauth-app-id}"))
            {
                // The entry uses the SAML 1.1 unspecified name format.
                if(acMap.getEntry("{$oauth-app-id}") == null) //avoid reconfg
                    acMap.put("{$oauth-app-id}", "client_id", null,
                         "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
                // Rebuilt as a case-insensitive sorted set, so names differing only in case
                // collapse into one.
                Collection<String> authAttrs = new TreeSet<String>(StringUtil.CS_CASE_IGNORE_COMPARATOR);
                authAttrs.addAll(accessPolicy.getAuthAttrs());
                authAttrs.add("{$oauth-app-id}");
                accessPolicy.setAuthAttrs(authAttrs);
            }
            // The token TTL becomes the plus/minus validity window of issued assertions.
            accessPolicy.setValidTimePlusMinus(token.getTokenTTL());
        }
        return accessPolicy;
    }
    
    /**
     * SAML 2.0 counterpart of newSAML1AccessPolicy with the same checks and exceptions; the app ID
     * entry uses the SAML 2.0 basic attribute name format.
     */
    private static SAML2SPAccessPolicy newSAML2AccessPolicy(final OAuth2HandlerContext context,
                                                            final CFGTokenExchange.CFGResource resource,
                                                            final CFGTokenExchange.CFGOutputToken token)
        throws CoreInitializationException
    {
        SAML2SPAccessPolicy accessPolicy;
        final SAML2Protocol protocol = (SAML2Protocol)context.getService().getDescriptor(SAML2Protocol.getProtocolId());
        if(protocol == null)
            throw new IllegalStateException("SAML 2.0 protocol is not enabled.");
        else {
            final CFGSAML2Protocol cfgPro = (CFGSAML2Protocol)
                context.getService().getConfigurationManager().getConfiguration().getAuthentication().
                    getProtocol(SAML2Protocol.getProtocolId());
            if(cfgPro == null)
                throw new IllegalStateException("No SAML 2.0 protocol configuration.");
            final ConfiguratorSaml2 configurator = new ConfiguratorSaml2(
                context.getService(), cfgPro, protocol, context.getService().getConfigurationManager(), context.getService().getSecurityProperties());
            final CFGSAML2SPAccessSettings accSet = token.getSAML2AccessSettings();
            if(accSet == null)
                throw new IllegalStateException("No SAML 2.0 SP access settings.");
            accessPolicy = configurator.newSPAccessPolicy(accSet);
            
            final AssertionAttributeMap acMap = accessPolicy.getAttributeMap();
            // The map is only changed when the app ID is not yet an authorization attribute.
            if(!accessPolicy.getAuthAttrs().contains("{$oauth-app-id}"))
            {
                if(acMap.getEntry("{$oauth-app-id}") == null) //avoid reconfg
                    acMap.put("{$oauth-app-id}", "client_id", null,
                         "urn:oasis:names:tc:SAML:2.0:attrname-format:basic");
                // Case-insensitive sorted set; names differing only in case collapse into one.
                Collection<String> authAttrs = new TreeSet<String>(StringUtil.CS_CASE_IGNORE_COMPARATOR);
                authAttrs.addAll(accessPolicy.getAuthAttrs());
                authAttrs.add("{$oauth-app-id}");
                accessPolicy.setAuthAttrs(authAttrs);
            }
            // The token TTL sets the plus/minus validity window of issued assertions.
            accessPolicy.setValidTimePlusMinus(token.getTokenTTL());
        }
        return accessPolicy;
    }

    /**
     * Fetcher for SAML 1.x; its data source configuration is a SAML 1.x data source using the
     * fixed data source ID for both constructor arguments.
     */
    private static class GetSaml1AuthSource extends GetTrustedProviderAuthSource
    {
        private GetSaml1AuthSource() { super(SAMLProtocol.getProtocolId()); }
        protected CFGIDPDataSourceBase newDsConfig() { return new CFGSAML1DataSource(getDsId(), getDsId()); }
    }

    /**
     * Fetcher for SAML 2.0; its data source configuration is a SAML 2.0 data source using the
     * fixed data source ID for both constructor arguments.
     */
    private static class GetSaml2AuthSource extends GetTrustedProviderAuthSource
    {
        private GetSaml2AuthSource() { super(SAML2Protocol.getProtocolId()); }
        protected CFGIDPDataSourceBase newDsConfig() { return new CFGSAML2DataSource(getDsId(), getDsId()); }
    }

    /**
     * Finds or creates the trusted-provider auth source for one protocol under fixed IDs;
     * subclasses supply only the data source configuration type.
     */
    private static abstract class GetTrustedProviderAuthSource
    {
        private final String m_protocolId, m_dsId, m_asId;

        protected GetTrustedProviderAuthSource(final String protocolId)
        {
            m_protocolId = protocolId;
            // IDs derive from the protocol ID: protocol ID "p" gives "tx-p-ds" and "tx-p-as", so
            // each protocol gets its own pair.
            m_dsId = "tx-"+ m_protocolId +"-ds";
            m_asId = "tx-"+ m_protocolId +"-as";
        }

        public String getProtocolId() { return m_protocolId; }
        protected String getDsId() { return m_dsId; }
        protected String getAsId() { return m_asId; }

        protected abstract CFGIDPDataSourceBase newDsConfig();

        /**
         * Returns the auth source already configured under the fixed ID; otherwise adds the data
         * source if missing, then an auth source configuration referencing it, and reads the new
         * auth source back from the configuration manager. Later calls then find it on the first
         * lookup.
         */
        public TrustedProviderAuthenticationSource getAuthSource(final OAuth2HandlerContext context)
        {
            TrustedProviderAuthenticationSource authSrc =
                (TrustedProviderAuthenticationSource)context.getService().getConfigurationManager().getAuthSource(getAsId());
            if(authSrc == null) //need to configure the trusted provider auth source
            {
                if(context.getService().getConfigurationManager().
                        getDataSourceManager().get(getDsId()) == null)
                {
                    // The new data source configuration is bound to this fetcher's protocol before
                    // being added.
                    final CFGIDPDataSourceBase ds = newDsConfig();
                    ds.setProtocolRefId(getProtocolId());
                    context.getService().getConfigurationManager().addDataSource(ds);
                    //dynamically configured data sources need to be explicitly opted-in for Base64Url usage
                    final IDataSource cDs = context.getService().getConfigurationManager().
                        getDataSourceManager().get(getDsId());
                    // The data source is read back after adding so it can be given the Base64Url
                    // setting; a missing result throws.
                    if(cDs == null)
                        throw new IllegalStateException("Failed to add datasource "+ getDsId());
                    else
                        ((AbstractIDPDataSource)cDs).setAllowBase64Url(true);
                }
                // Added whether or not the data source already existed, since only the auth source
                // lookup failed.
                final CFGIDPAuthenticationSource src = new CFGIDPAuthenticationSource(getAsId(), getAsId());
                src.setDataSourceRefId(getDsId());
                context.getService().getConfigurationManager().addAuthSource(src);
                // The result is cast to TrustedProviderAuthenticationSource, the type
                // validateSAMLAssertion needs.
                authSrc = (TrustedProviderAuthenticationSource)context.getService().getConfigurationManager().getAuthSource(src.getId());
            }
            return authSrc;
        }
    }
}
