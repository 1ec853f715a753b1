/*
 * Creates ID tokens made of a signed JWT header and OSPIdTokenClaims by giving the base token
 * factory a new header factory and a new claims factory for each instance; newInstance returns an
 * empty OSPIdTokenImpl tied to this factory.
 */
package internal.osp.oidp.service.oauth2.oic.idtoken;

import internal.atlaslite.jcce.jwt.SignedJWTHeaderFactory;
import internal.atlaslite.jcce.oauth2.oic.AbstractIdTokenFactory;

public class OSPIdTokenFactory extends AbstractIdTokenFactory<OSPIdToken, OSPIdTokenClaims>
{
    public static OSPIdTokenFactory getNewInstance()
    {
        return new OSPIdTokenFactory();
    }
    
    
    private OSPIdTokenFactory()
    {
        super(SignedJWTHeaderFactory.getNewInstance(), OSPIdTokenClaimsFactory.getNewInstance(), false);
    }
    
    
    
    
    @Override
    public OSPIdToken newInstance()
    {
        return new OSPIdTokenImpl(OSPIdTokenFactory.this);
    }
}
