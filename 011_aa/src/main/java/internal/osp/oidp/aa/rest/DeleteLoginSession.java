package internal.osp.oidp.aa.rest;

import internal.atlaslite.jcce.net.HttpException;
import internal.osp.oidp.aa.NaafRestServer;
import internal.osp.oidp.aa.configuration.rest.NaafRestException;

import java.io.IOException;

/**
 * Deletes a login session identified by the id and tenant name passed to the parent request.
 */
public class DeleteLoginSession extends LoginSessionRequest
{
   public DeleteLoginSession(NaafRestServer server, LoginSessionId sessionId, String tenantName)
   {
      super(server, sessionId, tenantName);
   }

   @Override
   public LoginSession issueRequest()
   throws HttpException, NaafRestException, IOException
   {
      // NO Response defined for this request
      issueDelete();
      // The server sends no body, so null is always returned.
      return null;
   }
}
