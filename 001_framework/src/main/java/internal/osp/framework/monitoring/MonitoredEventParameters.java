package internal.osp.framework.monitoring;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Descriptions and structured data of a system event being reported.
 */
public class MonitoredEventParameters {
    private final List<String> m_descriptions = new ArrayList<>();
    /**
     * Keeps insertion order. Adding a name again replaces its value but keeps its original
     * position.
     */
    private final Map<String, String> m_structuredData = new LinkedHashMap<>();

    public MonitoredEventParameters addDescription(String description) {
        // Null descriptions are kept as they are.
        m_descriptions.add(description);
        return this;
    }

    public MonitoredEventParameters addStructuredDataItem(String name, String value) {
        m_structuredData.put(name, value);
        return this;
    }

    /**
     * Adds a structured data item whose value is given by an object: its
     * text, or for a throwable its class and message.
     *
     * @param name  item name
     * @param value item value
     * @return this
     */
    public MonitoredEventParameters addStructuredDataItem(String name, Object value) {
        if (value instanceof Throwable) {
            Throwable t = (Throwable) value;
            return addStructuredDataItem(name,
                    t.getMessage() == null ? t.getClass().getName() : t.getClass().getName() + ": " + t.getMessage());
        }
        // Null stays null rather than becoming the text "null".
        return addStructuredDataItem(name, value == null ? null : String.valueOf(value));
    }

    public Collection<String> getDescriptions() {
        // Returns the live list, not a copy.
        return m_descriptions;
    }

    public Map<String, String> getStructuredData() {
        return m_structuredData;
    }
}
