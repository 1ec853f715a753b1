package internal.osp.common.statistics.events;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A system event of a component: its type, level, comments and structured
 * data, when it was created, how often it occurred and whether it has been
 * resolved.
 */
public class MonitoredEvent {
    /**
     * Level of a system event, least severe first.
     */
    public enum SystemEventLevel {
        /**
         * Declaration order is the severity order. MonitoredEvents indexes its retired counts by
         * ordinal, so reordering or inserting levels changes which counter each level uses.
         */
        MONITORED("Monitored"),
        INFORMATION("Information"),
        WARNING("Warning"),
        FUNCTIONAL_LOSS("Functional Loss");

        private final String m_displayName;

        SystemEventLevel(String displayName) {
            m_displayName = displayName;
        }

        public String getDisplayName() {
            return m_displayName;
        }
    }

    private final String m_type;
    private final SystemEventLevel m_level;
    private final long m_creationTime;
    /**
     * Comments may grow after construction through resolve, so access is under this object's lock.
     */
    private final List<String> m_comments = new ArrayList<>();
    private final Map<String, String> m_structuredData = new LinkedHashMap<>();
    /**
     * Starts at one because construction counts as the first occurrence.
     */
    private long m_occurrenceCount = 1;
    private long m_lastOccurrenceTime;
    private boolean m_resolved;

    /**
     * Constructor; the event occurs once, now.
     *
     * @param type           event type
     * @param level          level
     * @param comments       comments; may be <code>null</code>
     * @param structuredData structured data; may be <code>null</code>
     */
    public MonitoredEvent(String type, SystemEventLevel level, Collection<? extends String> comments,
            Map<String, String> structuredData) {
        m_type = type;
        m_level = level;
        m_creationTime = System.currentTimeMillis();
        m_lastOccurrenceTime = m_creationTime;
        // The inputs are copied, so later changes to the caller's collection or map do not affect
        // the event.
        if (comments != null) {
            m_comments.addAll(comments);
        }
        if (structuredData != null) {
            m_structuredData.putAll(structuredData);
        }
    }

    public String getType() {
        return m_type;
    }

    public SystemEventLevel getLevel() {
        return m_level;
    }

    public String getLevelDisplayName() {
        return m_level.getDisplayName();
    }

    public long getCreationTime() {
        return m_creationTime;
    }

    public synchronized long getOccurrenceCount() {
        return m_occurrenceCount;
    }

    /**
     * Returns when the event last occurred (for a resolved event, when it
     * was resolved).
     *
     * @return time in milliseconds
     */
    public synchronized long getLastOccurrenceTime() {
        return m_lastOccurrenceTime;
    }

    public synchronized boolean isResolved() {
        return m_resolved;
    }

    public synchronized Collection<String> getComments() {
        // A copy is taken under the lock, so callers can iterate while resolve adds comments.
        return Collections.unmodifiableList(new ArrayList<>(m_comments));
    }

    /**
     * Not synchronized, because the map is filled only in the constructor.
     */
    public Map<String, String> getStructuredData() {
        return Collections.unmodifiableMap(m_structuredData);
    }

    /**
     * Records another occurrence.
     */
    public synchronized void incOccurrence() {
        // The resolved flag is left alone: a resolved event that occurs again stays resolved.
        m_occurrenceCount++;
        m_lastOccurrenceTime = System.currentTimeMillis();
    }

    /**
     * Marks the event resolved.
     *
     * @param resolution comment describing the resolution; may be
     *                   <code>null</code>
     */
    public synchronized void resolve(String resolution) {
        m_resolved = true;
        // The last occurrence time then records the moment of resolution.
        m_lastOccurrenceTime = System.currentTimeMillis();
        if (resolution != null) {
            m_comments.add(resolution);
        }
    }

    @Override
    public String toString() {
        return m_type + " (" + getLevelDisplayName() + ", " + m_occurrenceCount + "x"
                + (m_resolved ? ", resolved" : "") + ')';
    }
}
