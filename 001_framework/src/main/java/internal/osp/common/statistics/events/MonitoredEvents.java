package internal.osp.common.statistics.events;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * The system events of one component, oldest first. At most a maximum
 * number is kept; when more are added the oldest is retired (resolved
 * events first) and counted by level.
 */
public class MonitoredEvents {
    /**
     * Default maximum number of events kept.
     */
    public static final int DEFAULT_MAX_EVENTS = 50;

    private final int m_maxEvents;
    private final LinkedList<MonitoredEvent> m_events = new LinkedList<>();
    /**
     * One counter per level, indexed by ordinal. It is sized from the enum, so every level has a
     * slot.
     */
    private final long[] m_retired = new long[MonitoredEvent.SystemEventLevel.values().length];

    public MonitoredEvents() {
        this(DEFAULT_MAX_EVENTS);
    }

    /**
     * Constructor.
     *
     * @param maxEvents maximum number of events kept
     */
    public MonitoredEvents(int maxEvents) {
        m_maxEvents = maxEvents;
    }

    public int getMaxEvents() {
        return m_maxEvents;
    }

    /**
     * Adds an event, retiring the oldest (preferably resolved) one when
     * full.
     *
     * @param event event
     */
    public synchronized void add(MonitoredEvent event) {
        // maxEvents must be at least 1. With 0, the first add calls getFirst on an empty list and
        // throws NoSuchElementException.
        if (m_events.size() >= m_maxEvents) {
            MonitoredEvent retire = null;
            // The oldest resolved event is retired even when unresolved events are older. Only
            // when none is resolved is the oldest event retired.
            for (MonitoredEvent candidate : m_events) {
                if (candidate.isResolved()) {
                    retire = candidate;
                    break;
                }
            }
            if (retire == null) {
                retire = m_events.getFirst();
            }
            m_events.remove(retire);
            // Counted by the level of the retired event. A retired event cannot be brought back.
            m_retired[retire.getLevel().ordinal()]++;
        }
        m_events.add(event);
    }

    /**
     * Returns the last event of a type.
     *
     * @param type event type
     * @return event, or <code>null</code>
     */
    public synchronized MonitoredEvent getLastEventOfType(String type) {
        // Walks newest first, so the most recent event of the type is returned.
        for (Iterator<MonitoredEvent> it = m_events.descendingIterator(); it.hasNext(); ) {
            MonitoredEvent event = it.next();
            if (event.getType().equals(type)) {
                return event;
            }
        }
        return null;
    }

    /**
     * Removes all events of a type.
     *
     * @param type event type
     */
    public synchronized void removeAllOfType(String type) {
        // Events removed here are not counted as retired.
        m_events.removeIf(event -> event.getType().equals(type));
    }

    public synchronized Collection<MonitoredEvent> getEvents() {
        // A snapshot, so callers can iterate without the lock while events change.
        return new ArrayList<>(m_events);
    }

    public synchronized boolean isEmpty() {
        return m_events.isEmpty();
    }

    public synchronized long getMonitoredRetiredCount() {
        return m_retired[MonitoredEvent.SystemEventLevel.MONITORED.ordinal()];
    }

    public synchronized long getInformationRetiredCount() {
        return m_retired[MonitoredEvent.SystemEventLevel.INFORMATION.ordinal()];
    }

    public synchronized long getWarningRetiredCount() {
        return m_retired[MonitoredEvent.SystemEventLevel.WARNING.ordinal()];
    }

    public synchronized long getFunctionalLossRetiredCount() {
        return m_retired[MonitoredEvent.SystemEventLevel.FUNCTIONAL_LOSS.ordinal()];
    }
}
