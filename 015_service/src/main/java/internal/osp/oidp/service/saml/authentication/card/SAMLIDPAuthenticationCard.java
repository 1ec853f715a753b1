package internal.osp.oidp.service.saml.authentication.card;

import internal.osp.framework.UIResponder;
import internal.osp.oidp.configuration.xml.schema.CFGAuthCard;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.authentication.card.IDPAuthenticationCard;
import internal.osp.oidp.service.protocol.protocol.AuthnRequest;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.saml.SAMLProtocol;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;

/**
 * SAML specific authentication card for logging into an IDP
 * 
 */
public class SAMLIDPAuthenticationCard extends IDPAuthenticationCard
{
   /**
    * Target the browser is sent to when logging in at the IDP. It stays null until setUrl is
    * called, and the redirect then goes to a null URL.
    */
   private String m_Url;

   /**
    * Create a new instance
    * 
    * @param authority authority that is performing authentication
    * @param me        me entity doing the authentication
    * @param trusted   trusted entity being used for the authentication
    * @param card      configuration that defines details of the card
    */
   public SAMLIDPAuthenticationCard( NIDPAuthenticationService authority,
                                     MeProvider me,
                                     TrustedProvider trusted,
                                     CFGAuthCard card )
   {
      super( authority, me, trusted, card );
      m_Url = null;
   }

   /**
    * Copy given instance
    * 
    * @param card card to copy
    */
   public SAMLIDPAuthenticationCard( SAMLIDPAuthenticationCard card )
   {
      super( card );
      setUrl( card.getUrl() );
   }

   @Override
   public IDPAuthenticationCard copy()
   {
      // Copies go through the copy constructor so the target URL is carried over along with the
      // base card state.
      return new SAMLIDPAuthenticationCard( this );
   }

   @Override
   public String getProtocolId()
   {
      return SAMLProtocol.getProtocolId();
   }

   @Override
   public String getUse()
   {
      return "IDPInitiatedLoginToIDP";
   }

   @Override
   public void sendAuthnRequest( NIDPSession session )
   {
      // The session data and contract are not used for this card, so null is passed for both.
      sendRequestToIDP( session, null, null );
   }

   @Override
   public boolean sendRequestToIDP( NIDPSession session,
                                    NIDPSessionData data,
                                    AuthenticationContract authContract )
   {
      // 303 See Other
      UIResponder.redirectResponse( 303, m_Url );
      // Always reports the request as sent, because the redirect itself cannot fail here.
      return true;
   }

   /**
    * @return the url
    */
   protected String getUrl()
   {
      return m_Url;
   }

   /**
    * @param url the url to set
    */
   public void setUrl( String url )
   {
      m_Url = url;
   }

   @Override
   public String getLoginUrl( NIDPSessionData data )
   {
      // The login URL is the same target used for the redirect, whatever session data is passed.
      return m_Url;
   }

   @Override
   protected SAMLProtocol getMeDescriptor()
   {
      // The cast assumes the descriptor registered under the SAML protocol id is a SAMLProtocol.
      return (SAMLProtocol) getService().getDescriptor( SAMLProtocol.getProtocolId() );
   }

   @Override
   public boolean isTemporary()
   {
      // Cards of this type are never temporary.
      return false;
   }

   /**
    * Determine if this card is capable of sending the given authentication request.
    * 
    * @param request
    *           request
    * @return <code>true</code> if the request's references allow it to be proxied.
    */
   @Override
   public boolean isProxyable( AuthnRequest request )
   {
      return isProxyableReference( request );
   }
}
