package internal.osp.framework.authentication;

import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.jose.JOSEAlgValidator;
import internal.atlaslite.jcce.jose.JOSEKeySelector;
import internal.atlaslite.jcce.jose.JOSEType;
import internal.atlaslite.jcce.jose.NullKeySelector;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.jws.Base64Url;
import internal.atlaslite.jcce.jws.JWSHeaderFactory;
import internal.atlaslite.jcce.jwt.AbstractSignedJWTFactory;
import internal.atlaslite.jcce.jwt.SignedJWTHeader;
import internal.atlaslite.jcce.jwt.SignedJWTHeaderFactory;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPTenant;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;

/**
 * Inter-tenant token factory.
 * 
 *
 */
public class TenantTokenFactory extends AbstractSignedJWTFactory<TenantToken, TenantClaims>
{
        /*************************************************************************************************************/

        private static final int                 DEFAULT_TTL     = 60;
        /**
         * This is a regex, because String.split takes a pattern and a plain "." would match any
         * character.
         */
        private static final String              SEPARATOR_REGEX = "\\.";

        /**
         * The shared instance is immutable, so setTokenTtl on it fails in checkMutable(). Use
         * getNewInstance() to get a different TTL.
         */
        private static final TenantTokenFactory  SINGLETON       = new TenantTokenFactory(true);

        /**
         * Get the singleton instance.
         * 
         * @return The singleton instance.
         */
        public static TenantTokenFactory getInstance()
        {
                return SINGLETON;
        }

        /**
         * Get a new non-singleton instance.
         * 
         * @return The new instance.
         */
        public static TenantTokenFactory getNewInstance()
        {
                return new TenantTokenFactory(false);
        }
        
        /*************************************************************************************************************/

        private int m_tokenTtl;

        /**
         * Constructor.
         * 
         * @param immutable True if the factory should be immutable.
         */
        private TenantTokenFactory(boolean immutable)
        {
                // An immutable factory uses the shared immutable header and claims factories. A
                // mutable one gets fresh instances, so changes stay local to it.
                super(immutable ? (JWSHeaderFactory) SignedJWTHeaderFactory.getInstance() : (JWSHeaderFactory) SignedJWTHeaderFactory.getNewInstance(),
                      immutable ? TenantClaimsFactory.getInstance()    : TenantClaimsFactory.getNewInstance(),
                      immutable);

                m_tokenTtl = DEFAULT_TTL;
        }

        /**
         * Get the time-to-live (TTL) value used to set the expiration field when creating new tokens.
         * 
         * @return The TTL in seconds.
         */
        public int getTokenTtl()
        {
                return m_tokenTtl;
        }

        /**
         * Set the time-to-live (TTL) value used to set the expiration field when creating new tokens.
         * 
         * @param seconds The TTL in seconds. The default value is 60 seconds. Any values less than 1 second are promoted to the
         * default value.
         */
        public void setTokenTtl(int seconds)
        {
                checkMutable();
                // A zero or negative TTL falls back to 60 seconds instead of producing tokens that
                // have already expired.
                m_tokenTtl = seconds >= 1 ? seconds : DEFAULT_TTL;
        }

        /**
         * @see internal.atlaslite.jcce.jwt.AbstractSignedJWTFactory#newInstance()
         */
        @Override
        public TenantToken newInstance()
        {
                return new TenantToken(this);
        }

        /**
         * Factory method creating a new instance.
         * 
         * @param sourceTenantIdentifier The source tenant identifier.
         * @param targetTenantIdentifier The target tenant identifier.
         * @return The new TenantToken instance.
         */
        public TenantToken newInstance(String sourceTenantIdentifier, String targetTenantIdentifier) throws IllegalArgumentException,
                                                                                                            CoreInitializationException
        {
                TenantToken tenantToken = new TenantToken(this);

                OSPTenant fromTenant = OSPContext.getOSPContext().getTenant(sourceTenantIdentifier);
                if (fromTenant == null) throw new IllegalArgumentException("Unable to resolve \"from\" tenant identifier '" + sourceTenantIdentifier + "'");
                OSPTenant toTenant = OSPContext.getOSPContext().getTenant(targetTenantIdentifier);
                if (toTenant == null) throw new IllegalArgumentException("Unable to resolve \"to\" tenant identifier '" + targetTenantIdentifier + "'");

                tenantToken.getClaims().setIssuer(fromTenant.getIssuerUri());
                tenantToken.getClaims().setAudience(toTenant.getIssuerUri());

                // The private key comes from the source tenant's key library. Verifiers later look
                // up that tenant's certificate under the matching alias.
                PrivateKey signingKey = (PrivateKey)fromTenant.getKeyLibrary().getKey("internal.osp.framework.signing-pk");
                if (signingKey == null) throw new IllegalStateException("Tenant '" + sourceTenantIdentifier + "' has no signing key");

                try
                {
                        // Ensure we use a supported signature type.
                        String signatureAlgorithm;
                        
                        // RS256 is tried before ES256. Any other key type stops token creation.
                        if      (JWA.isKeyFor("RS256", signingKey)) signatureAlgorithm = "RS256";
                        else if (JWA.isKeyFor("ES256", signingKey)) signatureAlgorithm = "ES256";
                        else throw new IllegalStateException("Unsupported signing key type for tenant '" + sourceTenantIdentifier + "': '" + signingKey.getAlgorithm() + "'");
                        
                        tenantToken.setSigningParameters(signatureAlgorithm, signingKey);
                }
                catch (JWValidationException e)
                {
                        throw new CoreInitializationException("Unexpected error setting tenant token signing parameters", e);
                }

                // The kid is set to the source tenant id, which TenantToken.validate() and the key
                // selector both rely on.
                tenantToken.getHeader().setKeyId(sourceTenantIdentifier);
                // The multiplication is done in long to avoid int overflow. For example, a TTL of
                // 60 gives an expiration 60000 ms from now.
                tenantToken.getClaims().setExpiration(System.currentTimeMillis() + getTokenTtl() * 1000L);

                return tenantToken;
        }

        /**
         * Factory method to reconstruct a previously serialized TenantToken.
         * 
         * @param serializedToken The previously serialized inter-tenant signed token.
         * @return The new TenantToken instance.
         */
        public TenantToken fromSerialized(String serializedToken) throws JWValidationException, JSONParseException
        {
                // Verification accepts only asymmetric signature algorithms, and takes its key
                // from the tenant named by kid.
                return newInstance(serializedToken, InterTenantAlgValidator.INSTANCE, InterTenantKeySelector.INSTANCE);
        }

        /**
         * Is a serialized representation of a token a likely tenant JWT.
         * 
         * @param serializedJws A serialized representation of JWT/JWS.
         * @return True if the specifed token is likely issued by a tenant.
         */
        public boolean isLikelyTenantToken(String serializedJws)
        {
                try
                {
                        if (JOSEType.fromCompactSerialization(serializedJws) == JOSEType.SIGNED)
                        {
                                // parts[0] is the header and parts[1] the payload. The signature
                                // is not checked here, so this is only a heuristic.
                                String [] parts = serializedJws.split(SEPARATOR_REGEX);

                                TenantClaims claims = getClaimsFactory().newInstance(new MemoryInputStream(Base64Url.decode(parts[1])));
                                SignedJWTHeader header = (SignedJWTHeader) (Object) getHeaderFactory().newInstance(parts[0]);

                                // The header must have a kid equal to the issuer's tenant id. Any
                                // parse failure, or an unresolvable issuer, means false.
                                return header.hasValue("kid") &&
                                       claims.getSourceTenantId().equals(header.getKeyId());
                        }
                }
                catch (Throwable e)
                {
                        // No need to do anything, not a tenant token.
                }

                return false;
        }

        /*************************************************************************************************************/

        /**
         * Validator for JWSs signed by a tenant.
         * 
         * It checks that the algorithm is an asymmetric key signature algorithm.
         */
        private static class InterTenantAlgValidator implements JOSEAlgValidator
        {
                static final JOSEAlgValidator INSTANCE = new InterTenantAlgValidator();

                /**
                 * @see internal.atlaslite.jcce.jose.JOSEAlgValidator#validateAlgorithm(java.lang.String)
                 */
                @Override
                public boolean validateAlgorithm(String checkAlg)
                {
                        // Rejects symmetric and non-signature algorithms, so a token cannot be
                        // verified with a shared-secret MAC.
                        return JWA.isAsymmetricKeyAlgorithm(checkAlg) && JWA.isSignatureAlgorithm(checkAlg);
                }
        }

        /**
         * Key selector for inter-tenant signature verification.
         */
        private static class InterTenantKeySelector extends NullKeySelector
        {
                static final JOSEKeySelector INSTANCE = new InterTenantKeySelector();

                /**
                 * @see internal.atlaslite.jcce.jose.NullKeySelector#getPublicKey(java.lang.String, java.lang.String)
                 */
                @Override
                public PublicKey getPublicKey(String alg, String keyId)
                {
                        Certificate verifyCert = null;

                        OSPTenant openSwitchTenant = OSPContext.getOSPContext().getTenant(keyId);
                        if (openSwitchTenant != null)
                        {
                                KeyLibrary keyLibrary = openSwitchTenant.getKeyLibrary();
                                if (keyLibrary != null)
                                {
                                        verifyCert = keyLibrary.getCertificate("internal.osp.framework.signing-cert");
                                        if (verifyCert != null)
                                        {
                                                PublicKey verifyKey = verifyCert.getPublicKey();
                                                // The certificate's key must fit the token's
                                                // declared alg. Otherwise the result is null and
                                                // verification gets no key.
                                                if (JWA.isKeyFor(alg, verifyKey))
                                                {
                                                        return verifyKey;
                                                }
                                        }
                                }
                        }

                        // A null result means no key is available: the tenant is unknown, or it
                        // has no key library, no certificate, or a key of the wrong type.
                        return null;
                }
        }
}
