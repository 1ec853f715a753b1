package internal.osp.oidp.service.source.oauth2;

/**
 * Pairs the uri of an auth code request with the request state sent along with it.
 */
public interface AuthCodeRequestData
{
    /**
     * @return  The uri.
     */
    public String getUri();
    
    /**
     * @return  The request state.
     */
    public String getRequestState();
}
