package internal.osp.oidp.service.listeners;

import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.logging.NIDPLogging;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.authentication.NIDPAuthentication;

import java.util.Collection;

/**
 * Implemented interface for handling listener processing in an Authentication Session.
 */
public interface IAuthenticatedSessionListener extends IOIDPListener
{
    /**
     * Method to validate whether a given session contains the required properties to be valid for processing by the
     * listener. 
     * 
     * @param session the authentication session
     * @param principal the principal used for authentication
     * @param authentication the authentication record used for authentication
     * @return boolean true if it is valid
     */
    boolean preProcess(NIDPSession session, NIDPPrincipal principal, NIDPAuthentication authentication);
    
    /**
     * Method to get the collection of attributes that are needed for processing in the process method
     * @return The collection of string names of attributes
     */
    Collection<? extends String> getRequestedAttributes();
    
    /**
     * Method to process a given authentication session. 
     * 
     * @param session the authentication session
     * @param principal the principal used for authentication
     * @param authentication the authentication record used for authentication
     * @param attributes The attributes that the listener requested
     */
    void process(NIDPSession session, NIDPPrincipal principal, NIDPAuthentication authentication, Collection<? extends AttributeSourceValue> attributes, NIDPLogging logging);
}
