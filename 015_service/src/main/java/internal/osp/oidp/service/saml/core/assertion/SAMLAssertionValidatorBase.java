/*
 * Validates an incoming SAML assertion against the local provider's trust and policy settings,
 * throwing CoreException or a subclass at the first check that fails. validate runs its checks in
 * a fixed order: the assertion's own structure, the issuer lookup among trusted providers, the
 * lifetime against clock skew and a configured maximum, optional replay detection, the signature,
 * and last the conditions checked against the local provider ID. Each step uses the service and
 * local provider held by SAMLReplayValidatorBase.
 */
package internal.osp.oidp.service.saml.core.assertion;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.osp.common.xml.w3c.XMLSignable;
import internal.osp.common.xml.w3c.XmlSecException;
import internal.osp.common.xml.w3c.XmlSignatureMissingException;
import internal.osp.common.xml.w3c.XmlSignatureValidationException;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.protocol.provider.policy.IDPAccessPolicy;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.saml2.SAML2Protocol;
import internal.osp.oidp.service.saml2.assertion.AssertionValidator;
import internal.osp.oidp.service.saml2.assertion.ExpiredAssertionException;
import internal.osp.oidp.service.saml2.provider.SAML2MeServiceProvider;
import internal.osp.oidp.service.saml2.provider.metadata.SSODescriptor;

import java.util.Collections;
import java.util.logging.Level;

public abstract class SAMLAssertionValidatorBase
extends SAMLReplayValidatorBase
implements AssertionValidator<SAMLAssertion>
{
   protected SAMLAssertionValidatorBase(
      NIDPAuthenticationService service,
      MeProvider localProvider)
   {
      super(service, localProvider);
   }


   /**
    * Validates the assertion's structure, issuer, lifetime, replay (if requested),
    * signature and conditions.
    *
    * {@inheritDoc}
    */
   @Override
   public void validate(SAMLAssertion assertion, String uniqueId, boolean checkReplay)
   throws CoreException
   {
      // Collects the assertion's own structural errors; any error stops validation before the
      // issuer is looked up, and the collected messages are logged at WARNING.
      try (final ValidationMessages errors = new ValidationMessages()) {
         assertion.validate(errors);
         if (errors.anyErrors()) {
            throw new CoreException(new LoggableMessage(errors.toString(), Level.WARNING));
         }
      }

      // The issuer must be one of the local provider's trusted providers; a null result means the
      // issuer is unknown, and the assertion is rejected as an invalid security token.
      final TrustedProvider idp = getLocalProvider().getTrustedProvider(assertion.getIssuerId());

      if (idp == null) {
         throw new CoreException(
                         new LocalizableMessage(getService(), OIDPEndUserResDesc.SECURITY_TOKEN_INVALID),
                         new LoggableMessageBuilder(
                            "Invalid issuer: "+assertion.getIssuerId()).build());
      }

      /*
       Remaining assertion lifetime, allowing for the cluster clock skew
      */
      final long lifetime = assertion.getConditions().getNotOnOrAfter()+getService().getClusterMaxSkew()-System.currentTimeMillis();

      // Example: NotOnOrAfter at now+60000 ms with a skew of 5000 ms gives a lifetime of 65000; a
      // negative lifetime means the assertion expired even after the skew is allowed for.
      if (lifetime < 0) {
         throw new ExpiredAssertionException();
      }
      long maxLifetime;

      // The maximum comes from the issuer's IDPAccessPolicy when it has one; otherwise the SAML2
      // protocol descriptor's single-use token maximum is used.
      if (idp.getAccessPolicy() instanceof IDPAccessPolicy) {
         maxLifetime = ((IDPAccessPolicy)idp.getAccessPolicy()).getMaxAssertionLifetime();
      }
      else {
         maxLifetime = ((SAML2Protocol)getService().getDescriptor(SAML2Protocol.getProtocolId())).getSingleUseTokenMaxLifetime();
      }

      // The skew is included in the lifetime, so with the numbers above and a maximum of 60000,
      // the lifetime of 65000 is rejected and logged at SEVERE.
      if (lifetime > maxLifetime) {
         throw new CoreException(
            new LocalizableMessage(getService(), OIDPEndUserResDesc.SECURITY_TOKEN_INVALID),
            new LoggableMessageBuilder("Assertion lifetime is longer than the configured maximum allowable value")
               .level(Level.SEVERE)
               .build());
      }

      /*
         check for replay (if applicable)
      */
      if (checkReplay) {
         // Replay is checked only after both lifetime checks pass, so expired or overlong
         // assertions fail before checkReplay is called.
         checkReplay(assertion, uniqueId);
      }

      if (assertion.isSigned()) {
         /*
            validate the signature, if it is present.
         */
         validateAssertionSignature(idp, assertion);
      }
      else {
         // An unsigned assertion is accepted only when the local service provider's metadata does
         // not ask for signed assertions; the cast requires the local provider to be a
         // SAML2MeServiceProvider.
         if (((SAML2MeServiceProvider)getLocalProvider()).getSPMetadata().getWantAssertionsSigned()) {
            throw new CoreException(
                         new LocalizableMessage(getService(), OIDPEndUserResDesc.SECURITY_TOKEN_INVALID),
                         new LoggableMessageBuilder("Digital signature is required").build());
         }
      }

      // Conditions are checked last, with a one-element set holding the local provider's ID.
      assertion.verifyConditions(Collections.singleton(getLocalProvider().getProviderID()));
   }


   /**
    * Verifies the assertion's XML signature against the issuer's metadata, registering the root
    * element with its ID attribute name before verify is called. A false verify result and an
    * XmlSecException both become XmlSignatureValidationException; an unsigned assertion raises
    * XmlSignatureMissingException.
    */
   protected void validateAssertionSignature(
      TrustedProvider issuer,
      SAMLAssertion assertion)
   throws
      CoreException
   {
      if (assertion.isSigned()) {
         try {
            // The cast requires the trusted issuer's metadata to be an SSODescriptor.
            final SSODescriptor idp = (SSODescriptor)issuer.getMetadata();
            XMLSignable.registerResolverElement(assertion.getRoot(), assertion.getIdAttrName());
            if (!assertion.verify(idp)) {
               throw new XmlSignatureValidationException("Signature validation failed.");
            }
         }
         catch (XmlSecException e) {
            throw new XmlSignatureValidationException("Signature validation failed.", e);
         }
      }
      else {
         throw new XmlSignatureMissingException("Digital signature is required.");
      }
   }
}
