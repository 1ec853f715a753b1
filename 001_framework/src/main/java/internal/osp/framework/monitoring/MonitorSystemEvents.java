package internal.osp.framework.monitoring;

import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.statistics.events.MonitoredEvent;
import internal.osp.common.statistics.events.MonitoredEvents;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The system events of all components (a component being a service, or a
 * part of one, named by a component string), for monitoring and health
 * checks.
 */
public final class MonitorSystemEvents {
    /**
     * Eagerly created singleton; the private constructor makes this the only instance.
     */
    private static final MonitorSystemEvents INSTANCE = new MonitorSystemEvents();

    /**
     * Sorted by component name. The map is guarded by the instance lock, but events are added to a
     * component's MonitoredEvents after the lock is released.
     */
    private final Map<String, MonitoredEvents> m_events = new TreeMap<>();

    private MonitorSystemEvents() {
    }

    public static MonitorSystemEvents getInstance() {
        return INSTANCE;
    }

    /**
     * With create false this returns null for an unknown component and never adds an entry, so
     * lookups do not register components.
     */
    private synchronized MonitoredEvents eventsOf(String component, boolean create) {
        MonitoredEvents events = m_events.get(component);
        if (events == null && create) {
            events = new MonitoredEvents();
            m_events.put(component, events);
        }
        return events;
    }

    /**
     * Adds an event.
     *
     * @param component  component
     * @param level      level
     * @param type       event type
     * @param parameters descriptions and structured data
     */
    public void add(String component, MonitoredEvent.SystemEventLevel level, String type,
            MonitoredEventParameters parameters) {
        // With null parameters the event has neither descriptions nor structured data.
        eventsOf(component, true).add(new MonitoredEvent(type, level,
                parameters == null ? null : parameters.getDescriptions(),
                parameters == null ? null : parameters.getStructuredData()));
    }

    /**
     * Adds an event.
     *
     * @param component component
     * @param level     level
     * @param type      event type
     * @param comments  comments
     */
    public void add(String component, MonitoredEvent.SystemEventLevel level, String type,
            Collection<? extends String> comments) {
        eventsOf(component, true).add(new MonitoredEvent(type, level, comments, null));
    }

    /**
     * Adds an event with structured data.
     *
     * @param component      component
     * @param level          level
     * @param type           event type
     * @param structuredData structured data
     * @param comments       comments
     */
    public void add(String component, MonitoredEvent.SystemEventLevel level, String type,
            Map<String, String> structuredData, Collection<? extends String> comments) {
        eventsOf(component, true).add(new MonitoredEvent(type, level, comments, structuredData));
    }

    /**
     * Adds an event with a description followed by comments.
     *
     * @param component   component
     * @param level       level
     * @param type        event type
     * @param description description (the first comment)
     * @param comments    further comments
     */
    public void add(String component, MonitoredEvent.SystemEventLevel level, String type, String description,
            String... comments) {
        // The description comes first, then the comments in order; null entries are dropped. For
        // example, ("d", null, "c") gives ["d", "c"], and a null description with no comments
        // gives an empty list.
        List<String> all = new ArrayList<>();
        if (description != null) {
            all.add(description);
        }
        if (comments != null) {
            for (String comment : comments) {
                if (comment != null) {
                    all.add(comment);
                }
            }
        }
        add(component, level, type, all);
    }

    public void addInformation(String component, String type, Collection<? extends String> comments) {
        add(component, MonitoredEvent.SystemEventLevel.INFORMATION, type, comments);
    }

    public void addWarning(String component, String type, Collection<? extends String> comments) {
        add(component, MonitoredEvent.SystemEventLevel.WARNING, type, comments);
    }

    public void addWarning(String component, String type, String comment) {
        addWarning(component, type, Collections.singleton(comment));
    }

    public void addFunctionalLoss(String component, String type, Collection<? extends String> comments) {
        add(component, MonitoredEvent.SystemEventLevel.FUNCTIONAL_LOSS, type, comments);
    }

    /**
     * Records another occurrence of the last event of a type, if it is not
     * resolved.
     *
     * @param component component
     * @param type      event type
     * @return the event, or <code>null</code> if there was no unresolved
     *         event of the type
     */
    public MonitoredEvent incLastOccurrenceOfLastEventOfType(String component, String type) {
        // Does not create the component; an unknown component gives null.
        MonitoredEvents events = eventsOf(component, false);
        MonitoredEvent event = events == null ? null : events.getLastEventOfType(type);
        // A resolved event is not counted again; the null tells the caller no open event exists.
        if (event == null || event.isResolved()) {
            return null;
        }
        event.incOccurrence();
        return event;
    }

    /**
     * Resolves the last event of a type; an information event records the
     * resolution when there is no such event.
     *
     * @param component  component
     * @param type       event type
     * @param level      level of the event recording a resolution without
     *                   an event
     * @param resolution resolution comment; may be <code>null</code>
     */
    public void resolveLastEventOfType(String component, String type, MonitoredEvent.SystemEventLevel level,
            String resolution) {
        MonitoredEvents events = eventsOf(component, false);
        MonitoredEvent event = events == null ? null : events.getLastEventOfType(type);
        // With no event of the type and a null resolution, nothing is recorded.
        if (event != null) {
            event.resolve(resolution);
        } else if (resolution != null) {
            // No event to resolve, so the resolution is recorded as a new event at the given level
            // and immediately resolved.
            add(component, level, type, Collections.singleton(resolution));
            // The add above created the component's entry, so this lookup without creation finds
            // it.
            eventsOf(component, false).getLastEventOfType(type).resolve(null);
        }
    }

    public void removeAllEventsOfType(String component, String type) {
        MonitoredEvents events = eventsOf(component, false);
        if (events != null) {
            events.removeAllOfType(type);
        }
    }

    public boolean typeExists(String component, String type) {
        MonitoredEvents events = eventsOf(component, false);
        // True even when that last event is already resolved.
        return events != null && events.getLastEventOfType(type) != null;
    }

    /**
     * Removes the events of a component.
     *
     * @param component component
     */
    public synchronized void reset(String component) {
        // A later add for the component creates a new, empty entry.
        m_events.remove(component);
    }

    /**
     * Removes all events.
     */
    public synchronized void reset() {
        m_events.clear();
    }

    /**
     * Returns the events by component.
     *
     * @return component and its events
     */
    public synchronized Collection<Map.Entry<String, MonitoredEvents>> getEvents() {
        // The list is a snapshot of which components exist, but each entry holds the live
        // MonitoredEvents, so later events of a listed component are visible.
        return new ArrayList<>(new TreeMap<>(m_events).entrySet());
    }

    /**
     * Returns the events of a component.
     *
     * @param component component
     * @return events, or <code>null</code>
     */
    public MonitoredEvents getEvents(String component) {
        // Null when the component has no events; does not create an entry.
        return eventsOf(component, false);
    }

    /**
     * Logs the events of a component.
     *
     * @param component component
     * @param builder   log message
     * @param indent    indentation level
     */
    public void logEvents(String component, LogMessageBuilder builder, int indent) {
        MonitoredEvents events = eventsOf(component, false);
        // The label is written even for a component without events, giving an empty section.
        StringUtil.labelVerbose(builder, "System events of " + component, indent);
        if (events != null) {
            for (MonitoredEvent event : events.getEvents()) {
                StringUtil.toStringVerbose(builder, event.getType(), event.toString(), indent + 1);
            }
        }
    }
}
