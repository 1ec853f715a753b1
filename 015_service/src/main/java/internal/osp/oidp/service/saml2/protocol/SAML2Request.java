/*
 * Base for SAML 2.0 request messages. It reports itself as a request, names itself SAMLRequest for
 * form fields and query parameters, and always requires a signature. Combined with the check in
 * SAML2Message.signQuery, this means a request is signed whenever the tenant keys enable signing.
 */
package internal.osp.oidp.service.saml2.protocol;

import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedProvider;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base class for SAML requests. Requests must be signed.
 */
@SuppressWarnings("serial")
public abstract class SAML2Request extends SAML2Message
{
   protected SAML2Request(String name,
                          MeProvider meProvider,
                          SAML2TrustedProvider trustedProvider,
                          String providerId,
                          String binding,
                          NIDPAuthenticationService authService,
                          Properties securityProperties)
   {
      super(meProvider, name, trustedProvider, providerId, binding, authService, securityProperties);
      return;
   }

   protected SAML2Request(Element e,
                          MeProvider meProvider,
                          String binding,
                          NIDPAuthenticationService authService,
                          Properties securityProperties)
   {
      super(e, meProvider, binding, authService, securityProperties);
   }

   @Override
   protected boolean isRequest()
   {
      return true;
   }

   /**
    * Used for query string and HTTP post form name: SAMLRequest
    */
   @Override
   public String getMessageType()
   {
      return "SAMLRequest";
   }

   public String getDestinationURL()
   {
      // Defaults to null; subclasses that know a target URL override it.
      return null;
   }

   @Override
   protected boolean mustBeSigned()
   {
      return true;
   }

   /**
    * Returns null by default.
    */
   public String getLocation(MeProvider myIdpProvider,
                             String binding)
   {
      // Also null here whatever provider or binding is passed; subclasses override it to resolve a
      // location.
      return null;
   }

   protected String setPrefix(String prefix)
   {
      // Builds a qualified name from the given prefix in this element's namespace and returns it
      // without changing any state.
      return getNamespace().constructQName(prefix);
   }

   @Override
   public Element createElement(Document das)
   {
      return super.createElement(das);
   }

   protected void validateRequest() throws Exception
   {
      // Validates against the key from getProviderSignatureKey through the inherited validate
      // overload; exceptions reach the caller through the throws clause.
      validate(getProviderSignatureKey());
      return;
   }
}
