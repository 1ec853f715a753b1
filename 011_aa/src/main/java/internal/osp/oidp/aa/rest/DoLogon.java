/*
 * Submits an authentication response for an existing logon session by posting to the session's
 * logon process id followed by do_logon. The constructors gather the session, optional auth data,
 * an optional tenant name and an optional category id; a password is wrapped in PasswordAuthData.
 * issueRequest then picks the body class, adding a tenant_name member only when a tenant is set.
 * The body getters read the outer fields during serialization. The auth data's own sensitive
 * member names are merged with endpoint_session_id into the sensitive set.
 */
package internal.osp.oidp.aa.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.osp.common.net.content.ObjectReaderContent;
import internal.osp.common.net.content.ObjectWriterContent;
import internal.osp.oidp.aa.NaafRestServer;
import internal.osp.oidp.aa.configuration.rest.NaafRestException;
import internal.osp.oidp.aa.rest.authdata.IAuthData;
import internal.osp.oidp.aa.rest.authdata.PasswordAuthData;

import java.io.IOException;
import java.util.Collection;

public class DoLogon extends LogonRequest<DoLogonResult>
{
   private static final String PATH_COMPONENT_DO_LOGON = "do_logon";

   /**
    * NON_NULL omits null members, so missing auth data or a missing category leaves response or
    * category_id out, while an empty string is still sent.
    */
   @JsonInclude(value = JsonInclude.Include.NON_NULL)
   @SuppressWarnings("unused")
   private class DoLogonRequest extends HasTxnImpl
   {
      private static final String FIELD_ENDPOINT_SESSION_ID = "endpoint_session_id";
      private static final String FIELD_RESPONSE = "response";
      private static final String FIELD_CATEGORY_ID = "category_id";

      DoLogonRequest()
      /*friend constructor*/
      {
      }

      @JsonProperty(FIELD_ENDPOINT_SESSION_ID)
      public String getEndpointSessionId()
      throws HttpException, NaafRestException, IOException
      {
         return getServer().getEndpointSession().getSessionId();
      }

      @JsonProperty(FIELD_RESPONSE)
      public IAuthData getResponse()
      {
         return getAuthData();
      }

      @JsonProperty(FIELD_CATEGORY_ID)
      public String getCategory()
      {
         return getCategoryId();
      }
   }

   /**
    * Adds tenant_name to the base members; it is used only when a tenant name is present.
    */
   private class DoLogonRequestWithAafTenant extends DoLogonRequest
   {
      private static final String FIELD_TENANT_NAME = "tenant_name";

      private DoLogonRequestWithAafTenant()
      /*private constructor*/
      {
         super();
      }

      @JsonProperty(FIELD_TENANT_NAME)
      public String getAafTenantName()
      {
         return DoLogon.this.getAafTenantName();
      }
   }

   private final LogonSession m_session;
   private final IAuthData m_authData;
   private final String m_aafTenantName;
   @JsonInclude(value = JsonInclude.Include.NON_NULL)
   private final String m_categoryId;

   public DoLogon(NaafRestServer server, LogonSession session, String aafTenantName)
   {
      this(server, session, (IAuthData)null, aafTenantName, null);
   }

   public DoLogon(NaafRestServer server, LogonSession session, PasswordHolder password, String aafTenantName)
   {
      // A null password gives null auth data rather than a PasswordAuthData wrapping null.
      this(server, session, ((password != null) ? new PasswordAuthData(password) : null), aafTenantName, null);
   }

   public DoLogon(NaafRestServer server, LogonSession session, IAuthData authData, String aafTenantName, String categoryId)
   {
      super(server);

      m_session = session;
      m_authData = authData;
      m_aafTenantName = aafTenantName;

      // The category "default" is sent as an empty string. For example, "default" becomes "",
      // which is non-null and so appears as an empty category_id in the body, whereas a null
      // category is omitted.
      if ("default".equals(categoryId)) {
         categoryId = "";
      }

      m_categoryId = categoryId;
   }

   @Override
   protected void getSensitiveRequestMemberNames(Collection<String> sensitiveMemberNames)
   {
      super.getSensitiveRequestMemberNames(sensitiveMemberNames);

      // Auth data is optional, so its sensitive names are added only when it is present.
      if (getAuthData() != null) {
         getAuthData().getSensitiveMemberNames(sensitiveMemberNames);
      }

      sensitiveMemberNames.add(DoLogonRequest.FIELD_ENDPOINT_SESSION_ID);
   }

   protected LogonSession getSession()
   {
      return m_session;
   }

   protected IAuthData getAuthData()
   {
      return m_authData;
   }

   protected String getCategoryId()
   {
      // Both null and the literal text "null" count as no category, so either one leaves
      // category_id out of the body.
      return (m_categoryId != null) && !m_categoryId.equals("null") ? m_categoryId : null;
   }

   @Override
   protected void constructRequest(UriConstructor uriConstructor, HttpHeaders headers)
   throws NaafRestException, HttpException, IOException
   {
      super.constructRequest(uriConstructor, headers);

      // A null session given to the constructor fails here, when the request is built.
      uriConstructor.appendPathComponent(getSession().getLogonProcessId());
      uriConstructor.appendPathComponent(PATH_COMPONENT_DO_LOGON);
   }

   @Override
   protected void getNonSensitiveResponseMemberNames(Collection<String> nonSensitiveMemberNames)
   {
      super.getNonSensitiveResponseMemberNames(nonSensitiveMemberNames);

      // returned context data for end-user/end-point is not considered sensitive
      DoLogonResult.getNonSensitiveMemberNames(nonSensitiveMemberNames);
   }

   @Override
   public DoLogonResult issueRequest()
   throws HttpException, IOException, JSONParseException
   {
      // The body class is chosen on each call from the tenant name: null selects DoLogonRequest,
      // and any other value, including an empty string, selects the tenant subclass.
      return issuePost(new ObjectReaderContent<DoLogonResult>(DoLogonResult.class),
            new ObjectWriterContent<DoLogonRequest>(getAafTenantName() == null
                  ? new DoLogonRequest() : new DoLogonRequestWithAafTenant()));
   }

   private String getAafTenantName()
   {
      return m_aafTenantName;
   }
}
