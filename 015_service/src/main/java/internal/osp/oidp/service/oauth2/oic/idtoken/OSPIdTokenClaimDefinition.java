/*
 * Declares the extra JWT claims an ID token carries beyond the standard OpenID Connect ones, each
 * a named claim definition with its JSON value kind: a number for xnetiq_ver, a byte array for
 * xnetiq_penc and strings for xnetiq_asid, xnetiq_uguid and xnetiq_cid.
 */
package internal.osp.oidp.service.oauth2.oic.idtoken;

import internal.atlaslite.jcce.jwt.claims.JWTByteArray;
import internal.atlaslite.jcce.jwt.claims.JWTClaimDefinition;
import internal.atlaslite.jcce.jwt.claims.JWTNumber;
import internal.atlaslite.jcce.jwt.claims.JWTString;
import internal.atlaslite.jcce.oauth2.oic.claims.OpenIdConnectClaimDefinition;
import internal.osp.oidp.configuration.protocol.oauth2.oic.OpenIdConnectConstants;

public interface OSPIdTokenClaimDefinition<T> extends OpenIdConnectClaimDefinition<T>, OpenIdConnectConstants
{
    /* netiq-specific claims definition */
    JWTClaimDefinition<Long> XNETIQ_VER = (JWTClaimDefinition) new JWTNumber("xnetiq_ver");

    JWTClaimDefinition<String> XNETIQ_ASID = (JWTClaimDefinition) new JWTString("xnetiq_asid");

    JWTClaimDefinition<String> XNETIQ_UGUID = (JWTClaimDefinition) new JWTString("xnetiq_uguid");

    JWTClaimDefinition<byte[]> XNETIQ_PENC = (JWTClaimDefinition) new JWTByteArray("xnetiq_penc");

    JWTClaimDefinition<String> XNETIQ_CID = (JWTClaimDefinition) new JWTString("xnetiq_cid");
}
