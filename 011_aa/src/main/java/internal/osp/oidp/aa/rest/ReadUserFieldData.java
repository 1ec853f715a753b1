package internal.osp.oidp.aa.rest;

import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.net.content.ObjectReaderContent;
import internal.osp.oidp.aa.NaafRestServer;

import java.io.IOException;
import java.util.Collection;

/**
* Internal Represents a REST request to read a user's field data.
*/
public class ReadUserFieldData
   extends UserRequest<UserFieldData> {

   /**
   * The path to the fields data.
   */
   private static final String PATH_COMPONENT_DATA = "data";

   /**
   * The revocation path component.
   */
   private static final String PATH_COMPONENT_REVOCATION = "Revocation";
   
   /**
   * The tenant name parameter
   */
   private static final String PARAM_TENANT_NAME = "tenant_name";
   
   /**
   * Holds the tenant name
   */
   private final String m_tenantName;
   
   /**
   * Constructor from a user's userId and tenant name.
   * 
   * @param naafServer the REST AgentServer providing HTTP communications.
   * @param userId the username uniquely identifying the user.
   * @param tenantName the tenant the user is from or null if it should not be applied
   */
   public ReadUserFieldData(NaafRestServer naafServer, String userId, String tenantName) {

      // There is no login session identifier, so this request always authenticates with the
      // server's endpoint session.
      super(naafServer, userId, null);
      
      m_tenantName = tenantName;
   }
   
   @Override
   protected void getSensitiveRequestHeaderNames(Collection<String> headerNames) {
      
      super.getSensitiveRequestHeaderNames(headerNames);
      
      headerNames.addAll(EndpointSession.getSensitiveHeaderNames());
   }
   
   @Override
   protected void constructRequest(UriConstructor uriRequest, HttpHeaders httpHeaders)
      throws HttpException, IOException {

      super.constructRequest(uriRequest, httpHeaders);
      
      // The path components are appended after those of the base request, in order, so the path
      // ends in "data/Revocation".
      uriRequest.appendPathComponent(PATH_COMPONENT_DATA);
      uriRequest.appendPathComponent(PATH_COMPONENT_REVOCATION);
      if (StringUtil.isDefined(m_tenantName)) {
         uriRequest.setQueryItem(PARAM_TENANT_NAME, m_tenantName);
      }
      // The endpoint session is always applied, whether or not the endpoint is trusted.
      getServer().getEndpointSession().toRequest(uriRequest, httpHeaders);
   }
   
   /**
   * @see internal.osp.oidp.aa.rest.NaafRestRequest#issueRequest()
   */
   @Override
   public UserFieldData issueRequest()
      throws HttpException, IOException {
      
      return issueGet(new ObjectReaderContent<UserFieldData>(UserFieldData.class));
   }
   
}
