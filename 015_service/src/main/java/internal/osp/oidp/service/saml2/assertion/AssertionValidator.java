package internal.osp.oidp.service.saml2.assertion;

import internal.atlaslite.jcce.exception.CoreException;
import internal.osp.oidp.service.saml.AuthnAssertion;

/**
 * Checks an authentication assertion against a principal; failing checks are reported by
 * exception.
 */
public interface AssertionValidator<A extends AuthnAssertion>
{
  /**
   * Validates the {@code assertion}.
   *
   * @param assertion  The authentication assertion to be validated
   * @throws CoreException if any validation requirement is not satisfied
   */
  void validate(A assertion, String binding, boolean singleSignOn) throws CoreException;
}
