package internal.osp.oidp.service.saml2.instance;

import internal.atlaslite.jcce.browser.Browser;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.ConfigXmlCollection;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.exception.OSPNotFoundException;
import internal.osp.framework.logging.FrameworkFields;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.logging.SessionFields;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.saml2.profile.SAML2SSOProfile;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.usertrust.UTSBaseFactory;
import internal.osp.oidp.service.source.usertrust.UTSConstants;
import internal.osp.oidp.service.source.usertrust.UTSSAMLPersistentId;
import internal.osp.oidp.service.source.usertrust.UTSSAMLPersistentIds;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Handles a user's persistent identifiers.
 * 
 * <p>
 * <table border="2" rules="all" cellpadding="4">
 * <tr>
 * <th align="left">GET</th>
 * <td>read persistent identifiers</td>
 * </tr>
 * <tr>
 * <th align="left">DELETE</th>
 * <td>delete one of the persistent identifiers, or all of the persistent identifiers</td>
 * </tr>
 * </table>
 * 
 */
abstract class PersistentIdBase
  extends InstanceDataHandlerBase
  {
  /**
   * Returns the {@link UserPersistentIds XML persistent identifiers}.
   * 
   * @param service authentication service
   * @param session current session
   * @return persistent identifier data
   * @throws CoreRequestException on error
   */
  @Override
  protected Response performGet(NIDPAuthenticationService service,NIDPSession session) throws CoreRequestException
    {
    // Any non-request error is wrapped so callers only ever see CoreRequestException; request
    // exceptions pass through unwrapped.
    try
      {
      return readPersistentIds(service,session);
      }
    catch (CoreRequestException e)
      {
      throw e;
      }
    catch (Throwable t)
      {
      throw new CoreRequestException(t);
      }
    }

  /**
   * Deletes the persistent identifiers for this user.
   * 
   * <ul>
   * <li>If the provider name is not defined, deletes all of the persistent identifiers
   * <li>If the provider name is defined, deleted only the one persistent identifier for the
   * specified provider.
   * </ul>
   * 
   * @param service authentication service
   * @param session current session
   * @return success response
   * @throws CoreRequestException on error
   */
  @Override
  protected Response performDelete(NIDPAuthenticationService service,NIDPSession session) throws CoreRequestException
    {
    // An absent or undefined provider_id means delete every identifier for the user.
    String providerName = OSPRequestContext.getThreadLocal().getParameter("provider_id");
    PersistentIdData data = null;
    
    // data stays null if the read fails, and the failure audit then records no principals and the
    // generic description.
    try
      {
      // We need to make sure we can find everything before we start modifying anything
      data = readPersistentIds(service,session);
  
      // If no provider name supplied, deletes all of that user's persistent Ids.
      if (!StringUtil.isDefined(providerName))
        {
        // Overwrites the stored set with an empty collection; the audit below still uses the ids
        // read before the write, so each removed id is audited.
        SAML2SSOProfile.writeUserPersistentIds(service,session,data.getTargetPrincipal(),new UTSSAMLPersistentIds());

        // A user who has no stored identifiers has none to audit.
        auditPersistentIdDeletion(service,session,data,(null == data.getPersistentIds()) ? Collections.<UTSSAMLPersistentId>emptyList() : data.getPersistentIds().getValues(),null);
        }
      // Otherwise, delete just the one.
      else
        {
        // Removes the entry from the in-memory set only; nothing is persisted until the write
        // below succeeds.
        UTSSAMLPersistentId persistentId = (null == data.getPersistentIds()) ? null : data.getPersistentIds().removePersistentId(providerName);
  
        // Bogus identifier supplied - fail
        if (persistentId == null)
          throw new OSPNotFoundException("No persistent identifier found for provider " + providerName + ".");

        // Writes back the whole remaining set, not just the removal, so any other change to the
        // in-memory set would be persisted as well.
        SAML2SSOProfile.writeUserPersistentIds(service,session,data.getTargetPrincipal(),data.getPersistentIds());

        auditPersistentIdDeletion(service,session,data,persistentId,null);
        }
  
      return new SuccessResponse();
      }
    catch (CoreRequestException e)
      {
      // A single null entry makes the audit loop run once, so a failed delete produces one
      // failure audit or log entry.
      auditPersistentIdDeletion(service,session,data,(UTSSAMLPersistentId)null,e);
      throw e;
      }
    catch (Throwable t)
      {
      auditPersistentIdDeletion(service,session,data,(UTSSAMLPersistentId)null,t);
      throw new CoreRequestException(t);
      }
    }
  
  /**
   * Returns the {@link UserPersistentIds persistent identifiers}.
   * 
   * @param service authentication service
   * @param session current session
   * @return persistent identifier data
   * @throws CoreRequestException on error
   */
  protected abstract PersistentIdData readPersistentIds(NIDPAuthenticationService service,NIDPSession session) throws CoreRequestException;
  
  /**
   * Audit persistent identifier deletion.
   * 
   * @param service authentication service
   * @param session current session
   * @param data persistent identifier data
   * @param persistentId persistent identifier
   * @param throwable error if any
   */
  protected void auditPersistentIdDeletion(NIDPAuthenticationService service,NIDPSession session,PersistentIdData data,UTSSAMLPersistentId persistentId,Throwable throwable)
    {
    // A null persistentId still yields a one-element set, giving one event with the single-id
    // description.
    auditPersistentIdDeletion(service,session,data,Collections.singleton(persistentId),throwable);
    }
  
  /**
   * Audit persistent identifier deletion.
   * 
   * @param service authentication service
   * @param session current session
   * @param data persistent identifier data
   * @param persistentIds persistent identifiers
   * @param throwable error if any
   */
  protected void auditPersistentIdDeletion(NIDPAuthenticationService service,NIDPSession session,PersistentIdData data,Collection<? extends UTSSAMLPersistentId> persistentIds,Throwable throwable)
    {
    // Skips all event building when neither audit nor info logging is enabled.
    if (!service.getLogging().isAuditableInfo(XdasTaxonomy.XDAS_AE_DELETE_DATA_ITEM) && !service.getLogging().isLoggableInfo())
      return;
    
    AuditEvent auditEvent = null;
    String initiatorName = data!=null ? data.getActingPrincipal().getUserName() : null;
    String initiatorId   = data!=null ? data.getActingPrincipal().getUserIdentifier() : null;
    String targetName    = data!=null ? data.getTargetPrincipal().getUserName() : null;
    String targetId      = data!=null ? data.getTargetPrincipal().getUserIdentifier() : null;
    // Self versus administrator is decided by reference identity of the two principals, not by
    // comparing user ids. A size of 1 picks the single-id wording, so deleting all ids of a user
    // who has exactly one is described as deleting one.
    String description   = data == null ? "Delete a persistent identifier"
                                        : data.getActingPrincipal() == data.getTargetPrincipal() ? (persistentIds.size()==1 ? "Self delete a persistent identifier" : "Self delete all persistent identifiers")
                                                                                                 : (persistentIds.size()==1 ? "Administrator delete one of a user's persistent identifiers" : "Administrator delete all of a user's persistent identifiers");
    
    // One event is emitted per deleted id, but no event carries the id or provider itself, so
    // three deleted ids give three identical events apart from any timestamps.
    for(int index=0;index<persistentIds.size();index++)
      {
      auditEvent = service.getLogging().buildAuthenticationAudit(XdasTaxonomy.XDAS_AE_DELETE_DATA_ITEM,Level.INFO);
      
      auditEvent.eventLogData("SAMLPersistentIdentifiers")
                .eventDescription(description)
                .initiatorName(initiatorName)
                .initiatorId(initiatorId)
                .targetName(targetName)
                .targetId(targetId)
                .xdasOutcome(throwable!=null ? XdasOutcome.XDAS_OUT_FAILURE : XdasOutcome.XDAS_OUT_SUCCESS);
      
      auditEvent.put(FrameworkFields.OSP_FIELD_SERVICEID,service.getId());
      
      // Assumes a request context with a browser is bound to the current thread.
      Browser browser = OSPRequestContext.getThreadLocal().getBrowser();
      
      auditEvent.setInitiatorAssertion("UserAgentType",browser.getBrowserType().toString());
      auditEvent.setInitiatorAssertion("UserAgentOperatingSystem",browser.getOperatingSystemType().toString());
      auditEvent.setInitiatorAssertion("UserAgentMajorVersion",""+browser.getBrowserMajorVersion());
      auditEvent.setInitiatorAssertion("UserAgentMinorVersion",""+browser.getBrowserMinorVersion());
      
      if (session != null)
        auditEvent.put(SessionFields.OIDP_FIELD_SESSIONID,session.getImmutableId());
      
      // Audit and log are checked separately, so one event may go to either, both, or neither
      // destination.
      if (service.getLogging().isAuditableInfo(XdasTaxonomy.XDAS_AE_DELETE_DATA_ITEM))
        service.getLogging().audit(auditEvent);
  
      if (service.getLogging().isLoggableInfo())
        service.getLogging().log(auditEvent);
      }
    }
  
  /**
   * Data for a user's persistent identifiers.
   */
  protected class PersistentIdData
    extends Response
    {
    /**
     * The values are read from the store once at construction; later store changes are not
     * reflected here.
     */
    private final UTSSAMLPersistentIds m_persistentIds;
    /**
     * Built from m_persistentIds at construction, so removing an id from m_persistentIds
     * afterwards does not change the external data.
     */
    private final UserPersistentIds m_externalData;
    private final NIDPSession m_session;
    private final NIDPPrincipal m_actingPrincipal;
    private final NIDPPrincipal m_targetPrincipal;
    
    /**
     * Constructs persistent identifier data.
     * 
     * @param session current session
     * @param principal target principal
     */
    PersistentIdData(NIDPAuthenticationService service,NIDPSession session,NIDPPrincipal principal) throws CoreRequestException
      {
      // The same principal acts and is targeted, which the audit treats as a self operation.
      this(service,session,principal,principal);
      }
    
    /**
     * Constructs persistent identifier data.
     * 
     * @param actingPrincipal acting principal
     * @param targetPrincipal target principal
     */
    PersistentIdData(NIDPAuthenticationService service,NIDPSession session,NIDPPrincipal actingPrincipal,NIDPPrincipal targetPrincipal) throws CoreRequestException
      {
      m_session = session;
      m_actingPrincipal = actingPrincipal;
      m_targetPrincipal = targetPrincipal;
      
      try
        {
        // Read through the target principal, whose session may differ from the caller's session.
        m_persistentIds = SAML2SSOProfile.readUserPersistentIds(service,m_session,getTargetPrincipal());
        }
      catch (CoreExceptionWithOutcome exception)
        {
        // Store read failures surface as CoreRequestException to match the callers' throws clause.
        throw new CoreRequestException(exception);
        }
      
      // Must follow the read because it copies the ids just loaded.
      m_externalData = new UserPersistentIds(getTargetPrincipal(),getPersistentIds());
      }
    
    /**
     * Returns the user's persistent identifiers formatted for external use.
     * 
     * @return external data
     */
    public UserPersistentIds getExternalData()
      {
      return m_externalData;
      }
    
    /**
     * Returns the user's persistent identifiers.
     * 
     * @return persistent identifiers
     */
    public UTSSAMLPersistentIds getPersistentIds()
      {
      return m_persistentIds;
      }
    
    /**
     * Returns the current session.
     * 
     * @return session
     */
    public NIDPSession getSession()
      {
      return m_session;
      }
    
    /**
     * Returns the acting principal.
     * 
     * @return principal
     */
    public NIDPPrincipal getActingPrincipal()
      {
      return m_actingPrincipal;
      }
    
    /**
     * Returns the target principal.
     * 
     * @return principal
     */
    public NIDPPrincipal getTargetPrincipal()
      {
      return m_targetPrincipal;
      }
    
    /**
     * Returns response status code.
     * 
     * @return Response status code
     */
    @Override
    public int getHttpStatus()
      {
      // Always 200; errors are raised as exceptions rather than returned as a response.
      return 200;
      }
    
    /**
     * Converts to JSON.
     * 
     * @param json write JSON
     * @throws IOException on error
     */
    @Override
    public void toJson(JSONHandler json) throws IOException
      {
      getExternalData().toJson(json);
      }
    
    /**
     * Converts to XML.
     * 
     * @param xml write XML
     * @throws XMLStreamException on error
     */
    @Override
    public void toXml(XMLStreamWriter xml) throws XMLStreamException
      {
      try
        {
        // A null argument to append is passed through to the XML base class unchanged.
        XMLUtil.toXml(xml,getExternalData().append(null));
        }
      catch (XmlTransformException e)
        {
        // XML transform failures are rethrown as stream exceptions to fit the toXml signature.
        throw new XMLStreamException(e);
        }
      }
    }
  
  /**
   * List of persistent identifiers. The element looks like this.
   * 
   * <pre>
   * {@code
   *  <SAML2UserPersistentIds userId="user-0001">
   *   <PersistentId providerId="https://sp.example/metadata">persistent-id-value</PersistentId>
   *  </SAML2UserPersistentIds>
   * }
   * </pre>
   */
  protected static class UserPersistentIds
    extends ConfigXmlCollection<UserPersistentId>
    {
    private static final String TAG_NAME    = "SAML2UserPersistentIds";
    private static final String ATTR_USER_ID = "userId";
    private static final String FIELD_PERSISTENT_IDS = "persistentIds";
    
    /**
     * Used to rebuild an instance from a SAML2UserPersistentIds element.
     */
    private static final UTSBaseFactory<UserPersistentIds> FACTORY = new UTSBaseFactory<UserPersistentIds>(TAG_NAME)
      {
      @Override
      public UserPersistentIds newInstance(Element element)
        {
        return new UserPersistentIds(element);
        }
      };
    
    private final String m_userId;
    
    /**
     * Returns the factory.
     * 
     * @return factory
     */
    public static XMLBaseFactory<UserPersistentIds> getFactory()
      {
      return FACTORY;
      }
    
    /**
     * Constructs a collection of persistent identifiers.
     * 
     * @param principal user principal
     * @param persistentIds persistent identifiers
     */
    public UserPersistentIds(NIDPPrincipal principal,UTSSAMLPersistentIds persistentIds)
      {
      super(TAG_NAME,UTSConstants.UTS_NS);
      
      // Uses the principal's unique identifier, not the user identifier shown in audits.
      m_userId = principal.getUniqueIdentifier();

      // A null id set produces an empty collection rather than an error.
      if (persistentIds != null)
        {
        for(UTSSAMLPersistentId persistentId : persistentIds.getValues())
          addValue(new UserPersistentId(persistentId));
        }
      }
    
    /**
     * Constructs a collection of persistent identifiers.
     * 
     * @param ids item to copy
     */
    public UserPersistentIds(UserPersistentIds ids)
      {
      super(ids);
      
      m_userId = ids.getUserId();
      }

    /**
     * Constructs a collection of persistent identifiers from an element.
     * 
     * @param element element
     */
    private UserPersistentIds(Element element)
      {
      super(element);
      
      // Read from the un-namespaced userId attribute, matching createElement below.
      m_userId = XMLUtil.getAttributeNS(element,Namespace.NULL,ATTR_USER_ID);
      }

    /**
     * Returns the user identifier.
     * 
     * @return principal identifier
     */
    public String getUserId()
      {
      return m_userId;
      }
    
    /**
     * Returns the item factory.
     * 
     * @return item factory
     */
    @Override
    protected XMLBaseFactory<UserPersistentId> getItemFactory()
      {
      return UserPersistentId.getFactory();
      }
    
    /**
     * Returns the JSON array name.
     * 
     * @return array name
     */
    @Override 
    protected String getJsonCollectionName()
      {
      return FIELD_PERSISTENT_IDS;
      }
    
    /**
     * Create data using JSON.
     * 
     * @param json json output object
     */
    @Override
    protected void createJson(JSONHandler json) throws IOException
      {
      // The user id is written before the persistentIds array.
      json.name(ATTR_USER_ID).stringValue(getUserId());
      
      super.createJson(json);
      }
    
    /**
     * Create data using an XML element.
     * 
     * @param document document
     * @return appended element
     */
    @Override
    public Element createElement(Document document)
      {
      Element element = super.createElement(document);
      
      // The attribute is set after the base element is built so it sits on the collection element.
      XMLUtil.setAttributeNS(element,Namespace.NULL,ATTR_USER_ID,getUserId());
      
      return element;
      }
    
    /**
     * Builds data as a string.
     * 
     * @param builder string builder
     * @param indent indentation level
     * @return string builder
     */
    @Override
    public StringBuilder buildString(StringBuilder builder,int indent)
      {
      StringBuilder sb = super.buildString(builder,indent);
      
      StringUtil.toString(sb,"User",getUserId(),indent+1);
      
      return sb;
      }
    }
  
  /**
   * Persistent identifier
   */
  protected static class UserPersistentId
    extends XMLBase
    {
    private static final String TAG_NAME             = "PersistentId";
    private static final String ATTR_PROVIDER_ID     = "providerId";
    private static final String FIELD_PERSISTENT_ID  = "persistentId";
    
    /**
     * Used to rebuild an instance from a PersistentId element.
     */
    private static final UTSBaseFactory<UserPersistentId> FACTORY = new UTSBaseFactory<UserPersistentId>(TAG_NAME)
      {
      @Override
      public UserPersistentId newInstance(Element element)
        {
        return new UserPersistentId(element);
        }
      };
    
    private final UTSSAMLPersistentId m_persistentId;
    
    /**
     * Returns the factory.
     * 
     * @return factory
     */
    public static XMLBaseFactory<UserPersistentId> getFactory()
      {
      return FACTORY;
      }
    
    /**
     * Creates a user persistent identifier
     * 
     * @param persistentId persistent identifier
     */
    public UserPersistentId(UTSSAMLPersistentId persistentId)
      {
      super(TAG_NAME,UTSConstants.UTS_NS);
      
      m_persistentId = persistentId;
      }
    
    /**
     * Creates a user persistent identifier from another item.
     * 
     * @param item item to copy
     */
    public UserPersistentId(UserPersistentId item)
      {
      super(item);
      
      m_persistentId = item.getPersistentId();
      }

    /**
     * Returns the persistent identifier.
     * 
     * @return persistent identifier
     */
    public UTSSAMLPersistentId getPersistentId()
      {
      return m_persistentId;
      }

    /**
     * Constructs a persistent identifier from an element.
     * 
     * @param element element
     */
    private UserPersistentId(Element element)
      {
      super(element);
      
      // The provider comes from the attribute and the id value from the element text, the reverse
      // of createElement.
      String  providerId = XMLUtil.getAttributeNS(element,Namespace.NULL,ATTR_PROVIDER_ID);
      String  persistentId = XMLUtil.getText(element);
      
      m_persistentId = new UTSSAMLPersistentId(providerId,persistentId);
      }

    /**
     * Create data using JSON.
     * 
     * @param json json output object
     */
    @Override
    protected void createJson(JSONHandler json) throws IOException
      {
      json.name(ATTR_PROVIDER_ID).stringValue(getPersistentId().getProviderId());
      json.name(FIELD_PERSISTENT_ID).stringValue(getPersistentId().getId());
      }
    
    /**
     * Create data using an XML element.
     * 
     * @param document document
     * @return appended element
     */
    @Override
    public Element createElement(Document document)
      {
      Element element = super.createElement(document);
      
      // The provider is stored as an attribute and the id as element text, as in the class
      // example.
      XMLUtil.setAttributeNS(element,Namespace.NULL,ATTR_PROVIDER_ID,getPersistentId().getProviderId());
      XMLUtil.setText(element,getPersistentId().getId());
      
      return element;
      }
    
    /**
     * Builds data as a string.
     * 
     * @param builder string builder
     * @param indent indentation level
     * @return string builder
     */
    @Override
    public StringBuilder buildString(StringBuilder builder,int indent)
      {
      StringBuilder sb = super.buildString(builder,indent);
      
      StringUtil.toString(sb,"Provider",getPersistentId().getProviderId(),indent+1);
      StringUtil.toString(sb,"Persistent identifier",getPersistentId().getId(),indent+1);
      
      return sb;
      }
    }
  }
