/*
 * Represents a WS-Federation sign-out message that is either built locally for a trusted provider
 * or rebuilt from received query parameters. It can also be saved to and restored from a session
 * string. The first constructor fixes the trusted provider, which also sets the provider id and
 * destination, and points wreply at this site's "loreply" path; the second constructor takes
 * wreply from the parameters. getSerializationBundle writes an ampersand-separated key=value
 * string, and getConstructorParameters turns it back into arguments matching
 * getConstructorSignature. setPostConstructorParameters then restores the received-by-IDP flag,
 * which those arguments do not carry.
 */
package internal.osp.oidp.service.wsfed.protocol;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.ProtocolDescriptor;
import internal.osp.oidp.service.protocol.protocol.LogoutRequest;
import internal.osp.oidp.service.protocol.provider.MeIdentityProvider;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedIdentityProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.saml2.SAML2Protocol;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.wsfed.WSFedConstants;
import internal.osp.oidp.service.wsfed.WSFedProtocol;
import internal.osp.oidp.service.wsfed.profile.WSFedLogoutProfile;
import internal.osp.oidp.service.wsfed.provider.WSFedDescriptor;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;

/**
 * <p> This is the Logout Request instance for WS-Federation (WS-Fed).</p>
 */
public class WSFedLogoutRequest extends WSFedRequest implements LogoutRequest {
    /**
     * Set through setReceivedByIDP; reprocess uses it to choose whether to answer as this site's
     * identity provider or service provider, and the bundle saves it under "toIdp".
     */
    private boolean m_CametoIDP;

    /**
     * <p>Keys of the serialization bundle used to persist this request in session data.</p>
     */
    private static final String SERIALIZATION_BUNDLE_PARAM_MEIDP = "meIdp";
    private static final String SERIALIZATION_BUNDLE_PARAM_MEKEY = "meKey";
    private static final String SERIALIZATION_BUNDLE_PARAM_ME_INTERFACE = "meInt";
    private static final String SERIALIZATION_BUNDLE_PARAM_CAMETOIDP = "toIdp";
    /**
     * Saved parameters are keyed as this prefix plus the parameter name, which keeps them apart
     * from the fixed keys when the bundle is read back.
     */
    private static final String SERIALIZATION_BUNDLE_PARAM_MAPENTRY_PREFIX = "MEP-";

    /**
     * Construct an instance with the given arguments.
     * 
     * @param service for the protocol
     * @param meProvider the site's endpoint.
     * @param tp the trusted provider
     * @param securityProps the security properties configuration for the cryptographic handlers
     */
    public WSFedLogoutRequest(NIDPAuthenticationService service, MeProvider meProvider, TrustedProvider tp,
            Properties securityProps) throws Exception {
        super(service, meProvider, securityProps);
        // Runs after the super constructor because the overridden setter reads the trusted
        // provider's id and metadata endpoint.
        setTrustedProvider(tp);

        // The "wreply" parameter (also known as the Return URL) of the WS-Federation signout message specifies the
        // location to which messages are returned after a successful sign-out.
        setReply(getMeDescriptor().getPath().appendPathComponent("loreply").toString());
    }

    /**
     * @param service for the protocol
     * @param provider the site's endpoint.
     * @param map the query parameters
     * @param securityProps the security properties configuration for the cryptographic handlers
     */
    public WSFedLogoutRequest(NIDPAuthenticationService service, MeProvider provider, Map<String, String[]> map,
            Properties securityProps) {
        super(service, provider, map, securityProps);
        // getParmValue returns the first value from the map and falls back to the current request
        // context when the map has none.
        setReply(getParmValue("wreply"));
    }

    @Override
    public void reprocess(NIDPSession session) throws Exception {
        WSFedProtocol protocol = (WSFedProtocol) getService().getDescriptor(WSFedProtocol.getProtocolId());

        // Respond as the IDP when the request was received by the IDP, otherwise as the SP.
        WSFedLogoutProfile profile = new WSFedLogoutProfile(getService(), session,
                getReceivedByIDP()
                               ? protocol.getMeIDP(getMe().getProviderInterface())
                               : protocol.getMeSP(getMe().getProviderInterface()));

        // The profile is built around the chosen local provider and the session, and it produces
        // and sends the reply for this request.
        profile.sendResponse(this);
    }

    @Override
    public String getAction() {
        // For example, a request aimed at a trusted identity provider gets wa=wsignout1.0, while
        // one aimed at any other provider gets wsignoutcleanup1.0.
        return getTrustedProvider() instanceof TrustedIdentityProvider 
                   ? "wsignout1.0"
                   : "wsignoutcleanup1.0";
    }

    /*
     * (non-Javadoc)
     * 
     * @see internal.osp.oidp.service.protocol.protocol.LogoutRequest#getIdentityID ()
     */
    @Override
    public String getIdentityID() {
        return getProviderID();
    }

    public void setProviderId(String id) {
        setProviderID(id);
    }

    /**
     * Does nothing, so isPartial keeps answering false.
     */
    @Override
    public void setPartial() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see internal.osp.oidp.service.protocol.protocol.LogoutRequest#isPartial()
     */
    @Override
    public boolean isPartial() {
        return false;
    }

    @Override
    public void setTrustedProvider(TrustedProvider trustedProvider) {
        super.setTrustedProvider(trustedProvider);

        // Provider id and destination follow the trusted provider, so replacing the provider also
        // retargets the request to that provider's metadata endpoint.
        setProviderID(getTrustedProvider().getProviderID());
        setDestination(((WSFedDescriptor) getTrustedProvider().getMetadata()).getEndpoint());
    }

    @Override
    protected void toQueryString(UriConstructor builder) {
        // The base class adds wa; wreply is added only when a reply has been set.
        super.toQueryString(builder);
        if (getReply() == null) {
            return;
        }
        builder.setQueryItem("wreply", new String[]{getReply()});
    }

    /*
     * (non-Javadoc)
     * 
     * @see internal.osp.oidp.service.protocol.protocol.LogoutRequest#setReceivedByIDP (boolean)
     */
    @Override
    public void setReceivedByIDP(boolean t) {
        m_CametoIDP = t;
    }

    /*
     * (non-Javadoc)
     * 
     * @see internal.osp.oidp.service.protocol.protocol.LogoutRequest#getReceivedByIDP ()
     */
    @Override
    public boolean getReceivedByIDP() {
        return m_CametoIDP;
    }

    @Override
    public String getSerializationBundle() throws Exception {
        // For a service-provider request with nothing to persist, the result looks like
        // "&meKey=k&meInt=i&toIdp=false". The leading '&' does no harm because the reader's
        // tokenizer skips empty pieces.
        final StringBuilder bundle = new StringBuilder(1024);
        //  Determine us or them
        if (getMe() instanceof MeIdentityProvider) {
            // The identity-provider flag is written only when true, and the reader treats a
            // missing flag as false.
            bundle.append('&').append(SERIALIZATION_BUNDLE_PARAM_MEIDP)
                  .append('=').append(Boolean.TRUE.toString());
        }
        // The configuration key of this protocol's descriptor lets the reader find the same local
        // provider again.
        final String meKey = getService().getConfigurationManager()
                                         .getKeyForProtocolDescriptor(getMeDescriptor());
        bundle.append('&').append(SERIALIZATION_BUNDLE_PARAM_MEKEY).append('=').append(meKey);
        bundle.append('&').append(SERIALIZATION_BUNDLE_PARAM_ME_INTERFACE).append('=')
              .append(getMe().getProviderInterface().getId());
        bundle.append('&').append(SERIALIZATION_BUNDLE_PARAM_CAMETOIDP).append('=')
                           .append("" + m_CametoIDP);

        // Add each entry in our collection
        for (String entryName : WSFedConstants.PARAMS_TOPERSIST_IN_SESSION) {
            String encodedValue = getParmValue(entryName);
            if (StringUtil.isDefined(encodedValue)) {
                // The encode call gets '=' and '~' in the opposite order from the decode in
                // getConstructorParameters, which splits each entry on '=' and keeps only entries
                // that split into exactly two pieces.
                final String hexString = Base64Util.encode(StringUtil.toUTF8Bytes(encodedValue), 
                        Base64Util.EncoderType.Basic, '=', '~');               
                bundle.append('&').append(SERIALIZATION_BUNDLE_PARAM_MAPENTRY_PREFIX).append(entryName).append('=')
                    .append(hexString);
            }
        }

        return bundle.toString();
    }

    /**
     * Lists the second constructor's parameters in order: service, local provider, parameter map
     * and security properties.
     */
    public static Class<?>[] getConstructorSignature() {
        return new Class<?>[] { NIDPAuthenticationService.class, MeProvider.class,
                Map.class, Properties.class };
    }

    public static Object[] getConstructorParameters(NIDPAuthenticationService service, 
            String serializationBundle, Properties securityProperties) throws Exception {
        // Filled in that constructor's order: the service and properties are copied in directly,
        // while the provider and map are rebuilt from the bundle.
        Object[] params = new Object[4];
        params[0] = service;
        params[3] = securityProperties;
        String providerKey = null;
        String meIDP = null;
        String myInterface = null;
        Map<String, String[]> serializedMap = new HashMap<String, String[]>();

        // decipher the search params
        for (StringTokenizer ampersandDelimited = new StringTokenizer(serializationBundle, "&", false); ampersandDelimited
                .hasMoreTokens();) {
            final String singleEntryItem = ampersandDelimited.nextToken();
            // entry delimiters
            for (StringTokenizer equalsDelimited = new StringTokenizer(singleEntryItem,
                    "=", false); 2 == equalsDelimited.countTokens();) {
                // The inner loop body runs at most once per entry, because reading both tokens
                // drops countTokens to zero; an entry such as "meKey=" yields one token and is
                // skipped.
                final String entryName = equalsDelimited.nextToken();
                final String entryValue = equalsDelimited.nextToken();
                if (entryName.startsWith(SERIALIZATION_BUNDLE_PARAM_MAPENTRY_PREFIX)) {
                    // The prefix is stripped and the decoded value is stored as a one-element
                    // array, which getParmValue later returns as the first value.
                    serializedMap.put(
                            entryName.substring(SERIALIZATION_BUNDLE_PARAM_MAPENTRY_PREFIX.length()),
                            new String[] { StringUtil.toUTF8String(Base64Util.decode(
                                    entryValue, Base64Util.EncoderType.Basic, '~', '=')) });
                } else {
                    // setup component values
                    if (entryName.equals(SERIALIZATION_BUNDLE_PARAM_MEIDP)) {
                        meIDP = entryValue;
                    } else if (entryName.equals(SERIALIZATION_BUNDLE_PARAM_MEKEY)) {
                        providerKey = entryValue;
                    } else if (SERIALIZATION_BUNDLE_PARAM_ME_INTERFACE.equals(entryName)) {
                        // Keys not matched here, such as "toIdp", are ignored in this pass.
                        myInterface = entryValue;
                    }
                }
            }
        }
        // The provider key must be present; otherwise the bundle is rejected below. The IDP flag is
        // written only when true, so its absence means false.
        if (StringUtil.isDefined(providerKey)) {
            CFGOHTTPInterface httpInterface = null;
            // A saved interface id is matched against the tenant's HTTP interfaces.
            if (StringUtil.isDefined(myInterface)) {
                // find the myInterface with matching id
                httpInterface = (CFGOHTTPInterface) CollectionUtil.findById(myInterface,
                        service.getTenant().getHttpInterfaces());
            }

            // When no id was saved or none matched, the primary interface of the SAML2 protocol
            // descriptor is used instead; if that is also missing, the bundle cannot be restored.
            if (httpInterface == null) {
                ProtocolDescriptor pd = service.getDescriptor(SAML2Protocol.getProtocolId());
                if (pd != null) {
                    httpInterface = pd.getPrimaryHTTPInterface();
                }
                if (httpInterface == null) {
                    throw new CoreException(new LoggableMessage(
                            "Unable to resolve local provider interface", Level.SEVERE));
                }
            }

            // Check key and reconstruct Me Provider
            MeProvider meProvider = service.getConfigurationManager()
                    .getMeProvider(providerKey, Boolean.parseBoolean(meIDP), httpInterface);
            // The IDP flag is parsed with Boolean.parseBoolean, so only "true" selects an
            // identity-provider lookup; an unresolved key or type raises an error that names both.
            if (null == meProvider) {
                throw new Exception(
                        "Unresolvable Me Provider in WSFedLogoutRequest serialization bundle: key: " +
                                providerKey + ", isIdp: " + meIDP);
            }
            // set up constructor parameters
            params[1] = meProvider;
            params[2] = serializedMap;
            return params;
        }
        // Reached only when the bundle holds no defined provider key.
        throw new Exception("Missing data in WSFedLogoutRequest serialization bundle.");
    }

    
    /**
     * @param service
     * @param serializationBundle
     * @throws Exception 
     */
    public void setPostConstructorParameters(NIDPAuthenticationService service,
            String serializationBundle, Properties securityProperties) throws Exception {
        // decipher the search params
        final StringTokenizer ampersandDelimited = new StringTokenizer(serializationBundle, "&", false);
        // This pass reads just the "toIdp" entry, which getConstructorParameters left out.
        while (ampersandDelimited.hasMoreTokens()) {
            final String singleEntryItem = ampersandDelimited.nextToken();
            // entry delimiters
            final StringTokenizer equalsDelimited = new StringTokenizer(singleEntryItem, "=", false);
            if (2 == equalsDelimited.countTokens()) {
                final String entryName = equalsDelimited.nextToken();
                final String entryValue = equalsDelimited.nextToken();
                if (entryName.equals(SERIALIZATION_BUNDLE_PARAM_CAMETOIDP)) {
                    // Restores the flag that reprocess uses to pick between this site's identity
                    // provider and service provider.
                    setReceivedByIDP(StringUtil.parseBoolean(entryValue));
                }
            }
        }
    }

}
