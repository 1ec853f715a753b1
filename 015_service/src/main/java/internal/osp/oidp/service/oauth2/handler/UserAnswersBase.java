/*
 * Serves a handler endpoint that reads and deletes one user's stored OAuth consent answers,
 * meaning the granted and denied numeric scope ids kept per client. Subclasses supply readAnswers,
 * which builds an AnswersData: it loads the stored UTSOAuthUserAnswers for a target principal and
 * wraps them in a UserAnswers view whose scope ids are resolved to scope definitions for JSON or
 * XML output. performGet returns that object as the response. performDelete edits the same stored
 * object, writes it back through OAuth2Handler.writeUserAnswers and then calls
 * auditUserAnswerDeletion. AnswerScope, UserAnswer and UserAnswers form the output tree: a user's
 * collection of answers, each holding lists of granted and denied scopes.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.browser.Browser;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.ConfigIdBase;
import internal.atlaslite.jcce.xml.w3c.ConfigXmlCollection;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.exception.OSPNotFoundException;
import internal.osp.framework.logging.FrameworkFields;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.protocol.oauth2.HasScopeDefinition;
import internal.osp.oidp.service.logging.SessionFields;
import internal.osp.oidp.service.oauth2.OAuth2Protocol;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.usertrust.UTSBaseFactory;
import internal.osp.oidp.service.source.usertrust.UTSConstants;
import internal.osp.oidp.service.source.usertrust.UTSOAuthUserAnswer;
import internal.osp.oidp.service.source.usertrust.UTSOAuthUserAnswers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.logging.Level;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

abstract class UserAnswersBase
    extends InstanceDataHandlerBase
{
    /**
     * Used both as the log-data name of every deletion audit event and as the XML tag of
     * UserAnswers, so both carry the same label.
     */
    private final static String USER_ANSWERS_NAME = "OAuthUserAnswers";

    /**
     * Scope checking is turned off here because in performDelete the request scope is not a
     * permission to check. It lists the scope names to strip from one client's entry.
     */
    @Override
    boolean requiresScopeValidation(
        OAuth2RequestContext inCallerContext
            )
    {
        return false;

    }   /*  requiresScopeValidation()   */

    /**
     * No single application is tied to these requests, because the answers span every client the
     * user has answered. The application for each client is looked up per entry instead, in
     * performDelete and in the UserAnswer constructor.
     */
    @Override
    CFGOAuth2Application getApplication(
        OAuth2RequestContext    inCallerContext
            )
        throws HandlerException
    {
        return null;

    }   /*  getApplication()    */

    /**
     * Subclasses choose whose answers are read (session, acting and target principal) and return
     * them already loaded. Both performGet and performDelete begin with this call, so any failure
     * to find the user surfaces from here.
     */
    protected abstract AnswersData readAnswers(
        OAuth2HandlerContext    inCallerContext
            )
        throws HandlerException;

    /**
     * The AnswersData itself is the response, so its toJson or toXml renders the answers. A
     * HandlerException passes through unchanged and every other throwable is wrapped, so callers
     * only ever see HandlerException.
     */
    protected Response performGet(
        OAuth2HandlerContext    inCallerContext
            )
        throws HandlerException
    {
        try
        {
            return readAnswers(inCallerContext);

        }
        catch (HandlerException hx)
        {
            throw hx;
        }
        catch (Throwable tt)
        {
            throw new HandlerException(inCallerContext, tt);

        }
    }   /*  performGet()    */

    protected Response performDelete(
        OAuth2HandlerContext inCallerContext
            )
        throws HandlerException
    {
        // The "client_id" parameter wins and "entry_id" is only read when it is undefined. If
        // neither is defined the request deletes every answer of the user rather than failing.
        OSPRequestContext       lvThreadContext = OSPRequestContext.getThreadLocal();
        String                  lvDeleteEntryId =
                lvThreadContext.getParameter("client_id");

        if (!StringUtil.isDefined(lvDeleteEntryId))
            lvDeleteEntryId = lvThreadContext.getParameter("entry_id");

        // An empty scope selects removal of the whole entry. A non-empty scope removes only those
        // scopes' ids from the entry and keeps the rest.
        Collection  lvScope = inCallerContext.getScope();

        // Declared outside the try so the catch blocks can audit with it. It stays null when
        // readAnswers throws, and the audit then uses a generic description with no principal
        // names or ids.
        AnswersData lvData = null;

        try
        {
            lvData = readAnswers(inCallerContext);

            if (!StringUtil.isDefined(lvDeleteEntryId))
            {
                // A new empty answers object replaces everything stored for the target principal.
                // lvData still holds the answers read before, so the audit that follows emits one
                // event per former answer, and none at all if the user had no answers.
                OAuth2Handler.writeUserAnswers(
                        inCallerContext.getService(),
                        lvData.getSession(),
                        lvData.getTargetPrincipal(),
                        new UTSOAuthUserAnswers());

                auditUserAnswerDeletion(
                        inCallerContext,
                        lvData,
                        lvData.getAnswers().getAnswers(),
                        null);

            }
            else
            {
                if (CollectionUtil.isEmpty(lvScope))
                {
                    /*
                     * Ditch this application entirely
                     */

                    UTSOAuthUserAnswer  lvRootAnswer =
                            lvData.getAnswers().removeAnswer(lvDeleteEntryId);

                    // removeAnswer gives null when the client has no entry. The exception is
                    // caught below, audited as a failure and rethrown wrapped in a
                    // HandlerException, and nothing is written.
                    if (null == lvRootAnswer)
                    {
                        throw new OSPNotFoundException(
                                "No answers found for client "
                                + lvDeleteEntryId);
                    }

                    // The answers object with that one entry removed is written back whole, so the
                    // other clients' entries are stored again unchanged.
                    OAuth2Handler.writeUserAnswers(
                            inCallerContext.getService(),
                            lvData.getSession(),
                            lvData.getTargetPrincipal(),
                            lvData.getAnswers());

                    auditUserAnswerDeletion(
                            inCallerContext,
                            lvData,
                            lvRootAnswer,
                            null);
                }
                else
                {
                    /*
                     * Remove whatever components might remain
                     */

                    UTSOAuthUserAnswer  lvRootAnswer =
                            lvData.getAnswers().getAnswer(lvDeleteEntryId);

                    // getAnswer leaves the entry in place, since it may survive with some ids
                    // left. The null check gives the same not-found outcome as the branch above.
                    if (null == lvRootAnswer)
                    {
                        throw new OSPNotFoundException(
                                "No answers found for client "
                                + lvDeleteEntryId);
                    }

                    // The client's configured application is needed to translate the scope names
                    // in the request into the numeric ids stored in the entry.
                    CFGOAuth2Application    lvScopedApplication =
                            ((OAuth2Protocol) inCallerContext.getService()
                                    .getDescriptor("oauth2"))
                                        .getCommonApplication(lvRootAnswer.getClientId());

                    // Without the application no scope name can be mapped, so the request fails.
                    // That failure is audited through the CoreRequestException catch.
                    if (null == lvScopedApplication)
                    {
                        throw new CoreRequestException(
                                "No answers for specified client '"
                                + lvRootAnswer.getClientId()
                                + "' found");
                    }

                    // An entry with neither granted nor denied ids is left alone, and the request
                    // still succeeds without writing or auditing anything.
                    if (!CollectionUtil.isEmpty(lvRootAnswer.getGrantedIds())
                        || !CollectionUtil.isEmpty(lvRootAnswer.getDeniedIds()))
                    {
                        // Copies are edited so the entry's own lists stay untouched until a change
                        // is confirmed. The size comparison below depends on the originals still
                        // holding their old contents.
                        Collection<Integer> lvRevisedGranted = new ArrayList(lvRootAnswer.getGrantedIds());
                        Collection<Integer> lvRevisedDenied = new ArrayList(lvRootAnswer.getDeniedIds());

                        // Names that have no enabled scope definition in the application are
                        // skipped silently. They neither fail the request nor remove anything.
                        for (String lvDelete : (Collection<String>) lvScope)
                        {
                            HasScopeDefinition lvEnabled =
                                    lvScopedApplication.getEnabledScopeDefinition(lvDelete);

                            if (null != lvEnabled)
                            {
                                // The lists are typed as Collection, so remove(Object) is used. It
                                // removes the id by value and only its first occurrence, from
                                // whichever list holds it. Example: granted [3,5], denied [7] and
                                // one name mapping to 5 give granted [3], denied [7].
                                lvRevisedGranted.remove(lvEnabled.getNId());
                                lvRevisedDenied.remove(lvEnabled.getNId());
                            }
                        }

                        boolean lvDirty = false;

                        // When every id is gone the entry itself is dropped. Example: granted [5],
                        // denied [] and a name mapping to 5 leave both lists empty, so
                        // removeAnswer runs instead of storing an empty entry.
                        if (CollectionUtil.isEmpty(lvRevisedGranted)
                            && CollectionUtil.isEmpty(lvRevisedDenied))
                        {
                            /*
                             * Ditch the rule entirely
                             */

                            lvData.getAnswers().removeAnswer(lvDeleteEntryId);

                            lvDirty = true;
                        }
                        else if (   (lvRevisedGranted.size() != lvRootAnswer.getGrantedIds().size())
                                    || (lvRevisedDenied.size() != lvRootAnswer.getDeniedIds().size())   )
                        {
                            // A size change means at least one id was removed, and the revised
                            // copies replace the entry's lists. Example: granted [3,5] becomes
                            // [3], sizes 1 against 2, so the entry is updated and marked dirty.
                            lvRootAnswer.setGrantedIds(lvRevisedGranted);
                            lvRootAnswer.setDeniedIds(lvRevisedDenied);

                            lvDirty = true;
                        }

                        // No requested scope matched an id in the entry, so the request is
                        // reported as not found and nothing is written or audited as a success.
                        if (!lvDirty)
                        {
                            throw new OSPNotFoundException(
                                    "No answers found for client "
                                    + lvDeleteEntryId
                                    + " for any specified scope.");
                        }

                        // The whole answers object is written back, carrying the edited or removed
                        // entry along with the untouched ones.
                        OAuth2Handler.writeUserAnswers(
                                inCallerContext.getService(),
                                lvData.getSession(),
                                lvData.getTargetPrincipal(),
                                lvData.getAnswers());

                        // Audits the entry after its edit (or removal), so one event is emitted
                        // with the single-answer description.
                        auditUserAnswerDeletion(
                                inCallerContext,
                                lvData,
                                lvRootAnswer,
                                null);
                    }
                }
            }

            return new SuccessResponse();

        }
        catch (HandlerException hx)
        {
            // A HandlerException, including one thrown by readAnswers, is rethrown without any
            // deletion audit.
            throw hx;
        }
        catch (CoreRequestException cex)
        {
            // The empty list together with a non-null failure makes the audit loop emit exactly
            // one failure event. lvData may still be null here.
            auditUserAnswerDeletion(
                    inCallerContext,
                    lvData,
                    Collections.<UTSOAuthUserAnswer>emptyList(),
                    cex);

            throw new HandlerException(
                    inCallerContext,
                    cex);
        }
        catch (Throwable tt)
        {
            auditUserAnswerDeletion(
                    inCallerContext,
                    lvData,
                    Collections.<UTSOAuthUserAnswer>emptyList(),
                    tt);

            throw new HandlerException(inCallerContext, tt);
        }
    }   /*  performDelete()     */

    /**
     * Wraps the single answer in a one-element collection, which selects the one-answer
     * descriptions in the general overload.
     */
    protected void auditUserAnswerDeletion(
        OAuth2RequestContext            inCallerContext,
        AnswersData                     inData,
        UTSOAuthUserAnswer              inAnswer,
        Throwable                       inFail
            )
    {
        auditUserAnswerDeletion(
                inCallerContext,
                inData,
                Collections.singleton(inAnswer),
                inFail);
    }   /*  auditUserAnswerDeletion()   */

    protected void auditUserAnswerDeletion(
        OAuth2RequestContext            inCallerContext,
        AnswersData                     inData,
        Collection<? extends UTSOAuthUserAnswer>    inAnswer,
        Throwable                       inFail
            )
    {
        // Nothing is built unless auditing of delete-data events or info logging is enabled. Each
        // event is then sent separately to whichever of the two is on.
        if (    inCallerContext.getService().getLogging().isAuditableInfo(XdasTaxonomy.XDAS_AE_DELETE_DATA_ITEM)
                || inCallerContext.getService().getLogging().isLoggableInfo()   )
        {
            // With no AnswersData all four initiator and target fields stay null.
            String              lvInitiatorDisplayName =
                    (null != inData) ? inData.getActingPrincipal().getUserName() : null;
            String              lvInitiatorId =
                    (null != inData) ? inData.getActingPrincipal().getUserIdentifier() : null;
            String              lvTargetDisplayName =
                    (null != inData) ? inData.getTargetPrincipal().getUserName() : null;
            String              lvTargetId =
                    (null != inData) ? inData.getTargetPrincipal().getUserIdentifier() : null;

            /*
             * Hand-wavy description area:
             */

            String      lvDescription;

            // With no data the description cannot tell self from administrator, so a neutral one
            // is used.
            if (null == inData)
            {
                lvDescription = "Delete a user answer";
            }
            else
            {
                // This is a reference comparison, so two distinct principal objects for the same
                // user count as an administrator deletion. The three-argument AnswersData
                // constructor passes one object twice, which yields the self descriptions.
                if (inData.getActingPrincipal() == inData.getTargetPrincipal())
                {
                    // Exactly one answer reads as a single deletion, and any other count reads as
                    // "all". Example: a failed delete with data present passes an empty list, size
                    // 0, so it is described as "Self delete all user answers".
                    if (inAnswer.size() == 1)
                        lvDescription = "Self delete a user answer";
                    else
                        lvDescription = "Self delete all user answers";

                }
                else
                {
                    if (inAnswer.size() == 1)
                        lvDescription = "Administrator delete one of a user's answers";
                    else
                        lvDescription = "Administrator delete all of a user's answers";
                }
            }

            // One event is emitted per answer, and a failure audit with an empty list emits a
            // single event.
            for (int ii = 0; ii < inAnswer.size() || (ii == 0 && null != inFail); ii++)
            {
                // Every iteration builds an identical event. None of the answer's own content goes
                // into it, so the answers affect only how many events are emitted.
                AuditEvent  lvAudit =
                        inCallerContext.getService().getLogging().buildAuthenticationAudit(
                                XdasTaxonomy.XDAS_AE_DELETE_DATA_ITEM,
                                Level.INFO);

                lvAudit.eventLogData(USER_ANSWERS_NAME)
                        .eventDescription(lvDescription)
                        .initiatorName(lvInitiatorDisplayName)
                        .initiatorId(lvInitiatorId)
                        .targetName(lvTargetDisplayName)
                        .targetId(lvTargetId)
                        .xdasOutcome((null != inFail)
                                    ? XdasOutcome.XDAS_OUT_FAILURE
                                    : XdasOutcome.XDAS_OUT_SUCCESS);

                lvAudit.put(
                        FrameworkFields.OSP_FIELD_SERVICEID,
                        inCallerContext.getService().getId());

                // The browser comes from the current thread's request context and is used without
                // checks. This method therefore expects to run on a request thread where that
                // context and its browser are set.
                Browser lvBrowser = OSPRequestContext.getThreadLocal().getBrowser();
                lvAudit.setInitiatorAssertion("UserAgentType",
                        lvBrowser.getBrowserType().toString());
                lvAudit.setInitiatorAssertion("UserAgentOperatingSystem",
                        lvBrowser.getOperatingSystemType().toString());
                lvAudit.setInitiatorAssertion("UserAgentMajorVersion",
                        "" + lvBrowser.getBrowserMajorVersion());
                lvAudit.setInitiatorAssertion("UserAgentMinorVersion",
                        "" + lvBrowser.getBrowserMinorVersion());

                // The session id is added only when the caller context has a session; otherwise
                // the field is simply absent.
                if (null != inCallerContext.getSession())
                {
                    lvAudit.put(
                            SessionFields.OIDP_FIELD_SESSIONID,
                            inCallerContext.getSession().getImmutableId());
                }

                // Audit and log are checked separately. The same event can go to either one or to
                // both, matching the combined check at the top.
                if (inCallerContext.getService().getLogging().isAuditableInfo(XdasTaxonomy.XDAS_AE_DELETE_DATA_ITEM))
                    inCallerContext.getService().getLogging().audit(lvAudit);
                if (inCallerContext.getService().getLogging().isLoggableInfo())
                    inCallerContext.getService().getLogging().log(lvAudit);
            }
        }
    }   /*  auditUserAnswerDeletion()   */

    /**
     * Response whose body is one user's answers. Its constructors read the stored answers at once,
     * so creating one performs the store read that readAnswers implementations rely on.
     */
    protected class AnswersData
        extends Response
    {
        /**
         * The stored object that performDelete edits in place and writes back.
         */
        private final UTSOAuthUserAnswers   m_answers;
        private final NIDPSession           m_session;
        private final NIDPPrincipal         m_actingPrincipal;
        private final NIDPPrincipal         m_targetPrincipal;
        /**
         * Built once from m_answers at construction. Later edits to m_answers are not reflected in
         * it, because UserAnswer copies the resolved scopes when it is made.
         */
        private final UserAnswers           m_externalData;

        /**
         * Self access: the same principal object acts and is the target, which makes the audit
         * describe a self deletion.
         */
        AnswersData(
            OAuth2RequestContext            inCallerContext,
            NIDPSession                     inSession,
            NIDPPrincipal                   inPrincipal
                )
        {
            this(inCallerContext, inSession, inPrincipal, inPrincipal);

        }   /*  AnswersData()   */

        AnswersData(
            OAuth2RequestContext            inCallerContext,
            NIDPSession                     inSession,
            NIDPPrincipal                   inActingPrincipal,
            NIDPPrincipal                   inTargetPrincipal
                )
        {
            super();

            m_session = inSession;
            m_actingPrincipal = inActingPrincipal;
            m_targetPrincipal = inTargetPrincipal;

            // Answers are read for the target principal, not the acting one, so an administrator
            // reads the user's answers.
            m_answers = OAuth2Handler.readUserAnswers(
                    inCallerContext.getService(),
                    inSession,
                    getTargetPrincipal());

            // Must follow the read, since the view is built from m_answers and the target's unique
            // identifier.
            m_externalData = new UserAnswers(
                    inCallerContext,
                    m_targetPrincipal,
                    m_answers);

        }   /*  AnswersData()   */

        public UTSOAuthUserAnswers getAnswers()
        {
            return (m_answers);

        }   /*  getAnswers()    */

        public NIDPSession getSession()
        {
            return (m_session);

        }   /*  getSession()    */

        public NIDPPrincipal getActingPrincipal()
        {
            return (m_actingPrincipal);

        }   /*  getActingPrincipal()    */

        public NIDPPrincipal getTargetPrincipal()
        {
            return (m_targetPrincipal);

        }   /*  getTargetPrincipal()    */

        public UserAnswers getExternalData()
        {
            return (m_externalData);

        }   /*  getExternalData()   */

        @Override
        public int getHttpStatus()
        {
            return (200);

        }   /*  getHttpStatus()     */

        /**
         * The JSON body is the resolved view, so scope ids that no longer resolve do not appear in
         * it.
         */
        @Override
        public void toJson(
            JSONHandler     inHandler
                )
            throws IOException
        {
            getExternalData().toJson(inHandler);

        }   /*  toJson()    */

        /**
         * XML transform errors are rethrown as XMLStreamException, so callers handle one exception
         * type for XML output.
         */
        public void toXml(
            XMLStreamWriter     inWriter
                )
            throws XMLStreamException
        {
            try
            {
                XMLUtil.toXml(
                        inWriter,
                        getExternalData().append(null));
            }
            catch (XmlTransformException xx)
            {
                throw new XMLStreamException(xx);
            }

        }   /*  toXml()     */

    }   /*  class AnswersData    */

    /**
     * One scope inside a user answer: its id is the scope name, carried with the mandatory and
     * owner-permission flags. Instances come from a configured scope definition or from a "Scope"
     * XML element through FACTORY.
     */
    protected static class AnswerScope
        extends ConfigIdBase
    {
        /*
         * Static content area:
         *
         * XML identifiers used:
         */

        private final static String     TAG_NAME = "Scope";

        private final static String     ATTR_MANDATORY = "mandatory";
        private final static String     ATTR_REQUIRE_OWNER_PERMISSON = "requireOwnerPermission";
        private final static String     ATTR_NAME = "name";

        /**
         * Creates instances from XML elements through the private Element constructor.
         */
        private final static UTSBaseFactory<AnswerScope>     FACTORY =
                new UTSBaseFactory<AnswerScope>(TAG_NAME)
                {
                    public AnswerScope newInstance(Element inElement)
                    {
                        return new AnswerScope(inElement);
                    }
                };

        /*
         * Static methods area:
         */

        public static XMLBaseFactory<AnswerScope> getFactory()
        {
            return (FACTORY);

        }   /*  getFactory()    */

        /*
         * Instance content area:
         */

        private final boolean   m_mandatory;
        private final boolean   m_requireOwnerPermission;

        /**
         * The id is the scope's configured name, and the display name is localized when a resource
         * id is set.
         */
        public AnswerScope(
            OAuth2RequestContext    inCallerContext,
            HasScopeDefinition      inScopeDescriptor
                )
        {
            super(
                    inScopeDescriptor.getName(),
                    getDisplayName(inCallerContext, inScopeDescriptor),
                    TAG_NAME,
                    UTSConstants.UTS_NS);

            m_mandatory = inScopeDescriptor.isMandatory();
            m_requireOwnerPermission = inScopeDescriptor.isRequireOwnerPermission();
        }

        /**
         * Uses the request's locale when a request context exists on this thread, else the JVM
         * default. It falls back to the plain scope name when there is no resource id or the
         * lookup yields nothing defined. Example: a scope with no resource id shows its own name.
         */
        private static String getDisplayName(
            OAuth2RequestContext    inCallerContext,
            HasScopeDefinition      inScopeDescriptor
                )
        {
            String      lvResource = null;
            Locale      lvLocale = Locale.getDefault();
            OSPRequestContext   lvContext = OSPRequestContext.getThreadLocal();

            if (null != lvContext)
                lvLocale = lvContext.getLocale();

            if (StringUtil.isDefined(inScopeDescriptor.getNameResourceId()))
            {
                lvResource = ResourceManager.getInstance().getString(
                        inCallerContext.getService(),
                        inScopeDescriptor.getNameResourceId(),
                        lvLocale);
            }

            if (!StringUtil.isDefined(lvResource))
                lvResource = inScopeDescriptor.getName();

            return (lvResource);
        }

        /**
         * Missing "mandatory" or "requireOwnerPermission" attributes default to false.
         */
        private AnswerScope(
            Element         inElement
                )
        {
            super(inElement);

            m_mandatory = XMLUtil.getBooleanAttributeNS(
                    inElement,
                    Namespace.NULL,
                    ATTR_MANDATORY,
                    false);
            m_requireOwnerPermission = XMLUtil.getBooleanAttributeNS(
                    inElement,
                    Namespace.NULL,
                    ATTR_REQUIRE_OWNER_PERMISSON,
                    false);
        }   /*  AnswerScope()      */

        /**
         * Gives the base class "name" as the id attribute, in line with the id of a scope being
         * its name.
         */
        protected String getIdAttrSynonym()
        {
            return (ATTR_NAME);

        }   /*  getIdAttrSynonym()  */

        public boolean isMandatory()
        {
            return (m_mandatory);

        }   /*  isMandatory()   */

        public boolean isRequireOwnerPermission()
        {
            return (m_requireOwnerPermission);

        }   /*  isRequireOwnerPermission() */

        /**
         * Writes the two flags under the same attribute names the Element constructor reads, so
         * the flags survive a round trip through XML.
         */
        public Element createElement(Document inDocument)
        {
            Element lvElement = super.createElement(inDocument);

            XMLUtil.setAttributeNS(
                    lvElement,
                    Namespace.NULL,
                    ATTR_MANDATORY,
                    isMandatory());
            XMLUtil.setAttributeNS(
                    lvElement,
                    Namespace.NULL,
                    ATTR_REQUIRE_OWNER_PERMISSON,
                    isRequireOwnerPermission());

            return (lvElement);

        }   /*  createElement()     */

        /**
         * Adds the flags after the base fields, under the same names used as XML attributes.
         */
        @Override
        protected void createJson(
            JSONHandler     inHandler
                )
            throws IOException
        {
            super.createJson(inHandler);

            inHandler.name(ATTR_MANDATORY)
                    .booleanValue(isMandatory());
            inHandler.name(ATTR_REQUIRE_OWNER_PERMISSON)
                    .booleanValue(isRequireOwnerPermission());

        }   /*  createJson()    */

        /**
         * Flags are printed one indent level deeper than the base output.
         */
        @Override
        public StringBuilder buildString(
            StringBuilder   inBuffer,
            int             inIndent
                )
        {
            StringBuilder   lvBuffer = super.buildString(inBuffer, inIndent);

            StringUtil.toString(lvBuffer, "Mandatory", isMandatory(), inIndent + 1);
            StringUtil.toString(lvBuffer, "Requires owner permission", isRequireOwnerPermission(), inIndent + 1);

            return (lvBuffer);

        }   /*  buildString()   */

    }   /*  class AnswerScope   */

    /**
     * One client's answer as shown to callers: the client id plus granted and denied scopes
     * resolved from stored numeric ids.
     */
    protected static class UserAnswer
        extends XMLBase
        implements HasId
    {
        /**
         * Static content area:
         */

        /*
         * XML tags and attributes:
         */

        private final static String     TAG_NAME = "OAuthUserAnswer";

        private final static String     TAG_GRANTED_SCOPES = "grantedScopes";
        private final static String     TAG_DENIED_SCOPES = "deniedScopes";

        private final static UTSBaseFactory<UserAnswer>      FACTORY =
                new UTSBaseFactory<UserAnswer>(TAG_NAME)
                {
                    public UserAnswer newInstance(Element inElement)
                    {
                        return new UserAnswer(inElement);
                    }
                };

        /*
         * Static methods area:
         */

        public static XMLBaseFactory<UserAnswer> getFactory()
        {
            return (FACTORY);

        }   /*  getFactory()    */

        /*
         * Instance content area:
         */

        private final String    m_entryId;

        /**
         * Filled by the resolving constructor or by the add and set methods. They start empty, so
         * an answer with nothing resolved serializes only its client id.
         */
        private final Collection<AnswerScope>   m_grantedScopes = new ArrayList();
        private final Collection<AnswerScope>   m_deniedScopes = new ArrayList();

        /**
         * Ids with no enabled definition are dropped. If the client has no configured application
         * both lists stay empty, but the entry is still listed by its client id. Example: granted
         * [3,9] with 9 disabled shows only scope 3.
         */
        public UserAnswer(
            OAuth2RequestContext    inCallerContext,
            UTSOAuthUserAnswer      inAnswer
                )
        {
            super(TAG_NAME, UTSConstants.UTS_NS);

            m_entryId = inAnswer.getClientId();

            CFGOAuth2Application    lvScopedApplication =
                    ((OAuth2Protocol) inCallerContext.getService().getDescriptor("oauth2"))
                            .getCommonApplication(inAnswer.getClientId());

            if (lvScopedApplication != null)
            {
                for (Integer lvAllowId : inAnswer.getGrantedIds())
                {
                    HasScopeDefinition  lvAllowScope = lvScopedApplication.getEnabledScopeDefinitionByNId(lvAllowId);
                    if (lvAllowScope != null)
                        addGrantedScope(new AnswerScope(inCallerContext, lvAllowScope));
                }

                for (Integer lvDenyId : inAnswer.getDeniedIds())
                {
                    HasScopeDefinition  lvDenyScope = lvScopedApplication.getEnabledScopeDefinitionByNId(lvDenyId);
                    if (lvDenyScope != null)
                        addDeniedScope(new AnswerScope(inCallerContext, lvDenyScope));
                }
            }
        }

        /**
         * Reads only the "id" attribute; both scope lists start empty.
         */
        private UserAnswer(
            Element         inElement
                )
        {
            super(inElement);

            m_entryId = XMLUtil.getAttributeNS(inElement, Namespace.NULL, "id");

        }   /*  UserAnswer()   */

        public String getId()
        {
            return (m_entryId);

        }   /*  getId()     */

        /**
         * Callers get a read-only view of the granted scopes.
         */
        public Collection<? extends AnswerScope> getGrantedScopes()
        {
            return (Collections.unmodifiableCollection(m_grantedScopes));

        }   /*  getGrantedScopes()  */

        public void setGrantedScopes(Collection<? extends AnswerScope> inScopes)
        {
            CollectionUtil.copy(m_grantedScopes, inScopes);

        }   /*  setGrantedScopes()  */

        /**
         * A null scope is ignored, so the resolving constructor can pass results without checking
         * them.
         */
        public void addGrantedScope(AnswerScope inScope)
        {
            if (null != inScope)
                m_grantedScopes.add(inScope);

        }   /*  addGrantedScope()    */

        /**
         * Returns the backing list itself, so changes made by a caller alter this answer's denied
         * scopes.
         */
        public Collection<? extends AnswerScope> getDeniedScopes()
        {
            return (m_deniedScopes);

        }   /*  getDeniedScopes()   */

        public void setDeniedScopes(Collection<? extends AnswerScope> inScopes)
        {
            CollectionUtil.copy(m_deniedScopes, inScopes);

        }   /*  setDeniedScopes()   */

        public void addDeniedScope(AnswerScope inScope)
        {
            if (null != inScope)
                m_deniedScopes.add(inScope);

        }   /*  addDeniedScope()     */

        /**
         * Each scope list becomes a wrapper child element only when it is non-empty, so an answer
         * with no resolved scopes is a bare element carrying client_id.
         */
        @Override
        public Element createElement(Document inDocument)
        {
            Element lvElement = super.createElement(inDocument);

            XMLUtil.setAttributeNS(
                    lvElement,
                    Namespace.NULL,
                    "client_id",
                    getId());

            if (!CollectionUtil.isEmpty(getGrantedScopes()))
            {
                append(XMLUtil.appendChildNS(lvElement, getNamespace(), TAG_GRANTED_SCOPES),
                       getGrantedScopes());
            }

            if (!CollectionUtil.isEmpty(getDeniedScopes()))
            {
                append(XMLUtil.appendChildNS(lvElement, getNamespace(), TAG_DENIED_SCOPES),
                       getDeniedScopes());
            }

            return (lvElement);

        }   /*  createElement()     */

        /**
         * Mirrors the XML form: client_id always, and each scope array only when it has items.
         */
        @Override
        protected void createJson(
            JSONHandler     inHandler
                )
            throws IOException
        {
            super.createJson(inHandler);

            inHandler.name("client_id")
                    .stringValue(getId());

            if (!getGrantedScopes().isEmpty())
            {
                inHandler.name(TAG_GRANTED_SCOPES)
                        .startArray();

                for (AnswerScope lvScope : getGrantedScopes())
                    lvScope.toJson(inHandler);

                inHandler.endArray();
            }

            if (!getDeniedScopes().isEmpty())
            {
                inHandler.name(TAG_DENIED_SCOPES)
                        .startArray();

                for (AnswerScope lvScope : getDeniedScopes())
                    lvScope.toJson(inHandler);

                inHandler.endArray();
            }

        }   /*  createJson()    */

        @Override
        public StringBuilder buildString(
            StringBuilder   inBuffer,
            int                 inIndentation
                )
        {
            StringBuilder   lvBuffer = super.buildString(inBuffer, inIndentation);

            StringUtil.toString(lvBuffer,
                    "Entry identifier",
                    getId(),
                    inIndentation + 1);

            return (lvBuffer);

        }   /*  buildString()   */

    }   /*  class UserAnswer    */

    /**
     * One user's answers: one UserAnswer per stored entry, keyed to the target principal's unique
     * identifier.
     */
    protected static class UserAnswers
        extends ConfigXmlCollection<UserAnswer>
    {
        /**
         * Static content area:
         */

        /*
         * XML tags and attributes:
         */

        private final static String     TAG_NAME = USER_ANSWERS_NAME;

        private final static String     ATTR_USER_ID = "userId";

        /*
         * Instance content area:
         */

        private final String    m_userId;

        /**
         * Each stored entry is resolved against its client's application as it is added, so the
         * view reflects configuration at construction time.
         */
        public UserAnswers(
            OAuth2RequestContext    inCallerContext,
            NIDPPrincipal           inTargetPrincipal,
            UTSOAuthUserAnswers     inAnswers
                )
        {
            super(TAG_NAME, UTSConstants.UTS_NS);

            m_userId = inTargetPrincipal.getUniqueIdentifier();

            for (UTSOAuthUserAnswer lvAnswer : inAnswers.getAnswers())
            {
                addValue(new UserAnswer(
                        inCallerContext,
                        lvAnswer));
            }
        }   /*  UserAnswers()   */

        protected XMLBaseFactory<UserAnswer> getItemFactory()
        {
            return (UserAnswer.getFactory());

        }   /*  getItemFactory()    */

        public String getUserId()
        {
            return (m_userId);

        }   /*  getUserId()     */

        /**
         * The answer list appears under "answers" in JSON, while XML uses the OAuthUserAnswers
         * tag.
         */
        protected String getJsonCollectionName()
        {
            return ("answers");

        }   /*  getJsonCollectionName() */

        @Override
        public Element createElement(Document inDocument)
        {
            Element lvElement = super.createElement(inDocument);

            XMLUtil.setAttributeNS(lvElement, Namespace.NULL, ATTR_USER_ID,
                    getUserId());

            return (lvElement);

        }   /*  createElement()     */

        /**
         * The userId field is written before the base class's fields, so it comes first in the
         * JSON object.
         */
        @Override
        protected void createJson(
            JSONHandler     inHandler
                )
            throws IOException
        {
            inHandler.name("userId")
                    .stringValue(getUserId());

            super.createJson(inHandler);

        }   /*  createJson()    */

        /**
         * Adds the user identifier one indent level below the base collection's output.
         */
        @Override
        public StringBuilder buildString(
            StringBuilder   inBuffer,
            int                 inIndentation
                )
        {
            StringBuilder   lvBuffer = super.buildString(inBuffer, inIndentation);

            StringUtil.toString(lvBuffer, "User identifier", getUserId(), inIndentation + 1);

            return (lvBuffer);

        }   /*  buildString()   */

    }   /*  class UserAnswers   */

}   /*  abstract class UserAnswersBase   */
