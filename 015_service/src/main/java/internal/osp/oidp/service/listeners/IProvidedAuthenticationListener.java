package internal.osp.oidp.service.listeners;

import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.logging.NIDPLogging;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.authentication.TrustedProviderAuthentication;

import java.util.Collection;

/**
 * Implemented interface for handling listener processing in an Provided Authentication Session.
 */
public interface IProvidedAuthenticationListener extends IOIDPListener
{
    /**
     * Method to validate whether a given session contains the required properties to be valid for processing by the
     * listener. 
     * 
     * @param session the provided authentication session
     * @param principal the principal used for authentication
     * @param trustedProviderAuthentication the authentication record used for authentication
     * @return boolean true if it is valid
     */
    boolean preProcess(NIDPSession session, NIDPPrincipal principal, TrustedProviderAuthentication trustedProviderAuthentication);
    
    /**
     * Method to process a given provided authentication session. 
     * 
     * @param session the provided authentication session
     * @param principal the principal used for authentication
     * @param trustedProviderAuthentication the authentication record used for authentication
     * @param attributeCollection The attributes that the listener requested
     */
    void process(NIDPSession session, NIDPPrincipal principal, TrustedProviderAuthentication trustedProviderAuthentication, Collection<? extends AttributeSourceValue> attributeCollection, NIDPLogging logging);

    /**
     * Method to get the collection of attributes that are needed for processing in the process method
     * @return The collection of string names of attributes
     */
    Collection<? extends String> getRequestedAttributes();
    
}
