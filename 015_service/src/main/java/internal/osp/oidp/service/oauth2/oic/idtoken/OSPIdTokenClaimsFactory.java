/*
 * Builds empty OSPIdTokenClaimsImpl objects and passes the base factory the extra claim
 * definitions: the five xnetiq claims plus the tracking ID. Instances come only from
 * getNewInstance, which OSPIdTokenFactory calls when it is built. Each claims object keeps a
 * reference to the factory that created it.
 */
package internal.osp.oidp.service.oauth2.oic.idtoken;

import internal.atlaslite.jcce.jwt.claims.JWTClaimDefinition;
import internal.atlaslite.jcce.oauth2.oic.AbstractOpenIdConnectClaimsFactory;
import internal.atlaslite.jcce.oauth2.oic.OpenIdConnectClaimsFactory;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.OAuth2Claims;

import java.util.Collection;

class OSPIdTokenClaimsFactory extends AbstractOpenIdConnectClaimsFactory<OSPIdTokenClaims>
    implements OpenIdConnectClaimsFactory<OSPIdTokenClaims>
{
    /**
     * Fixed collection built once when the class loads and shared by every factory instance.
     */
    private static final Collection<? extends JWTClaimDefinition<?>> OSP_CLAIMS =
        CollectionUtil.finalCollection(
            OSPIdTokenClaimDefinition.XNETIQ_VER,
            OSPIdTokenClaimDefinition.XNETIQ_ASID,
            OSPIdTokenClaimDefinition.XNETIQ_UGUID,
            OSPIdTokenClaimDefinition.XNETIQ_PENC,
            OSPIdTokenClaimDefinition.XNETIQ_CID,
            OAuth2Claims.TRACKING_ID
    );
    
    
    
    
    static OSPIdTokenClaimsFactory getNewInstance()
    {
        return new OSPIdTokenClaimsFactory();
    }
    
    
    
    
    private OSPIdTokenClaimsFactory()
    {
        super((Collection) OSP_CLAIMS, false);
    }
    
    
    
    
    @Override
    public OSPIdTokenClaims newInstance()
    {
        return new OSPIdTokenClaimsImpl(OSPIdTokenClaimsFactory.this);
    }
}
