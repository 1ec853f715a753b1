/*
 * Generates password authentication executables and local password contracts for OAuth2
 * applications that allow resource-owner credentials but have no usable contract of their own.
 * getApps gathers those applications, both the configured ones and ones built from client
 * definitions on enabled templates, and wantAutoConfigure asks for configuration only when that
 * list is not empty. autoConfigure walks the same list twice: first it builds one password
 * executable per distinct mix of authentication sources and secondary naming attribute, then one
 * contract per resolved contract id. The second pass reads the map that the first pass fills.
 */
package internal.osp.oidp.service.configuration.auto;

import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.configuration.auth.CFGDuplicateResolution;
import internal.osp.oidp.configuration.auth.CFGPasswordAuthentication;
import internal.osp.oidp.configuration.protocol.CFGProtocol;
import internal.osp.oidp.configuration.protocol.HasProtocolRuntime;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2ApplicationTemplate;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Client;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Clients;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Protocol;
import internal.osp.oidp.configuration.xml.schema.CFGAuthContract;
import internal.osp.oidp.configuration.xml.schema.CFGAuthenticationService;
import internal.osp.oidp.service.configuration.AutoConfItem;
import internal.osp.oidp.service.logging.NIDPLogging;
import internal.osp.oidp.service.oauth2.OAuth2Protocol;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AutoOAuth2ROGrantContract implements AutoConfItem
{
    /**
     * Prefix for generated executable ids. The executable key is appended, so each mix of sources
     * and secondary attribute gets its own id.
     */
    private static final String ID_AUTH_CLASS = "{$auto-rocred-pwd-class}";
    /**
     * Set as the form id of each generated duplicate resolution.
     */
    public static final String PARAM_SECONDARY_NAME = "{$secondary-name}";

    @Override
    public boolean wantAutoConfigure(
        CFGAuthenticationService ampService)
    {
        // The list is rebuilt on every call, and no state is kept between this method and
        // autoConfigure.
        Collection<? extends CFGOAuth2Application> colOApps = getApps(ampService);
        return ! colOApps.isEmpty();
    }

    /**
     *  
     * @see AutoConfItem#autoConfigure(CFGAuthenticationService, NIDPLogging)
     */
    @Override
    public void autoConfigure(
        CFGAuthenticationService ampService,
        NIDPLogging logger)
    {
        Collection<? extends CFGOAuth2Application> colOApps = getApps(ampService);

        // Keyed by buildContractExecutableKey. It stops duplicate executables and lets the
        // contract pass find each application's executable.
        Map<String, CFGPasswordAuthentication> mapContractExecutablesByExecutableKey =
            new HashMap<String, CFGPasswordAuthentication>();
        for(CFGOAuth2Application oApp: colOApps)
        {
            final String strSecondary = oApp.getSecondaryNamingAttr();
            final String strExecutableKey = buildContractExecutableKey(oApp);
            // Applications that share sources and secondary attribute reuse the first executable
            // built for that key, so a later one adds nothing here.
            if(mapContractExecutablesByExecutableKey.containsKey(strExecutableKey))
            {
                continue;
            }

            final String strPwdId = ID_AUTH_CLASS + strExecutableKey;
            final String strPwdName = "Automatically-generated password authentication for OAuth2 (" + strExecutableKey + ')';
            CFGDuplicateResolution duplicateResolution = null;
            // Duplicate resolution is added only when a secondary naming attribute is set. It
            // names that attribute, the form field and the hint text resource.
            if(StringUtil.isDefined(strSecondary))
            {
                duplicateResolution = new CFGDuplicateResolution();
                duplicateResolution.setAttrName(strSecondary);
                duplicateResolution.setFormId(PARAM_SECONDARY_NAME);
                duplicateResolution.setDisplayNameResourceId(OIDPEndUserResDesc.SECONDARY_NAME_HINT);
            }

            final CFGPasswordAuthentication pwdAuth =
                new CFGPasswordAuthentication(strPwdId, strPwdName);
            if(duplicateResolution != null)
            {
                pwdAuth.setDuplicateResolution(duplicateResolution);
            }

            // The executable is tied to every authentication source that the application
            // references.
            for(String strAuthSourceRefId: oApp.getAuthenticationSourceRefIds())
            {
                pwdAuth.addAuthSourceRefId(strAuthSourceRefId);
            }

            mapContractExecutablesByExecutableKey.put(strExecutableKey, pwdAuth);
            // The executable is recorded in the map and also registered in the service
            // configuration.
            ampService.getAuthentication().addContractExecutable(pwdAuth);
        }

        // One password contract per contract id, backed by the matching executable.
        Map<String, CFGAuthContract> mapContractsByContractId = new HashMap<String, CFGAuthContract>();
        for(CFGOAuth2Application oApp: colOApps)
        {
            // Uses the application's own contract id if that contract exists and is enabled, and
            // otherwise its auto id.
            final String strContractId = getContractId(oApp, ampService);
            // Applications that resolve to the same id share one contract. The first such
            // application's executable key decides which executable the contract references.
            if(mapContractsByContractId.containsKey(strContractId))
            {
                continue;
            }

            final CFGAuthContract contract =
                new CFGAuthContract(strContractId,
                    "Automatically-generated password contract for OAuth2",
                    strContractId);

            final String strContractExecKey = buildContractExecutableKey(oApp);
            final CFGPasswordAuthentication pwdAuth =
                mapContractExecutablesByExecutableKey.get(strContractExecKey);
            // This lookup cannot miss, because both loops walk the same collection and the first
            // loop put every application's key into the map.
            contract.addContractExecutableRefId(pwdAuth.getId());

            mapContractsByContractId.put(strContractId, contract);
            ampService.getAuthentication().addAuthLocalContract(contract);
        }
    }

    /**
     * Apps with equal source lists and attribute map to the same key. A null attribute simply
     * becomes the text null after the '+'.
     */
    private String buildContractExecutableKey(
        final CFGOAuth2Application oApp)
    {
        return StringUtil.toSingleString(oApp.getAuthenticationSourceRefIds()) +
            '+' + oApp.getSecondaryNamingAttr();
    }

    private String getContractId(
        CFGOAuth2Application oApp,
        CFGAuthenticationService ampService)
    {
        // A configured id that is undefined, or that names a missing or disabled contract, falls
        // back to the application's auto id.
        String strContractId = oApp.getROGrantContractRefId();
        if(! StringUtil.isDefined(strContractId))
        {
            strContractId = oApp.getAutoROGrantRefId();
        }
        else
        {
            CFGAuthContract authLocalContract =
                ampService.getAuthentication().getAuthLocalContract(strContractId);

            if(authLocalContract == null || !authLocalContract.isEnabled())
            {
                // Fall back to the auto-generated contract.
                strContractId = oApp.getAutoROGrantRefId();
            }
        }
        return strContractId;
    }

    /**
     * Returns an empty list when the OAuth2 protocol entry is absent or is not a
     * CFGOAuth2Protocol, since instanceof is false for null.
     */
    protected Collection<? extends CFGOAuth2Application> getApps(
        CFGAuthenticationService ampService)
    {
        CFGProtocol protoOAuth =
            ampService.getAuthentication().getProtocol(OAuth2Protocol.getProtocolId());

        if(! (protoOAuth instanceof CFGOAuth2Protocol))
        {
            return Collections.emptyList();
        }

        CFGOAuth2Protocol oProto = (CFGOAuth2Protocol) protoOAuth;

        Collection<CFGOAuth2Application> colOApps =
            new ArrayList<CFGOAuth2Application>();
        for(CFGOAuth2Application oApp: oProto.getApplications())
        {
            // Applications that do not allow resource-owner credentials never get a generated
            // contract.
            if(! oApp.getSupportsROCredentials())
            {
                continue;
            }

            boolean bUseIt = false;
            // An application is kept when it references no contract, or when the contract it names
            // is missing or disabled.
            if(oApp.getROGrantContractRefId() == null)
            {
                bUseIt = true;
            }
            else
            {
                CFGAuthContract contract =
                    ampService.getAuthentication().getAuthLocalContract(
                        oApp.getROGrantContractRefId());
                if(contract == null ||
                   ! contract.isEnabled())
                {
                    bUseIt = true;
                }
            }

            if(! bUseIt)
            {
                continue;
            }

            colOApps.add(oApp);
        }

        // The second source of applications is client definitions, each expanded against its
        // template.
        for(CFGOAuth2Clients oClients: oProto.getClientDefinitions())
        {
            CFGOAuth2ApplicationTemplate oTemplate =
                oProto.getEnabledTemplate(oClients.getTemplateRefId());
            if(oTemplate == null ||
               ! oTemplate.isEnabled())
            {
                continue;
            }

            // If the template's contract is set and enabled, don't auto-create
            // anything for that template's clients.
            CFGAuthContract contract =
                ampService.getAuthentication().getAuthLocalContract(
                    oTemplate.getROGrantContractRefId());
            if(contract != null &&
               contract.isEnabled())
            {
                continue;
            }

            // Example: an undefined override with a template that supports the grant means the
            // client is kept. An override defined as false skips the client whatever the template
            // says.
            for(CFGOAuth2Client oClient: oClients.getClients())
            {
                // The client must explicitly permit R/O credentials, or inherit
                // support from the template.
                if(! (oClient.getTemplateOverride().isSupportsROCredentials() ||
                      ( ! oClient.getTemplateOverride().isSupportsROCredentialsDefined() &&
                         oTemplate.getSupportsROCredentials())) )
                {
                    continue;
                }

                // Built on the fly rather than taken from the protocol's application list. The
                // runtime object only supplies the single-use token lifetime.
                CFGOAuth2Application oApp =
                    new CFGOAuth2Application(oClient, oTemplate, oProto, new HasProtocolRuntime()
                    {
                        @Override
                        public long getSingleUseTokenMaxLifetime()
                        {
                            // The configured value is multiplied by 1000, so 300 gives 300000.
                            // Zero or a negative value falls back to 3,600,000, one hour in
                            // milliseconds.
                            if(oProto.getSingleUseTokenMaxLifetime() > 0)
                            {
                                return oProto.getSingleUseTokenMaxLifetime() * 1000L;
                            }
                            else
                            {
                                return 60 * 60 * 1000;
                            }
                        }
                    });

                colOApps.add(oApp);
            }
        }

        return colOApps;
    }
}
