/*
 * Starts a logon for one user and one authentication method and returns the server's LogonSession.
 * Callers set the optional event, tenant, client certificate and prior completed methods through
 * chained setters, then call issueRequest. The inner CreateLogonSessionRequest reads those values
 * from the outer instance while Jackson serializes it, so the body reflects the state at post
 * time. The certificate and its serial number travel as request headers, not in the body. The
 * endpoint session id is taken from the server's endpoint session during serialization and is
 * reported as a sensitive request member.
 */
package internal.osp.oidp.aa.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.net.content.ObjectReaderContent;
import internal.osp.common.net.content.ObjectWriterContent;
import internal.osp.oidp.aa.NaafRestServer;
import internal.osp.oidp.aa.auth.NaafMethodInstance;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.configuration.rest.NaafRestException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;

public class CreateLogonSession extends LogonRequest<LogonSession>
{
   private final String m_username;
   private final NaafMethodInstance m_methodId;
   private String m_eventName;
   private String m_aafTenantName;
   private String m_userSSLCertificate;
   private String m_userSSLCertificateSerialNo;
   /**
    * Insertion-ordered set created lazily by addPriorCompletedMethod; null means no method has
    * been added.
    */
   private Collection<NaafAuthMethod> m_priorCompletedMethods;

   /**
    * Its getters form the JSON body. NON_EMPTY drops null and empty values, so an unset event or
    * tenant, or having no prior methods, leaves that member out of the body.
    */
   @JsonInclude(value = JsonInclude.Include.NON_EMPTY, content = JsonInclude.Include.NON_EMPTY)
   @SuppressWarnings("unused")
   private class CreateLogonSessionRequest extends HasTxnImpl
   {
      private static final String FIELD_ENDPOINT_SESSION_ID = "endpoint_session_id";
      private static final String FIELD_METHOD_ID = "method_id";
      private static final String FIELD_USERNAME = "user_name";
      private static final String FIELD_EVENT_NAME = "event";
      private static final String FIELD_TENANT_NAME = "tenant_name";
      private static final String FIELD_PRIOR_COMPLETED_METHODS = "prior_completed_methods";

      public CreateLogonSessionRequest()
      {
      }

      @JsonProperty(FIELD_ENDPOINT_SESSION_ID)
      public String getEndpointSessionId()
      throws HttpException, NaafRestException, IOException
      {
         // Evaluated while the body is serialized inside issuePost, not when this request object
         // is built.
         return getServer().getEndpointSession().getSessionId();
      }

      @JsonProperty(FIELD_METHOD_ID)
      public String getMethodId()
      {
         return CreateLogonSession.this.getMethodId().getMethodIdentifier();
      }

      @JsonProperty(FIELD_USERNAME)
      public String getUsername()
      {
         return CreateLogonSession.this.getUsername();
      }

      @JsonProperty(FIELD_EVENT_NAME)
      public String getEvent()
      {
         return getEventName();
      }

      @JsonProperty(FIELD_PRIOR_COMPLETED_METHODS)
      public Collection<? extends String> getPriorCompletedMethods()
      {
         Collection<? extends NaafAuthMethod> methods = CreateLogonSession.this.getPriorCompletedMethods();
         // With no prior methods this returns null, which NON_EMPTY omits. Otherwise each method
         // becomes its toXml string, in the set's insertion order.
         if (CollectionUtil.isEmpty(methods)) {
            return null;
         }

         Collection<String> strings = new ArrayList<String>(methods.size());
         for (NaafAuthMethod method : methods) {
            strings.add(method.toXml());
         }

         return strings;
      }

      @JsonProperty(FIELD_TENANT_NAME)
      public String getTenantName()
      {
         return getAafTenantName();
      }
   }

   public CreateLogonSession(NaafRestServer server, String username, NaafMethodInstance methodId)
   {
      super(server);

      m_username = username;
      m_methodId = methodId;
   }

   public String getUsername()
   {
      return m_username;
   }

   public NaafMethodInstance getMethodId()
   {
      return m_methodId;
   }

   public String getEventName()
   {
      return m_eventName;
   }

   public CreateLogonSession setEventName(String eventName)
   {
      m_eventName = StringUtil.notEmpty(eventName);
      return this;
   }

   public String getAafTenantName()
   {
      return m_aafTenantName;
   }

   public CreateLogonSession setAafTenantName(String aafTenantName)
   {
      m_aafTenantName = StringUtil.notEmpty(aafTenantName);
      return this;
   }

   public Collection<? extends NaafAuthMethod> getPriorCompletedMethods()
   {
      // Callers get a read-only view or an empty list, never null, so they cannot change the set
      // except through the setters.
      return (m_priorCompletedMethods != null)
            ? Collections.unmodifiableCollection(m_priorCompletedMethods) : Collections.<NaafAuthMethod>emptyList();
   }

   public CreateLogonSession setPriorCompletedMethods(Collection<? extends NaafAuthMethod> priorCompletedMethods)
   {
      // Replaces rather than merges: the set is cleared first and then refilled through
      // addPriorCompletedMethod, which skips nulls and repeated entries. For example, [A, null, A,
      // B] leaves {A, B}, and a null or empty argument leaves no methods.
      m_priorCompletedMethods = null;

      if (!CollectionUtil.isEmpty(priorCompletedMethods)) {
         for (NaafAuthMethod method : priorCompletedMethods) {
            addPriorCompletedMethod(method);
         }
      }

      return this;
   }

   public CreateLogonSession addPriorCompletedMethod(NaafAuthMethod value)
   {
      if (value != null) {
         if (m_priorCompletedMethods == null) {
            m_priorCompletedMethods = new LinkedHashSet<NaafAuthMethod>();
         }
         m_priorCompletedMethods.add(value);
      }
      return this;
   }

   public String getUserSSLCertificate()
   {
      return m_userSSLCertificate;
   }

   public CreateLogonSession setUserSSLCertificate(String userSSLCertificate)
   {
      m_userSSLCertificate = StringUtil.notEmpty(userSSLCertificate);
      return this;
   }

   public String getUserSSLCertificateSerialNo()
   {
      return m_userSSLCertificateSerialNo;
   }

   public CreateLogonSession setUserSSLCertificateSerialNo(String sslCertificateSerialNo)
   {
      m_userSSLCertificateSerialNo = StringUtil.notEmpty(sslCertificateSerialNo);
      return this;
   }

   @Override
   protected void getSensitiveRequestMemberNames(Collection<String> sensitiveMemberNames)
   {
      sensitiveMemberNames.add(CreateLogonSessionRequest.FIELD_ENDPOINT_SESSION_ID);
   }

   @Override
   protected void getNonSensitiveResponseMemberNames(Collection<String> nonSensitiveMemberNames)
   {
      // returned context data for end-user/end-point is not considered sensitive
      LogonSession.getNonSensitiveMemberNames(nonSensitiveMemberNames);
   }

   @Override
   public LogonSession issueRequest()
   throws HttpException, IOException, JSONParseException
   {
      // Certificate headers are added only when both the certificate and the serial number are
      // defined; with just one of them, neither header is sent.
      if (StringUtil.isDefined(getUserSSLCertificate())
            && StringUtil.isDefined(getUserSSLCertificateSerialNo())) {
         @SuppressWarnings("unchecked")
         Map.Entry<String, Collection<String>>[] headers = new Map.Entry[] {
               CollectionUtil.newEntry("client_ssl_cert_data", Collections.singleton(Base64Util.encode(getUserSSLCertificate().replaceAll("\t", "\n")))),
               CollectionUtil.newEntry("client_ssl_cert_serialno", Collections.singleton(getUserSSLCertificateSerialNo()))
         };

         setAdditionalRequestHeaders(CollectionUtil.<String,Collection<String>>finalHashMap(headers));
      }
      return issuePost(new ObjectReaderContent<LogonSession>(LogonSession.class), new ObjectWriterContent<CreateLogonSessionRequest>(new CreateLogonSessionRequest()));
   }
}
