package internal.osp.oidp.aa.rest;

import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.net.content.ObjectReaderContent;
import internal.osp.oidp.aa.NaafRestServer;
import internal.osp.oidp.aa.configuration.rest.NaafRestException;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

/**
* Internal Represents a REST request to read a user's data.
*/
public class ReadUser
   extends UserRequest<UserData> {

   /**
   * The user name parameter.
   */
   private static final String PARAM_USER_NAME = "user_name";
   
   /**
   * The event name parameter.
   */
   private static final String PARAM_EVENT_NAME = "event_name";
   
   /**
   * The tenant name parameter.
   */
   private static final String PARAM_AAF_TENANT_NAME = "tenant_name";

   /**
   * The attributes parameter.
   */
   private static final String PARAM_ATTRIBUTES = "attributes";
   
   /**
   * The username.
   */
   private final String m_username;
   
   /**
   * The Event name.
   */
   private final String m_eventName;

   /**
   * The AAF tenant name.
   */
   private final String m_aafTenantName;

   /**
   * The requested attributes. Maybe empty.
   */
   private final Collection<? extends String> m_attrNames;
   
   /**
   * Constructor from a login session identifier and username.
   * 
   * @param naafServer the REST AgentServer providing HTTP communications.
   * @param username the upn user to retrieve.
   * @param eventName the event name to retrieve the user.
   * @param loginSessionId the login session identifier.
   * @param aafTenantName the AAF tenant name.
   */
   public ReadUser(NaafRestServer naafServer, String username, String eventName,
      LoginSessionId loginSessionId, String aafTenantName) {
      
      this(naafServer, username, eventName, null, loginSessionId, aafTenantName);
   }
   /**
   * Constructor from a login session identifier and username.
   * 
   * @param naafServer the REST AgentServer providing HTTP communications.
   * @param username the upn user to retrieve.
   * @param eventName the event name to retrieve the user.
   * @param attrNames the list of user attribut to retrieve, optional if empty
   * @param loginSessionId the login session identifier.
   * @param aafTenantName the AAF tenant name.
   */
   public ReadUser(NaafRestServer naafServer, String username, String eventName,
      Collection<? extends String> attrNames, LoginSessionId loginSessionId, String aafTenantName) {
      
      super(naafServer, loginSessionId);
      
      m_username = username;
      m_eventName = StringUtil.notEmpty(eventName);
      m_aafTenantName = aafTenantName;
      // A null attribute list is replaced with an empty one so that later code never sees null.
      m_attrNames =  attrNames != null ? attrNames : Collections.<String>emptyList();
   }

   /**
   * Get the username.
   * @return the username
   */
   protected String getUsername() {
      
      return m_username;
   }

   /**
   * Get the event name
   * @return the event name
   */
   protected String getEventName() {
      
      return m_eventName;
   }

   /**
   * Get the requested attribut list
   * @return the Attribute list
   */
   protected Collection<? extends String> getAttrNames() {
      
      return m_attrNames;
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
      
      headerNames.addAll(EndpointSession.getSensitiveHeaderNames());
   }

   /**
   * @see internal.osp.oidp.aa.rest.NaafRestRequest#constructRequest(UriConstructor, HttpHeaders)
   */
   @Override
   protected void constructRequest(UriConstructor uriRequest, HttpHeaders httpHeaders)
      throws NaafRestException, HttpException, IOException {
      
      super.constructRequest(uriRequest, httpHeaders);

      // Parameters
      uriRequest.setQueryItem(PARAM_USER_NAME, getUsername());
      // The attribute names are sent as one comma-joined value. For example ["mail","cn"] becomes
      // "mail,cn". Nothing is sent when the list is empty.
      if(!CollectionUtil.isEmpty(getAttrNames())) {
         uriRequest.setQueryItem(PARAM_ATTRIBUTES, StringUtil.toSingleString(getAttrNames(), ","));
      }
      // The event and tenant query items are added only when defined. The user name is always set,
      // even when it is null.
      if (StringUtil.isDefined(getEventName())) {
         uriRequest.setQueryItem(PARAM_EVENT_NAME, getEventName());
      }
      if (StringUtil.isDefined(getAafTenantName())) {
         uriRequest.setQueryItem(PARAM_AAF_TENANT_NAME, getAafTenantName());
      }

      // Headers
      if (!getServer().isEndpointTrusted()) {
         if (getLoginSessionId() != null) {
            getLoginSessionId().toRequest(uriRequest, httpHeaders);
         }
      } else {
         getServer().getEndpointSession().toRequest(uriRequest, httpHeaders);
      }
   }
   
   /**
   * @see internal.osp.oidp.aa.rest.NaafRestRequest#issueRequest()
   */
   @Override
   public UserData issueRequest()
      throws HttpException, IOException, JSONParseException {
      
      return issueGet(new ObjectReaderContent<UserData>(UserData.class));
   }
   
   /**
   * @see internal.osp.oidp.aa.rest.UserRequest#getNonSensitiveResponseMemberNames(Collection)
   */
   @Override
   protected void getNonSensitiveResponseMemberNames(Collection<String> memberNames) {
      
      super.getNonSensitiveResponseMemberNames(memberNames);

      UserData.getNonSensitiveMemberNames(memberNames);
   }   

}
