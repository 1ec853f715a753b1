/*
 * Stands in for a session that has an identity but no state or behaviour of its own. The
 * constructor builds the base session as temporary, with the shared
 * LogMessageBuilder.NULL_INSTANCE and a final argument of 0. Every override but buildString throws
 * UnsupportedOperationException, so logout, authentication, principal and role queries are all
 * unavailable. Only members inherited from NIDPSession, such as the immutable id used in
 * buildString, behave normally. Code holding an NIDPSession reference must not drive real session
 * operations on an instance of this class.
 */
package internal.osp.oidp.service.session;

import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.util.NameValuePair;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.authentication.ContractExecutable;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.protocol.Introduction;
import internal.osp.oidp.service.protocol.protocol.LogoutRequest;
import internal.osp.oidp.service.session.authentication.NIDPAuthentication;
import internal.osp.oidp.service.session.authentication.NIDPConsumedAuthentications;
import internal.osp.oidp.service.session.authentication.NIDPProvidedAuthentications;
import internal.osp.oidp.service.session.authentication.TrustedProviderAuthentication;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;

import java.util.Collection;
import java.util.Properties;

public class NIDPNullSession extends NIDPSession
  {
  public NIDPNullSession(NIDPAuthenticationService service) throws Exception
    {
    // The last argument is passed to the base constructor as given; the logging builder is the
    // shared NULL_INSTANCE, not one created for this session.
    super(service,SessionType.TEMPORARY,LogMessageBuilder.NULL_INSTANCE,0);
    return;
    }
  
  @Override
  public void reset()
    {
    // A caller that treats this object as a live session gets an unchecked exception here, not a
    // silent no-op.
    throw new UnsupportedOperationException();
    }

  @Override
  public void handleReconfigure(Collection<? extends String> deletedProviders)
    {
    throw new UnsupportedOperationException();
    }

  @Override
  public boolean hasAuthnRequestToIDP()
    {
    throw new UnsupportedOperationException();
    }

  @Override
  public LogoutRequest getLogoutRequest()
    {
    throw new UnsupportedOperationException();
    }

  @Override
  public void setLogoutRequest(LogoutRequest request)
    {
    throw new UnsupportedOperationException();
    }

  @Override
  public void setIntroductions(Collection<? extends Introduction> introductions)
    {
    throw new UnsupportedOperationException();
    }

  @Override
  public boolean isIntroducable(String providerId)
    {
    throw new UnsupportedOperationException();
    }

  /**
   * This is the one override that returns normally, so diagnostic dumps can include a null session
   * without throwing.
   */
  @Override
  public StringBuilder buildString(StringBuilder accumBuilder, int depth)
    {
    String sSimpleName=getClass().getName();
    sSimpleName=sSimpleName.substring(sSimpleName.lastIndexOf(".")+1);
    
    // Appends one labelled entry holding the immutable id, one level deeper than depth. The same
    // builder that was passed in is returned, so a caller can keep appending to it.
    StringUtil.toString(accumBuilder,"NIDPSession Class",getImmutableId(),depth+1);
    
    return accumBuilder;
    }

  @Override
  public boolean getShowLogout()
    {
    throw new UnsupportedOperationException();
    }

  @Override
  public void clearShowLogout()
    {
    throw new UnsupportedOperationException();
    }

  @Override
  public boolean isLogout()
    {
    throw new UnsupportedOperationException();
    }

  @Override
  public void setLogoutSessionID(String sessionID)
    {
    throw new UnsupportedOperationException();
    }

  @Override
  public String getLogoutSessionID()
    {
    throw new UnsupportedOperationException();
    }

  /**
   * Asking this session for its principal throws; callers get no null principal to test.
   */
  @Override
  public NIDPPrincipal getPrincipal()
    {
    throw new UnsupportedOperationException();
    }

  @Override
  public NIDPConsumedAuthentications getConsumedAuthentications()
    {
    throw new UnsupportedOperationException();
    }

  @Override
  public NIDPProvidedAuthentications getProvidedAuthentications()
    {
    throw new UnsupportedOperationException();
    }

  @Override
  public void setProvidedAuthentication(TrustedProviderAuthentication providedAuthn,Properties contractMap)
    {
    throw new UnsupportedOperationException();
    }

  @Override
  public void removeAuthentication(String alias,String providerID,boolean provider)
    {
    throw new UnsupportedOperationException();
    }

  /**
   * The authentication state is not reported as false. Any call throws, so a check of the session
   * type has to come before this call.
   */
  @Override
  public boolean isAuthenticated()
    {
    throw new UnsupportedOperationException();
    }

  @Override
  public TrustedProviderAuthentication getProvidedAuthentication(String asProviderID, String asProvidedDataID)
    {
    throw new UnsupportedOperationException();
    }

  @Override
  public boolean refreshProvider(String returnUrl,boolean force)
    {
    throw new UnsupportedOperationException();
    }

  @Override
  public boolean handleRefreshFailure(String providerId,String identityId,String returnUrl)
    {
    throw new UnsupportedOperationException();
    }

  @Override
  public boolean isMethodAuthenticated(ContractExecutable aMethod)
    {
    throw new UnsupportedOperationException();
    }

  @Override
  protected void authenticate(NIDPAuthentication process)
    {
    throw new UnsupportedOperationException();
    }

  @Override
  public void authenticate(NIDPAuthentication process,NIDPPrincipal principal,Collection<? extends AttributeSourceValue> attributes)
    {
    throw new UnsupportedOperationException();
    }

  @Override
  public void authenticate(NIDPAuthentication process,NIDPPrincipal principal,Collection<? extends AttributeSourceValue> attributes,boolean suppressAudit)
    {
    throw new UnsupportedOperationException();
    }

  @Override
  public Collection<String> getRoles()
    {
    throw new UnsupportedOperationException();
    }

  @Override
  public Collection<? extends String> getContractUris(NIDPAuthentication authn)
    {
    throw new UnsupportedOperationException();
    }

  /**
   * Logout, including a timeout-driven logout, is refused just like the other session operations.
   */
  @Override
  public void logout(boolean timeout)
    {
    throw new UnsupportedOperationException();
    }

  @Override
  public boolean backChannelLogoutPossible(boolean provider,LogoutRequest request)
    {
    throw new UnsupportedOperationException();
    }

  @Override
  public boolean doIDPLogout(HttpServletRequest req,HttpServletResponse resp,LogoutRequest logoutRequest) throws Exception
    {
    throw new UnsupportedOperationException();
    }

  @Override
  public boolean doSPLogout(HttpServletRequest req,HttpServletResponse resp,LogoutRequest logoutRequest) throws Exception
    {
    throw new UnsupportedOperationException();
    }

  @Override
  public void doConfirmationLogout(HttpServletRequest req,HttpServletResponse resp,Collection<NameValuePair> nameValuePairs) throws Exception
    {
    throw new UnsupportedOperationException();
    }

  @Override
  public boolean isIndexedSession(String providerID,String sessionIndex,boolean provider)
    {
    throw new UnsupportedOperationException();
    }

  /**
   * Serialising this session to XML always fails, so it cannot be written out through toXML.
   */
  @Override
  public String toXML(Properties securityProperties,LogMessageBuilder builder,int indent)
    {
    throw new UnsupportedOperationException();
    }
  }
