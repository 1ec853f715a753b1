/*
 * Builds the reply to an administrative command and writes it as JSON, XML or plain text. The
 * shorter constructors feed the full one: with no content or with given content they give SUCCESS
 * and HTTP 200, and with a CoreRequestException they give FAILURE, the exception's HTTP status and
 * its message wrapped as content. Each writer emits the command and the status, then the content
 * in the writer's own format when the content supports it, otherwise its text form from
 * contentText. All fields are final and set once in the constructor.
 */
package internal.osp.framework;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.interfaces.base.HasToText;
import internal.atlaslite.jcce.interfaces.base.HasToXmlStream;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.HasToResponseTypes;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.net.HasHttpStatus;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * The response of an administrative command: the command, its outcome,
 * the HTTP status and optional content (written in the response's format
 * when it can be, otherwise as text).
 */
public class OSPResponse implements HasToResponseTypes, HasHttpStatus {
    /**
     * Outcome of a command.
     */
    public enum Status {
        SUCCESS("success"),
        FAILURE("failure");

        /**
         * The word written as the status in all three formats, e.g. FAILURE is written as
         * "failure".
         */
        private final String m_text;

        Status(String text) {
            m_text = text;
        }

        public String getText() {
            return m_text;
        }
    }

    private static final String TAG_RESPONSE = "response";
    private static final String TAG_MESSAGE = "message";
    private static final String ATTR_COMMAND = "command";
    private static final String ATTR_STATUS = "status";

    private final String m_command;
    private final Status m_status;
    private final Object m_content;
    private final int m_httpStatus;

    /**
     * Constructor for a successful command without content.
     *
     * @param command command
     */
    public OSPResponse(String command) {
        this(command, Status.SUCCESS, null, 200);
    }

    /**
     * Constructor for a successful command.
     *
     * @param command command
     * @param content content
     */
    public OSPResponse(String command, Object content) {
        this(command, Status.SUCCESS, content, 200);
    }

    /**
     * Constructor for a failed command.
     *
     * @param command   command
     * @param exception failure
     */
    public OSPResponse(String command, CoreRequestException exception) {
        // The HTTP status comes from the exception rather than 200, so an exception carrying 503
        // yields a FAILURE response with 503, and its message becomes structured message content.
        this(command, Status.FAILURE, newMessage(exception.getMessage()), exception.getHttpStatus());
    }

    /**
     * Constructor.
     *
     * @param command    command
     * @param status     outcome
     * @param content    content; may be <code>null</code>
     * @param httpStatus HTTP status
     */
    public OSPResponse(String command, Status status, Object content, int httpStatus) {
        m_command = command;
        m_status = status;
        m_content = content;
        m_httpStatus = httpStatus;
    }

    /**
     * Returns content holding a message.
     *
     * @param message message
     * @return content
     */
    public static Object newSuccessMessage(String message) {
        return newMessage(message);
    }

    /**
     * The returned object implements all three formats, so the response writers take their
     * structured branch for it instead of falling back to contentText.
     */
    private static Object newMessage(final String message) {
        return new HasToResponseTypes() {
            @Override
            public void toJson(JSONHandler handler) throws IOException {
                handler.startObject().name(TAG_MESSAGE).stringValue(message).endObject();
            }

            @Override
            public void toXml(XMLStreamWriter writer) throws XMLStreamException {
                writer.writeStartElement(TAG_MESSAGE);
                // A null message still produces an empty message element here, while the JSON
                // writer passes null on to stringValue and toText returns null.
                writer.writeCharacters(message == null ? "" : message);
                writer.writeEndElement();
            }

            @Override
            public String toText() {
                return message;
            }
        };
    }

    public String getCommand() {
        return m_command;
    }

    public Status getStatus() {
        return m_status;
    }

    public Object getContent() {
        return m_content;
    }

    @Override
    public int getHttpStatus() {
        return m_httpStatus;
    }

    @Override
    public void toJson(JSONHandler handler) throws IOException {
        handler.startObject();
        handler.name(ATTR_COMMAND).stringValue(m_command);
        handler.name(ATTR_STATUS).stringValue(m_status.getText());
        // Content that writes JSON is nested under "content", other non-null content becomes a
        // string under the same name, and null content leaves the member out.
        if (m_content instanceof HasToJson) {
            handler.name("content");
            ((HasToJson) m_content).toJson(handler);
        } else if (m_content != null) {
            handler.name("content").stringValue(contentText());
        }
        handler.endObject();
    }

    @Override
    public void toXml(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement(TAG_RESPONSE);
        writer.writeAttribute(ATTR_COMMAND, m_command);
        writer.writeAttribute(ATTR_STATUS, m_status.getText());
        // Content goes straight inside the response element as child elements or character data,
        // with no wrapping content element as in JSON.
        if (m_content instanceof HasToXmlStream) {
            ((HasToXmlStream) m_content).toXml(writer);
        } else if (m_content != null) {
            writer.writeCharacters(contentText());
        }
        writer.writeEndElement();
    }

    @Override
    public String toText() {
        // For example, command "reload" with FAILURE and message "x" gives "reload: failure" and
        // then "x" on a second line.
        StringBuilder text = new StringBuilder(m_command).append(": ").append(m_status.getText());
        if (m_content != null) {
            text.append('\n').append(contentText());
        }
        return text.toString();
    }

    private String contentText() {
        // Content without its own text form falls back to its toString result through
        // String.valueOf; callers only reach this for non-null content.
        return m_content instanceof HasToText ? ((HasToText) m_content).toText() : String.valueOf(m_content);
    }
}
