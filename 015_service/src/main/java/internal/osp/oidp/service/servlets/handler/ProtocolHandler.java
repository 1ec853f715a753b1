/*
 * Provides the base for protocol-specific handlers, typed by a protocol descriptor and its
 * configuration class. It keeps the MeProvider given at construction and looks up its own
 * descriptor from the service by handler id. handleMetadata writes a metadata document as an XML
 * response, or returns it when no response is bound. commonBeginProcessRequest passes the
 * descriptor's referrer policy to the UI responder through the request context.
 */
package internal.osp.oidp.service.servlets.handler;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlSerializationConfig;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.oidp.configuration.protocol.CFGProtocol;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.ProtocolDescriptor;
import internal.osp.oidp.service.protocol.provider.MeProvider;

import java.util.logging.Level;

import org.w3c.dom.Document;

public abstract class ProtocolHandler<P extends ProtocolDescriptor<C>, C extends CFGProtocol> extends SOAPHandler
{
    /**
     * Shared default serialization settings used for every metadata response.
     */
    private static final XmlSerializationConfig METADATA_SERIALIZATION_CONFIG = new XmlSerializationConfig();
    private final MeProvider m_Me;


    protected ProtocolHandler(NIDPAuthenticationService nidp, MeProvider me, String id)
    {
        super(id, nidp);
        m_Me = me;
    }


    protected MeProvider getMeProvider()
    {
        return m_Me;
    }


    @SuppressWarnings("unchecked")
    protected P getMeDescriptor()
    {
        // The handler id serves as the descriptor key; the unchecked cast assumes the registered
        // descriptor is of type P.
        return (P) getService().getDescriptor(getId());
    }


    protected Document handleMetadata(Document metadata) throws Exception
    {
        try
        {
            // With no metadata, a bound response gets 204 No Content, and null is returned either
            // way.
            if (metadata == null)
            {
                if (getResponse() != null)
                    getResponse().setStatus(204);

                return (null);
            }

            // Logging work, including pretty-printing the document at verbose level, is skipped
            // unless FINER is enabled.
            if (getService().getLogging().isLoggableFiner())
            {
                try (LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
                {
                    StringUtil.messageTerse(lmb, "Servicing metadata request", 0);
                    if (lmb.isLoggableVerbose())
                    {
                        StringUtil.labelVerbose(lmb, "Metadata (formatted)", 1);
                        XMLUtil.appendPrettyString(lmb, metadata, 2, null);
                    }
                }
            }

            // Without a response the document is returned to the caller; with one it is written
            // out and null is returned.
            if (getResponse() == null)
                return (metadata);

            UIResponder.xmlResponse(metadata, METADATA_SERIALIZATION_CONFIG);

            return (null);
        }
        catch (Exception e)
        {
            // Any failure, including one while writing the response, is rethrown as a
            // WARNING-level CoreException that keeps the cause.
            throw new CoreException(new LoggableMessage("Exception getting metadata: " + e.toString(),
                Level.WARNING),
                e);
        }
    }


    /**
     * Some initialization done prior to processing a
     * request.
     */

    protected void commonBeginProcessRequest()
    {
        // set common response attributes
        OSPRequestContext context = OSPRequestContext.getThreadLocal();
        // The policy is stored under UIResponder.referrer-policy only when the descriptor sets one
        // and a request context exists.
        if (getMeDescriptor().isReferrerPolicySet() && context != null)
        {
            context.putServiceObject("UIResponder.referrer-policy", getMeDescriptor().getReferrerPolicy());
        }
    }
}
