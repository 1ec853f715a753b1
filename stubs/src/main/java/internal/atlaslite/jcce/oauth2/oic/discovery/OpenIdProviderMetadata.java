// Replaces outside code: the provider metadata (OpenID Connect Discovery 1.0, RFC 8414) of an OAuth2/OIDC library, written from its callers.
package internal.atlaslite.jcce.oauth2.oic.discovery;

import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWObject;
import internal.atlaslite.jcce.oauth2.discovery.ProviderMetadataValidationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The metadata of an OpenID provider / OAuth 2.0 authorization server: endpoints and supported
 * values, read from or written as the discovery document. Booleans that are absent take their
 * specified defaults.
 */
public class OpenIdProviderMetadata extends JWObject
{
    OpenIdProviderMetadata(String issuer)
    {
        putValue("issuer", issuer);
    }

    OpenIdProviderMetadata(String json, String expectedIssuer) throws JSONParseException, ProviderMetadataValidationException
    {
        parse(json);
        String issuer = getIssuer();
        if (issuer == null)
        {
            throw new ProviderMetadataValidationException("Provider metadata without issuer");
        }
        if (expectedIssuer != null && !expectedIssuer.equals(issuer))
        {
            throw new ProviderMetadataValidationException("Provider metadata issuer '" + issuer + "' is not '" + expectedIssuer + "'");
        }
        if (getAuthorizationEndpoint() == null && getTokenEndpoint() == null)
        {
            throw new ProviderMetadataValidationException("Provider metadata without endpoints");
        }
    }

    public String getIssuer()
    {
        return getStringValue("issuer");
    }

    private void addValue(String name, String value)
    {
        List<String> values = new ArrayList<String>(getArrayOfStringsValue(name));
        if (value != null && !values.contains(value))
        {
            values.add(value);
        }
        setArrayOfStringsValue(name, values);
    }

    private boolean getBoolean(String name, boolean defaultValue)
    {
        Boolean value = getBooleanValue(name);
        return value == null ? defaultValue : value.booleanValue();
    }

    /** Adds an endpoint alias for mutual-TLS clients (RFC 8705 section 5). */
    public void addMtlsEndpointAlias(String endpoint, String uri)
    {
        Map<String, Object> aliases = getObjectValue("mtls_endpoint_aliases");
        Map<String, Object> updated = aliases == null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<String, Object>(aliases);
        updated.put(endpoint, uri);
        putValue("mtls_endpoint_aliases", updated);
    }

    /** The mutual-TLS alias of an endpoint, or null. */
    public String getMtlsEndpointAlias(String endpoint)
    {
        Map<String, Object> aliases = getObjectValue("mtls_endpoint_aliases");
        Object uri = aliases == null ? null : aliases.get(endpoint);
        return uri instanceof String ? (String) uri : null;
    }

    public String getAuthorizationEndpoint()
    {
        return getStringValue("authorization_endpoint");
    }

    public void setAuthorizationEndpoint(String uri)
    {
        setStringValue("authorization_endpoint", uri);
    }

    public String getTokenEndpoint()
    {
        return getStringValue("token_endpoint");
    }

    public void setTokenEndpoint(String uri)
    {
        setStringValue("token_endpoint", uri);
    }

    public String getJwksUri()
    {
        return getStringValue("jwks_uri");
    }

    public void setJwksUri(String uri)
    {
        setStringValue("jwks_uri", uri);
    }

    public String getIntrospectionEndpoint()
    {
        return getStringValue("introspection_endpoint");
    }

    public void setIntrospectionEndpoint(String uri)
    {
        setStringValue("introspection_endpoint", uri);
    }

    public String getUserInfoEndpoint()
    {
        return getStringValue("userinfo_endpoint");
    }

    public void setUserInfoEndpoint(String uri)
    {
        setStringValue("userinfo_endpoint", uri);
    }

    public String getEndSessionEndpoint()
    {
        return getStringValue("end_session_endpoint");
    }

    public void setEndSessionEndpoint(String uri)
    {
        setStringValue("end_session_endpoint", uri);
    }

    public String getRevocationEndpoint()
    {
        return getStringValue("revocation_endpoint");
    }

    public void setRevocationEndpoint(String uri)
    {
        setStringValue("revocation_endpoint", uri);
    }

    public String getRegistrationEndpoint()
    {
        return getStringValue("registration_endpoint");
    }

    public void setRegistrationEndpoint(String uri)
    {
        setStringValue("registration_endpoint", uri);
    }

    public Collection<? extends String> getTokenEndpointAuthMethodsSupported()
    {
        return getArrayOfStringsValue("token_endpoint_auth_methods_supported");
    }

    public void setTokenEndpointAuthMethodsSupported(Collection<? extends String> values)
    {
        setArrayOfStringsValue("token_endpoint_auth_methods_supported", values);
    }

    public Collection<? extends String> getTokenEndpointAuthSigningAlgValuesSupported()
    {
        return getArrayOfStringsValue("token_endpoint_auth_signing_alg_values_supported");
    }

    public void setTokenEndpointAuthSigningAlgValuesSupported(Collection<? extends String> values)
    {
        setArrayOfStringsValue("token_endpoint_auth_signing_alg_values_supported", values);
    }

    public Collection<? extends String> getResponseModesSupported()
    {
        return getArrayOfStringsValue("response_modes_supported");
    }

    public void setResponseModesSupported(Collection<? extends String> values)
    {
        setArrayOfStringsValue("response_modes_supported", values);
    }

    public Collection<? extends String> getRequestObjectSigningAlgValuesSupported()
    {
        return getArrayOfStringsValue("request_object_signing_alg_values_supported");
    }

    public void setRequestObjectSigningAlgValuesSupported(Collection<? extends String> values)
    {
        setArrayOfStringsValue("request_object_signing_alg_values_supported", values);
    }

    public Collection<? extends String> getRequestObjectEncryptionAlgValuesSupported()
    {
        return getArrayOfStringsValue("request_object_encryption_alg_values_supported");
    }

    public void setRequestObjectEncryptionAlgValuesSupported(Collection<? extends String> values)
    {
        setArrayOfStringsValue("request_object_encryption_alg_values_supported", values);
    }

    public Collection<? extends String> getRequestObjectEncryptionEncValuesSupported()
    {
        return getArrayOfStringsValue("request_object_encryption_enc_values_supported");
    }

    public void setRequestObjectEncryptionEncValuesSupported(Collection<? extends String> values)
    {
        setArrayOfStringsValue("request_object_encryption_enc_values_supported", values);
    }

    public Collection<? extends String> getDPoPSigningAlgValuesSupported()
    {
        return getArrayOfStringsValue("dpop_signing_alg_values_supported");
    }

    public void setDPoPSigningAlgValuesSupported(Collection<? extends String> values)
    {
        setArrayOfStringsValue("dpop_signing_alg_values_supported", values);
    }

    public Collection<? extends String> getUiLocalesSupported()
    {
        return getArrayOfStringsValue("ui_locales_supported");
    }

    public void setUiLocalesSupported(Collection<? extends String> values)
    {
        setArrayOfStringsValue("ui_locales_supported", values);
    }

    public Collection<? extends String> getIdTokenSigningAlgValuesSupported()
    {
        return getArrayOfStringsValue("id_token_signing_alg_values_supported");
    }

    public void setIdTokenSigningAlgValuesSupported(Collection<? extends String> values)
    {
        setArrayOfStringsValue("id_token_signing_alg_values_supported", values);
    }

    public Collection<? extends String> getUserInfoSigningAlgValuesSupported()
    {
        return getArrayOfStringsValue("userinfo_signing_alg_values_supported");
    }

    public void setUserInfoSigningAlgValuesSupported(Collection<? extends String> values)
    {
        setArrayOfStringsValue("userinfo_signing_alg_values_supported", values);
    }

    public Collection<? extends String> getIdTokenEncryptionAlgValuesSupported()
    {
        return getArrayOfStringsValue("id_token_encryption_alg_values_supported");
    }

    public void setIdTokenEncryptionAlgValuesSupported(Collection<? extends String> values)
    {
        setArrayOfStringsValue("id_token_encryption_alg_values_supported", values);
    }

    public Collection<? extends String> getUserInfoEncryptionAlgValuesSupported()
    {
        return getArrayOfStringsValue("userinfo_encryption_alg_values_supported");
    }

    public void setUserInfoEncryptionAlgValuesSupported(Collection<? extends String> values)
    {
        setArrayOfStringsValue("userinfo_encryption_alg_values_supported", values);
    }

    public Collection<? extends String> getIdTokenEncryptionEncValuesSupported()
    {
        return getArrayOfStringsValue("id_token_encryption_enc_values_supported");
    }

    public void setIdTokenEncryptionEncValuesSupported(Collection<? extends String> values)
    {
        setArrayOfStringsValue("id_token_encryption_enc_values_supported", values);
    }

    public Collection<? extends String> getUserInfoEncryptionEncValuesSupported()
    {
        return getArrayOfStringsValue("userinfo_encryption_enc_values_supported");
    }

    public void setUserInfoEncryptionEncValuesSupported(Collection<? extends String> values)
    {
        setArrayOfStringsValue("userinfo_encryption_enc_values_supported", values);
    }

    public Collection<? extends String> getCodeChallengeMethodsSupported()
    {
        return getArrayOfStringsValue("code_challenge_methods_supported");
    }

    public void setCodeChallengeMethodsSupported(Collection<? extends String> values)
    {
        setArrayOfStringsValue("code_challenge_methods_supported", values);
    }

    public Collection<? extends String> getScopesSupported()
    {
        return getArrayOfStringsValue("scopes_supported");
    }

    public void setScopesSupported(Collection<? extends String> values)
    {
        setArrayOfStringsValue("scopes_supported", values);
    }

    public Collection<? extends String> getClaimsSupported()
    {
        return getArrayOfStringsValue("claims_supported");
    }

    public void setClaimsSupported(Collection<? extends String> values)
    {
        setArrayOfStringsValue("claims_supported", values);
    }

    public Collection<? extends String> getGrantTypesSupported()
    {
        return getArrayOfStringsValue("grant_types_supported");
    }

    public void setGrantTypesSupported(Collection<? extends String> values)
    {
        setArrayOfStringsValue("grant_types_supported", values);
    }

    public Collection<? extends String> getResponseTypesSupported()
    {
        return getArrayOfStringsValue("response_types_supported");
    }

    public void setResponseTypesSupported(Collection<? extends String> values)
    {
        setArrayOfStringsValue("response_types_supported", values);
    }

    public Collection<? extends String> getSubjectTypesSupported()
    {
        return getArrayOfStringsValue("subject_types_supported");
    }

    public void setSubjectTypesSupported(Collection<? extends String> values)
    {
        setArrayOfStringsValue("subject_types_supported", values);
    }

    public Collection<? extends String> getAcrValuesSupported()
    {
        return getArrayOfStringsValue("acr_values_supported");
    }

    public void setAcrValuesSupported(Collection<? extends String> values)
    {
        setArrayOfStringsValue("acr_values_supported", values);
    }

    public Collection<? extends String> getDisplayValuesSupported()
    {
        return getArrayOfStringsValue("display_values_supported");
    }

    public void setDisplayValuesSupported(Collection<? extends String> values)
    {
        setArrayOfStringsValue("display_values_supported", values);
    }

    public Collection<? extends String> getClaimTypesSupported()
    {
        return getArrayOfStringsValue("claim_types_supported");
    }

    public void setClaimTypesSupported(Collection<? extends String> values)
    {
        setArrayOfStringsValue("claim_types_supported", values);
    }

    public void addSupportedSubjectType(String value)
    {
        addValue("subject_types_supported", value);
    }

    public void addSupportedDisplayValue(String value)
    {
        addValue("display_values_supported", value);
    }

    public void addSupportedClaimType(String value)
    {
        addValue("claim_types_supported", value);
    }

    public void addSupportedClaim(String value)
    {
        addValue("claims_supported", value);
    }

    public void addSupportedTokenEndpointAuthMethod(String value)
    {
        addValue("token_endpoint_auth_methods_supported", value);
    }

    public void addSupportedScope(String value)
    {
        addValue("scopes_supported", value);
    }

    public void addSupportedAcrValue(String value)
    {
        addValue("acr_values_supported", value);
    }

    public void addSupportedResponseType(String value)
    {
        addValue("response_types_supported", value);
    }

    public void addSupportedGrantType(String value)
    {
        addValue("grant_types_supported", value);
    }

    public void addSupportedCodeChallengeMethod(String value)
    {
        addValue("code_challenge_methods_supported", value);
    }

    public boolean isClaimsParameterSupported()
    {
        return getBoolean("claims_parameter_supported", false);
    }

    public void setClaimsParameterSupported(boolean value)
    {
        setBooleanValue("claims_parameter_supported", value);
    }

    public boolean isRequestParameterSupported()
    {
        return getBoolean("request_parameter_supported", false);
    }

    public void setRequestParameterSupported(boolean value)
    {
        setBooleanValue("request_parameter_supported", value);
    }

    public boolean isRequestUriParameterSupported()
    {
        return getBoolean("request_uri_parameter_supported", true);
    }

    public void setRequestUriParameterSupported(boolean value)
    {
        setBooleanValue("request_uri_parameter_supported", value);
    }

    public boolean isRequireSignedRequestObject()
    {
        return getBoolean("require_signed_request_object", false);
    }

    public void setRequireSignedRequestObject(boolean value)
    {
        setBooleanValue("require_signed_request_object", value);
    }

    public boolean isAuthorizationResponseIssParameterSupported()
    {
        return getBoolean("authorization_response_iss_parameter_supported", false);
    }

    public void setAuthorizationResponseIssParameterSupported(boolean value)
    {
        setBooleanValue("authorization_response_iss_parameter_supported", value);
    }
}
