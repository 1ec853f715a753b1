/*
 * Reads and writes the claims of inter-tenant tokens and resolves the 'iss' and 'aud' URIs to
 * configured tenants. getTenantFromClaim does the resolving: the URI path must begin with the web
 * app context path, then an "a" segment, then a tenant identifier known to OSPContext. validate
 * checks that both claims are present, that there is exactly one audience, and that both resolve.
 * The source and target getters resolve again each time and turn any failure into
 * IllegalStateException, so they are meant to be called only after validate has passed.
 */
package internal.osp.framework.authentication;

import internal.atlaslite.jcce.jw.JWInvalidFieldValueException;
import internal.atlaslite.jcce.jw.JWMissingFieldsException;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwt.AbstractJWTClaims;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPTenant;

import java.util.Iterator;

/**
 * Inter-tenant probe token claims implementation.
 * 
 */
class TenantClaimsImpl extends AbstractJWTClaims<TenantClaims, TenantClaimsFactory>
                       implements TenantClaims
{
        /**
         * Constructor.
         * 
         * @param factory The parent probe token claims factory.
         */
        TenantClaimsImpl(TenantClaimsFactory factory)
        {
                super(factory);
        }

        /**
         * @see internal.osp.framework.authentication.TenantClaims#getServiceId()
         */
        @Override
        public String getServiceId()
        {
                // Returns null when the claim is absent, as the interface documents.
                return getStringClaim(TenantClaims.SERVICE_ID);
        }

        /**
         * @see internal.osp.framework.authentication.TenantClaims#setServiceId(java.lang.String)
         */
        @Override
        public void setServiceId(String serviceId)
        {
                setStringClaim(TenantClaims.SERVICE_ID, serviceId);
        }

        /**
         * @see internal.osp.framework.authentication.TenantClaims#getSourceTenantId()
         */
        @Override
        public String getSourceTenantId()
        {
                String value;

                try
                {
                        // A missing or unresolvable issuer throws JWValidationException here,
                        // which is rethrown below as an unchecked error.
                        value = getTenantFromClaim(getIssuer(), "iss").getId();
                }
                catch (JWValidationException e)
                {
                        throw new IllegalStateException("Unvalidated tenant token", e);
                }

                return value;
        }

        /**
         * @see internal.osp.framework.authentication.TenantClaims#getTargetTenantId()
         */
        @Override
        public String getTargetTenantId()
        {
                String value;

                try
                {
                        // Uses the first audience; validate has already required exactly one.
                        value = getTenantFromClaim(CollectionUtil.getFirst(getAudience()), "aud").getId();
                }
                catch (JWValidationException e)
                {
                        throw new IllegalStateException("Unvalidated tenant token", e);
                }

                return value;
        }

        /**
         * @see internal.atlaslite.jcce.jwt.AbstractJWTClaims#validate()
         */
        @Override
        public void validate() throws JWValidationException
        {
                if (!hasValue("iss")) throw new JWMissingFieldsException("iss");
                if (!hasValue("aud")) throw new JWMissingFieldsException("aud");
                // Checked after presence, so a token naming two audiences is rejected here even if
                // both would resolve.
                if (getAudience().size() != 1) throw new JWInvalidFieldValueException("aud", "Only a single audience is allowed.");

                /*
                 * Check correctness of both tenant urls.
                 */
                getTenantFromClaim(getIssuer(), "iss");
                // The returned tenants are discarded; these calls only throw on a bad URI or an
                // unknown tenant.
                getTenantFromClaim(CollectionUtil.getFirst(getAudience()), "aud");
        }

        /**
         * Get an OSP tenant from the specified issuer/audience value.
         * 
         * @param tenantIdentifierUri The tenant identifier in URI form.
         * @param claimName The name of the serialized claim.
         * @return The validated OSP tenant.
         * @throws JWValidationException A specified tenant identifier either completely or partially missing,
         * or an invalid tenant identifier was specified.
         */
        static OSPTenant getTenantFromClaim(String tenantIdentifierUri, String claimName) throws JWValidationException
        {
                // A null or undefined URI counts as a missing claim, not an invalid one.
                if (!StringUtil.isDefined(tenantIdentifierUri)) throw new JWMissingFieldsException(claimName);

                Iterator<String> it = new GenericURI(tenantIdentifierUri).getPathComponents().iterator();
                // The path components of both are walked in step.
                Iterator<String> otIt = OSPContext.getOSPContext().getWebAppContextPath().iterator();

                // The loop stops when either side runs out, so a URI shorter than the context path
                // is caught by the check that follows.
                while (otIt.hasNext() && it.hasNext())
                {
                        if (!otIt.next().equals(it.next()))
                        {
                                // Example: with context path ["osp"], a URI path starting "x"
                                // fails here at the first component.
                                throw new JWInvalidFieldValueException(claimName, "Invalid context path");
                        }
                }

                /*
                 * Require the 'a' element
                 */
                if (otIt.hasNext() || !it.hasNext() || !"a".equals(it.next()) || !it.hasNext())
                {
                        // Rejects a context path that is longer than the URI path, a next segment
                        // other than "a", and a missing tenant segment after "a".
                        throw new JWInvalidFieldValueException(claimName, "Invalid path");
                }

                // Example: context path ["osp"] and URI path ["osp","a","t1"] give "t1". Any
                // segments after this one are not examined.
                String tenantIdentifier = it.next();

                // A well-formed path can still name a tenant that is not configured, which is
                // rejected below.
                OSPTenant openSwitchTenant = OSPContext.getOSPContext().getTenant(tenantIdentifier);
                if (openSwitchTenant == null)
                {
                        throw new JWInvalidFieldValueException(claimName, "Invalid tenant identifier");
                }

                return openSwitchTenant;
        }
}
