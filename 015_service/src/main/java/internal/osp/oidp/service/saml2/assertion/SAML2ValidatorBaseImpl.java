/*
 * Checks a SAML 2.0 assertion from an identity provider before it is acted on, and throws a
 * CoreException subtype at the first check that fails. validate runs the steps in this order: the
 * assertion's own validation, trusted issuer lookup, authentication statement, subject
 * confirmations, remaining lifetime against a configured maximum, an optional replay check,
 * signature presence, signature coverage of the content, and last the conditions. The two date
 * sets are the state these steps share. reset clears them, then verifySubjectConfirmation and
 * verifyConditions add each nonzero time bound they read, so after a call the sets hold only that
 * assertion's bounds.
 */
package internal.osp.oidp.service.saml2.assertion;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.osp.common.xml.w3c.XMLSignable;
import internal.osp.common.xml.w3c.XmlSignatureValidationException;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.InvalidIDPResponseException;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.protocol.provider.policy.IDPAccessPolicy;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.saml2.SAML2Protocol;
import internal.osp.oidp.service.saml2.provider.SAML2MeServiceProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.logging.Level;

public abstract class SAML2ValidatorBaseImpl
	extends SAML2ReplayValidatorBase
	implements AssertionValidator<SAML2Assertion>
{
	/**
	 * Time bounds seen during the current validate call. Because these are sets, an instant found
	 * in both a subject confirmation and the conditions is stored once. All calls on the same
	 * instance share these sets.
	 */
	private final Collection<Date> m_notOnOrAfter = new HashSet<Date>();
	private final Collection<Date> m_notBefore = new HashSet<Date>();

	protected SAML2ValidatorBaseImpl(NIDPAuthenticationService service, MeProvider meProvider)
	{
		super(service, meProvider);
	}
	
	/**
	 * Must run before any check that records dates; otherwise bounds from the previous assertion
	 * stay in the sets.
	 */
	protected void reset()
	{
		m_notBefore.clear();
		m_notOnOrAfter.clear();
	}
	
	protected Collection<? extends Date> getNotOnOrAfter()
	{
		// Returns the live set, not a copy. The wildcard element type stops callers from adding
		// Date values through it.
		return m_notOnOrAfter;
	}
	
	protected void addNotOnOrAfter(Date date)
	{
		m_notOnOrAfter.add(date);
	}

	protected Collection<? extends Date> getNotBefore()
	{
		return m_notBefore;
	}

	protected void addNotBefore(Date date)
	{
		m_notBefore.add(date);
	}

	/**
	 * Validates the assertion's structure, issuer, authentication statement, subject,
	 * lifetime, replay (when requested), signature coverage and conditions.
	 */
	@Override
	public void validate(SAML2Assertion assertion, String binding, boolean singleSignOn) throws CoreException
	{
		reset();
		// The messages object is closed when the block ends, whether or not it throws. Any error
		// found by the assertion's own check becomes a CoreException that carries the collected
		// text at WARNING level.
		try (ValidationMessages messages = new ValidationMessages())
		{
			assertion.validate(messages);
			if (messages.anyErrors())
			{
				throw new CoreException(new LoggableMessage(messages.toString(), Level.WARNING));
			}
		}
		
		// The issuer name must match a provider the local provider trusts. An unknown issuer is
		// rejected with the generic invalid-token message for the user and the name in the detail
		// text.
		TrustedProvider issuer = getMeProvider().getTrustedProvider(assertion.getIssuer().getName());
		if (issuer == null)
		{
			LocalizableMessage userMsg = new LocalizableMessage(getService(), OIDPEndUserResDesc.SECURITY_TOKEN_INVALID);
			throw new CoreException(userMsg, "Invalid issuer: "+assertion.getIssuer().getName());
		}
		
		verifyAuthnStatement(assertion);
		
		verifySubject(assertion, binding);
		
		// Remaining lifetime of the assertion, allowing for the configured cluster clock skew.
		long lifetime = assertion.getConditions().getNotOnOrAfter() + (getService().getClusterMaxSkew() - System.currentTimeMillis());
		// Example: with notOnOrAfter 10 minutes ahead and a skew of 2 minutes, the lifetime is 12
		// minutes in milliseconds. An assertion that expired more than the skew ago gives a
		// negative value and is reported as expired.
		if (lifetime < 0)
		{
			throw new ExpiredAssertionException();
		}
		long maxLifetime = 0;
		// The issuer's own IDP access policy sets the ceiling when it has one; otherwise the
		// protocol-wide single-use token maximum applies. Either value is compared as it is with
		// the millisecond lifetime.
		if (issuer.getAccessPolicy() instanceof IDPAccessPolicy)
		{
			maxLifetime = ((IDPAccessPolicy) issuer.getAccessPolicy()).getMaxAssertionLifetime();
		}
		else
		{
			SAML2Protocol protocol = (SAML2Protocol) getService().getDescriptor(SAML2Protocol.getProtocolId());
			maxLifetime = protocol.getSingleUseTokenMaxLifetime();
		}

		if (lifetime > maxLifetime)
		{
			LocalizableMessage userMsg = new LocalizableMessage(getService(), OIDPEndUserResDesc.SECURITY_TOKEN_INVALID);
			throw new CoreException(userMsg, "Assertion lifetime is longer than the configured maximum allowable value.");
		}

		// Replay is checked only for single sign-on validation.
		if (singleSignOn)
		{
			checkReplay(assertion, binding);
		}
		
		boolean wantAssertionsSigned = false;
		
		// The local provider must be a SAML2MeServiceProvider; any other type fails here with a
		// ClassCastException.
		wantAssertionsSigned = ((SAML2MeServiceProvider) getMeProvider()).getSPMetadata().getWantAssertionsSigned();
		if (wantAssertionsSigned && !assertion.isSigned())
		{
			throw new XmlSignatureValidationException("Assertion is not signed but local provider configuration requires signed assertions.");
		}
		
		// Over the HTTP-Artifact binding a signature on the assertion is only required when
		// the local metadata asks for signed assertions.
		boolean signatureRequired = !"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact".equals(binding) || wantAssertionsSigned;
		// Example: over HTTP-POST, signatureRequired is true, so the signature check is mandatory.
		// Over HTTP-Artifact with wantAssertionsSigned false, it is false and the call is told a
		// signature is optional.
		if (!assertion.validate(getMeProvider(), signatureRequired))
		{
			throw new XmlSignatureValidationException("Missing or invalid signature on assertion.");
		}
		
		// Make sure the content acted upon is covered by the validated signature.
		if (assertion.isSigned() || !assertion.isFromEncrypted() && !"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect".equals(binding))
		{
			// The enclosing block is entered when the assertion is signed, or when it was neither
			// decrypted nor received over HTTP-Redirect, because && binds tighter than ||. The
			// assertion, its issuer, its conditions and every authentication and attribute
			// statement must all lie inside the data tied to this one signature marker. This keeps
			// every part that is acted on within what the signature covered.
			String dsID = XMLSignable.getSignedDataMarkerValue(assertion);
			if (XMLSignable.partOfSignedData(assertion, dsID) && XMLSignable.partOfSignedData(assertion.getIssuer(), dsID) && XMLSignable.partOfSignedData(assertion.getConditions(), dsID))
			{
				Collection<? extends SAML2AuthenticationStatement> authnstatements = assertion.getAuthenticationStatements();
				for (SAML2AuthenticationStatement statement : authnstatements)
				{
					if (!XMLSignable.partOfSignedData(statement, dsID))
					{
						throw new InvalidIDPResponseException(new LocalizableMessage(getService(), OIDPEndUserResDesc.SECURITY_TOKEN_INVALID),
							"SAML 2.0 Assertion rejected because the AuthenticationStatement was not part of the signed portion of the XML document.",
							Level.WARNING);
					}
				}
				
				Collection<? extends SAML2AttributeStatement> attrstatements = assertion.getAttributeStatements();
				for (SAML2AttributeStatement statement : attrstatements)
				{
					if (!XMLSignable.partOfSignedData(statement, dsID))
					{
						throw new InvalidIDPResponseException(new LocalizableMessage(getService(), OIDPEndUserResDesc.SECURITY_TOKEN_INVALID),
							"SAML 2.0 Assertion rejected because the AttributeStatement was not part of the signed portion of the XML document.",
							Level.WARNING);
					}
				}
			}
			else
			{
				throw new InvalidIDPResponseException(new LocalizableMessage(getService(), OIDPEndUserResDesc.SECURITY_TOKEN_INVALID),
					"SAML 2.0 Assertion rejected because the actual Assertion, Issuer, or Conditions was not part of the signed portion of the XML document.",
					Level.WARNING);
			}
		}
		else if (assertion.isFromEncrypted())
		{
			// An unsigned assertion that came from decryption needs its encrypted element inside
			// the signed data instead. An unsigned, unencrypted assertion over HTTP-Redirect gets
			// no coverage check.
			String dsID = XMLSignable.getSignedDataMarkerValue(assertion);
			if (!XMLSignable.partOfSignedData(assertion.getEncrypted(), dsID))
			{
				throw new InvalidIDPResponseException(new LocalizableMessage(getService(), OIDPEndUserResDesc.SECURITY_TOKEN_INVALID),
					"SAML 2.0 Assertion rejected because the encrypted assertion was not part of the signed portion of the XML document.",
					Level.WARNING);
			}
		}
		
		// The only accepted audience is the local provider ID. Conditions are checked last, after
		// the signature steps.
		verifyConditions(assertion, Collections.singleton(getMeProvider().getProviderID()));
	}
	
	protected void verifyAuthnStatement(SAML2Assertion assertion) throws CoreException
	{
		Collection<? extends SAML2AuthenticationStatement> statements = assertion.getAuthenticationStatements();
		// A missing or empty statement collection is rejected; the contents of the statements are
		// not examined here.
		if (CollectionUtil.isEmpty(statements))
		{
			throw new InvalidIDPResponseException("Assertion does not contain an authentication statement.");
		}
	}
	
	protected void verifySubject(SAML2Assertion assertion, String binding) throws CoreException
	{
		SAML2Subject subject = assertion.getSubject();
		if (subject == null)
		{
			throw new InvalidIDPResponseException("Unable to validate the subject of the assertion.");
		}
		
		// The NameID (or other identifier type) of the subject is not verified.
		
		for (SAML2SubjectConfirmation sc : subject.getSubjectConfirmation())
		{
			// Every confirmation must pass, not just one. A subject with no confirmations passes
			// this loop.
			if (!verifySubjectConfirmation(sc, getMeProvider(), binding))
			{
				throw new InvalidIDPResponseException(new LocalizableMessage(getService(), OIDPEndUserResDesc.SECURITY_TOKEN_INVALID),
					"Unable to validate the subject of the assertion.");
			}
		}
	}
	
	/**
	 * Only the <code>urn:oasis:names:tc:SAML:2.0:cm:bearer</code> method is accepted. If
	 * SubjectConfirmationData is present, its time bounds are checked allowing five minutes of skew.
	 *
	 * @param sc Subject confirmation
	 * @param me Local provider
	 * @param binding Binding the assertion arrived on
	 */
	protected boolean verifySubjectConfirmation(SAML2SubjectConfirmation sc, MeProvider me, String binding)
	{
		// Any method other than bearer, including a null method, returns false, which makes
		// verifySubject reject the assertion.
		if (!"urn:oasis:names:tc:SAML:2.0:cm:bearer".equals(sc.getMethod()))
		{
			return false;
		}
		
		SAML2SubjectConfirmationData scData = sc.getSubjectConfirmationData();
		if (scData != null)
		{
			// Five minutes in milliseconds, 300000. A bound of 0 means the bound is absent, and it
			// is skipped.
			long clockSkew = 5 * 60 * 1000L;
			long now = System.currentTimeMillis();
			
			long notBeforeMilli = scData.getNotBefore();
			if (notBeforeMilli != 0)
			{
				// The date is recorded before the check, so a bound that causes rejection is still
				// in the set.
				addNotBefore(new Date(notBeforeMilli));
				// Example: a notBefore 4 minutes ahead passes, because now plus 5 minutes is later
				// than it. One 6 minutes ahead fails.
				if (now + clockSkew < notBeforeMilli)
				{
					if (getService().getLogging().isLoggableInfo())
					{
						getService().getLogging().logInfo("Assertion not yet valid, current time " + StringUtil.formatLogDate(now) + ", valid time " +
							StringUtil.formatLogDate(notBeforeMilli));
					}

					return false;
				}
			}
			
			long notOnOrAfter = scData.getNotOnOrAfter();
			if (notOnOrAfter != 0)
			{
				addNotOnOrAfter(new Date(notOnOrAfter));
				// Example: a notOnOrAfter 4 minutes in the past still passes. One exactly 5
				// minutes in the past fails because the test uses >=.
				if (now - clockSkew >= notOnOrAfter)
				{
					if (getService().getLogging().isLoggableInfo())
					{
						getService().getLogging().logInfo("Assertion no longer valid, current time " + StringUtil.formatLogDate(now) + ", expire time " +
							StringUtil.formatLogDate(notOnOrAfter));
					}
					
					return false;
				}
			}
		}

		return true;
	}
	
	/**
	 * Evaluate the conditions contained within the assertion: the time bounds (allowing
	 * five minutes of skew) and the audience restrictions. Any other condition causes
	 * the assertion to be rejected.
	 */
	protected void verifyConditions(SAML2Assertion assertion, Collection<? extends String> audience) throws CoreException
	{
		// Without a Conditions element, no time, condition or audience check is made.
		if (assertion.getConditions() == null)
		{
			return;
		}
		
		// Uses the same five-minute skew and zero-means-absent rule as verifySubjectConfirmation,
		// but a failure throws instead of returning false.
		long clockSkew = 5 * 60 * 1000L;
		long now = System.currentTimeMillis();
		
		long notBeforeMilli = assertion.getConditions().getNotBefore();
		if (notBeforeMilli != 0)
		{
			addNotBefore(new Date(notBeforeMilli));
			if (now + clockSkew < notBeforeMilli)
			{
				if (getService().getLogging().isLoggableInfo())
				{
					getService().getLogging().logInfo("Assertion not yet valid, current time " + StringUtil.formatLogDate(now) + ", valid time " +
						StringUtil.formatLogDate(notBeforeMilli));
				}
				
				throw new InvalidIDPResponseException(new LocalizableMessage(getService(), OIDPEndUserResDesc.SECURITY_TOKEN_INVALID),
					"Assertion not yet valid.");
			}
		}
		
		long notOnOrAfter = assertion.getConditions().getNotOnOrAfter();
		if (notOnOrAfter != 0)
		{
			addNotOnOrAfter(new Date(notOnOrAfter));
			if (now - clockSkew >= notOnOrAfter)
			{
				if (getService().getLogging().isLoggableInfo())
				{
					getService().getLogging().logInfo("Assertion no longer valid, current time " + StringUtil.formatLogDate(now) + ", expire time " +
						StringUtil.formatLogDate(notOnOrAfter));
				}
				
				throw new InvalidIDPResponseException(new LocalizableMessage(getService(), OIDPEndUserResDesc.SECURITY_TOKEN_INVALID),
					"Assertion no longer valid.");
			}
		}
		
		// This is the list of generic condition elements, separate from the audience restrictions
		// read below. A non-empty list alone is enough to reject.
		if (!assertion.getConditions().getConditions().isEmpty())
		{
			throw new InvalidIDPResponseException(new LocalizableMessage(getService(), OIDPEndUserResDesc.SECURITY_TOKEN_INVALID),
				"Invalid assertion conditions.");
		}
		
		// Audience confirmation: the local audience is good if any of the audience restrictions is
		// satisfied. Each audience restriction says that any of the values it contains is considered valid.
		Collection<? extends SAML2AudienceRestriction> restrictions = assertion.getConditions().getAudienceRestrictions();
		// When there are no audience restrictions at all, any audience is accepted. When the
		// expected audience is empty, no restriction can match.
		if (!restrictions.isEmpty())
		{
			boolean audienceOK = false;
			if (!CollectionUtil.isEmpty(audience))
			{
				for (SAML2AudienceRestriction ar : restrictions)
				{
					// One matching restriction is enough; the rest are not examined.
					if (ar.containsAudience(audience))
					{
						audienceOK = true;
						break;
					}
				}
			}
			
			// A mismatch is still accepted when the assertion's issuer ID equals the local
			// provider ID.
			if (!audienceOK && !getMeProvider().getProviderID().equals(assertion.getIssuerId()))
			{
				if (getService().getLogging().isLoggableInfo())
				{
					StringBuilder msg = new StringBuilder(256);
					StringUtil.label(msg, "Assertion contains non-matching audience restriction condition", 0);
					StringUtil.toStringLabeled(msg, "Expected", audience, 1);
					
					// The LinkedHashSet keeps the received audiences in the order found, with
					// duplicates removed; it is used only for the log line.
					Collection<String> audiences = new LinkedHashSet<>();
					for (SAML2AudienceRestriction ar : restrictions)
					{
						audiences.addAll(ar.getAudiences());
					}
					
					StringUtil.toStringLabeled(msg, "Received", audiences, 1);
					getService().getLogging().logInfo(msg.toString());
				}
				
				throw new InvalidIDPResponseException(new LocalizableMessage(getService(), OIDPEndUserResDesc.SECURITY_TOKEN_INVALID),
					"No matching audience.");
			}
		}
	}
}
