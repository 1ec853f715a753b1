/*
 * Types an ID token whose claims are the OSPIdTokenClaims set.
 */
package internal.osp.oidp.service.oauth2.oic.idtoken;

import internal.atlaslite.jcce.oauth2.oic.IdToken;

public interface OSPIdToken extends IdToken<OSPIdTokenClaims>
{
}
