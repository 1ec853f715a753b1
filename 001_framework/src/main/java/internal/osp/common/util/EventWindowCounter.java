package internal.osp.common.util;

import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.ArrayDeque;
import java.util.Deque;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Counts events within a sliding time window and reports when a threshold
 * count is reached within the window (for example, repeated failures of an
 * authentication contract).
 */
public class EventWindowCounter {
    private static final String TAG = "Ewc";
    private static final String TAG_CONCISE = "ewc";
    private static final String ATTR_ID = "id";
    private static final String ATTR_WINDOW = "w";
    private static final String ATTR_THRESHOLD = "t";
    private static final String ATTR_EVENTS = "e";

    private final String m_id;
    private final long m_window;
    private final int m_threshold;
    /**
     * Timestamps in milliseconds, oldest first. markEvent only appends the current time and only
     * drops from the front, so the order holds as long as the clock does not go back.
     */
    private final Deque<Long> m_events = new ArrayDeque<>();

    /**
     * Constructor.
     *
     * @param id        identifier of what is counted
     * @param window    window length in milliseconds
     * @param threshold number of events within the window that crosses the
     *                  threshold
     */
    public EventWindowCounter(String id, long window, int threshold) {
        m_id = id;
        m_window = window;
        m_threshold = threshold;
    }

    /**
     * Constructor from the element written by {@link #toXML(Element)} (or
     * its concise form).
     *
     * @param element element
     */
    public EventWindowCounter(Element element) {
        m_id = element.getAttribute(ATTR_ID);
        // A missing window or threshold attribute reads as an empty string, which fails here with
        // NumberFormatException.
        m_window = Long.parseLong(element.getAttribute(ATTR_WINDOW));
        m_threshold = Integer.parseInt(element.getAttribute(ATTR_THRESHOLD));
        String events = element.getAttribute(ATTR_EVENTS);
        // An empty list means no events. Without this check, split would yield one empty string
        // and Long.valueOf would throw.
        if (!events.isEmpty()) {
            for (String event : events.split(",")) {
                m_events.addLast(Long.valueOf(event));
            }
        }
    }

    /**
     * Reads the counter in concise form from a parent element.
     *
     * @param parent parent element
     * @return counter, or <code>null</code> when the parent holds none
     */
    public static EventWindowCounter fromXmlConcise(Element parent) {
        // Only an unqualified "ewc" child is found; the "Ewc" element that toXML writes is not
        // read here.
        Element element = XMLUtil.getChildElementNS(parent, Namespace.NULL, TAG_CONCISE);
        return element == null ? null : new EventWindowCounter(element);
    }

    public String getId() {
        return m_id;
    }

    public long getWindow() {
        return m_window;
    }

    /**
     * Records an event now.
     *
     * @return <code>null</code> while below the threshold; when the
     * threshold is reached, {time span of the counted events in
     * milliseconds, number of events}
     */
    public synchronized long[] markEvent() {
        long now = System.currentTimeMillis();
        m_events.addLast(now);
        // An event exactly one window old is kept. With a window of 60000 and now at 100000, an
        // event at 40000 stays and one at 39999 is dropped.
        while (!m_events.isEmpty() && m_events.peekFirst() < now - m_window) {
            m_events.removeFirst();
        }
        // The new event counts towards the threshold, so a threshold of 1 reports on every call.
        // The events are not cleared on reaching the threshold, so each further event within the
        // window reports again.
        if (m_events.size() >= m_threshold) {
            // Events at 10000, 25000 and 30000 with now at 30000 give {20000, 3}.
            return new long[] {now - m_events.peekFirst(), m_events.size()};
        }
        return null;
    }

    /**
     * Returns whether the last event happened within a period.
     *
     * @param period period in milliseconds
     * @return <code>true</code> if there is such an event
     */
    public synchronized boolean isStillTracking(long period) {
        // Only the newest event is compared; an empty counter is never tracking.
        return !m_events.isEmpty() && m_events.peekLast() >= System.currentTimeMillis() - period;
    }

    /**
     * Appends the counter as an <code>Ewc</code> child element.
     *
     * @param parent parent element
     */
    public void toXML(Element parent) {
        write(parent, TAG);
    }

    /**
     * Appends the counter in concise form.
     *
     * @param parent parent element
     */
    public void toXmlConcise(Element parent) {
        write(parent, TAG_CONCISE);
    }

    /**
     * Synchronized like markEvent, so the events cannot change while they are joined.
     */
    private synchronized void write(Element parent, String tag) {
        Document document = parent.getOwnerDocument();
        Element element = document.createElementNS(null, tag);
        element.setAttribute(ATTR_ID, m_id);
        element.setAttribute(ATTR_WINDOW, Long.toString(m_window));
        element.setAttribute(ATTR_THRESHOLD, Integer.toString(m_threshold));
        StringBuilder events = new StringBuilder();
        for (Long event : m_events) {
            if (events.length() > 0) {
                events.append(',');
            }
            events.append(event);
        }
        element.setAttribute(ATTR_EVENTS, events.toString());
        parent.appendChild(element);
    }
}
