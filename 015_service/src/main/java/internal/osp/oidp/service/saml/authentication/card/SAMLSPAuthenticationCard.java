package internal.osp.oidp.service.saml.authentication.card;

import internal.atlaslite.jcce.exception.CoreException;
import internal.osp.oidp.configuration.xml.schema.CFGAuthCard;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.card.SPAuthenticationCard;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.saml.SAMLProtocol;
import internal.osp.oidp.service.saml.core.profile.IntersiteTransfer;
import internal.osp.oidp.service.session.NIDPSession;

/**
 * Authentication card used to authenticate with other SAML service providers.
 * 
 */
public class SAMLSPAuthenticationCard extends SPAuthenticationCard
{
   /**
    * Create a new instance
    * 
    * @param authority authority that is performing authentication
    * @param me        me entity doing the authentication
    * @param trusted   trusted entity being used for the authentication
    * @param anyTarget <code>true</code> to allow authentication to go to any service provider
    * @param card      configuration that defines details of the card
    */
   public SAMLSPAuthenticationCard( NIDPAuthenticationService authority,
                                    MeProvider me,
                                    TrustedProvider trusted,
                                    boolean anyTarget,
                                    CFGAuthCard card )
   {
      // anyTarget is applied after the base constructor, so the base sees its default value during
      // construction.
      super( authority, me, trusted, card );
      setAnyTarget( anyTarget );
   }

   @Override
   public String getProtocolId()
   {
      return SAMLProtocol.getProtocolId();
   }

   @Override
   public String getUse()
   {
      return "IDPInitiatedLoginToSP";
   }

   @Override
   protected SAMLProtocol getMeDescriptor()
   {
      // The cast assumes the descriptor registered under the SAML protocol id is a SAMLProtocol.
      return (SAMLProtocol) getService().getDescriptor( SAMLProtocol.getProtocolId() );
   }

   @Override
   public void intersiteTransfer( NIDPSession session ) throws CoreException
   {
      // Each transfer builds a new IntersiteTransfer for the given session, so no state is kept on
      // the card between transfers.
      IntersiteTransfer transfer = new IntersiteTransfer( getService(), session );
      transfer.transfer();
   }
}
