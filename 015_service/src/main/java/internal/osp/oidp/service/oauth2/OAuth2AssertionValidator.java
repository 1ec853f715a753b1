/*
 * Tightens the base SAML2 checks for assertions used in OAuth2 flows by rejecting any assertion
 * that lacks a NotOnOrAfter limit, a SubjectConfirmation, Conditions or an AudienceRestriction.
 * Each rejection throws a CoreException carrying a WARNING log message that names the missing
 * part, together with the end-user SECURITY_TOKEN_INVALID message. validate and verifySubject run
 * the inherited checks first. verifyConditions runs its own checks first, so the inherited
 * conditions check never receives an assertion with null conditions.
 */
package internal.osp.oidp.service.oauth2;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.saml2.assertion.SAML2Assertion;
import internal.osp.oidp.service.saml2.assertion.SAML2ValidatorBaseImpl;

import java.util.Collection;
import java.util.logging.Level;

/**
 * Specialized validator for enforcing OAuth2/OpenID Connect -specific assertion requirements.
 */
public class OAuth2AssertionValidator extends SAML2ValidatorBaseImpl
{
	/**
	 * Constructor.
	 * 
	 * @param service
	 *            NIDPAuthenticationService
	 * @param meProvider
	 *            The local provider validating the assertion
	 */
	public OAuth2AssertionValidator(final NIDPAuthenticationService service,
			final MeProvider meProvider)
	{
		// All validation state and the service used for messages come from the base class.
		super(service, meProvider);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validate(final SAML2Assertion assertion, final String binding,
			final boolean singleSignOn) throws CoreException
	{
		// Perform the base SAML2 validation
		super.validate(assertion, binding, singleSignOn);

		// Require a NotOnOrAfter time limit
		if (getNotOnOrAfter().isEmpty())
		{
				// The log text names the specific gap, while the end-user message stays generic.
				final LoggableMessage message = new LoggableMessage(
						"Missing time-limiting window", Level.WARNING);
				
				final LocalizableMessage exMessage = new LocalizableMessage(
						getService(), OIDPEndUserResDesc.SECURITY_TOKEN_INVALID);

				throw new CoreException(exMessage, message);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void verifySubject(final SAML2Assertion assertion, final String binding)
			throws CoreException
	{
		// does the core validation
		super.verifySubject(assertion, binding);

		// make sure that a SubjectConfirmation element exists
		if (assertion.getSubject().getSubjectConfirmation().isEmpty())
		{

				// Reached only when the inherited subject verification has passed.
				final LoggableMessage message = new LoggableMessage(
						"Missing SubjectConfirmation", Level.WARNING);
				
				final LocalizableMessage exMessage = new LocalizableMessage(
						getService(), OIDPEndUserResDesc.SECURITY_TOKEN_INVALID);

				throw new CoreException(exMessage, message);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void verifyConditions(final SAML2Assertion assertion,
			final Collection<? extends String> audiences) throws CoreException
	{
		// Verify conditions exist
		if (assertion.getConditions() == null)
		{
				// Checked before getAudienceRestrictions, which would otherwise be called on null.
				final LoggableMessage message = new LoggableMessage("Missing Conditions",
						Level.WARNING);
				
				final LocalizableMessage exMessage = new LocalizableMessage(getService(),
						OIDPEndUserResDesc.SECURITY_TOKEN_INVALID);

				throw new CoreException(exMessage, message);
		}

		// Verify AudienceRestriction exists
		if (assertion.getConditions().getAudienceRestrictions().isEmpty())
		{

				// An empty audience restriction list fails here before the inherited audience
				// matching is reached.
				final LoggableMessage message = new LoggableMessage("Missing AudienceRestriction",
						Level.WARNING);
				
				final LocalizableMessage exMessage = new LocalizableMessage(getService(),
						OIDPEndUserResDesc.SECURITY_TOKEN_INVALID);

				throw new CoreException(exMessage, message);
		}

		// Perform generic checks
		super.verifyConditions(assertion, audiences);
	}
}
