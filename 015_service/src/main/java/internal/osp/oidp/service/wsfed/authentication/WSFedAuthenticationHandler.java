/*
 * Processes a WS-Fed response that carries a SAML 1.1 assertion from a trusted identity provider
 * and turns it into a local authentication. getDataFromAssertion fills the policy, trusted IdP,
 * assertion and consumed identity from the response. getIdentityID, verifyResponse, the extract
 * methods, getAssertionIdentity, getTrustedProviderAuthentication and getExpiration all
 * dereference those fields, so getDataFromAssertion must run first. verifyResponse validates the
 * response and then copies the attribute statement and the subject NameIdentifier into the
 * authentication's attributes. getTrustedProviderAuthentication builds a WSFedAuthentication whose
 * authn context comes from the statement's authentication method. getExpiration takes the
 * assertion's NotOnOrAfter.
 */
package internal.osp.oidp.service.wsfed.authentication;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.principal.NIDPIdentity;
import internal.osp.oidp.service.protocol.ProtocolDescriptor;
import internal.osp.oidp.service.protocol.profile.authentication.IDPAuthenticationHandler;
import internal.osp.oidp.service.protocol.provider.TrustedIdentityProvider;
import internal.osp.oidp.service.saml.core.assertion.SAMLAssertion;
import internal.osp.oidp.service.saml.core.assertion.SAMLAttribute;
import internal.osp.oidp.service.saml.core.assertion.SAMLAttributeStatement;
import internal.osp.oidp.service.saml.core.assertion.SAMLAuthenticationStatement;
import internal.osp.oidp.service.saml.core.assertion.SAMLConditions;
import internal.osp.oidp.service.session.authentication.TrustedProviderAuthentication;
import internal.osp.oidp.service.wsfed.WSFedConsumedIdentity;
import internal.osp.oidp.service.wsfed.WSFedProtocol;
import internal.osp.oidp.service.wsfed.protocol.WSFedAuthnRequest;
import internal.osp.oidp.service.wsfed.protocol.WSFedAuthnResponse;
import internal.osp.oidp.service.wsfed.provider.WSFedMeServiceProvider;
import internal.osp.oidp.service.wsfed.provider.policy.WSFedIDPAccessPolicy;

import java.util.Properties;
import java.util.logging.Level;

public class WSFedAuthenticationHandler extends IDPAuthenticationHandler<WSFedMeServiceProvider,WSFedIDPAccessPolicy,WSFedAuthnRequest,WSFedAuthnResponse>
   {
     /**
      * Both fields are null until getDataFromAssertion assigns them from the response.
      */
     private SAMLAssertion m_Assertion;
     private WSFedConsumedIdentity m_AssrtIdentity;
     private int m_Suffix= -1; // Appended to identity name for uniqueness.
     /**
      * Create IDPHandler to process
      * WS-Fed SAML 1.1 Assertions. 
      * @param   nidp          Service 
      * @param   wsm           WSFedMeServiceProvider 
      * @param   wsfar         authentication request
      * @param   wsfaq         authentication response
      */
     public WSFedAuthenticationHandler
         (
         NIDPAuthenticationService nidp,
         WSFedMeServiceProvider    wsm, 
         WSFedAuthnRequest         wsfar, 
         WSFedAuthnResponse        wsfaq
         )
       {
         super(nidp,null,wsm,wsfar,wsfaq);
       }
     /**
      * <p>Answer the ProtocolDescriptor for WS-Federation</p>
      * @return the descriptor
      */
     @Override
     protected ProtocolDescriptor<?> getProtocolDescriptor()
       {
         return getService().getDescriptor(WSFedProtocol.getProtocolId());
       }
     /** @see IDPAuthenticationHandler#getIdentityID() */
     @Override
     protected String getIdentityID()
       {
         // Throws NullPointerException if getDataFromAssertion has not run yet.
         return m_AssrtIdentity.getIdentityID();
       }
     /** @see IDPAuthenticationHandler#getIssuer() */
     @Override
     protected String getIssuer()
       {
         // The issuer also becomes the provider ID of the WSFedAuthentication built in
         // getTrustedProviderAuthentication.
         return getAuthnResponse().getIssuer();
       }
     /** @see IDPAuthenticationHandler#verifyResponse() */
     @Override
     protected boolean verifyResponse()
       throws CoreException
       {
         // validate signals failure by throwing CoreException, so attributes are added only to a
         // validated response and the method otherwise returns true.
         getAuthnResponse().validate(getSecurityProperties());
         addAttributes(m_Assertion, getSecurityProperties()); 
         return true;
       }
     /**
      * Answer a byte array representation of the 
      * IDP Assertion being processed by this handler.
      * @return  the serialized assertion document.
      */
     @Override
     public byte[] extractAssertion()
      throws CoreException
       {
         byte[] saml= null;
         // try-with-resources closes the stream after its bytes are copied out; serialization
         // failures propagate as CoreException.
         try(MemoryOutputStream serializied= new MemoryOutputStream())
           {
             XMLUtil.documentToStream(m_Assertion.toDocument(), serializied);
             saml= serializied.toByteArray();
           }
         return saml;
       }
     /**
      * <p>Answer a byte array representation of the 
      * identity consumed from the assertion being processed by this handler.</p>
      * @return  the serialized identity document.
      */
     @Override
     public byte[] extractIdentity()
       throws CoreException
       {
         byte[] idb= null;
         try(MemoryOutputStream serializied= new MemoryOutputStream())
           {
             XMLUtil.documentToStream(m_AssrtIdentity.toDocument(), serializied);
             idb= serializied.toByteArray();
           }
         return idb;
       }
     /** @see IDPAuthenticationHandler#getSerializationBundle() */
     @Override
     public String getSerializationBundle()
       {
         // Serialization bundles are not supported for WS-Fed, so any caller of this method gets
         // an exception.
         throw new UnsupportedOperationException("No implementation of WSFedAuthenticationHandler.getSerializationBundle()");
       }
     /** @see IDPAuthenticationHandler#getDataFromAssertion() */
     @Override
     protected void getDataFromAssertion()
       {
         // The cast requires the response's policy to be a WSFedIDPAccessPolicy; any other type
         // raises ClassCastException.
         setPolicy((WSFedIDPAccessPolicy)getAuthnResponse().getIDPPolicy());
         // The trusted IdP is set only when the response's provider is an identity provider;
         // otherwise the current value is left unchanged.
         if (getAuthnResponse().getTrustedProvider() instanceof TrustedIdentityProvider)
           setTrustedIdp((TrustedIdentityProvider)getAuthnResponse().getTrustedProvider());
         m_Assertion= getAuthnResponse().getAssertion();
         // The flag is the negation of the policy's temporary setting: a temporary policy passes
         // false and a non-temporary one passes true.
         m_AssrtIdentity= getAuthnResponse().getConsumedIdentity(!getPolicy().isTemporary());
       }
     /** @see IDPAuthenticationHandler#getBinding() */
     @Override
     protected String getBinding()
       {
         // No binding name is reported for WS-Fed.
         return null;
       }
     /**
      * Answer the identity being asserted as an NIDPIdentity.
      * @return   identity being asserted
      */
     @Override
     protected NIDPIdentity getAssertionIdentity()
       {
         NIDPIdentity identity= m_AssrtIdentity.toNIDPIdentity(getService());
         // Only a positive suffix changes the ID, e.g. a suffix of 2 turns "abc" into "abc-2"; the
         // initial -1 and 0 leave it as is.
         if (m_Suffix > 0) identity.setId(identity.getId()+"-"+Integer.toString(m_Suffix));
         return identity;
       }
     /** @see IDPAuthenticationHandler#getTrustedProviderAuthentication(long) */
     @Override
     protected TrustedProviderAuthentication getTrustedProviderAuthentication(long expires)
       {
         // A null card from the request makes the new authentication non-authenticating, as its
         // constructor derives that flag from the card.
         WSFedAuthentication auth= new WSFedAuthentication(getService(), getAuthnRequest().getCard(), getAssertionIdentity(), getIssuer(), getMeProvider().getProviderInterface(), expires);
         WSFedAuthnContext authnContext= new WSFedAuthnContext(getService());
         SAMLAuthenticationStatement authnStatement= m_Assertion.getAuthenticationStatement();
         // Without an authentication statement no authn context is added, and the authentication
         // is returned without one.
         if (authnStatement!= null)
           {
             authnContext.setProtocolAuthClassType(authnStatement.getAuthenticationMethod());
             // The statement's authentication method is stored as the class reference and mapped
             // through the WS-Fed protocol to native auth classes; the context returned by
             // validateContractReference is the one added.
             auth.addAuthnContext(validateContractReference(authnContext, 
                 ((WSFedProtocol)getService().getDescriptor(WSFedProtocol.getProtocolId())).getNativeClasses(authnStatement.getAuthenticationMethod())));
           }
         return auth;
       }
  /** @see IDPAuthenticationHandler#getExpiration() */
     @Override
     protected long getExpiration()
       {
         // With no authentication statement the result is 0 even if conditions exist. With a
         // statement and conditions the NotOnOrAfter value is used, and with a statement but no
         // conditions the result is again 0.
         if ((m_Assertion.getAuthenticationStatement()== null)) return 0;
         SAMLConditions c= m_Assertion.getConditions();
         if (c!= null)
            {
               return c.getNotOnOrAfter();
            }
         return 0;
       }
     /** <p>Add SAMLAttributes in assertion and its subject name identifier
      * to attributes of this authentication.</p>
      * @param assertion
      * @param p
      *  */
     protected void addAttributes
       (
       internal.osp.oidp.service.saml.core.assertion.SAMLAssertion assertion, 
       Properties p
       )
       {
         // Statement attributes are added first, then the subject NameIdentifier as an extra
         // attribute.
         addAttributes(assertion);
         // WS-Fed assertions provide NameIdentifier which may be one of better IDP suppliable attributes:
         try
           {
             // Any exception while adding the NameIdentifier is swallowed, so attributes already
             // added from the statement stay in place.
             if (assertion.getSubjectNameID()!= null)
               {
                 try (LogMessageBuilder lmb= new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
                   {
                     StringUtil.labelTerse(lmb, "Add attributes from WS-Fed assertion subject", 0);
                     SAMLAttribute a= new SAMLAttribute(getService(), getSecurityProperties());
                     // The subject's name value is stored under the fixed name
                     // "saml:NameIdentifier", logged one level below the label.
                     a.setName("saml:NameIdentifier");
                     a.setValue(assertion.getSubjectNameID().getName());
                     addAttribute(a, lmb, 1);
                   }
               }
           }
         catch (Exception ex)
           { }
       }
    /** <p>Add SAMLAttributes in assertion to attributes of this authentication.</p>
     * @param assertion
     *  */
     protected void addAttributes
       (
       internal.osp.oidp.service.saml.core.assertion.SAMLAssertion assertion 
       )
      {
       // A null assertion or a missing attribute statement adds nothing and opens no log builder.
       if (assertion== null)
         {
           return;
         }
       SAMLAttributeStatement statement= assertion.getAttributeStatement();
       if (statement== null)
         {
           return;
         }
       // The log builder is closed once all attributes have been added, each logged one indent
       // below the label.
       try (LogMessageBuilder lmb= new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
       {
         StringUtil.labelTerse(lmb, "Add attributes from WS-Fed assertion attribute statement", 0);
         for (SAMLAttribute attr : statement.getAttributes())
           {
             addAttribute(attr, lmb, 1);
           }
       }
     }
   }
