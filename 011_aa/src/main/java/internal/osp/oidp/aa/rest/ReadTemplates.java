package internal.osp.oidp.aa.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.net.content.ObjectReaderContent;
import internal.osp.oidp.aa.NaafRestServer;
import internal.osp.oidp.aa.configuration.rest.NaafRestException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
* Internal Represents a REST request to read a user's notification templates.
*/
public class ReadTemplates
   extends TemplateRequest<Collection<? extends UserTemplate>> {

   /**
   * The AA tenant name parameter.
   */
   private static final String PARAM_AAF_TENANT_NAME = "tenant_name";
   
   /**
   * The AAF tenant name.
   */
   private final String m_aafTenantName;
   
   /**
   * Constructor from a login session identifier.
   * 
   * @param naafServer the REST AgentServer providing HTTP communications.
   * @param loginSessionId the login session identifier.
   * @param aafTenantName the AAF tenant name.
   */
   public ReadTemplates(NaafRestServer naafServer, LoginSessionId loginSessionId, String aafTenantName) {
      
      // The user id comes from the login session identifier, so loginSessionId must not be null
      // here.
      this(naafServer, loginSessionId.getUserId(), loginSessionId, aafTenantName);
   }

   /**
   * Constructor from a login session identifier and username.
   * 
   * @param naafServer the REST AgentServer providing HTTP communications.
   * @param userId the identifier of the user whose templates are loaded.
   * @param loginSessionId the login session identifier.
   * @param aafTenantName the AAF tenant name.
   */
   public ReadTemplates(NaafRestServer naafServer, String userId, LoginSessionId loginSessionId, String aafTenantName) {
      
      super(naafServer, userId, loginSessionId);
      
      m_aafTenantName = aafTenantName;
   }

   /**
   * Get the AAF tenant name. The method might return null.
   * 
   * @return the AAF tenant name.
   */
   protected String getAafTenantName() {
      
      return m_aafTenantName;
   }

   
   
   @Override
   protected void getSensitiveRequestHeaderNames(Collection<String> headerNames) {
      
      super.getSensitiveRequestHeaderNames(headerNames);
      
      // The endpoint session headers are added to the sensitive names because either they or the
      // login session headers may be sent.
      headerNames.addAll(EndpointSession.getSensitiveHeaderNames());
   }

   /**
   * @see internal.osp.oidp.aa.rest.TemplateRequest#constructRequest(UriConstructor, HttpHeaders)
   */
   @Override
   protected void constructRequest(
      UriConstructor uriRequest, HttpHeaders httpHeaders)
      throws NaafRestException, HttpException, IOException {
      
      super.constructRequest(uriRequest, httpHeaders);

      // Headers
      if (!getServer().isEndpointTrusted()) {
         if (getLoginSessionId() != null) {
            getLoginSessionId().toRequest(uriRequest, httpHeaders);
         }
      } else {
         getServer().getEndpointSession().toRequest(uriRequest, httpHeaders);
      }
      
      // Parameters
      if (StringUtil.isDefined(getAafTenantName())) {
         uriRequest.setQueryItem(PARAM_AAF_TENANT_NAME, getAafTenantName());
      }
   }
   
   /**
   * @see internal.osp.oidp.aa.rest.NaafRestRequest#issueRequest()
   */
   @Override
   public Collection<? extends UserTemplate> issueRequest()
      throws HttpException, IOException, JSONParseException {
      
      ReadTemplatesResult result = issueGet(new ObjectReaderContent<ReadTemplatesResult>(ReadTemplatesResult.class));
      
      return result.getTemplates();
   }
   

   /**
   * Represents the result of the REST request.
   */
   private static class ReadTemplatesResult {
      
      /**
      * The member field.
      */
      private final Collection<UserTemplate> m_templates;
      
      /**
      * Constructor.
      */
      public ReadTemplatesResult() {
         
         // The list is created empty, so a response without a "templates" member yields an empty
         // collection, not null.
         m_templates = new ArrayList<UserTemplate>();
      }

      @JsonProperty("templates")
      public Collection<? extends UserTemplate> getTemplates() {
         
         return CollectionUtil.unmodifiableCollection(m_templates);
      }
      
      public void setTemplates(Collection<? extends UserTemplate> templates) {
         
         // The final list is filled by copying, so the caller's collection is not kept.
         CollectionUtil.copy(m_templates, templates);
      }

   }   // ReadTemplatesResult

}
