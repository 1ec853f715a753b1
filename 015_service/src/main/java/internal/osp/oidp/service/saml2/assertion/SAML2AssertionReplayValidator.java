package internal.osp.oidp.service.saml2.assertion;

import internal.atlaslite.jcce.exception.CoreException;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeProvider;

/**
 * Validator that runs only the replay check of a SAML 2.0 assertion, with no structure, issuer,
 * lifetime or signature checks.
 */
public class SAML2AssertionReplayValidator
    extends SAML2ReplayValidatorBase
    implements AssertionValidator<SAML2Assertion>
{
    public SAML2AssertionReplayValidator(final NIDPAuthenticationService service, final MeProvider meProvider)
    {
        super(service, meProvider);
    }

    /**
     * Nothing is checked when singleSignOn is false. Any CoreException comes only from
     * checkReplay.
     */
    @Override
    public void validate(final SAML2Assertion assertion, final String binding, final boolean singleSignOn)
        throws CoreException
    {
        // As in the full validator, replay is checked only for single sign-on.
        if (singleSignOn)
        {
            checkReplay(assertion, binding);
        }
    }
}
