/*
 * Checks a SAML assertion only for replay, using the checkReplay method inherited from
 * SAMLReplayValidatorBase, and skips the structure, issuer, lifetime, signature and condition
 * checks that SAMLAssertionValidatorBase performs.
 */
package internal.osp.oidp.service.saml.core.assertion;

import internal.atlaslite.jcce.exception.CoreException;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.saml2.assertion.AssertionValidator;

public class SAMLAssertionReplayValidator
extends SAMLReplayValidatorBase
implements AssertionValidator<SAMLAssertion>
{
   public SAMLAssertionReplayValidator(
      NIDPAuthenticationService service,
      MeProvider localProvider)
   {
      super(service, localProvider);
   }


   @Override
   public void validate(SAMLAssertion assertion, String id, boolean checkReplay)
   throws CoreException
   {
      // When checkReplay is false, validate returns without checking anything.
      if (checkReplay) {
         checkReplay(assertion, id);
      }
   }
}
