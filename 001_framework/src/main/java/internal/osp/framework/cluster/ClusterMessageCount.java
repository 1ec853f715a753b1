/*
 * Keeps the sent and received totals of one message type, as given to the constructor. The two
 * counters are changed and read only under this object's lock. Package code bumps them, and toJson
 * and toXml write the type and both totals out.
 */
package internal.osp.framework.cluster;

import internal.atlaslite.jcce.json.JSONHandler;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Numbers of cluster messages of one type sent and received.
 */
public class ClusterMessageCount {
    private static final String TAG_MESSAGE = "message";
    private final int m_type;
    /**
     * Both counters start at zero and are longs, so they do not wrap at the int limit.
     */
    private long m_sent;
    private long m_received;

    /**
     * Constructor.
     *
     * @param type combined message type
     */
    public ClusterMessageCount(int type) {
        m_type = type;
    }

    public int getType() {
        return m_type;
    }

    public synchronized long getSent() {
        return m_sent;
    }

    public synchronized long getReceived() {
        return m_received;
    }

    /**
     * Package-private, so only code in this package can count. Synchronized because ++ is not
     * atomic.
     */
    synchronized void incSent() {
        m_sent++;
    }

    synchronized void incReceived() {
        m_received++;
    }

    public void toJson(JSONHandler json) throws IOException {
        json.startObject();
        // Each number goes to numberValue as its decimal string.
        json.name("type").numberValue(Integer.toString(m_type));
        json.name("sent").numberValue(Long.toString(getSent()));
        json.name("received").numberValue(Long.toString(getReceived()));
        json.endObject();
    }

    public void toXml(XMLStreamWriter xml) throws XMLStreamException {
        // Writes one element with no children, for example <message type="3" sent="2"
        // received="0"/>.
        xml.writeStartElement(TAG_MESSAGE);
        xml.writeAttribute("type", Integer.toString(m_type));
        xml.writeAttribute("sent", Long.toString(getSent()));
        xml.writeAttribute("received", Long.toString(getReceived()));
        xml.writeEndElement();
    }
}
