/*
 * Models a SAML protocol Response that carries a list of assertions. It is either built empty,
 * through the public constructors and the static encodeResponse and encodeErrorResponse helpers,
 * or read from a DOM element through the factory, which also parses the child assertions. The
 * local provider and request interface given at construction are used later to look up the trusted
 * provider that issued an assertion, through the SAML protocol descriptor obtained from the
 * service. validate(MeProvider, boolean) picks the assertion whose subject confirmation lists the
 * method set through setConfirmationMethod, so that setter must be called before it.
 */
package internal.osp.oidp.service.saml.core.protocol;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlCreationException;
import internal.osp.common.xml.w3c.XMLSignable;
import internal.osp.common.xml.w3c.XmlSignatureMissingException;
import internal.osp.common.xml.w3c.XmlSignatureValidationException;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.TrustedProviderProtocol;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.protocol.provider.policy.IDPAccessPolicy;
import internal.osp.oidp.service.saml.AssertionAuthnResponse;
import internal.osp.oidp.service.saml.SAMLProtocol;
import internal.osp.oidp.service.saml.core.assertion.SAMLAssertion;
import internal.osp.oidp.service.saml.core.assertion.SAMLAuthenticationStatement;
import internal.osp.oidp.service.saml.core.assertion.SAMLSubjectConfirmation;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedIdentityProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents a SAMLP Response.
 */
public final class SAMLPResponse extends SAMLPAbsResponse implements AssertionAuthnResponse<SAMLAssertion>
{
   /**
    * Each call builds a new factory for "Response" elements; newInstance passes the given provider
    * and interface, plus the factory's own service and security properties, into the parsing
    * constructor.
    */
   public static XMLBaseFactory<SAMLPResponse> getFactory(final MeProvider meSP, final CFGOHTTPInterface requestInterface, 
      final NIDPAuthenticationService service, final Properties securityProps)
   {
      return new SAMLPBaseFactory<SAMLPResponse>("Response", service, securityProps)
      {
         @Override
         public SAMLPResponse newInstance(final Element element)
         {
            return new SAMLPResponse(element, meSP, requestInterface, getService(), getSecurityProperties());
         }
      };
   }

   /**
    * Kept in insertion order; getAssertions exposes only a read-only view, so changes go through
    * setAssertions or addAssertion.
    */
   private final Collection<SAMLAssertion> m_assertions = new LinkedList<SAMLAssertion>(); // optional
   private final MeProvider m_meProvider;
   private final CFGOHTTPInterface m_requestInterface;
   /**
    * Set only through setConfirmationMethod and read by findSSOAssertion and by validate's bearer
    * check.
    */
   private String m_ConfirmationMethod;
   private String m_Target;

   /**
    * Creates an empty Response.
    */
   public SAMLPResponse(final MeProvider meSP, final CFGOHTTPInterface requestInterface, 
      final NIDPAuthenticationService service, final Properties securityProps)
   {
      this(meSP, requestInterface, "Response", SAMLPConstants.SAMLP_NS, service, securityProps);
   }

   /**
    * Creates an empty Response.
    */
   public SAMLPResponse(final MeProvider meSP, final CFGOHTTPInterface requestInterface, 
      final String elementName, final Namespace elementNS, final NIDPAuthenticationService service, 
      final Properties securityProps)
   {
      super(1, 0, elementName, elementNS, service, securityProps);
      m_meProvider = meSP;
      m_requestInterface = requestInterface;
   }

   /**
    * Create an instance of SAMLPResponse from the specified element
    *
    * @param element Element from Document Object
    * @param securityProps The security properties associated with the Response.
    */
   private SAMLPResponse(final Element element, final MeProvider meSP, final CFGOHTTPInterface requestInterface, 
      final NIDPAuthenticationService service, final Properties securityProps)
   {
      super(element, service, securityProps);
      m_meProvider = meSP;
      m_requestInterface = requestInterface;

      // Runs after the provider fields are set so the child assertions are parsed with the same
      // provider, service and security properties as this response.
      setAssertions(newCollection(element, SAMLAssertion.getFactory(meSP, getService(), getSecurityProperties())));
   }

   protected MeProvider getMeProvider()
   {
      return m_meProvider;
   }

   protected CFGOHTTPInterface getRequestInterface()
   {
      return m_requestInterface;
   }

   /**
    * A no-op; since isAuthenticated returns false, this response never reports itself as
    * authenticated.
    */
   @Override
   public void setIsAuthenticated()
   {
   }

   @Override
   public boolean isAuthenticated()
   {
      return false;
   }

   public void setConfirmationMethod(String confirmationMethod)
   {
      m_ConfirmationMethod = confirmationMethod;
   }

   @Override
   public TrustedProviderProtocol<?, ?, ?, ?, ?> getMeDescriptor()
   {
      // The descriptor returned by the service is cast to SAMLProtocol, so a descriptor of another
      // type fails with ClassCastException.
      return (SAMLProtocol)getService().getDescriptor(SAMLProtocol.getProtocolId());
   }

   @Override
   public String getRelayState()
   {
      return null;
   }

   /**
    * Resolves the given assertion's issuer to a trusted provider, through the local SP for the
    * request interface; a null assertion gives null rather than an exception.
    */
   public TrustedProvider getTrustedProvider(SAMLAssertion assertion)
   {
      if (assertion == null)
      {
         return null;
      }

      return getMeDescriptor().getMeSP(getRequestInterface()).getTrustedProvider(assertion.getIssuer());
   }

   /**
    * Uses the first assertion in list order, which need not be the one findSSOAssertion would
    * pick.
    */
   @Override
   public TrustedProvider getTrustedProvider()
   {
      SAMLAssertion assertion = getFirstAssertion();

      if (assertion == null)
      {
         return null;
      }

      return getMeDescriptor().getMeSP(getRequestInterface()).getTrustedProvider(assertion.getIssuer());
   }

   @Override
   public IDPAccessPolicy getIDPPolicy()
   {
      // Each getTrustedProvider call repeats the descriptor and issuer lookup.
      if (getTrustedProvider() == null)
      {
         return null;
      }
      return (IDPAccessPolicy)getTrustedProvider().getAccessPolicy();
   }

   public String getTarget()
   {
      return m_Target;
   }

   public void setTarget(String target)
   {
      m_Target = target;
   }

   @Override
   public Collection<? extends SAMLAssertion> getAssertions()
   {
      return Collections.unmodifiableCollection(m_assertions);
   }

   public void setAssertions(Collection<? extends SAMLAssertion> assertions)
   {
      CollectionUtil.copy(m_assertions, assertions);
   }

   public SAMLAssertion getFirstAssertion()
   {
      // Callers such as getTrustedProvider treat a null result as no assertions.
      return CollectionUtil.getFirst(getAssertions());
   }

   public void addAssertion(SAMLAssertion assertion)
   {
      m_assertions.add(assertion);
   }

   /**
    * Encode an authentication response with the given parameters.
    *
    * @param meSP the local provider.
    * @param requestId the ID associated with this SAMLP request.
    * @param provider the recipient of the response.
    * @param assertions the Assertions
    * @param minorVersion the Minor Version of the Response.
    * @param service the authentication service.
    * @param securityProps the security properties.
    * 
    * @return the generated response
    */
   public static SAMLPResponse encodeResponse(final MeProvider meSP, String requestId, String provider, 
      Collection<? extends SAMLAssertion> assertions, int minorVersion, NIDPAuthenticationService service,
      Properties securityProps)
   {
      // The provider's own interface becomes the request interface, so later trusted-provider
      // lookups on this response go through it.
      final SAMLPResponse response = new SAMLPResponse(meSP, meSP.getProviderInterface(), service, securityProps);
      response.setMinorVersion(minorVersion);
      response.setInResponseTo(requestId);
      response.setRecipient(provider);

      // Create Success Status Code
      final SAMLPStatus status = new SAMLPStatus();
      // The default SAMLPStatus carries a StatusCode with the SAMLP namespace's Success name and
      // no second-level code.
      response.setStatus(status);

      // The Assertion a member of the Response
      response.setAssertions(assertions);

      return response;
   }

   /**
    * Encode an error response with the given parameters.
    *
    * @param meSP the local provider.
    * @param requestId the ID associated with this SAMLP request.
    * @param provider the recipient of the response.
    * @param topLevelStatusCode the top-level status code.
    * @param secondLevelStatusCode the second-level status code.
    * @param statusMessage the status message.
    * @param statusDetail the status detail.
    * @param minorVersion the Minor Version of the Response.
    * @param service the authentication service.
    * @param securityProps the security properties.
    * 
    * @return the encoded response
    */
   public static SAMLPResponse encodeErrorResponse(final MeProvider meSP, String requestId, String provider,
      String topLevelStatusCode, String secondLevelStatusCode, String statusMessage, String statusDetail, int minorVersion, 
      NIDPAuthenticationService service, Properties securityProps)
   {
      // Unlike encodeResponse, no assertions are attached, so the error response holds only the
      // status.
      final SAMLPResponse response = new SAMLPResponse(meSP, meSP.getProviderInterface(), service, securityProps);
      response.setMinorVersion(minorVersion);
      response.setInResponseTo(requestId);
      response.setRecipient(provider);

      // Create Specified Status Code
      final SAMLPStatus status = new SAMLPStatus();
      // The second-level code is written as a nested StatusCode only when it is not null.
      status.setStatusCode(new SAMLPStatusCode(topLevelStatusCode, secondLevelStatusCode));
      status.setStatusMessage(statusMessage);
      status.setStatusDetail(statusDetail);
      response.setStatus(status);

      return response;
   }

   @Override
   public void validate(final ValidationMessages messages)
   {
      // try-with-resources closes the pushed context, so the messages from the base checks and
      // from every assertion are grouped under this response.
      try (final ValidationMessages nested = messages.pushContext(this))
      {
         super.validate(nested);
         validate(nested, getAssertions());
      }
   }

   @Override
   public Element createElement(final Document doc)
   {
      // Assertions are appended after the base content, in list order; the first one that fails
      // stops serialization, and its cause is wrapped with this element's local name.
      final Element element = super.createElement(doc);
      for (final SAMLAssertion assertion : getAssertions())
      {
         try
         {
            assertion.toDocument(element);
         }
         catch (Exception e)
         {
            throw new XmlCreationException(getLocalName() + ": Error creating XML representation of SAML Assertion", e);
         }
      }
      return element;
   }

   protected void appendSignatureElement(Element signatureElement)
   {
      // The signature goes in as the first child of the root, ahead of any existing children.
      XMLUtil.appendFirstChild(getRoot(), signatureElement);
   }

   /**
    * Returns the assertion chosen by findSSOAssertion, or throws CoreException when none matches;
    * with validateSignature false, that assertion is returned with no provider lookup or further
    * checks.
    */
   public SAMLAssertion validate(MeProvider meSP, boolean validateSignature) throws CoreException
   {
      final SAMLAssertion assertion = findSSOAssertion();

      if (assertion == null)
      {
         throw new CoreException("No assertion returned in response.");
      }

      if (!validateSignature)
      {
         return assertion;
      }

      // The cast means a trusted provider of any other type fails with ClassCastException.
      SAML2TrustedIdentityProvider provider = (SAML2TrustedIdentityProvider)getTrustedProvider(assertion);

      if (provider == null)
      {
         throw new CoreException("An invalid provider or no provider was specified.");
      }

      // For example, a bearer confirmation method first requires a valid response signature and
      // then validates the assertion for the HTTP-POST binding; any other method skips the
      // response signature and validates for HTTP-Artifact.
      String bindingType = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact";

      if ("urn:oasis:names:tc:SAML:1.0:cm:bearer".equals(m_ConfirmationMethod))
      {
         this.validateResponseSignature(provider);
         bindingType = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
      }

      assertion.getDefaultValidator().validate(assertion, bindingType, false);

      return assertion;
   }

   private void validateResponseSignature(SAML2TrustedIdentityProvider trustedProvider) throws CoreException
   {
      // An unsigned response throws XmlSignatureMissingException. A signed one that fails
      // verification throws XmlSignatureValidationException, and because that exception is raised
      // inside the try, it is caught and wrapped in a second one.
      if (this.isSigned())
      {
         try
         {
            // Provide Resolution of Response
            XMLSignable.registerResolverElement(getRoot(), getIdAttrName());

            // The root is registered under its id attribute name first so that the signature's
            // references can resolve to this element; verification then uses the issuer's
            // metadata.
            if (!verify(trustedProvider.getIDPMetadata()))
            {
               throw new XmlSignatureValidationException("Signature validation failed.");
            }
         }
         catch (Exception e)
         {
            throw new XmlSignatureValidationException("Signature validation failed.", e);
         }
      }
      else
      {
         throw new XmlSignatureMissingException("Digital signature is required.");
      }
   }

   /**
    * Scans in list order and returns the first assertion whose authentication statement has a
    * subject confirmation listing m_ConfirmationMethod. Assertions with no authentication
    * statement or no confirmation are skipped, and null is returned when none match.
    */
   private SAMLAssertion findSSOAssertion()
   {
      for (final SAMLAssertion assertion : getAssertions())
      {
         final SAMLAuthenticationStatement authnStatement = assertion.getAuthenticationStatement();
         if (authnStatement != null)
         {
            final SAMLSubjectConfirmation subjectConfirm = authnStatement.getSubject().getSubjectConfirmation();

            if (subjectConfirm != null)
            {
               if (subjectConfirm.hasConfirmationMethod(m_ConfirmationMethod))
               {
                  return assertion;
               }
            }
         }
      }
      return null;
   }

   @Override
   public String getSerializationBundle() throws Exception
   {
      return "";
   }

   @Override
   public String getLoggableName()
   {
      // For example, two assertions give "SAMLPResponse[2 assertions]", and none gives just
      // "SAMLPResponse".
      final StringBuilder builder = new StringBuilder();

      builder.append("SAMLPResponse");

      if (!getAssertions().isEmpty())
      {
         builder.append('[').append(getAssertions().size()).append(" assertions]");
      }

      return builder.toString();
   }

   @Override
   public StringBuilder buildString(StringBuilder output, int level)
   {
      final StringBuilder builder = super.buildString(output, level);
      // Assertions are rendered one level deeper than the response's own fields.
      final int nextLevel = level + 1;

      // Assertions
      StringUtil.toString(builder, getAssertions(), nextLevel);

      return builder;
   }
}
