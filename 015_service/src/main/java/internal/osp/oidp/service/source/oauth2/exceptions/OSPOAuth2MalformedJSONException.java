package internal.osp.oidp.service.source.oauth2.exceptions;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;

/**
 * Exception for OAuth2 returned malformed JSON when cracking a OAuth2 response for a public profile 
 *
 */
public class OSPOAuth2MalformedJSONException extends CoreException
{
	/**
     * Creates a new <code>OSPOAuth2MalformedJSONException</code> without a cause.
     * 
	 * @param irbResolver	resource key resolver; the message is fixed and not looked up through it
     **/
    public OSPOAuth2MalformedJSONException(IResourceKeyResolver irbResolver)
    {
    	// The cast picks the two-argument constructor, so the message stays the same when there is
    	// no cause.
    	this(irbResolver, (Exception) null);
    }
    
    /**
     * Creates a new <code>OSPOAuth2MalformedJSONException</code> specifying the cause of this exception.
     * 
     * @param irbResolver	resource key resolver; the message is fixed and not looked up through it
     * @param cause			the cause of this exception
     **/
    public OSPOAuth2MalformedJSONException(IResourceKeyResolver irbResolver, Throwable cause)
    {
        // The message is a fixed English string; irbResolver is accepted but not used.
        super("The JSON returned from the OAuth2 Get Public Profile request was not well formed.", cause);
    }
}
