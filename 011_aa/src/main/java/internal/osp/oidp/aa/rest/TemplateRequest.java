package internal.osp.oidp.aa.rest;

import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.osp.oidp.aa.NaafRestServer;
import internal.osp.oidp.aa.configuration.rest.NaafRestException;

import java.io.IOException;

/**
* Base class for REST requests on a user's templates.
*
* @param <T> the content type transferred from the REST server in HTTP(S) response.
*/
public abstract class TemplateRequest<T> 
   extends UserRequest<T> {
   
   /**
   * The action path prefix.
   */
   private static final String PATH_COMPONENT_TEMPLATES = "templates";

   /**
   * Constructor from a REST AgentServer, the user info, and the login session identifier.
   * 
   * @param naafServer the REST AgentServer providing HTTP communications.
   * @param userId the username uniquely identifying the user.
   * @param loginSessionId the login session identifier.
   */
   protected TemplateRequest(NaafRestServer naafServer, String userId, LoginSessionId loginSessionId) {
      
      super(naafServer, userId, loginSessionId);
   }

   /**
   * @see internal.osp.oidp.aa.rest.UserRequest#constructRequest(UriConstructor, HttpHeaders)
   */
   @Override
   protected void constructRequest(UriConstructor uriRequest, HttpHeaders httpHeaders)
      throws NaafRestException, HttpException, IOException {
      
      super.constructRequest(uriRequest, httpHeaders);
      
      // "templates" is appended after the base request's path components, so subclasses that
      // append more path components do so after it.
      uriRequest.appendPathComponent(PATH_COMPONENT_TEMPLATES);
   }
}
