package internal.osp.oidp.service.source.oauth2;

import internal.atlaslite.jcce.net.ContentWriter;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.osp.oidp.service.source.IAuthenticationSource;

import java.util.Collection;

/**
 * OAuth2 specific methods to be implemented by authentication sources that
 * obtain security tokens through a OAuth2 source.
 */
public interface IOAuth2AuthenticationSource extends IAuthenticationSource
{
    /**
     * Well known variable name for an attribute containing a url to a picture
     * associated with the user.
     */
    public static final String WELL_KNOWN_ATTRIBUTE_PICTUREURL = "{$pictureUrl}";


    /**
     * Build a url to request an auth code.
     * 
     * @param scopes    • The scopes requested by the application.
     * 
     * @return  The url that needs to go in the address bar of the browser.
     */
    public UriConstructor buildGetAuthCodeUrl(Collection<? extends String> scopes);
    
    
    /**
     * Build a POST url to resolve an auth code.
     * 
     * @return  The url that needs to be POST'ed.
     */
    public UriConstructor buildResolveAuthCodeUrl();


    /**
     * Build a POST content to go with resolving an auth code.
     * 
     * @param authCode      • The auth code.
     * @param redirectUri   • The redirect URL for the response.
     * 
     * @return The content that needs to go with the POST.
     */
    public ContentWriter buildResolveAuthCodeContent(String authCode, String redirectUri);
}
