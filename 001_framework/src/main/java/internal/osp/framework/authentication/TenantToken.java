package internal.osp.framework.authentication;

import internal.atlaslite.jcce.jw.JWInvalidFieldValueException;
import internal.atlaslite.jcce.jw.JWMissingFieldsException;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwt.AbstractSignedJWT;
import internal.osp.framework.OSPTenant;

/**
 * Representation of a tenant (OSP) token for inter-tenant routing messages/traffic.
 * 
 *
 */
public class TenantToken extends AbstractSignedJWT<TenantToken, TenantClaims, TenantTokenFactory>
{
        TenantToken(TenantTokenFactory factory)
        {
                super(factory);
        }

        /**
         * @see internal.atlaslite.jcce.jwt.AbstractSignedJWT#validate()
         */
        @Override
        public void validate() throws JWValidationException
        {
                // The base signature and claim validation runs first, so the issuer claim checked
                // below has already passed TenantClaimsImpl.validate().
                super.validate();

                /*
                 * Require the 'kid' header.
                 */
                if (!getHeader().hasValue("kid"))
                {
                        throw new JWMissingFieldsException("kid");
                }

                /*
                 * Require the key id to be equal to the source tenant (issuer).
                 */
                OSPTenant openSwitchTenant = TenantClaimsImpl.getTenantFromClaim(getClaims().getIssuer(), "iss");

                // The signing key is looked up by kid, so kid must equal the issuer's tenant id.
                // Otherwise one tenant's key could verify claims made in another tenant's name.
                if (!openSwitchTenant.getId().equals(getHeader().getKeyId()))
                {
                        throw new JWInvalidFieldValueException("kid", "Invalid identifier");
                }
        }
}
