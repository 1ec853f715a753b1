package internal.osp.oidp.aa.rest;

import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.net.content.ObjectWriterContent;
import internal.osp.oidp.aa.NaafRestServer;

import java.io.IOException;

/**
* Internal Represents a REST request to set a user's field data.
*/
public class SetUserFieldData
   extends UserRequest<Void> {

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
   * Holds the tenant name.
   */
   private final String m_tenantName;
   
   /**
   * The user field data to create
   */
   private final UserFieldData m_fieldData;
   
   /**
   * Constructor from a user's userId and tenant name.
   * 
   * @param naafServer the REST AgentServer providing HTTP communications.
   * @param userId the username uniquely identifying the user.
   * @param fieldData the user field data to create.
   * @param tenantName the tenant name
   */
   public SetUserFieldData(NaafRestServer naafServer, String userId, UserFieldData fieldData, String tenantName) {

      // There is no login session identifier here, so no session credentials are attached by this
      // class.
      super(naafServer, userId, null);
      
      m_fieldData = fieldData;
      m_tenantName = tenantName;
   }
   
   /**
   * @see internal.osp.oidp.aa.rest.NaafRestRequest#constructRequest(UriConstructor, HttpHeaders)
   */
   @Override
   protected void constructRequest(UriConstructor uriRequest, HttpHeaders httpHeaders)
      throws HttpException, IOException {

      super.constructRequest(uriRequest, httpHeaders);
      
      // This uses the same "data/Revocation" path as ReadUserFieldData, so a read after this PUT
      // addresses the same resource.
      uriRequest.appendPathComponent(PATH_COMPONENT_DATA);
      uriRequest.appendPathComponent(PATH_COMPONENT_REVOCATION);
      if (StringUtil.isDefined(m_tenantName)) {
         uriRequest.setQueryItem(PARAM_TENANT_NAME, m_tenantName);
      }

   }
   
   /**
   * @see internal.osp.oidp.aa.rest.NaafRestRequest#issueRequest()
   */
   @Override
   public Void issueRequest()
      throws HttpException, IOException {
      
      // The field data is written as the PUT body. No response content is read, so the result is
      // null.
      return issuePut(null, new ObjectWriterContent(m_fieldData));
   }
   
}
