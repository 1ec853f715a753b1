/*
 * Registers a new endpoint session with the server and returns it holding the id the server
 * assigned. issueRequest builds an EndpointSession from the server's salt bit length and salt
 * source, and posts that session's hash data as the JSON body. It then reads the reply into the
 * private EndpointSessionId holder and copies the id onto the session. The request's hash members
 * and the reply's endpoint_session_id are reported to the base request as sensitive.
 */
package internal.osp.oidp.aa.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.net.HttpException;
import internal.osp.common.net.content.ObjectReaderContent;
import internal.osp.common.net.content.ObjectWriterContent;
import internal.osp.oidp.aa.NaafRestServer;
import internal.osp.oidp.aa.configuration.rest.NaafRestException;

import java.io.IOException;
import java.util.Collection;

public class CreateEndpointSession extends EndpointSessionRequest<EndpointSession>
{
   /**
    * Jackson target for the reply body; only its endpoint_session_id member is read or written.
    */
   private static class EndpointSessionId
   {
      private static final String FIELD_ENDPOINT_SESSION_ID = "endpoint_session_id";

      private String m_sessionId;

      @JsonProperty(FIELD_ENDPOINT_SESSION_ID)
      public String getSessionId()
      {
         return m_sessionId;
      }

      @JsonProperty(FIELD_ENDPOINT_SESSION_ID)
      public void setSessionId(String value)
      {
         m_sessionId = value;
      }
   }

   public CreateEndpointSession(NaafRestServer server)
   {
      super(server);
   }

   @Override
   protected void getSensitiveRequestMemberNames(Collection<String> sensitiveMemberNames)
   {
      sensitiveMemberNames.addAll(EndpointSecretHash.getSensitiveContentNames());
   }

   @Override
   protected void getSensitiveResponseMemberNames(Collection<String> sensitiveMemberNames)
   {
      sensitiveMemberNames.add(EndpointSessionId.FIELD_ENDPOINT_SESSION_ID);
   }

   @Override
   public EndpointSession issueRequest()
   throws HttpException, NaafRestException, IOException
   {
      EndpointSession session = new EndpointSession(getServer(), getServer().getSaltBitLength(), getServer().getSaltSource());

      EndpointSessionId sessionId = issuePost(new ObjectReaderContent<EndpointSessionId>(EndpointSessionId.class), new ObjectWriterContent<Object>(session.getHashData()));
      // The id is set only after the post returns, so if issuePost throws, no session is handed
      // back at all.
      session.setSessionId(sessionId.getSessionId());

      return session;
   }
}
