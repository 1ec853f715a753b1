/*
 * Adds signature-header rules to ID token validation after the base checks. The header algorithm
 * must map to a supported SignatureAlgorithm other than NONE, and a key ID must be present. For
 * MAC algorithms, that key ID must also match the xnetiq_cid claim.
 */
package internal.osp.oidp.service.oauth2.oic.idtoken;

import internal.atlaslite.jcce.jw.JWMissingFieldsException;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.oauth2.oic.AbstractIdToken;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.configuration.protocol.oauth2.jwt.SignatureAlgorithm;

class OSPIdTokenImpl extends AbstractIdToken<OSPIdToken, OSPIdTokenClaims, OSPIdTokenFactory>
    implements OSPIdToken
{
    OSPIdTokenImpl(final OSPIdTokenFactory factory)
    {
        super(factory);
    }
    
    
    
    
    @Override
    public void validate() throws JWValidationException
    {
        super.validate();

        // Turns the header's algorithm name into a SignatureAlgorithm constant; NONE is only the
        // receiver for fromXml here.
        final SignatureAlgorithm algo = SignatureAlgorithm.NONE.fromXml(getSignature().getHeader().getAlgorithm());

        if ((algo != SignatureAlgorithm.NONE) && algo.isSupported())
        {
            final String keyId = getSignature().getHeader().getKeyId();

            if (!StringUtil.isDefined(keyId))
            {
                throw new JWMissingFieldsException("kid");
            }

            if (JWA.isMacAlgorithm(getSignature().getHeader().getAlgorithm()))
            {
                // The key identifier of a symmetric signature must match the
                // client identifier found in the claims collection.

                if (!StringUtil.areReferencesEqual(keyId, getClaims().getNetIQClientId()))
                {
                    throw new JWValidationException("Invalid signature specification: symmetric key identifier does not match client identifier.");
                }
            }
        }
        else
        {
            // Unsigned tokens and algorithms the enum marks as unsupported both end here, before
            // any key ID check.
            throw new JWValidationException("Invalid or unsupported signature algorithm.");
        }
    }
}
