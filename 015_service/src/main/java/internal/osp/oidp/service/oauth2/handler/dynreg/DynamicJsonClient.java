/*
 * Holds the client metadata that OAuth 2.0 dynamic client registration exchanges, and moves it
 * between JSON, a stored client configuration and validation. Request bodies go through fromJson,
 * whose streaming handler fills the fields one member at a time. validate or validatePut then
 * checks and completes them, setTo copies them onto a CFGOAuth2Client, and generateClientSecret
 * may add a secret. In the other direction, an instance is built from a DynamicClientDefinition
 * and written out by toJson, which derives response_types from the grant types and builds
 * registration_client_uri from the current request context. All state lives in instance fields
 * that the parser, setters, validators and serializer share.
 */
package internal.osp.oidp.service.oauth2.handler.dynreg;

import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.jose.JOSEKeySelector;
import internal.atlaslite.jcce.jose.JwksUriKeySelector;
import internal.atlaslite.jcce.json.HasFromJson;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.json.JSONParser;
import internal.atlaslite.jcce.json.JSONParserFactory;
import internal.atlaslite.jcce.json.JSONUtils;
import internal.atlaslite.jcce.json.JsonHandlerBase;
import internal.atlaslite.jcce.jwk.JWKeySet;
import internal.atlaslite.jcce.jwk.JWKeySetFactory;
import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.RandomUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xml.TemplateBooleanValue;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.configuration.schema.base.CFGOUrl;
import internal.osp.oidp.configuration.protocol.oauth2.CFGKeySet;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Client;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.ContentEncryptionAlgorithm;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.KeyManagementAlgorithm;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.SignatureAlgorithm;
import internal.osp.oidp.service.oauth2.OAuth2Protocol;
import internal.osp.oidp.service.oauth2.handler.HandlerException;
import internal.osp.oidp.service.oauth2.handler.OAuth2HandlerContext;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Representation of an OAuth 2.0 client from a dynamic registration request.
 */
public class DynamicJsonClient
implements HasToJson, HasFromJson
{
    /**
     * Returns null when StringUtil.isDefined rejects the text. Otherwise it returns a fresh
     * instance filled by streaming the JSON through that instance's own handler, and a syntax
     * error surfaces as JSONParseException. Members the handler does not recognise go on to the
     * base handler without setting any field. The result is not validated here, so callers still
     * need validate or validatePut before using it.
     */
    public static DynamicJsonClient fromJson(String json)
    throws JSONParseException
    {
        DynamicJsonClient dc = null;
        if(StringUtil.isDefined(json))
        {
            dc = new DynamicJsonClient();
            // The parser reads from a StringReader over the whole text, so parsing is a single
            // synchronous pass that finishes before dc is returned.
            JSONParser parser = JSONParserFactory.newInstance().newParser(new StringReader(json));
            // getHandler returns an inner-class instance bound to dc, so every setter that the
            // handler calls writes into dc.
            parser.setHandler(dc.getHandler());
            parser.parse();
        }
        return dc;
    }

    /**
     * Only fromJson can reach this constructor, because it is private and no other code here calls
     * it. Passing null to each algorithm setter applies that setter's fallback, so fields missing
     * from the JSON still hold a non-null value. Signature and content-encryption algorithms
     * become DEFAULT, the ID token and user-info key-management algorithms become NONE, and the
     * request-object key-management algorithm becomes DEFAULT.
     */
    private DynamicJsonClient()
    {
        setIdTokenSigAlg(null);
        setIdTokenKMAlg(null);
        setIdTokenCEAlg(null);
        setUserInfoSigAlg(null);
        setUserInfoKMAlg(null);
        setUserInfoCEAlg(null);
        setReqObjSigAlg(null);
        setReqObjKMAlg(null);
        setReqObjCEAlg(null);
    }

    /**
     * Builds the registration-response view of a stored client. Grant types are read from the
     * template override flags in a fixed order, and only authorization_code and implicit also add
     * a response type. For example, a client that supports authorization code and refresh tokens
     * yields grant types authorization_code then refresh_token, and the single response type code.
     */
    public DynamicJsonClient(DynamicClientDefinition definition, String registrationAccessToken)
    {
        CFGOAuth2Client client = definition.getClient();

        setClientId(client.getClientId());
        setClientSecret(client.getClientSecret());

        // Zero is kept as given, and toJson later writes it as 0 seconds. PUT_FORBIDDEN_FIELDS
        // treats any value other than -1 as present.
        setClientSecretExpiresAt(0);        // forever
        if(client.getTemplateOverride().isSupportsAuthorizationCode())
        {
            addGrantType("authorization_code");
            addResponseType("code");
        }
        if(client.getTemplateOverride().isSupportsImplicit())
        {
            addGrantType("implicit");
            addResponseType("token");
        }
        if(client.getTemplateOverride().isSupportsROCredentials())
            addGrantType("password");
        if(client.getTemplateOverride().isSupportsClientCredentials())
            addGrantType("client_credentials");
        if(client.getTemplateOverride().isSupportsRefreshTokens())
            addGrantType("refresh_token");
        if(client.getTemplateOverride().isSupportsJwtBearer())
            addGrantType("urn:ietf:params:oauth:grant-type:jwt-bearer");

        // A defined jwks_uri takes priority. The inline JWKS is copied only when no URI is
        // configured, so this constructor sets at most one of the two.
        if(StringUtil.isDefined(client.getKeySet().getJWKSUri()))
            setJwksUri(client.getKeySet().getJWKSUri());
        else if(null != client.getKeySet().getJWKS())
            setJwks(client.getKeySet().getJWKS());

        // Only the redirect URLs that the list reports as enabled are exposed. They pass through
        // addRedirectUri, so duplicates and undefined values are dropped.
        for(CFGOUrl redirectUri : client.getRedirectUrlList().getEnabledUrls())
            addRedirectUri(redirectUri.getUrl());

        // The auth method comes from the definition, not the client, and goes through the same
        // StringUtil.notEmpty normalisation as a parsed value.
        setTokenEndpointAuthMethod(definition.getTokenEndpointAuthMethod());
        setContacts(client.getClientUserInfo().getContacts());
        setClientNames(client.getClientUserInfo().getClientNameFields());
        setTosUris(client.getClientUserInfo().getTosUriFields());
        setPolicyUris(client.getClientUserInfo().getPolicyUriFields());
        setLogoUris(client.getClientUserInfo().getLogoUriFields());

        setSoftwareId(definition.getSoftwareId());
        setSoftwareVersion(definition.getSoftwareVersion());

        // The token is stored after StringUtil.notEmpty, and toJson writes it only when
        // StringUtil.isDefined accepts it.
        setRegistrationAccessToken(registrationAccessToken);

        // Stored unchanged. toJson treats this field as milliseconds, divides it by 1000, and
        // leaves it out unless it is positive.
        setClientIdIssuedAt(definition.getClientIdIssuedAt());

        // Null algorithms in the OpenID Connect settings fall back through the setters' defaults,
        // the same way as in the private constructor.
        setIdTokenSigAlg(client.getOpenIdConnect().getSignatureAlgorithm());
        setIdTokenKMAlg(client.getOpenIdConnect().getKeyManagementAlgorithm());
        setIdTokenCEAlg(client.getOpenIdConnect().getContentEncryptionAlgorithm());

        setUserInfoSigAlg(client.getOpenIdConnect().getUserInfoSignatureAlgorithm());
        setUserInfoKMAlg(client.getOpenIdConnect().getUserInfoKeyManagementAlgorithm());
        setUserInfoCEAlg(client.getOpenIdConnect().getUserInfoContentEncryptionAlgorithm());

        setReqObjSigAlg(client.getOpenIdConnect().getRequestObjectSignatureAlgorithm());
        setReqObjKMAlg(client.getOpenIdConnect().getRequestObjectKeyManagementAlgorithm());
        setReqObjCEAlg(client.getOpenIdConnect().getRequestObjectContentEncryptionAlgorithm());

        // Both booleans go through TemplateBooleanValue setters. toJson and setTo use them only
        // when the matching isSet method returns true.
        setRequireSignedRequestObject(client.isRequireSignedRequestObject());

        setDPoPBoundAccessTokens(client.getDPoP().isRequired());
    }

    public String getClientId()
    {
        return(m_clientId);
    }

    /**
     * The string setters in this class pass their argument through StringUtil.notEmpty before
     * storing it. Later checks, such as those in PUT_REQUIRED_FIELDS, then compare the stored
     * value with null.
     */
    public void setClientId(String clientId)
    {
        m_clientId = StringUtil.notEmpty(clientId);
    }

    private String m_clientId;

    public String getClientSecret()
    {
        return(m_clientSecret);
    }

    /**
     * The secret is set by the parser from the request, by the constructor from configuration, or
     * by generateClientSecret. validatePut rejects a defined value that differs from the stored
     * secret.
     */
    public void setClientSecret(String clientSecret)
    {
        m_clientSecret = StringUtil.notEmpty(clientSecret);
    }

    private String m_clientSecret;

    /**
     * Replaces the whole map rather than merging into it. The map is cleared first, and an input
     * that CollectionUtil.isEmpty accepts leaves it empty. When keys repeat, the later entry
     * overwrites the earlier one. Order is kept because each of the four target maps is a
     * LinkedHashMap.
     */
    private void setValues(Map<String, String> map, Collection<? extends Map.Entry<? extends String, ? extends String>> values)
    {
        // Clearing first means that calling the constructor with a definition whose list is empty
        // removes any earlier values.
        map.clear();
        if(!CollectionUtil.isEmpty(values))
            for(Map.Entry<? extends String, ? extends String> val : values)
                map.put(val.getKey(), val.getValue());
    }

    public long getClientIdIssuedAt()
    {
        return(m_clientIdIssuedAt);
    }

    public void setClientIdIssuedAt(long clientIdIssuedAt)
    {
        m_clientIdIssuedAt = clientIdIssuedAt;
    }

    /**
     * -1 marks the value as not given. toJson writes client_id_issued_at only when the value is
     * above 0, and PUT_FORBIDDEN_FIELDS uses the same test.
     */
    private long m_clientIdIssuedAt = -1;

    public long getClientSecretExpiresAt()
    {
        return(m_clientSecretExpiresAt);
    }

    public void setClientSecretExpiresAt(long clientSecretExpiresAt)
    {
        m_clientSecretExpiresAt = clientSecretExpiresAt;
    }

    /**
     * -1 marks the value as not given for PUT_FORBIDDEN_FIELDS. toJson still writes this field,
     * and because the integer division -1 / 1000 is 0, an unset value appears in the output as 0.
     */
    private long m_clientSecretExpiresAt = -1;

    /**
     * The returned collection is a read-only view of the live set, so later setGrantTypes or
     * addGrantType calls show through it. validateGrantTypes depends on this.
     */
    public Collection<? extends String> getGrantTypes()
    {
        return(Collections.unmodifiableCollection(m_grantTypes));
    }

    /**
     * CollectionUtil.copy fills m_grantTypes from the argument. The field is final, so any view
     * handed out earlier keeps pointing at the same set object.
     */
    public void setGrantTypes(Collection<? extends String> grantTypes)
    {
        CollectionUtil.copy(m_grantTypes, grantTypes);
    }

    public void addGrantType(String grantType)
    {
        // Values that StringUtil.isDefined rejects are skipped. Adding the same grant twice stores
        // it once, because the set is a LinkedHashSet.
        if(StringUtil.isDefined(grantType))
            m_grantTypes.add(grantType);
    }

    /**
     * The stored response types are used only by validateGrantTypes. toJson ignores them and
     * derives response_types from the grant types instead.
     */
    public void setResponseTypes(Collection<? extends String> responseTypes)
    {
        CollectionUtil.copy(m_responseTypes, responseTypes);
    }

    public Collection<? extends String> getResponseTypes()
    {
        return(Collections.unmodifiableCollection(m_responseTypes));
    }

    public void addResponseType(String responseType)
    {
        if(StringUtil.isDefined(responseType))
            m_responseTypes.add(responseType);
    }

    /**
     * Each stored redirect URI is checked by validateRedirectUris and copied into output by toJson
     * in the order it was first added.
     */
    public Collection<? extends String> getRedirectUris()
    {
        return(Collections.unmodifiableCollection(m_redirectUris));
    }

    public void setRedirectUris(Collection<? extends String> redirectUris)
    {
        CollectionUtil.copy(m_redirectUris, redirectUris);
    }

    public void addRedirectUri(String redirectUri)
    {
        if(StringUtil.isDefined(redirectUri))
            m_redirectUris.add(redirectUri);
    }

    /**
     * Scopes are kept as separate tokens. The parser splits the scope string on single spaces and
     * toJson joins the tokens with single spaces, so the scopes a and b round-trip as the string a
     * b.
     */
    public Collection<? extends String> getScopes()
    {
        return(Collections.unmodifiableCollection(m_scopes));
    }

    public void setScopes(Collection<? extends String> scopes)
    {
        CollectionUtil.copy(m_scopes, scopes);
    }

    public void setClientUri(String clientUri)
    {
        m_clientUri = StringUtil.notEmpty(clientUri);
    }

    public String getClientUri()
    {
        return(m_clientUri);
    }

    /**
     * Each entry maps a full JSON member name whose name starts with client_name to its value.
     * fieldsToJson writes the key back as the member name.
     */
    public Collection<? extends Map.Entry<? extends String, ? extends String>> getClientNames()
    {
        return(Collections.unmodifiableCollection(m_clientNames.entrySet()));
    }

    public void setClientNames(Collection<? extends Map.Entry<? extends String, ? extends String>> clientNames)
    {
        setValues(m_clientNames, clientNames);
    }

    /**
     * The parser passes the whole member name as lang, so a member named client_name#fr is stored
     * under exactly that key. The key must satisfy StringUtil.isDefined, but the value is stored
     * without any check, and a repeated key replaces the earlier value.
     */
    public void addClientName(String lang, String name)
    {
        if(StringUtil.isDefined(lang))
            m_clientNames.put(lang, name);
    }

    /**
     * Works the same way as the client name map: keys are full member names that start with
     * tos_uri.
     */
    public Collection<? extends Map.Entry<? extends String, ? extends String>> getTosUris()
    {
        return(Collections.unmodifiableCollection(m_tosUris.entrySet()));
    }

    public void setTosUris(Collection<? extends Map.Entry<? extends String, ? extends String>> tosUris)
    {
        setValues(m_tosUris, tosUris);
    }

    /**
     * As with addClientName, the key is the full member name, and the URI value is stored without
     * any check.
     */
    public void addTosUri(String lang, String uri)
    {
        if(StringUtil.isDefined(lang))
            m_tosUris.put(lang, uri);
    }

    /**
     * Same layout as the other localized maps, with keys starting with policy_uri.
     */
    public Collection<? extends Map.Entry<? extends String, ? extends String>> getPolicyUris()
    {
        return(Collections.unmodifiableCollection(m_policyUris.entrySet()));
    }

    public void setPolicyUris(Collection<? extends Map.Entry<? extends String, ? extends String>> policyUris)
    {
        setValues(m_policyUris, policyUris);
    }

    public void addPolicyUri(String lang, String uri)
    {
        if(StringUtil.isDefined(lang))
            m_policyUris.put(lang, uri);
    }

    /**
     * Same layout as the other localized maps, with keys starting with logo_uri.
     */
    public Collection<? extends Map.Entry<? extends String, ? extends String>> getLogoUris()
    {
        return(Collections.unmodifiableCollection(m_logoUris.entrySet()));
    }

    public void setLogoUris(Collection<? extends Map.Entry<? extends String, ? extends String>> logoUris)
    {
        setValues(m_logoUris, logoUris);
    }

    public void addLogoUri(String lang, String uri)
    {
        if(StringUtil.isDefined(lang))
            m_logoUris.put(lang, uri);
    }

    /**
     * validate rejects an instance that has both jwks_uri and jwks, and then refreshes the key
     * selector for this URI.
     */
    public void setJwksUri(String jwksUri)
    {
        m_jwksUri = StringUtil.notEmpty(jwksUri);
    }

    public String getJwksUri()
    {
        return(m_jwksUri);
    }

    public JWKeySet getJwks()
    {
        return m_jwks;
    }

    /**
     * Called by the parser once the nested jwks object closes, and by the constructor from
     * configured keys. The key set object is stored by reference.
     */
    public void setJwks(JWKeySet jwks)
    {
        m_jwks = jwks;
    }

    /**
     * The software id and version are only carried through: they come from the definition or the
     * request and are written back by toJson.
     */
    public String getSoftwareId()
    {
        return(m_softwareId);
    }

    public void setSoftwareId(String softwareId)
    {
        m_softwareId = StringUtil.notEmpty(softwareId);
    }

    public String getSoftwareVersion()
    {
        return(m_softwareVersion);
    }

    public void setSoftwareVersion(String softwareVersion)
    {
        m_softwareVersion = StringUtil.notEmpty(softwareVersion);
    }

    public void setContacts(Collection<? extends String> contacts)
    {
        CollectionUtil.copy(m_contacts, contacts);
    }

    public Collection<? extends String> getContacts()
    {
        return(Collections.unmodifiableCollection(m_contacts));
    }

    public void addContact(String contact)
    {
        if(StringUtil.isDefined(contact))
            m_contacts.add(contact);
    }

    public String getTokenEndpointAuthMethod()
    {
        return(m_tokenEndpointAuthMethod);
    }

    /**
     * validate replaces a null value here with client_secret_basic. generateClientSecret compares
     * this value with none.
     */
    public void setTokenEndpointAuthMethod(String tokenEndpointAuthMethod)
    {
        m_tokenEndpointAuthMethod = StringUtil.notEmpty(tokenEndpointAuthMethod);
    }

    public SignatureAlgorithm getIdTokenSigAlg()
    {
        return(m_idTokenSigAlg);
    }

    /**
     * Null maps to SignatureAlgorithm.DEFAULT, so this field is non-null once either constructor
     * has run. toJson treats DEFAULT as not chosen and leaves the member out.
     */
    public void setIdTokenSigAlg(SignatureAlgorithm idTokenSigAlg)
    {
        m_idTokenSigAlg = (null != idTokenSigAlg) ? idTokenSigAlg : SignatureAlgorithm.DEFAULT;
    }

    public KeyManagementAlgorithm getIdTokenKMAlg()
    {
        return(m_idTokenKMAlg);
    }

    /**
     * The ID token and user-info key-management setters fall back to NONE, while the
     * request-object setter falls back to DEFAULT. For these two fields, toJson leaves out both
     * NONE and DEFAULT. For the request object, it leaves out only DEFAULT.
     */
    public void setIdTokenKMAlg(KeyManagementAlgorithm idTokenKMAlg)
    {
        m_idTokenKMAlg = (null != idTokenKMAlg) ? idTokenKMAlg : KeyManagementAlgorithm.NONE;
    }

    public ContentEncryptionAlgorithm getIdTokenCEAlg()
    {
        return(m_idTokenCEAlg);
    }

    public void setIdTokenCEAlg(ContentEncryptionAlgorithm idTokenCEAlg)
    {
        // Content-encryption fields fall back to DEFAULT in all three groups. For the request
        // object, validate uses that marker to find a missing request_object_encryption_enc.
        m_idTokenCEAlg = (null != idTokenCEAlg) ? idTokenCEAlg : ContentEncryptionAlgorithm.DEFAULT;
    }

    public SignatureAlgorithm getUserInfoSigAlg()
    {
        return(m_userInfoSigAlg);
    }

    public void setUserInfoSigAlg(SignatureAlgorithm userInfoSigAlg)
    {
        m_userInfoSigAlg = (null != userInfoSigAlg) ? userInfoSigAlg : SignatureAlgorithm.DEFAULT;
    }

    public KeyManagementAlgorithm getUserInfoKMAlg()
    {
        return(m_userInfoKMAlg);
    }

    public void setUserInfoKMAlg(KeyManagementAlgorithm userInfoKMAlg)
    {
        m_userInfoKMAlg = (null != userInfoKMAlg) ? userInfoKMAlg : KeyManagementAlgorithm.NONE;
    }

    public ContentEncryptionAlgorithm getUserInfoCEAlg()
    {
        return(m_userInfoCEAlg);
    }

    public void setUserInfoCEAlg(ContentEncryptionAlgorithm userInfoCEAlg)
    {
        m_userInfoCEAlg = (null != userInfoCEAlg) ? userInfoCEAlg : ContentEncryptionAlgorithm.DEFAULT;
    }

    public SignatureAlgorithm getReqObjSigAlg()
    {
        return(m_reqObjSigAlg);
    }

    public void setReqObjSigAlg(SignatureAlgorithm reqObjSigAlg)
    {
        // Null becomes DEFAULT, so a request without request_object_signing_alg is stored as
        // DEFAULT rather than NONE. validate checks support for any value except NONE.
        m_reqObjSigAlg = (null != reqObjSigAlg) ? reqObjSigAlg : SignatureAlgorithm.DEFAULT;
    }

    public KeyManagementAlgorithm getReqObjKMAlg()
    {
        return(m_reqObjKMAlg);
    }

    /**
     * Unlike the other two key-management setters, this one turns null into DEFAULT. validate
     * treats DEFAULT as not requested when it requires a matching request_object_encryption_enc,
     * and generateClientSecret asks this value whether it is symmetric.
     */
    public void setReqObjKMAlg(KeyManagementAlgorithm reqObjKMAlg)
    {
        m_reqObjKMAlg = (null != reqObjKMAlg) ? reqObjKMAlg : KeyManagementAlgorithm.DEFAULT;
    }

    public ContentEncryptionAlgorithm getReqObjCEAlg()
    {
        return(m_reqObjCEAlg);
    }

    public void setReqObjCEAlg(ContentEncryptionAlgorithm reqObjCEAlg)
    {
        m_reqObjCEAlg = (null != reqObjCEAlg) ? reqObjCEAlg : ContentEncryptionAlgorithm.DEFAULT;
    }

    /**
     * A secret is generated unless the auth method is exactly none and the request-object
     * key-management algorithm is not symmetric; in that case the secret is set to null. A null
     * method does not equal none, so calling this before validate has filled in the default still
     * produces a secret. For example, method none with a symmetric request-object algorithm gets a
     * secret, while method none with an asymmetric one gets null.
     */
    public void generateClientSecret()
    {
        // The secret is 64 bytes from RandomUtil, encoded with Base64Url so it can be used as a
        // JSON string without escaping.
        if(!"none".equals(getTokenEndpointAuthMethod()) || getReqObjKMAlg().isSymmetric())
            setClientSecret(Base64Url.encode(RandomUtil.generateRandomByteArray(64)));
        else
            setClientSecret(null);
    }

    public String getRegistrationAccessToken()
    {
        return(m_registrationAccessToken);
    }

    public void setRegistrationAccessToken(String registrationAccessToken)
    {
        m_registrationAccessToken = StringUtil.notEmpty(registrationAccessToken);
    }

    public String getRegistrationClientUri()
    {
        return(m_registrationClientUri);
    }

    /**
     * Set only from an incoming registration_client_uri member. toJson ignores this field and
     * builds the URI itself, and validatePut rejects an update that carries it.
     */
    public void setRegistrationClientUri(String registrationClientUri)
    {
        m_registrationClientUri = StringUtil.notEmpty(registrationClientUri);
    }

    public boolean isRequireSignedRequestObject()
    {
        return(m_requireSignedRequestObject.get());
    }

    public void setRequireSignedRequestObject(boolean requireSignedRequestObject)
    {
        m_requireSignedRequestObject.set(requireSignedRequestObject);
    }

    /**
     * toJson and setTo check this before using the value, so the member is written or applied only
     * when this returns true.
     */
    public boolean isRequireSignedRequestObjectSet()
    {
        return(m_requireSignedRequestObject.isSet());
    }

    public boolean isDPoPBoundAccessTokens()
    {
        return(m_dpopBoundAccessTokens.get());
    }

    public void setDPoPBoundAccessTokens(boolean dpopBoundAccessTokens)
    {
        m_dpopBoundAccessTokens.set(dpopBoundAccessTokens);
    }

    /**
     * Works the same way as isRequireSignedRequestObjectSet, for dpop_bound_access_tokens.
     */
    public boolean isDPoPBoundAccessTokensSet()
    {
        return(m_dpopBoundAccessTokens.isSet());
    }

    /**
     * Writes each map entry as its own top-level string member named by its key. A localized map
     * therefore produces one member per language, not an array or nested object.
     */
    private static void fieldsToJson(JSONHandler handler, Collection<? extends Map.Entry<? extends String, ? extends String>> values)
    throws IOException
    {
        for(Map.Entry<? extends String, ? extends String> e : values)
            handler.name(e.getKey()).stringValue(e.getValue());
    }

    /**
     * Writes one flat JSON object. Timestamps are held in milliseconds and written in seconds
     * using integer division, so 1500 ms becomes 1. Each algorithm member is written only when it
     * differs from its fallback marker. registration_client_uri is always built from the request
     * context on the current thread, so this method needs one to be present.
     */
    @Override
    public void toJson(JSONHandler handler)
    throws IOException
    {
        handler.startObject();

        JSONUtils.value(handler, "client_id", getClientId());
        JSONUtils.value(handler, "client_secret", getClientSecret());
        // Only positive values are written, so both the -1 default and 0 are left out.
        if(getClientIdIssuedAt() > 0)
            JSONUtils.value(handler, "client_id_issued_at", Long.valueOf(getClientIdIssuedAt() / 1000));
        // Written every time. The -1 default becomes 0 through integer division.
        JSONUtils.value(handler, "client_secret_expires_at", Long.valueOf(getClientSecretExpiresAt() / 1000));

        if(!CollectionUtil.isEmpty(getGrantTypes()))
        {
            handler.name("grant_types");
            handler.startArray();

            for(String grantType : getGrantTypes())
                handler.stringValue(grantType);

            handler.endArray();

            // response_types is derived from the grant types, not from the stored response types:
            // authorization_code gives code and implicit gives token, in that order. For grant
            // types implicit and refresh_token, the output is the single value token. With neither
            // grant present, no response_types member is written.
            boolean isAuthzCodes = getGrantTypes().contains("authorization_code");
            boolean isImplicits = getGrantTypes().contains("implicit");

            if(isAuthzCodes || isImplicits)
            {
                handler.name("response_types");
                handler.startArray();

                if(isAuthzCodes)
                    handler.stringValue("code");

                if(isImplicits)
                    handler.stringValue("token");

                handler.endArray();
            }
        }
        if(!CollectionUtil.isEmpty(getRedirectUris()))
        {
            handler.name("redirect_uris");
            handler.startArray();

            for(String redirectUri : getRedirectUris())
                handler.stringValue(redirectUri);

            handler.endArray();
        }
        // Scopes are joined with single spaces into one string member. For example, a set holding
        // openid then email becomes openid email.
        if(!CollectionUtil.isEmpty(getScopes()))
        {
            StringBuilder scopeStr = new StringBuilder();
            for(String scope : getScopes())
            {
                // A space is added only after the first token, so the result has no leading or
                // trailing separator.
                if(0 != scopeStr.length())
                    scopeStr.append(" ");
                scopeStr.append(scope);
            }
            JSONUtils.value(handler, "scope", scopeStr.toString());
        }
        JSONUtils.value(handler, "token_endpoint_auth_method", getTokenEndpointAuthMethod());
        // Localized values become separate top-level members named by their stored keys, in the
        // order they were first added.
        fieldsToJson(handler, getClientNames());
        fieldsToJson(handler, getTosUris());
        fieldsToJson(handler, getPolicyUris());
        fieldsToJson(handler, getLogoUris());
        JSONUtils.value(handler, "software_id", getSoftwareId());
        JSONUtils.value(handler, "software_version", getSoftwareVersion());
        JSONUtils.value(handler, "client_uri", getClientUri());
        JSONUtils.value(handler, "jwks_uri", getJwksUri());
        // jwks_uri and jwks are both written if both are set. It is validate that rejects this
        // combination on input.
        if(null != getJwks())
        {
            handler.name("jwks");
            getJwks().toJson(handler);
        }

        // Each algorithm member is skipped while it holds its fallback marker, so only explicit
        // choices appear. Values are rendered with toXml, the same form the parser reads back with
        // fromXml.
        if((null != getIdTokenSigAlg()) && (SignatureAlgorithm.DEFAULT != getIdTokenSigAlg()))
        {
            handler.name("id_token_signed_response_alg");
            handler.stringValue(getIdTokenSigAlg().toXml());
        }
        // For ID token key management, both DEFAULT and NONE count as not chosen, which matches
        // the NONE fallback in its setter.
        if((null != getIdTokenKMAlg()) && (KeyManagementAlgorithm.DEFAULT != getIdTokenKMAlg()) && (KeyManagementAlgorithm.NONE != getIdTokenKMAlg()))
        {
            handler.name("id_token_encrypted_response_alg");
            handler.stringValue(getIdTokenKMAlg().toXml());
        }
        if((null != getIdTokenCEAlg()) && (ContentEncryptionAlgorithm.DEFAULT != getIdTokenCEAlg()))
        {
            handler.name("id_token_encrypted_response_enc");
            handler.stringValue(getIdTokenCEAlg().toXml());
        }

        if((null != getUserInfoSigAlg()) && (SignatureAlgorithm.DEFAULT != getUserInfoSigAlg()))
        {
            handler.name("userinfo_signed_response_alg");
            handler.stringValue(getUserInfoSigAlg().toXml());
        }
        // User-info key management uses the same two markers as the ID token.
        if((null != getUserInfoKMAlg()) && (KeyManagementAlgorithm.DEFAULT != getUserInfoKMAlg()) && (KeyManagementAlgorithm.NONE != getUserInfoKMAlg()))
        {
            handler.name("userinfo_encrypted_response_alg");
            handler.stringValue(getUserInfoKMAlg().toXml());
        }
        if((null != getUserInfoCEAlg()) && (ContentEncryptionAlgorithm.DEFAULT != getUserInfoCEAlg()))
        {
            handler.name("userinfo_encrypted_response_enc");
            handler.stringValue(getUserInfoCEAlg().toXml());
        }

        if((null != getReqObjSigAlg()) && (SignatureAlgorithm.DEFAULT != getReqObjSigAlg()))
        {
            handler.name("request_object_signing_alg");
            handler.stringValue(getReqObjSigAlg().toXml());
        }
        // The request-object check excludes only DEFAULT, the fallback its setter uses.
        if((null != getReqObjKMAlg()) && (KeyManagementAlgorithm.DEFAULT != getReqObjKMAlg()))
        {
            handler.name("request_object_encryption_alg");
            handler.stringValue(getReqObjKMAlg().toXml());
        }
        if((null != getReqObjCEAlg()) && (ContentEncryptionAlgorithm.DEFAULT != getReqObjCEAlg()))
        {
            handler.name("request_object_encryption_enc");
            handler.stringValue(getReqObjCEAlg().toXml());
        }

        if(!CollectionUtil.isEmpty(getContacts()))
        {
            handler.name("contacts");
            handler.startArray();

            for(String contact : getContacts())
                handler.stringValue(contact);

            handler.endArray();
        }

        // Written only when a token is present, and the public constructor supplies one.
        if(StringUtil.isDefined(getRegistrationAccessToken()))
            handler.name("registration_access_token").stringValue(getRegistrationAccessToken());

        // The URI starts from the current request's interface base URL. The protocol id, the fixed
        // segment client-registration and the client id are then appended, one path component
        // each. A value stored through setRegistrationClientUri is not used here.
        UriConstructor registrationClientUri = OSPRequestContext.getThreadLocal().getRequestInterfaceBaseUrl(1595);
        registrationClientUri.appendPathComponent(OAuth2Protocol.getProtocolId());
        registrationClientUri.appendPathComponent("client-registration");
        registrationClientUri.appendPathComponent(getClientId());
        handler.name("registration_client_uri").stringValue(registrationClientUri.toString());

        // Both booleans appear only when their isSet check passes, so a parsed request that
        // omitted them writes neither.
        if(isRequireSignedRequestObjectSet())
            handler.name("require_signed_request_object").booleanValue(isRequireSignedRequestObject());

        if(isDPoPBoundAccessTokensSet())
            handler.name("dpop_bound_access_tokens").booleanValue(isDPoPBoundAccessTokens());

        handler.endObject();
    }

    /**
     * Each call returns a new handler bound to this instance, so its jwks tracking starts empty.
     */
    public JSONHandler getHandler()
    {
        return(new RFCOAuth2ApplicationJsonHandler());
    }

    /**
     * Clears all six grant flags on the template override, then turns on one flag for each listed
     * grant type. An unknown grant throws IllegalArgumentException after the flags have already
     * been cleared, so the client is left partly changed.
     */
    public void setTo(CFGOAuth2Client client)
    {
        client.getTemplateOverride().setSupportsAuthorizationCode(false);
        client.getTemplateOverride().setSupportsImplicit(false);
        client.getTemplateOverride().setSupportsROCredentials(false);
        client.getTemplateOverride().setSupportsClientCredentials(false);
        client.getTemplateOverride().setSupportsRefreshTokens(false);
        client.getTemplateOverride().setSupportsJwtBearer(false);
        // The cases must match PARAM_GRANT_TYPE_ALL_VALID, so that grant types accepted by
        // validateGrantTypes never reach the default branch.
        for(String grantType : getGrantTypes())
        {
            switch(grantType)
            {
            case "authorization_code":
                client.getTemplateOverride().setSupportsAuthorizationCode(true);
                break;
                
            case "implicit":
                client.getTemplateOverride().setSupportsImplicit(true);
                break;
                
            case "password":
                client.getTemplateOverride().setSupportsROCredentials(true);
                break;
                
            case "client_credentials":
                client.getTemplateOverride().setSupportsClientCredentials(true);
                break;
                
            case "refresh_token":
                client.getTemplateOverride().setSupportsRefreshTokens(true);
                break;
                
            case "urn:ietf:params:oauth:grant-type:jwt-bearer":
                client.getTemplateOverride().setSupportsJwtBearer(true);
                break;
                
            default:
                throw(new IllegalArgumentException("Unsupported grant type: " + grantType));
            }

            // The client's key set is replaced only when jwks_uri or jwks is present, with
            // jwks_uri taking priority. Otherwise the existing key set stays.
            if(StringUtil.isDefined(getJwksUri()))
            {
                CFGKeySet keyset = new CFGKeySet();
                keyset.setJWKSUri(getJwksUri());
                client.setKeySet(keyset);
            }
            else if(null != getJwks())
            {
                CFGKeySet keyset = new CFGKeySet();
                keyset.setJWKS(getJwks());
                client.setKeySet(keyset);
            }

            // Each algorithm value is non-null after construction, with DEFAULT or NONE standing
            // for not chosen, and is copied across unchanged.
            client.getOpenIdConnect().setSignatureAlgorithm(getIdTokenSigAlg());
            client.getOpenIdConnect().setKeyManagementAlgorithm(getIdTokenKMAlg());
            client.getOpenIdConnect().setContentEncryptionAlgorithm(getIdTokenCEAlg());

            client.getOpenIdConnect().setUserInfoSignatureAlgorithm(getUserInfoSigAlg());
            client.getOpenIdConnect().setUserInfoKeyManagementAlgorithm(getUserInfoKMAlg());
            client.getOpenIdConnect().setUserInfoContentEncryptionAlgorithm(getUserInfoCEAlg());

            client.getOpenIdConnect().setRequestObjectSignatureAlgorithm(getReqObjSigAlg());
            client.getOpenIdConnect().setRequestObjectKeyManagementAlgorithm(getReqObjKMAlg());
            client.getOpenIdConnect().setRequestObjectContentEncryptionAlgorithm(getReqObjCEAlg());

            // Contacts and the localized maps are passed as read-only views of this instance's
            // collections.
            client.getClientUserInfo().setContacts(getContacts());
            client.getClientUserInfo().setClientNames(getClientNames());
            client.getClientUserInfo().setTosUris(getTosUris());
            client.getClientUserInfo().setPolicyUris(getPolicyUris());
            client.getClientUserInfo().setLogoUris(getLogoUris());

            // A setting whose isSet check fails leaves the client's current value unchanged.
            if(isRequireSignedRequestObjectSet())
                client.setRequireSignedRequestObject(isRequireSignedRequestObject());

            if(isDPoPBoundAccessTokensSet())
                client.getDPoP().setRequired(isDPoPBoundAccessTokens());
        }
    }

    /**
     * Completes and checks a registration request in a fixed order. It sets
     * client_secret_expires_at to 0, defaults a missing auth method to client_secret_basic, checks
     * redirect URIs, then grant and response types, then the key source and the algorithms. Each
     * failure throws HandlerException with status 400 and the error string invalid_client_metadata
     * or invalid_redirect_uri. The defaults are written before any check runs, so they stay in
     * place even when a later check throws.
     */
    public void validate(OAuth2HandlerContext ctx)
    throws HandlerException
    {
        setClientSecretExpiresAt(0);        // forever.
        if(null == getTokenEndpointAuthMethod())
            setTokenEndpointAuthMethod("client_secret_basic");

        validateRedirectUris(ctx);
        validateGrantTypes(ctx);

        // This check runs before the jwks_uri fetch, so a request carrying both sources fails
        // without any network call.
        if(StringUtil.isDefined(getJwksUri()) && (null != getJwks()))
            throw new HandlerException(ctx,
                                       "Only one of jwks or jwks_uri may be set.",
                                       new LocalizableMessage(ctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                       XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                       "invalid_client_metadata",
                                       "invparam",
                                       400);

        if(StringUtil.isDefined(getJwksUri()))
        {
            // The protocol hands out a key selector for the URI, and only a JwksUriKeySelector is
            // refreshed. An HttpException or IOException from refreshKeys fails the registration.
            // Before the error is thrown, the selector is removed from the protocol so that it is
            // not left registered for that URI.
            JOSEKeySelector ks = ctx.getProtocol().getJwksUriKeySelector(getJwksUri());
            if(ks instanceof JwksUriKeySelector)
            {
                try
                {
                    ((JwksUriKeySelector)ks).refreshKeys();
                }
                catch(HttpException | IOException e)
                {
                    ctx.getProtocol().removeJwksUriKeySelector(getJwksUri());
                    throw new HandlerException(ctx,
                                               "Error validating jwks_uri.",
                                               new LocalizableMessage(ctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                               XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                               "invalid_client_metadata",
                                               "invparam",
                                               400,
                                               e);
                }
            }
        }

        // The ID token and user-info groups are each checked in full, and a null or fallback value
        // passes as long as isSupported accepts it.
        validateSigAlg(ctx, getIdTokenSigAlg(), "id_token_signed_response_alg");
        validateKMAlg(ctx, getIdTokenKMAlg(), "id_token_encrypted_response_alg");
        validateCEAlg(ctx, getIdTokenCEAlg(), "id_token_encrypted_response_enc");

        validateSigAlg(ctx, getUserInfoSigAlg(), "userinfo_signed_response_alg");
        validateKMAlg(ctx, getUserInfoKMAlg(), "userinfo_encrypted_response_alg");
        validateCEAlg(ctx, getUserInfoCEAlg(), "userinfo_encrypted_response_enc");

        // none is allowed for request-object signing without an isSupported check. Every other
        // value must be supported.
        if(SignatureAlgorithm.NONE != getReqObjSigAlg())
            validateSigAlg(ctx, getReqObjSigAlg(), "request_object_signing_alg");
        validateKMAlg(ctx, getReqObjKMAlg(), "request_object_encryption_alg");
        validateCEAlg(ctx, getReqObjCEAlg(), "request_object_encryption_enc");
        // DEFAULT is the not-given marker for both fields, so naming a key-management algorithm
        // without a content-encryption one fails. For example, request_object_encryption_alg on
        // its own is rejected, while giving neither or both passes this check.
        if((getReqObjKMAlg() != KeyManagementAlgorithm.DEFAULT) && (getReqObjCEAlg() == ContentEncryptionAlgorithm.DEFAULT))
            throw new HandlerException(ctx,
                                       "If 'request_object_encryption_alg' is specified then 'request_object_encryption_enc' must also be specified",
                                       new LocalizableMessage(ctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                       XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                       "invalid_client_metadata",
                                       "invparam",
                                       400);
    }

    /**
     * Null passes. Otherwise the algorithm must report isSupported, and the field name is put into
     * the error description. validateKMAlg and validateCEAlg apply the same rule to their types.
     */
    private static void validateSigAlg(OAuth2HandlerContext ctx, SignatureAlgorithm alg, String fieldName)
    throws HandlerException
    {
        if((null != alg) && !alg.isSupported())
            throw new HandlerException(ctx,
                                       "Unsupported value specified for " + fieldName + ".",
                                       new LocalizableMessage(ctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                       XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                       "invalid_client_metadata",
                                       "invparam",
                                       400);
    }

    private static void validateKMAlg(OAuth2HandlerContext ctx, KeyManagementAlgorithm alg, String fieldName)
    throws HandlerException
    {
        if((null != alg) && !alg.isSupported())
            throw new HandlerException(ctx,
                                       "Unsupported value specified for " + fieldName + ".",
                                       new LocalizableMessage(ctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                       XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                       "invalid_client_metadata",
                                       "invparam",
                                       400);
    }

    private static void validateCEAlg(OAuth2HandlerContext ctx, ContentEncryptionAlgorithm alg, String fieldName)
    throws HandlerException
    {
        if((null != alg) && !alg.isSupported())
            throw new HandlerException(ctx,
                                       "Unsupported value specified for " + fieldName + ".",
                                       new LocalizableMessage(ctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                       XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                       "invalid_client_metadata",
                                       "invparam",
                                       400);
    }

    /**
     * A predicate that tells whether a client carries a value for one metadata field. The two PUT
     * field tables use it.
     */
    private interface HasHasValue
    {
        boolean hasValue(DynamicJsonClient client);
    }

    /**
     * Fields that an update request may not carry. A field counts as present when the token or URI
     * is non-null, when client_secret_expires_at is not -1, or when client_id_issued_at is above
     * 0. validate sets client_secret_expires_at to 0, so running validatePut after validate
     * reports that field as present.
     */
    private static final Collection<? extends Map.Entry<? extends String, ? extends HasHasValue>> PUT_FORBIDDEN_FIELDS =
        CollectionUtil.finalCollection(new Map.Entry[] {
                CollectionUtil.newEntry("registration_access_token",
                                        (HasHasValue)client -> null != client.getRegistrationAccessToken()),
                CollectionUtil.newEntry("registration_client_uri",
                                        (HasHasValue)client -> null != client.getRegistrationClientUri()),
                CollectionUtil.newEntry("client_secret_expires_at",
                                        (HasHasValue)client -> -1 != client.getClientSecretExpiresAt()),
                CollectionUtil.newEntry("client_id_issued_at",
                                        (HasHasValue)client -> client.getClientIdIssuedAt() > 0)});

    /**
     * Fields an update request must carry. grant_types counts only when at least one grant type
     * was parsed, and the auth method counts only when it is non-null.
     */
    private static final Collection<? extends Map.Entry<? extends String, ? extends HasHasValue>> PUT_REQUIRED_FIELDS =
        CollectionUtil.finalCollection(new Map.Entry[] {
                CollectionUtil.newEntry("client_id",
                                        (HasHasValue)client -> null != client.getClientId()),
                CollectionUtil.newEntry("token_endpoint_auth_method",
                                        (HasHasValue)client -> null != client.getTokenEndpointAuthMethod()),
                CollectionUtil.newEntry("grant_types",
                                        (HasHasValue)client -> !CollectionUtil.isEmpty(client.getGrantTypes()))});

    /**
     * Checks an update request against the stored definition. Forbidden fields are checked first,
     * then required ones, then that client_id matches the stored one, and then that any
     * client_secret given matches the stored secret; both comparisons use
     * StringUtil.areReferencesEqual. Missing fields report XDAS_OUT_INSUFFICIENT_INPUT and the
     * other failures XDAS_OUT_INVALID_INPUT, all with status 400.
     */
    public void validatePut(OAuth2HandlerContext ctx, DynamicClientDefinition definition)
    throws HandlerException
    {
        for(Map.Entry<? extends String, ? extends HasHasValue> ff : PUT_FORBIDDEN_FIELDS)
            if(ff.getValue().hasValue(this))
                throw new HandlerException(ctx,
                                           "Field " + ff.getKey() + " may not be specified for update.",
                                           new LocalizableMessage(ctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                           XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                           "invalid_client_metadata",
                                           "invparam",
                                           400);

        for(Map.Entry<? extends String, ? extends HasHasValue> rf : PUT_REQUIRED_FIELDS)
            if(!rf.getValue().hasValue(this))
                throw new HandlerException(ctx,
                                           "Missing field " + rf.getKey(),
                                           new LocalizableMessage(ctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                           XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT,
                                           "invalid_client_metadata",
                                           "noparam",
                                           400);

        if(!StringUtil.areReferencesEqual(getClientId(), definition.getClient().getClientId()))
            throw new HandlerException(ctx,
                                       "Field client_id may not be updated.",
                                       new LocalizableMessage(ctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                       XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                       "invalid_client_metadata",
                                       "noparam",
                                       400);

        // The secret is compared only when it is defined, so an update may leave it out.
        if(StringUtil.isDefined(getClientSecret()) && !StringUtil.areReferencesEqual(getClientSecret(), definition.getClient().getClientSecret()))
            throw new HandlerException(ctx,
                                       "Field client_secret may not be updated.",
                                       new LocalizableMessage(ctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                       XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                       "invalid_client_metadata",
                                       "noparam",
                                       400);
    }

    /**
     * Each URI must parse as java.net.URL, which requires a protocol handler for its scheme, and
     * must have no fragment according to GenericURI, so a URI ending in #part is rejected. When
     * there are no redirect URIs, the request fails only if the grant types already include
     * implicit or authorization_code.
     */
    private void validateRedirectUris(OAuth2HandlerContext ctx)
    throws HandlerException
    {
        // Redirection URI values used in Authorization Code and Implicit flows.
        Collection<? extends String> redirectUris = getRedirectUris();
        if(!CollectionUtil.isEmpty(redirectUris))
        {
            for(String redirectUri : redirectUris)
            {
                try
                {
                    // The URL object is discarded; building it is the syntax check, and a
                    // MalformedURLException becomes a 400 error.
                    new URL(redirectUri);
                }
                catch(MalformedURLException e)
                {
                    throw new HandlerException(ctx,
                                               "The client metadata field redirect_uris contained a malformed value.",
                                               new LocalizableMessage(ctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                               XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                               "invalid_redirect_uri",
                                               "invparam",
                                               400);
                }
                // GenericURI is asked for the fragment only after the java.net.URL parse has
                // succeeded.
                GenericURI uri = new GenericURI(redirectUri);
                if(StringUtil.isDefined(uri.getFragment()))
                    throw new HandlerException(ctx,
                                               "The client metadata field redirect_uris contained a URI with a fragment component.",
                                               new LocalizableMessage(ctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                               XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                               "invalid_redirect_uri",
                                               "invparam",
                                               400);
            }
        }
        else
        {
            // This uses the grant types as they stand before validateGrantTypes applies its
            // default.
            Collection<? extends String> grantTypes = getGrantTypes();
            if(grantTypes.contains("implicit") || grantTypes.contains("authorization_code"))
                throw new HandlerException(ctx,
                                           "The client metadata field redirect_uris was not found. It is required because a grant_types value exists that requires at least one redirect_uris value.",
                                           new LocalizableMessage(ctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                           XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                           "invalid_redirect_uri",
                                           "noparam",
                                           400);
        }
    }

    /**
     * Must stay in step with the switch in setTo, which throws for any other value.
     */
    private static final Collection<? extends String> PARAM_GRANT_TYPE_ALL_VALID =
        CollectionUtil.finalCollection(new String[] {
                "authorization_code",
                "implicit",
                "password",
                "client_credentials",
                "refresh_token",
                "urn:ietf:params:oauth:grant-type:jwt-bearer",});

    /**
     * Only code and token are accepted, which are the two values toJson can write.
     */
    private static final Collection<? extends String> PARAM_RESPONSE_TYPE_ALL_VALID =
        CollectionUtil.finalCollection(new String[] {
                "code",
                "token"});

    /**
     * An empty grant list defaults to authorization_code; otherwise each value must be in
     * PARAM_GRANT_TYPE_ALL_VALID. An empty response list is then derived from the grants;
     * otherwise each response type must be code or token. Finally, each response type must have
     * its grant: code needs authorization_code and token needs implicit.
     */
    private void validateGrantTypes(OAuth2HandlerContext ctx)
    throws HandlerException
    {
        // Closed set of OAuth 2.0 Grant Types used by the Client.
        Collection<? extends String> grantTypes = getGrantTypes();
        // grantTypes is a read-only view of m_grantTypes, so after this default it contains
        // authorization_code for the checks below.
        if(CollectionUtil.isEmpty(grantTypes))
        {
            // Default to "authorization_code".
            setGrantTypes(Collections.singleton("authorization_code"));
        }
        else
        {
            for(String grantType : grantTypes)
                if(!PARAM_GRANT_TYPE_ALL_VALID.contains(grantType))
                    throw new HandlerException(ctx,
                                               "The client metadata field grant_types contained an invalid or unsupported value: " + grantType,
                                               new LocalizableMessage(ctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                               XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                               "invalid_client_metadata",
                                               "invparam",
                                               400);
        }

        // Closed set of OAuth 2.0 response type values used by the Client.
        Collection<? extends String> respTypes = getResponseTypes();
        if(CollectionUtil.isEmpty(respTypes))
        {
            // code is set first and token is added after it, so the grants authorization_code and
            // implicit give the response types code then token. A grant list with neither leaves
            // the response types empty, and respTypes, as a view, sees each change.
            if(grantTypes.contains("authorization_code"))
                setResponseTypes(Collections.singleton("code"));
            if(grantTypes.contains("implicit"))
                addResponseType("token");
        }
        else
        {
            for(String respType : respTypes)
                if(!PARAM_RESPONSE_TYPE_ALL_VALID.contains(respType))
                    throw new HandlerException(ctx,
                                               "The client metadata field response_types contained an invalid or unsupported value: " + respType,
                                               new LocalizableMessage(ctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                               XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                               "invalid_client_metadata",
                                               "invparam",
                                               400);
        }

        // MessageFormat turns each doubled quote into one. For example, response type token with
        // only authorization_code produces: For response type 'token' the grant type 'implicit'
        // must be defined.
        if(respTypes.contains("code") && !grantTypes.contains("authorization_code"))
            throw new HandlerException(ctx,
                                       MessageFormat.format(ERROR_DESCRIPTION_GRANT_RESPONSE_MISMATCH, "code", "authorization_code"),
                                       new LocalizableMessage(ctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                       XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                       "invalid_client_metadata",
                                       "invparam",
                                       400);
        if(respTypes.contains("token") && !grantTypes.contains("implicit"))
            throw new HandlerException(ctx,
                                       MessageFormat.format(ERROR_DESCRIPTION_GRANT_RESPONSE_MISMATCH, "token", "implicit"),
                                       new LocalizableMessage(ctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                       XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                       "invalid_client_metadata",
                                       "invparam",
                                       400);
    }

    /**
     * A MessageFormat pattern in which {0} is the response type and {1} the grant type. The
     * doubled single quotes print as literal quotes.
     */
    private static final String ERROR_DESCRIPTION_GRANT_RESPONSE_MISMATCH =
        "There is a grant type mismatch with the response types. For response type ''{0}'' the grant type ''{1}'' must be defined.";

    /**
     * A callback that receives each string element of one JSON array.
     */
    private interface HasAddString
    {
        void addString(String value);
    }

    /**
     * A delegate pushed for a string array. Each string element goes to the adder, and all other
     * events are left to JsonHandlerBase.
     */
    private static final class StringArrayHandler
    extends JsonHandlerBase
    {
        StringArrayHandler(HasAddString stringAdder)
        {
            m_stringAdder = stringAdder;
        }

        @Override
        public JSONHandler stringValue(String value)
        throws IOException
        {
            m_stringAdder.addString(value);
            return(this);
        }

        private final HasAddString m_stringAdder;
    }

    /**
     * A streaming handler that maps top-level members onto the enclosing instance's setters.
     * Scalar members are taken only at getDepth 1, and string arrays are sent to
     * StringArrayHandler delegates at getDepth 2. The jwks member is handed whole to a new
     * JWKeySet handler until its object closes. Each overridden event still reaches the base class
     * afterwards.
     */
    private class RFCOAuth2ApplicationJsonHandler
    extends JsonHandlerBase
    {
        @Override
        public JSONHandler startObject()
        throws IOException
        {
            // When the jwks member's object starts, a new JWKeySet is created and its handler
            // pushed as delegate before the base call, so the key set receives that object's
            // contents.
            if((0 == getObjectDepth()) && "jwks".equals(getMemberName()))
            {
                m_jwks = JWKeySetFactory.getInstance().newInstance();
                pushDelegate(m_jwks.getHandler());
            }
            super.startObject();
            return(this);
        }

        @Override
        public JSONHandler endObject()
        throws IOException
        {
            super.endObject();
            // The key set is committed once the object depth is back to 0, and the field is then
            // cleared so that a later object end does not pop again.
            if(0 == getObjectDepth() && null != m_jwks)
            {
                popDelegate();
                setJwks(m_jwks);
                m_jwks = null;
            }
            return(this);
        }

        @Override
        public JSONHandler startArray()
        throws IOException
        {
            super.startArray();
            // Only the four named arrays get a delegate. Each element is added through the
            // matching add method, so undefined strings and duplicates are dropped.
            if(2 == getDepth() && StringUtil.isDefined(getArrayName()))
            {
                switch(getArrayName())
                {
                case "grant_types":
                    pushDelegate(new StringArrayHandler((HasAddString)value -> addGrantType(value)));
                    break;
                case "response_types":
                    pushDelegate(new StringArrayHandler((HasAddString)value -> addResponseType(value)));
                    break;
                case "redirect_uris":
                    pushDelegate(new StringArrayHandler((HasAddString)value -> addRedirectUri(value)));
                    break;
                case "contacts":
                    pushDelegate(new StringArrayHandler((HasAddString)value -> addContact(value)));
                    break;
                }
            }
            return(this);
        }

        @Override
        public JSONHandler endArray()
        throws IOException
        {
            // Pops only a delegate that this handler pushed, checked by depth and type, so arrays
            // without a delegate leave the delegate stack alone.
            if((2 == getDepth()) && (getDelegate() instanceof StringArrayHandler))
                popDelegate();
            return(super.endArray());
        }

        @Override
        public JSONHandler stringValue(String val)
        throws IOException
        {
            // Members are matched by exact name. Unknown names fall to the default branch, where
            // prefix tests collect localized variants under their full member names.
            if((1 == getDepth()) && StringUtil.isDefined(getMemberName()))
            {
                switch(getMemberName())
                {
                case "token_endpoint_auth_method":
                    setTokenEndpointAuthMethod(val);
                    break;
                case "registration_access_token":
                    setRegistrationAccessToken(val);
                    break;
                case "registration_client_uri":
                    setRegistrationClientUri(val);
                    break;
                case "client_uri":
                    setClientUri(val);
                    break;
                case "scope":
                    // scope arrives as one space-separated string and is split into separate
                    // tokens.
                    setScopes(StringUtil.fromSingleString(val, " "));
                    break;
                case "jwks_uri":
                    setJwksUri(val);
                    break;
                case "software_id":
                    setSoftwareId(val);
                    break;
                case "software_version":
                    setSoftwareVersion(val);
                    break;
                case "client_id":
                    setClientId(val);
                    break;
                case "client_secret":
                    setClientSecret(val);
                    break;
                case "id_token_signed_response_alg":
                    // Algorithm names are resolved with fromXml on the fallback constant. If
                    // fromXml returns null, the setter stores that same fallback.
                    setIdTokenSigAlg(SignatureAlgorithm.DEFAULT.fromXml(val));
                    break;
                case "id_token_encrypted_response_alg":
                    setIdTokenKMAlg(KeyManagementAlgorithm.NONE.fromXml(val));
                    break;
                case "id_token_encrypted_response_enc":
                    setIdTokenCEAlg(ContentEncryptionAlgorithm.DEFAULT.fromXml(val));
                    break;
                case "userinfo_signed_response_alg":
                    setUserInfoSigAlg(SignatureAlgorithm.DEFAULT.fromXml(val));
                    break;
                case "userinfo_encrypted_response_alg":
                    setUserInfoKMAlg(KeyManagementAlgorithm.NONE.fromXml(val));
                    break;
                case "userinfo_encrypted_response_enc":
                    setUserInfoCEAlg(ContentEncryptionAlgorithm.DEFAULT.fromXml(val));
                    break;
                case "request_object_signing_alg":
                    setReqObjSigAlg(SignatureAlgorithm.DEFAULT.fromXml(val));
                    break;
                case "request_object_encryption_alg":
                    setReqObjKMAlg(KeyManagementAlgorithm.NONE.fromXml(val));
                    break;
                case "request_object_encryption_enc":
                    setReqObjCEAlg(ContentEncryptionAlgorithm.DEFAULT.fromXml(val));
                    break;
                default:
                    // Because these are startsWith tests, both client_name and a name such as
                    // client_name#de match and are kept as separate entries.
                    if(getMemberName().startsWith("client_name"))
                        addClientName(getMemberName(), val);
                    else if(getMemberName().startsWith("tos_uri"))
                        addTosUri(getMemberName(), val);
                    else if(getMemberName().startsWith("policy_uri"))
                        addPolicyUri(getMemberName(), val);
                    else if(getMemberName().startsWith("logo_uri"))
                        addLogoUri(getMemberName(), val);
                    break;
                }
            }

            return(super.stringValue(val));
        }

        @Override
        public JSONHandler booleanValue(boolean val)
        throws IOException
        {
            // Booleans are taken only at the top level. Other boolean members go to the base
            // handler without setting any field.
            if((1 == getDepth()) && StringUtil.isDefined(getMemberName()))
            {
                switch(getMemberName())
                {
                case "require_signed_request_object":
                    setRequireSignedRequestObject(val);
                    break;
                case "dpop_bound_access_tokens":
                    setDPoPBoundAccessTokens(val);
                    break;
                }
            }

            return(super.booleanValue(val));
        }

        @Override
        public JSONHandler numberValue(String val)
        throws IOException
        {
            if((1 == getDepth()) && StringUtil.isDefined(getMemberName()))
            {
                switch(getMemberName())
                {
                case "client_id_issued_at":
                    // Seconds from the JSON are converted to milliseconds. Multiplying by 1000L
                    // makes the product a long, so 2000000000 becomes 2000000000000 without int
                    // overflow. Integer.parseInt accepts only whole numbers in int range and
                    // throws NumberFormatException for anything else, such as 1.5.
                    setClientIdIssuedAt(Integer.parseInt(val) * 1000L);
                    break;
                case "client_secret_expires_at":
                    setClientSecretExpiresAt(Integer.parseInt(val) * 1000L);
                    break;
                }
            }

            return(super.numberValue(val));
        }

        /**
         * The key set being parsed. It shadows the outer m_jwks and is non-null only while the
         * jwks member is being read.
         */
        private JWKeySet m_jwks;
    }

    /**
     * Insertion-ordered sets: duplicates collapse, and toJson writes values in the order they were
     * first added.
     */
    private final Collection<String> m_grantTypes = new LinkedHashSet<String>();
    private final Collection<String> m_responseTypes = new LinkedHashSet<String>();
    private final Collection<String> m_redirectUris = new LinkedHashSet<String>();
    private final Collection<String> m_scopes = new LinkedHashSet<String>();
    private final Collection<String> m_contacts = new LinkedHashSet<String>();
    /**
     * Keyed by full JSON member name; LinkedHashMap keeps the order in which members arrived.
     */
    private final Map<String, String> m_clientNames = new LinkedHashMap<String, String>();
    private final Map<String, String> m_tosUris = new LinkedHashMap<String, String>();
    private final Map<String, String> m_policyUris = new LinkedHashMap<String, String>();
    private final Map<String, String> m_logoUris = new LinkedHashMap<String, String>();

    private String m_clientUri;
    private String m_jwksUri;
    /**
     * The inline key set. validate allows this or m_jwksUri, but not both.
     */
    private JWKeySet m_jwks;
    private String m_softwareId;
    private String m_softwareVersion;

    /**
     * Never null after construction, because each setter replaces null with DEFAULT or NONE.
     */
    private SignatureAlgorithm m_idTokenSigAlg;
    private KeyManagementAlgorithm m_idTokenKMAlg;
    private ContentEncryptionAlgorithm m_idTokenCEAlg;
    private SignatureAlgorithm m_userInfoSigAlg;
    private KeyManagementAlgorithm m_userInfoKMAlg;
    private ContentEncryptionAlgorithm m_userInfoCEAlg;
    private SignatureAlgorithm m_reqObjSigAlg;
    private KeyManagementAlgorithm m_reqObjKMAlg;
    private ContentEncryptionAlgorithm m_reqObjCEAlg;

    private String m_tokenEndpointAuthMethod;
    private String m_registrationAccessToken;
    private String m_registrationClientUri;

    /**
     * Starts false. toJson and setTo use it only when isSet is true, which keeps a member the
     * request left out away from both the output and the configuration.
     */
    private final TemplateBooleanValue m_requireSignedRequestObject = new TemplateBooleanValue("unused", false);

    private final TemplateBooleanValue m_dpopBoundAccessTokens = new TemplateBooleanValue("unused", false);
}
