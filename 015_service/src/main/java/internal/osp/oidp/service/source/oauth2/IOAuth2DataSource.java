package internal.osp.oidp.service.source.oauth2;

import internal.atlaslite.jcce.net.content.FormUrlEncodedContentWriter;
import internal.osp.oidp.service.source.IDataSource;

import java.util.Collection;

/**
 * OAUTH 2.0 specific methods to be implemented by data sources that obtain 
 * data through a OAuth2 source.
 */
public interface IOAuth2DataSource extends IDataSource
{
    /**
     * Get the client Id.
     * 
     * @return The client Id.
     */
    public String getClientId();


    /**
     * Add client credentials to the form to obtain an access token.
     * 
     * @param form          • The form to contain the client credentials.
     */
    public void addClientCredentials(FormUrlEncodedContentWriter form);
    
    
    /**
     * Get the permission scoped needed to read the requested attributes. 
     * 
     * @param nativeSearchAttrs   • The requested attributes.
     * 
     * @return  The permission scopes.
     */
    public Collection<? extends String> getScopeValues(Collection<? extends String> nativeSearchAttrs);

    
    /**
     * Get the separator to be used when the url loading the login page
     * includes a scope parameter.
     * 
     * @return  The separator.
     */
    default public String getScopeSeparator()
    {
        // Scopes are space separated by default, as OAuth 2.0 expects in the scope parameter;
        // implementations whose provider wants another delimiter override this.
        return " ";
    }

    
    /**
     * Get the native attribute name that will provide the picture URL.
     * 
     * @return  The attribute name that will provide picture URLs.
     */
    public String getPictureUrlAttrName();
}
