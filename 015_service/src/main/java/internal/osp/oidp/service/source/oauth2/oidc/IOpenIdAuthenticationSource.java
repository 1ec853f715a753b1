package internal.osp.oidp.service.source.oauth2.oidc;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.oauth2.oic.discovery.OpenIdProviderMetadata;
import internal.osp.oidp.configuration.HasLogoutRedirect;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.oauth2.AuthCodeRequestData;

import java.util.Collection;
import java.util.Map;

/**
 * Interface of an {@link IAuthenticationSource} which is centered on OpenID CONNECT (OIDC).
 */
public interface IOpenIdAuthenticationSource extends IAuthenticationSource {
   /**
    * Gets the OIDC issuer.
    *
    * @return {@link String}
    */
   public String getIssuer();

   /**
    * Gets the OIDC supplied end_session_endpoint.
    *
    * @return {@link HasLogoutRedirect}
    * @throws CoreException
    */
   public HasLogoutRedirect getEndSessionEndpoint()
      throws CoreException;

   /**
    * Gets the OIDC supplied meta-data.
    *
    * @return {@link OpenIdProviderMetadata}
    * @throws CoreException
    */
   public OpenIdProviderMetadata getProviderMd()
      throws CoreException;

   /**
    * Create OpenID Connect AuthCodeRequestData object encapsulating all necessary input data.
    *
    * @param scopeNames Name of scopes resource server wants in access token.
    * @param reqParams Additional query parameters to pass to authorization server.
    * @return {@link AuthCodeRequestData}
    * @throws CoreException
    */
   public AuthCodeRequestData getAuthCodeRequestData(String clientId, String redirectUri, Collection<? extends String> scopeNames, Collection<? extends Map.Entry<? extends String, ? extends String>> reqParams)
      throws CoreException;
}
