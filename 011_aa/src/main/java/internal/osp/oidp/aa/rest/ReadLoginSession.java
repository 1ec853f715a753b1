package internal.osp.oidp.aa.rest;

import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.net.HttpException;
import internal.osp.common.net.content.ObjectReaderContent;
import internal.osp.oidp.aa.NaafRestServer;
import internal.osp.oidp.aa.configuration.rest.NaafRestException;

import java.io.IOException;
import java.util.Collection;

/**
* Internal Represents a REST request to read an activated login session id.
*/
public class ReadLoginSession extends LoginSessionRequest {
   
   /**
   * Constructor
   * 
   * @param naafServer the REST AgentServer providing HTTP communications.
   * @param loginSessionId the login session identifier.
   * @param aafTenantName the tenant name for the event.
   */
   public ReadLoginSession(NaafRestServer naafServer, LoginSessionId loginSessionId, String aafTenantName) {
      
      // Passing null for loginSessionId is not guarded here.
      super(naafServer, loginSessionId, aafTenantName);
   }

   /**
   * @see internal.osp.oidp.aa.rest.LoginSessionRequest#getNonSensitiveResponseMemberNames(Collection)
   */
   @Override
   protected void getNonSensitiveResponseMemberNames(Collection<String> memberNames) {
      
      super.getNonSensitiveResponseMemberNames(memberNames);

      // The response members of the session object are added to those of the base request, so both
      // sets count as non-sensitive.
      LoginSession.getNonSensitiveMemberNames(memberNames);
   }
   
   /**
   * @see internal.osp.oidp.aa.rest.NaafRestRequest#issueRequest()
   */
   @Override
   public LoginSession issueRequest()
      throws HttpException, NaafRestException, IOException, JSONParseException {
      
      // The GET response body is read as a single LoginSession object.
      return issueGet(new ObjectReaderContent<LoginSession>(LoginSession.class));
   }

}
