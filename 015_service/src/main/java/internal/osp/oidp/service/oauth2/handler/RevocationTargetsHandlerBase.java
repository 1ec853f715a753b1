package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.browser.Browser;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.ConfigXmlCollection;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.exception.OSPNotFoundException;
import internal.osp.framework.logging.FrameworkFields;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.service.logging.SessionFields;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.usertrust.UTSConstants;
import internal.osp.oidp.service.source.usertrust.UTSOAuthTokenRevocationEntries;
import internal.osp.oidp.service.source.usertrust.UTSOAuthTokenRevocationEntry;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
  *
  * OAuth2 - OID Connect
  * OAuth Token Revocation Handler Parent Class
  *
  *
  */
//  ---------------------------------------------------------------------------
abstract class RevocationTargetsHandlerBase extends InstanceDataHandlerBase
{
//  Constants
//  ---------------------------------------------------------------------------

  /**
    *  The look-up token parameter
    */
  protected static final String    REVOCATION_TARGET_TOKEN_PARAMETER  = "token";

  /**
   * Event log data name put on every revocation audit event built by auditRefreshTokenDeletion.
   */
  private static final  String    REVOKE_TOKEN_NAME                   = "RevokeOAuthToken";

//  ---------------------------------------------------------------------------
  /**
   * A simple container to contain the basic information we pass back to the caller.
   */
  protected class EntriesData extends Response
  {
    private final UTSOAuthTokenRevocationEntries  m_entries;
    private final RevocationEntries               m_externalData;
    private final NIDPSession                     m_session;
    private final NIDPPrincipal                   m_actingPrincipal;
    private final NIDPPrincipal                   m_targetPrincipal;
//  ---------------------------------------------------------------------------
    EntriesData(
      OAuth2RequestContext core,
      NIDPSession session,
      NIDPPrincipal principal)
    {
      // With a single principal the caller acts on itself, so acting and target are the same
      // reference; the audit code compares them by identity to pick the "Self delete"
      // descriptions.
      this(core, session, principal, principal);
    }
//  ---------------------------------------------------------------------------
    EntriesData(
      OAuth2RequestContext core,
      NIDPSession session,
      NIDPPrincipal actingSubject,
      NIDPPrincipal targetPrincipal)
    {
      m_session = session;
      m_actingPrincipal = actingSubject;
      m_targetPrincipal = targetPrincipal;

      // The entries are read when the object is built, so the fields must be set first:
      // getTargetPrincipal() has to be non-null before this read.
      m_entries = OAuth2Handler.readTokenRevocationEntries(
        core.getService(), m_session, getTargetPrincipal());
      // The external view is built from the entries just read, so it reflects the stored state at
      // construction and is not refreshed by later touches or removals on m_entries.
      m_externalData = new RevocationEntries(core, getTargetPrincipal(), getEntries());
    }
//  ---------------------------------------------------------------------------------------------
    public UTSOAuthTokenRevocationEntries getEntries()
    {
      return(m_entries);
    }
//  ---------------------------------------------------------------------------------------------
    public RevocationEntries getExternalData()
    {
      return(m_externalData);
    }
//  ---------------------------------------------------------------------------------------------
    public NIDPSession getSession()
    {
      return(m_session);
    }
//  ---------------------------------------------------------------------------------------------
    public NIDPPrincipal getActingPrincipal()
    {
      return(m_actingPrincipal);
    }
//  ---------------------------------------------------------------------------------------------
    public NIDPPrincipal getTargetPrincipal()
    {
      return(m_targetPrincipal);
    }
//  ---------------------------------------------------------------------------------------------
//  Response Overrides
//  ---------------------------------------------------------------------------
    public int getHttpStatus()
    {
      return(200);
    }
//  ---------------------------------------------------------------------------
    public void         toJson(JSONHandler output) throws IOException
    {
      getExternalData().toJson(output);
    }
//  ---------------------------------------------------------------------------
    public void         toXml(XMLStreamWriter output) throws XMLStreamException
    {
      try
      {
        // Passing null to append builds the element without a parent; the transform failure is
        // rethrown as XMLStreamException so the override keeps the stream writer's exception
        // contract.
        XMLUtil.toXml(output, getExternalData().append(null));
      }
      catch (XmlTransformException xte)
      {
        throw new XMLStreamException(xte);
      }
    }
  }
//  ---------------------------------------------------------------------------
  /**
    *  A collection of revocation entries as data to pass back to the caller
    */
  protected static class RevocationEntries extends ConfigXmlCollection<UTSOAuthTokenRevocationEntry>
  {
    /**
     * The collection uses the same element name as the stored entries collection, so the returned
     * XML matches the stored layout apart from the added userId attribute.
     */
    private static final String    TAG_NAME    = UTSOAuthTokenRevocationEntries.getFactory().getLocalName();

    private static final String    ATTR_USER_ID  = "userId";
    
    private final String m_userId;
//  ---------------------------------------------------------------------------------------------
    /**
      *  Creates a new collection
      *  @param  core            The request context
      *  @param  targetPrincipal The principal from which the revocation entries were read
      *  @param  entries         The revocation entries as read from the targetPrincipal
      */
    public RevocationEntries(
      OAuth2RequestContext core,
      NIDPPrincipal targetPrincipal,
      UTSOAuthTokenRevocationEntries entries)
    {
      super(TAG_NAME, UTSConstants.UTS_NS);
      
      // Only the identifier is kept; targetPrincipal must not be null, and entries must not be
      // null either, since both are dereferenced here.
      m_userId = targetPrincipal.getUniqueIdentifier();
    
      for (UTSOAuthTokenRevocationEntry entry : entries.getEntries())
      {
        addValue(entry);
      }
    }
//  ---------------------------------------------------------------------------------------------
//  Abstract Implementation
//  ---------------------------------------------------------------------------------------------
    protected XMLBaseFactory<UTSOAuthTokenRevocationEntry> getItemFactory()
    {
      return(UTSOAuthTokenRevocationEntry.getFactory());
    }
//  ---------------------------------------------------------------------------------------------
    public String getUserId()
    {
      return(m_userId);
    }
//  ---------------------------------------------------------------------------------------------
//  Public implementation
//  ---------------------------------------------------------------------------------------------
    protected String getJsonCollectionName()
    {
      return("entries");
    }
//  ---------------------------------------------------------------------------------------------
    @Override
    public Element createElement(Document document)
    {
      Element target = super.createElement(document);
      // The userId attribute has no namespace, even though the element itself is in the UTS
      // namespace.
      XMLUtil.setAttributeNS(target, Namespace.NULL, ATTR_USER_ID, getUserId());
      return(target);
    }
//  ---------------------------------------------------------------------------------------------
    protected void  createJson(JSONHandler output) throws IOException
    {
      // userId is written before the base class output, so it is the first member in front of the
      // "entries" collection.
      output.name("userId").stringValue(getUserId());
      super.createJson(output);
    }
//  ---------------------------------------------------------------------------------------------
    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
      StringBuilder result = super.buildString(builder, indent);
      StringUtil.toString(result, "User identifier", getUserId(), 1+indent);
      return(result);
    }
  }

//  Methods Overridable By Derived Classes
//  ---------------------------------------------------------------------------
  @Override
  CFGOAuth2Application getApplication(OAuth2RequestContext core)
    throws HandlerException
  {
    // Revocation targets are per user, not per client application, so no application is resolved
    // for these endpoints.
    return(null);
  }
//  ---------------------------------------------------------------------------
//  Abstract Methods
//  ---------------------------------------------------------------------------
  /**
    *  Loads the entries data
    *  @param  core  The core handler context
    *
    *  @return The entries data we are using here
    *  @throws HandlerException
    */
  protected abstract EntriesData readEntries(OAuth2HandlerContext core) throws HandlerException;

//  Implemented Methods
//  ---------------------------------------------------------------------------
  protected Response          performGet(OAuth2HandlerContext core)
    throws HandlerException
  {
    try
    {
      // EntriesData is itself a Response with status 200, so the read result is returned directly
      // as the body.
      return(readEntries(core));
    }
    catch (HandlerException he)
    {
      // Handler Exceptions are fine, re-throw them for default handling
      throw he;
    }
    catch (Throwable t)
    {
      //  Ah, internal!
      throw new HandlerException(core, t);
    }
  }
//  ---------------------------------------------------------------------------
  /**
    *  Touches one entry, or all entries when no entry id is given
    *  @param  core  The core handler context
    *
    *  @throws HandlerException
    */
  protected Response          performSet(OAuth2HandlerContext core)
    throws HandlerException
  {
    try
    {
      EntriesData entries = null;
      
      // Any read failure other than HandlerException is wrapped below, so a subclass failing to
      // read still ends as a HandlerException.
      entries = readEntries(core);
      
      // The entry id comes from the thread's request parameters, not from core; an empty or
      // missing value means "touch every entry".
      String entryId = OSPRequestContext.getThreadLocal().getParameter("entry_id");

      if  (!StringUtil.isDefined(entryId))
      {
        //  We are just updating all
        if (0 != entries.getEntries().touchEntries())
        {
          // We actually had entries to update so write them back
          OAuth2Handler.writeTokenRevocationEntries(core.getService(),
            entries.getSession(), entries.getTargetPrincipal(),
            entries.getEntries());
        }
      }
      else
      {
        // An unknown id raises OSPNotFoundException and nothing is written back.
        if  (!entries.getEntries().touchEntry(entryId))
        {
          //  Not found.
          throw new OSPNotFoundException("Revocation target "+entryId+" not found.");
        }
  
        // The single-entry path always writes back, unlike the touch-all path, which skips the
        // write when zero entries changed.
        OAuth2Handler.writeTokenRevocationEntries(core.getService(),
          entries.getSession(), entries.getTargetPrincipal(),
          entries.getEntries());
      }
          
      return(new SuccessResponse());
    }
    catch (HandlerException he)
    {
      // Handler Exceptions are fine, re-throw them for default handling
      throw he;
    }
    catch (CoreRequestException hre)
    {
      throw new HandlerException(core, hre);
    }
    catch (Throwable t)
    {
      //  Ah, internal!
      throw new HandlerException(core, t);
    }
  }
//  ---------------------------------------------------------------------------
  /**
    *  Deletes an entry
    *  @param  core  The core handler context
    *
    *  @throws HandlerException
    */
  protected Response        performDelete(OAuth2HandlerContext core)
    throws HandlerException
  {
    // Read before the try so the catch blocks can audit even when readEntries fails; entries then
    // stays null and the audit uses the "Delete a token" description.
    String entryId = OSPRequestContext.getThreadLocal().getParameter("entry_id");
    EntriesData entries = null;
    try
    {
      entries = readEntries(core);

      if  (!StringUtil.isDefined(entryId))
      {
        //  We are just kicking the whole bucket
        OAuth2Handler.writeTokenRevocationEntries(core.getService(),
          entries.getSession(), entries.getTargetPrincipal(),
          new UTSOAuthTokenRevocationEntries());
        //  Audit
        auditRefreshTokenDeletion(core, entries, entries.getEntries().getEntries(), null);
      }
      else
      {
        //  Try to remove the entry
        UTSOAuthTokenRevocationEntry removed  = entries.getEntries().removeEntry(entryId);

        // Nothing is written back when the id is unknown; the not-found exception is rethrown by
        // the catch blocks below without an audit.
        if (null == removed)
        {
          //  It was not found so call not founds
          throw new OSPNotFoundException("Revocation target "+entryId+" not found.");
        }

        OAuth2Handler.writeTokenRevocationEntries(core.getService(),
          entries.getSession(), entries.getTargetPrincipal(),
          entries.getEntries());
        //  Audit
        auditRefreshTokenDeletion(core, entries, removed, null);
      }

      return(new SuccessResponse());
    }
    catch (HandlerException he)
    {
      // Handler Exceptions are fine, re-throw them for default handling
      throw he;
    }
    catch (CoreRequestException hre)
    {
      // A failure is audited with an empty list; the audit loop then emits a single failure event.
      auditRefreshTokenDeletion(core, entries, Collections.<UTSOAuthTokenRevocationEntry>emptyList(), hre);
      throw new HandlerException(core, hre);
    }
    catch (Throwable t)
    {
      auditRefreshTokenDeletion(core, entries, Collections.<UTSOAuthTokenRevocationEntry>emptyList(), t);
      //  Ah, internal!
      throw new HandlerException(core, t);
    }
  }
//  ---------------------------------------------------------------------------------------------
  /**
    *  Audits the deletion of one or more refresh tokens/entries
    *  @param  core    The request context
    *  @param  data    The entries data read for the user, or null if reading failed
    *  @param  removed The entry which was removed
    *  @param  outcome The actual outcome (will be null if things were fine)
    */
  protected void auditRefreshTokenDeletion(OAuth2RequestContext core,
    EntriesData                                     data,
    UTSOAuthTokenRevocationEntry                    removed,
    Throwable                                       outcome)
  {
    //  Just wrap around our local call.
    auditRefreshTokenDeletion(core, data, Collections.singleton(removed), outcome);
  }
//  ---------------------------------------------------------------------------------------------
  /**
    *  Audits the deletion of one or more refresh tokens/entries
    *  @param  core    The request context
    *  @param  data    The entries data read for the user, or null if reading failed
    *  @param  removed The entries which were removed
    *  @param  outcome The actual outcome (will be null if things were fine)
    */
  protected void auditRefreshTokenDeletion(OAuth2RequestContext core,
    EntriesData                                     data,
    Collection<? extends UTSOAuthTokenRevocationEntry>  removed,
    Throwable                                       outcome)
  {
    //  We first see if we care about data
    if  ( (core.getService().getLogging().isAuditableInfo(XdasTaxonomy.XDAS_AE_TERMINATE_SESSION))
        ||(core.getService().getLogging().isLoggableInfo()))
    {
      // data is null only when readEntries failed, so every principal field then goes to the audit
      // as null.
      final String  initiatorName = (null != data)  ? (data.getActingPrincipal().getUserName()) : (null);
      final String  initiatorId   = (null != data)  ? (data.getActingPrincipal().getUserIdentifier()) : (null);
      final String  targetName    = (null != data)  ? (data.getTargetPrincipal().getUserName()) : (null);
      final String  targetId      = (null != data)  ? (data.getTargetPrincipal().getUserIdentifier()) : (null);
      //  Now our event description
      final String  eventDesc;
      // Self versus administrator is decided by reference equality, which holds when the
      // single-principal EntriesData constructor was used.
      if  (null == data)
      {
        //  The entries could not be read
        eventDesc = "Delete a token";
      }
      else if (data.getActingPrincipal() == data.getTargetPrincipal())
      {
        //  Self delete
        if  (removed.size() == 1)
        {
          eventDesc = "Self delete a token";
        }
        else
        {
          eventDesc = "Self delete all tokens";
        }
      }
      else
      {
        //  Administrator
        if  (removed.size() == 1)
        {
          eventDesc = "Administrator delete one of a user's tokens";
        }
        else
        {
          eventDesc = "Administrator delete all of a user's tokens";
        }
      }

      // One event is emitted for each removed entry, so deleting all N entries gives N identical
      // events; an empty collection gives none, or a single event when an outcome failure is given.
      for (int lcv =0; lcv < Math.max(removed.size(), (null != outcome) ? 1 : 0); lcv++)
      {
        // Now build our event and ship it
        AuditEvent event =
          core.getService().getLogging().buildAuthenticationAudit(
            XdasTaxonomy.XDAS_AE_TERMINATE_SESSION,
            Level.INFO);
        event.eventLogData(REVOKE_TOKEN_NAME)
            .eventDescription(eventDesc)
            .initiatorName(initiatorName)
            .initiatorId(initiatorId)
            .targetName(targetName)
            .targetId(targetId)
            .xdasOutcome((null != outcome)
              ? (XdasOutcome.XDAS_OUT_FAILURE)
              : (XdasOutcome.XDAS_OUT_SUCCESS));
            
        event.put(FrameworkFields.OSP_FIELD_SERVICEID, core.getService().getId());
        // The browser from the thread's request context is dereferenced without a null check.
        Browser     browser     = OSPRequestContext.getThreadLocal().getBrowser();
        event.setInitiatorAssertion("UserAgentType", browser.getBrowserType().toString());
        event.setInitiatorAssertion("UserAgentOperatingSystem",
          browser.getOperatingSystemType().toString());
        event.setInitiatorAssertion("UserAgentMajorVersion", ""+browser.getBrowserMajorVersion());
        event.setInitiatorAssertion("UserAgentMinorVersion", ""+browser.getBrowserMinorVersion());
        if  (null != core.getSession())
        {
          event.put(SessionFields.OIDP_FIELD_SESSIONID, core.getSession().getImmutableId());
        }
        // The audit and the log are checked separately, so an event goes to whichever outputs are
        // enabled, or to both.
        if (core.getService().getLogging().isAuditableInfo(XdasTaxonomy.XDAS_AE_TERMINATE_SESSION))
        {
          core.getService().getLogging().audit(event);
        }
        if (core.getService().getLogging().isLoggableInfo())
        {
          core.getService().getLogging().log(event);
        }
      }
    }
  }
}
