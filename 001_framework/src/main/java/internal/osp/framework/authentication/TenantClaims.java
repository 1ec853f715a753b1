package internal.osp.framework.authentication;

import internal.atlaslite.jcce.jwt.JWTClaims;
import internal.atlaslite.jcce.jwt.claims.JWTClaimDefinition;
import internal.atlaslite.jcce.jwt.claims.JWTString;

/**
 * Inter-tenant token claims.
 * 
 *         The source tenant is the issuer identified by an OSP Identity/issuer url encoded in the 'iss' claim field.
 *         The destination tenant is the (single) audience identified by an OSP Identity/issuer url encoded in the 'aud' claim field.
 *
 */
public interface TenantClaims extends JWTClaims
{
        /**
         * Name of the 'service id' claim.
         */
        static final String               CLAIM_SERVICE_ID = "svid";

        /**
         * Service identifier claim definition.
         */
        public static final JWTClaimDefinition<String> SERVICE_ID       = new JWTString(CLAIM_SERVICE_ID);

        /**
         * Get the optional service identifier within the probing tenant for which the request is being made.
         * 
         * @return The service identifier value or null if not set.
         */
        public String getServiceId();

        /**
         * Set the optional service identifier within the probing tenant for which the request is being made.
         * 
         * @param serviceId The service identifier value or null if not set.
         */
        public void setServiceId(String serviceId);

        /**
         * Get the source tenant identifier.
         * 
         * @return The source/originating tenant identifier.
         */
        public String getSourceTenantId();

        /**
         * Get the target tenant identifier.
         * 
         * @return The target/destination tenant identifier.
         */
        public String getTargetTenantId();
}
