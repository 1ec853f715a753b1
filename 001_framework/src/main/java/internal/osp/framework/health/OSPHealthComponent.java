/*
 * Builds a tree of health nodes and writes it as JSON, XML or indented text. Each node holds an
 * identifier, a status, ordered descriptions, resolutions and named data values, plus its
 * sub-components. addHealthComponent raises a node's status to a worse child status at the moment
 * the child is added, while setStatus replaces the status outright. All three writers walk the
 * tree depth first: a node's own entries come before its children, which follow in the order they
 * were added.
 */
package internal.osp.framework.health;

import internal.atlaslite.jcce.json.JSONHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * The health of a component (system, tenant, service or part of one):
 * its status, descriptions of problems, suggested resolutions, structured
 * data and the health of its sub-components. The status of a component is
 * never better than the worst status of its sub-components.
 */
public class OSPHealthComponent {
    /**
     * Health status, from best to worst.
     */
    public enum Status {
        /**
         * Declaration order is the severity order that compareTo uses in addHealthComponent, so
         * reordering or inserting constants changes how a child's status raises its parent's.
         */
        PASSED,
        WARNING,
        FAILED,
        HALTED
    }

    private final String m_id;
    private Status m_status = Status.PASSED;
    private final List<String> m_descriptions = new ArrayList<>();
    private final List<String> m_resolutions = new ArrayList<>();
    /**
     * LinkedHashMap gives every writer insertion order; re-adding a name replaces its value but
     * keeps its first position.
     */
    private final Map<String, Object> m_structuredData = new LinkedHashMap<>();
    private final List<OSPHealthComponent> m_components = new ArrayList<>();

    /**
     * Constructor.
     *
     * @param id identifier (or name) of the component
     */
    public OSPHealthComponent(String id) {
        m_id = id;
    }

    public String getId() {
        return m_id;
    }

    public Status getStatus() {
        return m_status;
    }

    public void setStatus(Status status) {
        m_status = status;
    }

    public void addDescription(String description) {
        m_descriptions.add(description);
    }

    /**
     * Returns the live internal list, not a copy, as getResolutionList and getHealthComponents
     * also do; children added through getHealthComponents skip the status raise.
     */
    public List<String> getDescriptionList() {
        return m_descriptions;
    }

    public void addResolution(String resolution) {
        m_resolutions.add(resolution);
    }

    public List<String> getResolutionList() {
        return m_resolutions;
    }

    public void addStructuredDataItem(String name, String value) {
        m_structuredData.put(name, value);
    }

    public void addStructuredDataItem(String name, boolean value) {
        m_structuredData.put(name, Boolean.valueOf(value));
    }

    /**
     * A null Boolean is stored as null: JSON writes null, and the XML and text outputs write the
     * text null.
     */
    public void addStructuredDataItem(String name, Boolean value) {
        m_structuredData.put(name, value);
    }

    /**
     * Adds a sub-component; a worse status of it becomes this component's
     * status.
     *
     * @param component sub-component; ignored when <code>null</code>
     */
    public void addHealthComponent(OSPHealthComponent component) {
        if (component != null) {
            m_components.add(component);
            // The comparison happens once, at add time. With this node at WARNING, a FAILED child
            // makes it FAILED and a PASSED child leaves it at WARNING; a later change to the
            // child's status is not passed up.
            if (component.getStatus().compareTo(m_status) > 0) {
                m_status = component.getStatus();
            }
        }
    }

    public void addHealthComponents(Collection<? extends OSPHealthComponent> components) {
        for (OSPHealthComponent component : components) {
            addHealthComponent(component);
        }
    }

    public List<OSPHealthComponent> getHealthComponents() {
        return m_components;
    }

    /**
     * Writes the health as a JSON object.
     *
     * @param writer JSON output
     * @throws IOException if writing fails
     */
    public void toJson(JSONHandler writer) throws IOException {
        writer.startObject();
        writer.name("id").stringValue(m_id);
        writer.name("status").stringValue(m_status.name());
        writeJsonStrings(writer, "descriptions", m_descriptions);
        writeJsonStrings(writer, "resolutions", m_resolutions);
        // Empty data, descriptions, resolutions and component lists are left out rather than
        // written empty, so a missing key means none.
        if (!m_structuredData.isEmpty()) {
            writer.name("data").startObject();
            for (Map.Entry<String, Object> entry : m_structuredData.entrySet()) {
                writer.name(entry.getKey());
                // Only Booleans become JSON booleans; true added as a boolean gives "flag": true,
                // while the string "true" gives "flag": "true".
                if (entry.getValue() instanceof Boolean) {
                    writer.booleanValue((Boolean) entry.getValue());
                } else if (entry.getValue() == null) {
                    writer.nullValue();
                } else {
                    writer.stringValue(entry.getValue().toString());
                }
            }
            writer.endObject();
        }
        if (!m_components.isEmpty()) {
            writer.name("components").startArray();
            for (OSPHealthComponent component : m_components) {
                component.toJson(writer);
            }
            writer.endArray();
        }
        writer.endObject();
    }

    private static void writeJsonStrings(JSONHandler writer, String name, List<String> values) throws IOException {
        if (!values.isEmpty()) {
            writer.name(name).startArray();
            for (String value : values) {
                writer.stringValue(value);
            }
            writer.endArray();
        }
    }

    /**
     * Writes the health as an XML element <code>health</code>.
     *
     * @param writer XML output
     * @throws XMLStreamException if writing fails
     */
    public void toXml(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("health");
        writer.writeAttribute("id", String.valueOf(m_id));
        writer.writeAttribute("status", m_status.name());
        // Each description, resolution and data item becomes its own repeated element with no
        // wrapper, and a nested health element follows for each sub-component.
        for (String description : m_descriptions) {
            writer.writeStartElement("description");
            writer.writeCharacters(description);
            writer.writeEndElement();
        }
        for (String resolution : m_resolutions) {
            writer.writeStartElement("resolution");
            writer.writeCharacters(resolution);
            writer.writeEndElement();
        }
        for (Map.Entry<String, Object> entry : m_structuredData.entrySet()) {
            writer.writeStartElement("data");
            writer.writeAttribute("name", entry.getKey());
            writer.writeCharacters(String.valueOf(entry.getValue()));
            writer.writeEndElement();
        }
        for (OSPHealthComponent component : m_components) {
            component.toXml(writer);
        }
        writer.writeEndElement();
    }

    /**
     * Returns the health as indented text.
     *
     * @return text
     */
    public String toText() {
        StringBuilder text = new StringBuilder();
        appendText(text, 0);
        return text.toString();
    }

    private void appendText(StringBuilder text, int indent) {
        // Each level adds two spaces, so a child at level 1 prints "  db: FAILED" and its
        // descriptions print "    - text"; resolutions use "> " and data items use name=value.
        String pad = " ".repeat(indent * 2);
        text.append(pad).append(m_id).append(": ").append(m_status).append('\n');
        for (String description : m_descriptions) {
            text.append(pad).append("  - ").append(description).append('\n');
        }
        for (String resolution : m_resolutions) {
            text.append(pad).append("  > ").append(resolution).append('\n');
        }
        for (Map.Entry<String, Object> entry : m_structuredData.entrySet()) {
            text.append(pad).append("  ").append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        for (OSPHealthComponent component : m_components) {
            component.appendText(text, indent + 1);
        }
    }

    @Override
    public String toString() {
        return toText();
    }
}
