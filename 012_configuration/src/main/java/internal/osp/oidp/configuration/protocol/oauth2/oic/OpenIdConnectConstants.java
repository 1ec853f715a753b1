package internal.osp.oidp.configuration.protocol.oauth2.oic;

/**
 * Constants of OpenID Connect Core 1.0.
 */
public interface OpenIdConnectConstants
{
    /** The scope that makes an authorization request an OpenID Connect request. */
    String SCOPE_OPENID = "openid";

    /** The response type that asks for an ID token. */
    String RESPONSE_TYPE_ID_TOKEN = "id_token";

    /** The claim that binds an ID token to the authentication request. */
    String CLAIM_NONCE = "nonce";
}
