/*
 * Adds typed getter and setter pairs for the five xnetiq claims and a tracking ID;
 * OSPIdTokenClaimsImpl maps each pair to one claim definition.
 */
package internal.osp.oidp.service.oauth2.oic.idtoken;

import internal.atlaslite.jcce.oauth2.oic.OpenIdConnectClaims;

public interface OSPIdTokenClaims extends OpenIdConnectClaims
{
    int getNetIQVersion();

    void setNetIQVersion(int version);

    String getNetIQAuthSourceId();

    void setNetIQAuthSourceId(String id);

    String getNetIQPrincipalUniqueId();

    void setNetIQPrincipalUniqueId(String id);

    byte[] getNetIQPrincipalEncoding();

    void setNetIQPrincipalEncoding(byte[] encoding);

    String getNetIQClientId();

    void setNetIQClientId(String id);

    String getTrackingId();

    void setTrackingId(String id);
}
