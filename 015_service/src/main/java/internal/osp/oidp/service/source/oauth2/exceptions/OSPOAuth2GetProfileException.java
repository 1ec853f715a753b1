package internal.osp.oidp.service.source.oauth2.exceptions;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;

/**
 * This exception is generated when a request for a public profile fails.  
 *
 */
public class OSPOAuth2GetProfileException extends CoreException
{
	/**
     * Creates a new <code>OSPOAuth2GetProfileException</code> without a cause.
     * 
	 * @param irbResolver	resource key resolver; the message is fixed and not looked up through it
     **/
    public OSPOAuth2GetProfileException(IResourceKeyResolver irbResolver)
    {
    	// The cast to Exception picks the cause overload, so the message is the same with or
    	// without a cause.
    	this(irbResolver, (Exception) null);
    }
    
    /**
     * Creates a new <code>OSPOAuth2GetProfileException</code> specifying the cause of this exception.
     * 
     * @param irbResolver	resource key resolver; the message is fixed and not looked up through it
     * @param cause			the cause of this exception
     **/
    public OSPOAuth2GetProfileException(IResourceKeyResolver irbResolver, Exception cause)
    {
        // The message is a fixed English string and does not depend on irbResolver.
        super("Error on OAuth2 Get Public Profile request to OAuth2 server.", cause);
    }
}
