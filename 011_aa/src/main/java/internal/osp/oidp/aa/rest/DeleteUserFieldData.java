/*
 * Deletes a user's revocation field data by sending a DELETE to the user path extended with data
 * and then Revocation. The server's endpoint session adds its items to the URI and headers, and
 * those header names are reported as sensitive alongside the parent's. issueRequest returns null
 * because no response body is read.
 */
package internal.osp.oidp.aa.rest;

import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.aa.NaafRestServer;

import java.io.IOException;
import java.util.Collection;

public class DeleteUserFieldData extends UserRequest<UserFieldData>
{
   private static final String PATH_COMPONENT_DATA = "data";
   private static final String PATH_COMPONENT_REVOCATION = "Revocation";
   private static final String PARAM_TENANT_NAME = "tenant_name";

   private final String m_tenantName;

   public DeleteUserFieldData(NaafRestServer server, String username, String tenantName)
   {
      super(server, username, null);

      m_tenantName = tenantName;
   }

   @Override
   protected void getSensitiveRequestHeaderNames(Collection<String> sensitiveHeaderNames)
   {
      super.getSensitiveRequestHeaderNames(sensitiveHeaderNames);
      sensitiveHeaderNames.addAll(EndpointSession.getSensitiveHeaderNames());
   }

   @Override
   protected void constructRequest(UriConstructor uriConstructor, HttpHeaders headers)
   throws HttpException, IOException
   {
      super.constructRequest(uriConstructor, headers);

      uriConstructor.appendPathComponent(PATH_COMPONENT_DATA);
      uriConstructor.appendPathComponent(PATH_COMPONENT_REVOCATION);

      // When the tenant name is not defined according to StringUtil.isDefined, no tenant_name
      // query item is added at all, rather than an empty one.
      if (StringUtil.isDefined(m_tenantName)) {
         uriConstructor.setQueryItem(PARAM_TENANT_NAME, m_tenantName);
      }

      // Include the endpoint ID in the headers
      getServer().getEndpointSession().toRequest(uriConstructor, headers);
   }

   @Override
   public UserFieldData issueRequest()
   throws HttpException, IOException
   {
      // NO Response defined for this request
      issueDelete();

      return null;
   }
}
