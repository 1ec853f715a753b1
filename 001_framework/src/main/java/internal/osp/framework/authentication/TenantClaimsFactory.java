/*
 * Creates the claim objects for inter-tenant tokens. It registers one custom claim definition, the
 * service id, with the generic JWT claims factory base. Callers either share one singleton built
 * with the immutable flag set or get a fresh instance built with it cleared. Each created claims
 * object is a TenantClaimsImpl bound back to the factory that made it.
 */
package internal.osp.framework.authentication;

import internal.atlaslite.jcce.jwt.AbstractJWTClaimsFactory;
import internal.atlaslite.jcce.jwt.claims.JWTClaimDefinition;
import internal.atlaslite.jcce.util.CollectionUtil;

import java.util.Collection;

/**
 * Factory for creating or parsing claims for inter-tenant probe tokens.
 * 
 */
class TenantClaimsFactory extends AbstractJWTClaimsFactory<TenantClaims>
{
        /*************************************************************************************************************/

        private static final Collection<? extends JWTClaimDefinition<?>>
                                             DEFINITIONS = CollectionUtil.finalCollection(TenantClaims.SERVICE_ID);
        
        /**
         * Must stay below DEFINITIONS: static fields initialize in source order, and this
         * constructor call reads DEFINITIONS, which would still be null if the two were swapped.
         */
        private static final TenantClaimsFactory
                                             SINGLETON   = new TenantClaimsFactory(true);

        static TenantClaimsFactory getInstance()
        {
                return SINGLETON;
        }

        /**
         * Each call builds a separate factory with the immutable flag false, so changes to it do
         * not reach the shared singleton.
         */
        static TenantClaimsFactory getNewInstance()
        {
                return new TenantClaimsFactory(false);
        }
        
        /*************************************************************************************************************/

        /**
         * Constructor.
         * 
         * @param immutable True if the claims factory should be immutable.
         */
        private TenantClaimsFactory(boolean immutable)
        {
                // DEFINITIONS holds only SERVICE_ID.
                super(immutable, DEFINITIONS);
        }

        /**
         * @see internal.atlaslite.jcce.jwt.AbstractJWTClaimsFactory#newInstance()
         */
        @Override
        public TenantClaims newInstance()
        {
                // The claims keep a reference to this factory.
                return new TenantClaimsImpl(this);
        }
}
