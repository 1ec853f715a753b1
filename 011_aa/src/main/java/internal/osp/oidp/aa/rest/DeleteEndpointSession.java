/*
 * Ends an endpoint session by issuing a DELETE whose path ends with that session's id.
 * constructRequest extends the base URI with the id, then lets the session's hash data add its own
 * items to the URI and headers. The header names listed by EndpointSecretHash are reported as
 * sensitive. No response body is read, so issueRequest returns null.
 */
package internal.osp.oidp.aa.rest;

import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.osp.oidp.aa.NaafRestServer;
import internal.osp.oidp.aa.configuration.rest.NaafRestException;

import java.io.IOException;
import java.util.Collection;

public class DeleteEndpointSession extends EndpointSessionRequest<EndpointSessionData>
{
   private final EndpointSession m_session;

   public DeleteEndpointSession(NaafRestServer server, EndpointSession session)
   {
      super(server);

      m_session = session;
   }

   protected EndpointSession getSession()
   {
      return m_session;
   }

   @Override
   protected void getSensitiveRequestHeaderNames(Collection<String> sensitiveHeaderNames)
   {
      sensitiveHeaderNames.addAll(EndpointSecretHash.getSenstiveHeaderNames());
   }

   @Override
   protected void constructRequest(UriConstructor uriConstructor, HttpHeaders headers)
   {
      super.constructRequest(uriConstructor, headers);

      // A null session given to the constructor fails here, when the request is built rather than
      // when it is created.
      uriConstructor.appendPathComponent(getSession().getSessionId());
      getSession().getHashData().toRequest(uriConstructor, headers);
   }

   @Override
   public EndpointSessionData issueRequest()
   throws HttpException, NaafRestException, IOException
   {
      issueDelete();
      return null;
   }
}
