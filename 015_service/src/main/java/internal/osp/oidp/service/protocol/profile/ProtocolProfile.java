package internal.osp.oidp.service.protocol.profile;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.exception.CoreSOAPException;
import internal.atlaslite.jcce.exception.CoreURLConnectionException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.atlaslite.jcce.xml.exception.XmlParseException;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.displayfilters.XMLDisplayFilterInstances;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.framework.authentication.SOAPSecurityPolicy;
import internal.osp.framework.logging.FrameworkFields;
import internal.osp.framework.util.SOAPIO;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.card.AuthenticationCard;
import internal.osp.oidp.service.authentication.card.ProviderAuthenticationCard;
import internal.osp.oidp.service.logging.EntityFields;
import internal.osp.oidp.service.message.NIDPError;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.protocol.protocol.AuthnRequest;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;
import internal.osp.oidp.service.source.ldap.LDAPPrincipal;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This abstract base class should be extended by a profile for a SOAP exchange
 * that implements (most likely) a policy decision point.
 *
 *
 */
public abstract class ProtocolProfile extends SOAPProfile
  {

  /**
   * Enum used for the message profiling performed on PDP/PEP messages.
   *
   */
  protected enum MessageProfile
    {
    	/** POST binding profile */
      POST,
      /** Redirect binding profile */
      REDIRECT,
      /** SOAP binding profile */
      SOAP,
      /** Encrypted post profile */
      ENC_POST
      }

  //**************************************************************************************************

  /**
   * Allows an extending profile to specify the service associated with the PDP
   * when the HTTP request is not available.
   *
   * @param service The service associated with the PDP.
   */
  public ProtocolProfile(final NIDPAuthenticationService service)
    {
    this(service, null);
    }

  //**************************************************************************************************

  /**
   * Allows an extending profile to specify the service and session associated
   * with the PDP.
   *
   * @param session It may or may not yet link to an authenticated user.
   * @param service The service associated with the PDP.
   */
  public ProtocolProfile(final NIDPAuthenticationService service, final NIDPSession session)
    {
    super(service, session);
    }

  //**************************************************************************************************

  protected Document soapSend(final String destination, final Node soapBody, final boolean expectSignedResponse, final SOAPSecurityPolicy securityPolicy) throws CoreURLConnectionException, CoreSOAPException
    {
    return SOAPIO.doSOAPRequest(destination, soapBody, securityPolicy, expectSignedResponse);
    }

  //**************************************************************************************************

  /**
   * Method to look up the card id provided by the super class and ensure it
   * is associated with a provider authentication card.
   *
   * Overrides getCard in the super class.
   *
   * @return The SP card.
   * @throws CoreException Thrown on all errors.
   */
  @Override
  protected AuthenticationCard getCard() throws CoreException
    {
    AuthenticationCard authnCard = super.getCard();
    // A card id that resolves to any non-provider card type, or to null, fails here with a
    // localized AUTHCARD_FAILED message.
    if (!(authnCard instanceof ProviderAuthenticationCard))
      {
      LoggableMessage logErr = new LoggableMessage("This url for this request included a card id that did not resolve to an SP card type.", Level.WARNING);
      LocalizableMessage locErr = new LocalizableMessage((IResourceKeyResolver) this.getService(), OIDPEndUserResDesc.AUTHCARD_FAILED, OSPRequestContext.getThreadLocal().getLocale());
      throw new CoreException(locErr, logErr);
      }
    return authnCard;
    }

  //**************************************************************************************************

  /**
   * Method to handle a RelayState being returned on the back channel.
   *
   * This method is responsible for resolving the SID and returning the RelayState object
   *
   * The SID will be made available to the request object as the "sid" request
   * attribute.
   *
   * @param relayState The relay state value.
   * @return The RelayState object.
   * @throws CoreRequestException Thrown on all errors.
   */
  protected RelayState handleRelayState(final String relayState) throws CoreRequestException
    {
    LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging());
    StringUtil.labelTerse(lmb, "Processing RelayState", 0);
    // A RelayState without a sid is treated as an unsolicited response and binds no session data;
    // with a sid the session data is loaded and exposed as the "sid" request attribute.
    final RelayState rs = RelayState.fromEncoded(relayState);
    StringUtil.toStringTerse(lmb, "sid", rs.getSid(), 1);
    StringUtil.toStringTerse(lmb, "Target", rs.getTarget(), 1);
    if (null == rs.getSid())
	    { //unsolicited authentication response
	    StringUtil.messageTerse(lmb, "No sid; treating as target URL from unsolicited authentication response", 1);
	    // The log builder is closed only on the no-sid path; on the sid path it is passed on to
	    // getSessionData.
	    lmb.close();
	    }
	  else
	    {
	    StringUtil.messageTerse(lmb, "Has sid; treating as normal return from an authentication request", 1);
            setSessionData(getSession().getSessionData(rs.getSid(), lmb, 1));
            getRequest().setAttribute("sid", rs.getSid());
	    }
    // Verify that the returned target is allowed.
    if (StringUtil.isDefined(rs.getTarget()))
      {
      if (!getService().isTargetAllowed(rs.getTarget()))
        throw new CoreRequestException("Disallowed target received in RelayState.", XdasOutcome.XDAS_OUT_POLICY_VIOLATION, 400);
      }
    return rs;
    }

  //**************************************************************************************************

	/**
	 * Utility method to gather request parameters into a map.
	 * 
	 * @return Request parameters as a map.
	 */
protected Map<String, String> getParameters()
		{
	  Map<String, String> paramMap = new HashMap<String, String>();
	  Enumeration names = getRequest().getParameterNames();
	  while (names.hasMoreElements())
	  	{
	  	String name = names.nextElement().toString();
	  	String value = getRequest().getParameter(name);
	  	// Parameters whose value is null are dropped; for a multi-valued parameter only the first
	  	// value from getParameter is kept.
	  	if ((name != null) && (value != null))
	  		{
	  		paramMap.put(name, value);
	  		}
	  	}
		return paramMap;
		}

  //**************************************************************************************************

  /**
   * Method to redirect the user back to the context path with an option indicating
   * that the authentication was cancelled.
   */
  protected void cancelAuthentication()
    {
    UIResponder.topDisplay(this.getRequest().getContextPath() + "?option=cancel");
    }

  //**************************************************************************************************

  /**
   * Method to check a proxied request before reprocessing it. If there is no proxied request,
   * the current exception is rethrown. If the proxied request is of the same protocol as the
   * current request, it is returned so the caller can reprocess it. Otherwise the proxied
   * request is reprocessed here and null is returned.
   *
   * @param sessionData session data
   * @param protocolId protocol ID of the current request
   * @param current current exception to rethrow if the reprocess can not be done
   * @return request to reprocess, or null
   * @throws Exception thrown on any exception
   */
  protected AuthnRequest checkReprocessRequest(final NIDPSessionData sessionData, final String protocolId, final Exception current) throws Exception
    {
    // The proxied request is removed before it is checked, so it is reprocessed at most once
    // whichever branch is taken.
    AuthnRequest proxiedRequest = sessionData.removeProxiedRequest();
    if (proxiedRequest == null)
      {   //no proxied request. Rethrow current error
      // With no proxied request to fall back on, the caller's original exception propagates
      // unchanged.
      throw current;
      }
    else if (proxiedRequest.getMeDescriptor().getProtocolID().equals(protocolId))
      {   //same protocol. return to reprocess
      return proxiedRequest;
      }
    else
      {   //different protocol. reprocess it here
      // A proxied request of another protocol is reprocessed here and null tells the caller there
      // is nothing left to do.
      proxiedRequest.reprocess(getSession());
      return null;
      }
    }

  //**************************************************************************************************

  /**
   * Utility method to process exceptions thrown as part of a PDP/PEP process.
   *
   * @param e The exception to process.
   * @throws CoreException Thrown on all errors.
   */
  protected void processException(final Exception e) throws CoreException
    {
    if (e instanceof CoreException)
      {
      // A CoreException already logged, or with nothing loggable at WARNING, is rethrown without
      // logging again.
      if (! ((CoreException) e).isLogged() && ((CoreException) e).anyLoggableData(Level.WARNING))
        { //if not yet logged, log it
        if (getService().getLogging().isLoggableWarning())
          {
          //if it's an XML parsing error, log the trace even when not in debug
          if (e instanceof XmlParseException || getService().getLogging().isDebugMode())
            {
            StackUtil.logThrowable("Error trace", e, getService().getLogging());
            }
          LogEntry le = getService().getLogging().buildAuthenticationLog((CoreException) e, (IResourceKeyResolver) getService(), Level.WARNING);
          if (getSession() != null)
            le.setTargetId(getSession().getImmutableId());
          getService().getLogging().log(le);
          }
        }
      throw (CoreException) e;
      }
    else
      {
      // Non-core exceptions are logged and converted to a CoreException carrying only the message;
      // a null message is replaced by a generic format-problem text.
      String errMsg = e.getMessage();
      if (errMsg == null)
        errMsg = "An undetermined problem in the message format has occurred.";
      if (getService().getLogging().isLoggableWarning())
        {
        LogEntry le = null;
        // The exception itself is attached to the log entry only at debug level.
        if (getService().getLogging().isLoggableDebug())
          le = getService().getLogging().buildAuthenticationLog(errMsg, e, Level.WARNING);
        else
          le = getService().getLogging().buildAuthenticationLog(errMsg, Level.WARNING);
        if (getSession() != null)
          le.setTargetId(getSession().getImmutableId());
        getService().getLogging().log(le);
        }
      //convert to core exception.
      throw new CoreException(new LoggableMessage(errMsg, Level.WARNING));
      } 
    }

  //**************************************************************************************************

  /**
   * Method to clean up and rethrow the CoreException provided when a
   * call to authenticate returns an AuthState of
   * NIDPAuthenticationConstants.NOT_AUTHENTICATED.
   *
   * Pop's the target before throwing the exception.
   *
   * @param ce The CoreException to throw upon cleanup.
   * @throws CoreException Thrown upon completion of cleanup.
   */
  protected void failedAuthentication(final CoreException ce) throws CoreException
    {
    // Session data may be absent, so the target is popped only when it exists; the given exception
    // is always thrown.
    if (getSessionData() != null)
      {
      getSessionData().popTarget();
      }
    throw ce;
    }

  //**************************************************************************************************

  /**
   * Sets the error message as the session message unless the session message
   * is already set
   *
   * @param ce error message
   */
  protected void setErrorOnSession(final CoreException ce)
    {
    // An NIDPError already on the session is kept, so the first error reported wins.
    if (!(getSession().getMessage() instanceof NIDPError))
      getSession().setMessage(new NIDPError((IResourceKeyResolver) getService(), ce));
    }

  //**************************************************************************************************

  /**
   * Called to add the current sent/received message to the logger if terse logging is enabled.
   *
   * @param lmb The log message builder object.
   * @param level The indentation level of the message.
   * @param protocol The title of the protocol.
   * @param target The target of this message, or null for a received message.
   * @param profile The binding profile of the message.
   * @param sent The message sent or received.
   * @param state The relay state object.
   */
  protected void appendMessage(final LogMessageBuilder lmb, final int level, final String protocol, final String target, final MessageProfile profile, final Document sent, final String state)
    {
    if (!lmb.isLoggableTerse())
      return;
    // ENC_POST and POST, and a null profile, are all logged as POST.
    String theBinding = "POST";
    if (profile == MessageProfile.REDIRECT)
      {
      theBinding = "Redirect";
      }
    else if (profile == MessageProfile.SOAP)
      {
      theBinding = "Artifact/SOAP";
      }
    // A null target identifies a received message; otherwise it is logged as sent with its
    // destination.
    if (target == null)
      {
      StringUtil.messageTerse(lmb, "Message received", level);
      }
    else
      {
      StringUtil.messageTerse(lmb, "Message sent", level);
      }
    StringUtil.toStringTerse(lmb, "Protocol", protocol, level + 1);
    StringUtil.toStringTerse(lmb, "Binding", theBinding, level + 1);
    if (target != null)
      {
      StringUtil.toStringTerse(lmb, "Destination", target, level + 1);
      }
    if (lmb.isLoggableVerbose())
      {
      // The message body and relay state are written only at verbose level, with the display
      // filters applied to the XML.
      String[] filters = XMLDisplayFilterInstances.getInstance().getAllFilters();
      StringUtil.toStringVerbose(lmb, "Relay state", (state != null ? state : "none"), level + 1);
      StringUtil.labelVerbose(lmb, "Message (formatted)", level + 1);
      XMLUtil.appendPrettyStringVerbose(lmb, sent, level + 2, filters);
      }
    }

  //**************************************************************************************************

  /**
   * Method to mask all AttributeValue values in an XML string.
   *
   * @param xml The xml to remove the attribute values from.
   * @return The XML string with all attribute values masked.
   */
  public static String removeAttrValues(final String xml)
    {
    // Masks text between an AttributeValue start tag and the next "<" with "**"; an empty value
    // gets no mask. Example: "<AttributeValue>bob</AttributeValue>" becomes
    // "<AttributeValue>**</AttributeValue>".
    final StringBuilder sb = new StringBuilder();
    int lastLocation = 0;
    boolean hasValue = false;
    int location = -1;
    String markup = "AttributeValue";
    while ((location = xml.indexOf(markup, lastLocation)) != -1)
      {
      int end = xml.indexOf(">", location);
      if (end != -1)
        {
        // hasValue alternates so the tag after a masked value is treated as its closing tag and
        // copied unmasked.
        if (hasValue)
          {
          hasValue = false;
          sb.append(xml.substring(lastLocation, end + 1));
          lastLocation = end + 1;
          }
        else
          {
          int next = xml.indexOf("<", end);
          if (next != -1)
            {
            sb.append(xml.substring(lastLocation, end + 1));
            if (end + 1 != next)
              {
              sb.append("**");
              }
            // Resumes at the "<" so the masked text is skipped and the closing tag is searched
            // from there.
            lastLocation = next;
            hasValue = true;
            }
          else
            {
            // An opening tag with no later "<" is left as is, and the rest of the string is copied
            // through unchanged.
            break;
            }
          }
        }
      else
        {
        break;
        }
      }
    // Copies whatever follows the last processed position, which is the whole input when no
    // AttributeValue occurs.
    sb.append(xml.substring(lastLocation));

    return sb.toString();
    }

  //**************************************************************************************************

  /**
   * This method writes an INFO level audit record for a failed authentication.  It is suitable for
   * authentication made using SAML assertions.  The audit record description is created in the
   * client callable code.
   *
   * @param trustedProviderId The ID of the trusted provider.
   * @param description A description of what took place and that the context of the Outcome.
   * @param action The protocol asserted by the initiator.
   * @param outcome The XDAS outcome.
   */
  protected void auditProvidedAuthenticationFailure(String trustedProviderId, String description, String action, XdasOutcome outcome)
    {
    // Written only when INFO auditing of account authentication is enabled.
    if (getService().getLogging().isAuditableInfo(XdasTaxonomy.XDAS_AE_AUTHENTICATE_ACCOUNT))
      {
      String initiatorName = null;
      String initiatorId = null;

      // With no principal on the session, the initiator and target name and id are left null.
      NIDPPrincipal principal = getSession().getPrincipal();

      if (null != principal)
        {
        initiatorId = principal.getGuid();
        // LDAP principals are identified by DN, others by user name.
        if (principal instanceof LDAPPrincipal)
          initiatorName = ((LDAPPrincipal) principal).getDN();
        else
          initiatorName = principal.getUserName();
        }

      AuditEvent event = getService().getLogging().buildAuthenticationAudit(XdasTaxonomy.XDAS_AE_AUTHENTICATE_ACCOUNT, Level.INFO);
      event.xdasOutcome(outcome).initiatorName(initiatorName).initiatorId(initiatorId).targetName(initiatorName).targetId(initiatorId).eventDescription(description).initiatorAssertion("Protocol", action);

      event.put(EntityFields.OIDP_FIELD_TRUSTEDPROVIDERPROVIDERID, trustedProviderId);
      event.put(FrameworkFields.OSP_FIELD_SERVICEID, getSession().getImmutableId());

      getService().getLogging().audit(event);
      }
    }
  }
