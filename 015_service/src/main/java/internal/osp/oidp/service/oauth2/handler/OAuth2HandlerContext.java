package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.oauth2.ResponseMode;
import internal.osp.oidp.service.oauth2.oic.TokenClaimsContext;
import internal.osp.oidp.service.principal.NIDPPrincipal;

import java.util.Collection;
import java.util.Map;

/**
 * Context for OAuth 2.0 request processing.
 */
public interface OAuth2HandlerContext
    extends OAuth2RequestContext, TokenClaimsContext

{
/**
 * Placeholder value.
 */
String PLACEHOLDER_VALUE = "$";


/**
 * Null for endpoints whose getApplication returns null, such as LandingPad and Logout.
 */
@Override
CFGOAuth2Application getApplication();


String getRedirectUri();


String getRedirectUriHash();


String getResponseType();


/**
 * Gets the response mode of the request.
 * @return The response mode.
 */
ResponseMode getResponseMode();


String getPKCEChallenge();


String getPKCEChallengeMethod();


Collection<? extends String> getScope();


/**
 * The raw state value from the request; LandingPad treats it either as encoded name-value pairs or
 * as a signed logout state.
 */
String getState();


String getContractUri();


/**
 * Gets information related to OpenID Connect.
 * @return Data specifically related to OpenID Connect.
 */
OpenIdConnectData getOpenIdConnectData();


/**
 * The authenticated user as seen by token issuing, with its encoding, log information and cached
 * attribute values.
 */
public interface PrincipalData
    extends HasBuildString

{
/**
 * Retrieves the authenticated principal.
 * @return The authenticated principal.
 */
NIDPPrincipal getPrincipal();


/**
 * Retrieves an encoding of the principal.
 * @return Bytes of an encoding of the principal.
 */
byte[] getEncoding();


/**
 * Retrieves information about the principal for a log message.
 * @return Information about the principal.
 */
Map<? extends String, ? extends String> getInfo();


/**
 * Retrieves cached attribute source values.
 * @return The cached attribute source values.
 */
Collection<? extends AttributeSourceValue> getAttrCache();
}


/**
 * Gets the user/principal data.
 * @return The user data.
 */
PrincipalData getPrincipalData();


@Override
boolean isOpenIdConnect();


/**
 * Sends the user agent on to the given URI; may throw HandlerException.
 */
void forward(final UriConstructor redirectUri)
    throws HandlerException;


String mapParameterName(final String parameterName);


/**
 * Gets the token confirmation methods for the request.
 * @return The token confirmation methods.
 */
Collection<? extends TokenConfirmationMethod> getTokenConfirmationMethods();


/**
 * Sets the target URIs found in the {@code resource} parameter.
 * @param resourceIndicatorUris The values found in {@code resource} parameter.
 */
void setResourceIndicatorUris(Collection<? extends String> resourceIndicatorUris);


/**
 * Sets the target URIs for the <i>access token</i>.
 * @param accessTokenResourceIndicatorUris The target URIs for the <i>access token</i>.
 */
void setAccessTokenResourceIndicatorUris(final Collection<? extends String> accessTokenResourceIndicatorUris);


/**
 * Retrieves the DPoP JWK thumbprint.
 * @return The JWK thumbprint.
 */
String getDPoPJkt();


/**
 * Gets the type of token to return.
 * @return The type of token to return.
 * @see #setResponseTokenType(String)
 */
String getResponseTokenType();


/**
 * Sets the type of token to return.
 * @param responseTokenType The type of token to be returned.
 * @see #getResponseTokenType()
 */
void setResponseTokenType(final String responseTokenType);
}
