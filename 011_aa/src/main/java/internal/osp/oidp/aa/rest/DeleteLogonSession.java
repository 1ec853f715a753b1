/*
 * Cancels a logon session with a DELETE to the base path followed by the session's logon process
 * id. The server's current endpoint session adds its identifying items to the URI and headers, and
 * its header names are added to the parent's sensitive headers. No body is read, so issueRequest
 * returns null.
 */
package internal.osp.oidp.aa.rest;

import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.osp.oidp.aa.NaafRestServer;
import internal.osp.oidp.aa.configuration.rest.NaafRestException;

import java.io.IOException;
import java.util.Collection;

public class DeleteLogonSession extends LogonRequest<LogonSession>
{
   private final LogonSession m_session;

   public DeleteLogonSession(NaafRestServer server, LogonSession session)
   {
      super(server);

      m_session = session;
   }

   protected LogonSession getSession()
   {
      return m_session;
   }

   @Override
   protected void getSensitiveRequestHeaderNames(Collection<String> sensitiveHeaderNames)
   {
      super.getSensitiveRequestHeaderNames(sensitiveHeaderNames);
      sensitiveHeaderNames.addAll(EndpointSession.getSensitiveHeaderNames());
   }

   @Override
   protected void constructRequest(UriConstructor uriConstructor, HttpHeaders headers)
   throws NaafRestException, HttpException, IOException
   {
      super.constructRequest(uriConstructor, headers);

      // A null session passed to the constructor fails here, while the request is being built.
      uriConstructor.appendPathComponent(getSession().getLogonProcessId());

      // Include the endpoint ID in the headers
      getServer().getEndpointSession().toRequest(uriConstructor, headers);
   }

   @Override
   public LogonSession issueRequest()
   throws HttpException, IOException, JSONParseException
   {
      // NO Response defined for this request
      issueDelete();
      return null;
   }
}
