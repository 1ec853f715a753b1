/*
 * Forms the base for request handlers chosen by the authentication service. Each handler has an
 * id, a command number looked up from the URL schema manager by that id and the second path
 * element, and a session the caller sets before processRequest. Subclasses implement
 * processRequest and report whether they fully handled the request. handleError stores a failure
 * as an NIDPError on the session and sends the top-level display back to the app page with
 * first=false.
 */
package internal.osp.oidp.service.servlets.handler;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.net.HTTPInterface;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.framework.handler.HasRequiredAuthorization;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.message.NIDPError;
import internal.osp.oidp.service.servlets.urlschema.NIDPServletURLSchemaManager;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.servlet.http.HttpServletRequest;

import java.util.logging.Level;

import org.w3c.dom.Element;

public abstract class BaseHandler extends AuthenticationRequestHandler implements HasId, HasRequiredAuthorization
{
    private final String m_ID;
    /**
     * Fixed at construction from the request's second path element, so one handler instance serves
     * a single URL command.
     */
    private final int m_Command;
    /**
     * Set by AuthenticationServiceRequestHandler through setSession before processRequest;
     * handleError and getSession read it.
     */
    private NIDPSession m_Session;


    public BaseHandler(String id, NIDPAuthenticationService nidp)
    {
        super(nidp);

        m_ID = id;
        // resolve the command from the URL
        m_Command = NIDPServletURLSchemaManager.getInstance().getUrlCommand(m_ID,
            OSPRequestContext.getThreadLocal().getNthPathElement(1));
    }


    @Override
    public String getId()
    {
        return m_ID;
    }


    protected int getCommand()
    {
        return m_Command;
    }


    protected void setSession(NIDPSession session)
    {
        m_Session = session;
    }


    /**
     * Return true when the request is fully handled. AuthenticationServiceRequestHandler then
     * commits and stops, while false on the protocol path makes it fall back to a non-protocol
     * handler.
     */
    public abstract boolean processRequest() throws Exception;


    protected void handleError(LocalizableMessage message, String logMessage)
    {
        handleError(new CoreException(message, logMessage));
    }


    protected void handleError(CoreException exception)
    {
        // Only handle the exception if there is no error set in the session.
        NIDPError error = null;
        // An NIDPError already on the session is kept, so the first error wins and later ones are
        // neither logged nor stored.
        if (m_Session.getMessage() instanceof NIDPError)
            error = (NIDPError) m_Session.getMessage();

        if (error == null)
        {
            if (getService().getLogging().isLoggableInfo())
            {
                LogEntry ole = getService().getLogging().buildConfigurationLog(exception, Level.INFO);
                // Logged only when the entry carries event log data, with correlation ids joined
                // by commas.
                if (null != ole.getEventLogData() && 0 != ole.getEventLogData().length())
                {
                    ole.setCorrelationId(StringUtil.toSingleString(exception.getCorrelationIds(null), ", "));

                    getService().getLogging().log(ole);
                }
            }

            m_Session.setMessage(new NIDPError(getService(), exception));
        }

        // Sends the top-level display to the app URL with first=false, whether or not a new error
        // was stored.
        UriConstructor url = getAppUrl("app");
        url.setQueryItem("first", new String[]
        {
            "false"
        });
        UIResponder.topDisplay(url.toString());
    }


    public NIDPSession resolveSession(HttpServletRequest request) throws Exception
    {
        // Default implementations return null for handlers that do not override them.
        return null;
    }


    public HTTPInterface getRealServer(Element idseRequest) throws Exception
    {
        return null;
    }


    public NIDPSession getSession()
    {
        return m_Session;
    }


    @Override
    public StringBuilder buildString(StringBuilder lmb, int indent)
    {
        // Adds the id and command one indent level below the parent's output.
        lmb = super.buildString(lmb, indent);
        StringUtil.toString(lmb, "Id", getId(), indent + 1);
        StringUtil.toString(lmb, "Command", getCommand(), indent + 1);

        return lmb;
    }
}
