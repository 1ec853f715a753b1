package internal.osp.framework;

import internal.atlaslite.jcce.interfaces.base.HasToText;
import internal.atlaslite.jcce.interfaces.base.HasToXmlStream;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONSerializer;
import internal.atlaslite.jcce.net.ContentWriter;
import internal.atlaslite.jcce.net.HasHttpStatus;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlSerializationConfig;
import internal.osp.servlet.ServletException;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;

/**
 * The response of the current request, built up by the handlers (through
 * the static methods, which act on the responder of the thread's request
 * context) and written by {@link #commit()} when the handler is done: a
 * body of some media type, a JSP page, a redirect or an empty response,
 * with status and headers.
 */
public class UIResponder {
    /**
     * Adjusts a request attribute before it is given to a JSP page.
     */
    public interface PageAttrHandler {
        /**
         * Returns the value to give the page for an attribute.
         *
         * @param request request
         * @param key     attribute name
         * @param value   value from the page to show
         * @return value for the page
         */
        Object handleRequestAttr(HttpServletRequest request, String key, Object value);
    }

    /**
     * Directory of the JSP pages.
     */
    private static final String JSP_DIR = "/jsp/";
    /**
     * Directory of the images.
     */
    private static final String IMAGES_DIR = "/images/";
    /**
     * The header map is case-sensitive, so only a header set under exactly this name replaces the
     * default content type.
     */
    private static final String CONTENT_TYPE = "Content-Type";

    private final OSPRequestContext m_context;
    private final boolean m_debug;
    /**
     * Insertion-ordered. Setting a name again replaces its value. Headers are not reset by
     * clear(), so they apply to whatever response is finally written.
     */
    private final Map<String, String> m_headers = new LinkedHashMap<>();
    private final Map<String, PageAttrHandler> m_attrHandlers = new LinkedHashMap<>();
    /**
     * Every setter assigns the status after calling clear() or setBytes(), because clear() resets
     * it when a redirect was pending.
     */
    private int m_status = 200;
    private MediaType m_mediaType;
    private byte[] m_body;
    private PageToShow m_page;
    /**
     * Path inside the web application that is forwarded to without a JSP, used for images.
     */
    private String m_forward;
    private String m_redirect;

    /**
     * Constructor.
     *
     * @param context request context the response is for
     * @param debug   whether debugging is on (error details are shown)
     */
    public UIResponder(OSPRequestContext context, boolean debug) {
        m_context = context;
        m_debug = debug;
    }

    /**
     * Returns the responder of the current thread's request, creating it if
     * needed.
     *
     * @return responder
     */
    private static UIResponder current() {
        return OSPRequestContext.getThreadLocal().getUIResponder();
    }

    /* Instance settings */

    private void clear() {
        // A redirect's status does not carry over to what replaces it (a page after a redirect).
        if (m_redirect != null) {
            m_status = 200;
        }
        // Headers and page attribute handlers survive. Only one of body, page, forward or redirect
        // is set at a time.
        m_body = null;
        m_page = null;
        m_forward = null;
        m_redirect = null;
        m_mediaType = null;
    }

    public void setResponse(int status, String text) {
        setText(text, status);
    }

    public void setText(String text, int status) {
        // A null text gives an empty body, written with Content-Length 0, not a response without a
        // body.
        setBytes(text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8), MediaType.TEXT_PLAIN);
        m_status = status;
    }

    public void setBytes(byte[] bytes, MediaType mediaType) {
        clear();
        m_body = bytes;
        m_mediaType = mediaType;
    }

    public void setJSON(HasToJson content, int status) {
        setBytes(toJsonBytes(content), MediaType.APPLICATION_JSON);
        m_status = status;
    }

    public void setHeader(String name, String value) {
        m_headers.put(name, value);
    }

    public void setPageToShow(PageToShow page) {
        clear();
        m_page = page;
    }

    public void setPageToShow(String jsp) {
        setPageToShow(new PageToShow(jsp));
    }

    /**
     * Returns where the response redirects to.
     *
     * @return redirect target, or <code>null</code>
     */
    public String getRedirectTarget() {
        return m_redirect;
    }

    /**
     * Registers the handler of a request attribute given to the JSP page.
     *
     * @param key     attribute name
     * @param handler handler
     */
    public void registerPageAttrHandler(String key, PageAttrHandler handler) {
        m_attrHandlers.put(key, handler);
    }

    public boolean isDebug() {
        return m_debug;
    }

    /**
     * Writes the response.
     *
     * @throws IOException if writing fails
     */
    public void commit() throws IOException {
        HttpServletResponse response = m_context.getResponse();
        // Nothing is written when there is no servlet response or it has already been committed.
        if (response == null || response.isCommitted()) {
            return;
        }
        // Headers go out before the status and body, and apply to redirects, pages and bodies
        // alike.
        for (Map.Entry<String, String> header : m_headers.entrySet()) {
            response.setHeader(header.getKey(), header.getValue());
        }
        HttpServletRequest request = m_context.getRequest();
        // A redirect takes precedence over a page or forward, which takes precedence over a body.
        if (m_redirect != null) {
            response.setStatus(m_status);
            // Set after the custom headers, so it overrides any Location given through setHeader.
            response.setHeader("Location", m_redirect);
        } else if (m_page != null || m_forward != null) {
            String path = m_forward;
            if (m_page != null) {
                for (Map.Entry<String, Object> attribute : m_page.getAttributes().entrySet()) {
                    Object value = attribute.getValue();
                    // Handlers are looked up by attribute name. Attributes without a handler go to
                    // the page unchanged.
                    PageAttrHandler handler = m_attrHandlers.get(attribute.getKey());
                    if (handler != null) {
                        value = handler.handleRequestAttr(request, attribute.getKey(), value);
                    }
                    request.setAttribute(attribute.getKey(), value);
                }
                // Set after the page's attributes, so it overwrites any attribute of the same
                // name.
                request.setAttribute(PageToShow.POST_FIELDS_ATTR, m_page.getPostFields());
                // For example, page "login" is shown from "/jsp/login.jsp".
                path = JSP_DIR + m_page.getJspPage() + ".jsp";
            }
            response.setStatus(m_status);
            try {
                // The ServletException is wrapped so that commit() throws only IOException.
                request.getRequestDispatcher(path).forward(request, response);
            } catch (ServletException e) {
                throw new IOException("Error showing " + path, e);
            }
        } else {
            response.setStatus(m_status);
            // Responses without a body, such as noContentResponse() and okResponse(), send only
            // status and headers.
            if (m_body != null) {
                // An explicit Content-Type header wins, as in jsonpResponse(). Otherwise the media
                // type gets charset=UTF-8, the encoding of the text bodies built here.
                if (!m_headers.containsKey(CONTENT_TYPE)) {
                    response.setContentType(m_mediaType.toContentType() + "; charset=UTF-8");
                }
                // The length is that of the encoded bytes, not of the original text.
                response.setContentLength(m_body.length);
                response.getOutputStream().write(m_body);
            }
        }
    }

    /* Serialization */

    private static byte[] toJsonBytes(HasToJson content) {
        try {
            StringWriter writer = new StringWriter();
            // The serializer writes to a StringWriter, so the IOException is only declared; it is
            // turned into an unchecked exception.
            content.toJson(new JSONSerializer(writer));
            writer.flush();
            return writer.toString().getBytes(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Error writing JSON", e);
        }
    }

    private static byte[] toXmlBytes(HasToXmlStream content) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The writer's encoding and the declared document encoding must both be UTF-8 so the
            // declaration matches the bytes.
            XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
            writer.writeStartDocument("UTF-8", "1.0");
            content.toXml(writer);
            writer.writeEndDocument();
            writer.close();
            return out.toByteArray();
        } catch (XMLStreamException e) {
            throw new IllegalStateException("Error writing XML", e);
        }
    }

    /**
     * Chooses the media type for content: the first type accepted by the
     * request that the content can be written as, or else one it can.
     */
    private static MediaType chooseType(Object content) {
        // The request's accepted types are tried in their order. For example, "application/xml,
        // application/json" with content that supports both gives XML.
        for (MediaType accepted : OSPRequestContext.getThreadLocal().getAcceptTypes()) {
            if (accepted.getType() == MediaType.Type.JSON && content instanceof HasToJson) {
                return MediaType.APPLICATION_JSON;
            }
            if (accepted.getType() == MediaType.Type.XML && content instanceof HasToXmlStream) {
                return MediaType.APPLICATION_XML;
            }
            if (accepted.getType() == MediaType.Type.TEXT && content instanceof HasToText) {
                return MediaType.TEXT_PLAIN;
            }
        }
        // If no accepted type fits, JSON is preferred, then XML, then plain text.
        if (content instanceof HasToJson) {
            return MediaType.APPLICATION_JSON;
        }
        return content instanceof HasToXmlStream ? MediaType.APPLICATION_XML : MediaType.TEXT_PLAIN;
    }

    private static byte[] toBytes(Object content, MediaType mediaType) {
        // When the content cannot be written in the requested type, it falls back to text under
        // that same media type.
        if (mediaType.getType() == MediaType.Type.JSON && content instanceof HasToJson) {
            return toJsonBytes((HasToJson) content);
        }
        if (mediaType.getType() == MediaType.Type.XML && content instanceof HasToXmlStream) {
            return toXmlBytes((HasToXmlStream) content);
        }
        // Content without a text form uses String.valueOf, so null content becomes the body
        // "null".
        String text = content instanceof HasToText ? ((HasToText) content).toText() : String.valueOf(content);
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /* Responses */

    /**
     * Responds with content written in a media type.
     *
     * @param content   content (written as JSON, XML or text)
     * @param status    HTTP status
     * @param mediaType media type
     */
    public static void response(Object content, int status, MediaType mediaType) {
        UIResponder responder = current();
        responder.setBytes(toBytes(content, mediaType), mediaType);
        // The status must follow setBytes(), which may reset it.
        responder.m_status = status;
    }

    /**
     * Responds with content in the media type the request prefers.
     *
     * @param content content
     * @param status  HTTP status
     */
    public static void response(Object content, int status) {
        response(content, status, chooseType(content));
    }

    /**
     * Responds with content written in a media type, with the content's own
     * status when it has one.
     *
     * @param content   content
     * @param mediaType media type
     */
    public static void response(Object content, MediaType mediaType) {
        // Content carrying its own HTTP status uses it; anything else gets 200.
        response(content, content instanceof HasHttpStatus ? ((HasHttpStatus) content).getHttpStatus() : 200,
                mediaType);
    }

    /**
     * Responds with content in the media type the request prefers, with the
     * content's own status when it has one.
     *
     * @param content content
     */
    public static void response(Object content) {
        response(content, content instanceof HasHttpStatus ? ((HasHttpStatus) content).getHttpStatus() : 200);
    }

    /**
     * Responds with what a content writer writes.
     *
     * @param writer content writer
     */
    public static void response(ContentWriter writer) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The content is written completely to memory before the responder changes, so a
            // failing writer leaves the previous response in place.
            writer.writeContent(out);
            UIResponder responder = current();
            responder.setBytes(out.toByteArray(), writer.getMediaType());
            responder.m_status = 200;
        } catch (IOException e) {
            throw new IllegalStateException("Error writing response content", e);
        }
    }

    public static void errorResponse(String message, int status) {
        UIResponder responder = current();
        // A null message gives an empty text body with the given status.
        responder.setText(message == null ? "" : message, status);
    }

    public static void redirectResponse(int status, String location) {
        UIResponder responder = current();
        // Clear first, because clear() resets the status when a redirect is pending, which would
        // override the new status.
        responder.clear();
        responder.m_status = status;
        responder.m_redirect = location;
    }

    public static void redirectResponse(int status, UriConstructor location) {
        redirectResponse(status, location.toString());
    }

    /**
     * Responds with a page.
     *
     * @param jsp page name
     * @return the request's responder
     */
    public static UIResponder jspResponse(String jsp) {
        UIResponder responder = current();
        responder.setPageToShow(jsp);
        // The responder is returned so the caller can register page attribute handlers before it
        // is committed.
        return responder;
    }

    /**
     * Responds with a page.
     *
     * @param page page and its attributes
     * @return the request's responder
     */
    public static UIResponder jspResponse(PageToShow page) {
        UIResponder responder = current();
        responder.setPageToShow(page);
        return responder;
    }

    /**
     * Writes a responder's response now, rather than when the request's
     * handler is done (the request then has no pending responder).
     *
     * @param responder responder
     * @throws UncheckedIOException if writing fails
     */
    public static void commit(UIResponder responder) {
        // The request context's own pending responder is committed through the context, so the
        // context no longer holds it afterwards.
        if (responder.m_context.getUIResponder() == responder) {
            responder.m_context.commitUIResponder();
            return;
        }
        try {
            // Any other responder is written directly, with the IOException made unchecked.
            responder.commit();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void noContentResponse() {
        UIResponder responder = current();
        responder.clear();
        // The body is cleared, so a 204 is sent with headers only.
        responder.m_status = 204;
    }

    public static void okResponse() {
        UIResponder responder = current();
        responder.clear();
        responder.m_status = 200;
    }

    public static void jsonResponse(HasToJson content) {
        jsonResponse(content, content instanceof HasHttpStatus ? ((HasHttpStatus) content).getHttpStatus() : 200);
    }

    public static void jsonResponse(HasToJson content, int status) {
        current().setJSON(content, status);
    }

    public static void jsonResponse(String json, int status) {
        UIResponder responder = current();
        responder.setBytes(json.getBytes(StandardCharsets.UTF_8), MediaType.APPLICATION_JSON);
        responder.m_status = status;
    }

    /**
     * Responds with JSON wrapped in a call of a JavaScript function.
     *
     * @param callback function name
     * @param content  content
     */
    public static void jsonpResponse(String callback, HasToJson content) {
        String json = new String(toJsonBytes(content), StandardCharsets.UTF_8);
        UIResponder responder = current();
        // For example, callback "cb" and JSON {"a":1} give the body cb({"a":1});.
        responder.setBytes((callback + '(' + json + ");").getBytes(StandardCharsets.UTF_8), MediaType.TEXT_PLAIN);
        // This header overrides TEXT_PLAIN in commit(). It stays set for the rest of the request,
        // because clear() keeps headers.
        responder.setHeader(CONTENT_TYPE, "application/javascript; charset=UTF-8");
        responder.m_status = 200;
    }

    public static void xmlResponse(HasToXmlStream content) {
        xmlResponse(content, content instanceof HasHttpStatus ? ((HasHttpStatus) content).getHttpStatus() : 200);
    }

    public static void xmlResponse(HasToXmlStream content, int status) {
        UIResponder responder = current();
        responder.setBytes(toXmlBytes(content), MediaType.APPLICATION_XML);
        responder.m_status = status;
    }

    public static void xmlResponse(String xml) {
        xmlResponse(xml, MediaType.APPLICATION_XML);
    }

    public static void xmlResponse(String xml, MediaType mediaType) {
        UIResponder responder = current();
        responder.setBytes(xml.getBytes(StandardCharsets.UTF_8), mediaType);
        responder.m_status = 200;
    }

    /**
     * Responds with an XML document.
     *
     * @param document document
     * @param config   serialization settings
     */
    public static void xmlResponse(Document document, XmlSerializationConfig config) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            XMLUtil.toStream(document, out, config);
            UIResponder responder = current();
            responder.setBytes(out.toByteArray(), MediaType.APPLICATION_XML);
            responder.m_status = 200;
        } catch (XmlTransformException e) {
            throw new IllegalStateException("Error writing XML", e);
        }
    }

    public static void textResponse(String text) {
        current().setText(text, 200);
    }

    public static void htmlResponse(String html) {
        htmlResponse(html, 200);
    }

    public static void htmlResponse(String html, int status) {
        UIResponder responder = current();
        responder.setBytes(html.getBytes(StandardCharsets.UTF_8), MediaType.TEXT_HTML);
        responder.m_status = status;
    }

    public static void byteResponse(byte[] bytes, MediaType mediaType) {
        UIResponder responder = current();
        responder.setBytes(bytes, mediaType);
        responder.m_status = 200;
    }

    /**
     * Responds with a page that loads a URL in the top window (leaving any
     * frame the request came from).
     *
     * @param url URL
     */
    public static void topDisplay(String url) {
        // Backslashes are escaped first so that those added for quotes are not doubled. A quote
        // could end the script string, and "<" becomes \x3c so the URL cannot close the script
        // element. For example, a'b becomes a\'b.
        String escaped = url.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c");
        htmlResponse("<html><head><script type=\"text/javascript\">window.top.location.href='" + escaped
                + "';</script></head><body></body></html>");
    }

    /**
     * Responds with an image of the web application.
     *
     * @param fileName image file name
     */
    public static void imageFileResponse(String fileName) {
        UIResponder responder = current();
        responder.clear();
        responder.m_status = 200;
        responder.m_forward = IMAGES_DIR + fileName;
    }

    /**
     * Returns the URL path of an image of the web application.
     *
     * @param fileName image file name
     * @return path
     */
    public static String getImageHref(String fileName) {
        // For example, a context path "/app" and "logo.png" give "/app/images/logo.png".
        return OSPContext.getOSPContext().getWebAppContextPathString() + IMAGES_DIR + fileName;
    }

    public static void setResponseHeader(String name, String value) {
        current().setHeader(name, value);
    }
}
