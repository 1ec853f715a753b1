package internal.osp.framework.monitoring.api;

/**
 * A data point of a monitoring data set: a name, help text, and whether it
 * can be set.
 */
public class MonitoringSchemaDataPoint {
    private final String m_name;
    private final String m_help;
    private final boolean m_settable;

    public MonitoringSchemaDataPoint(String name) {
        this(name, null, false);
    }

    public MonitoringSchemaDataPoint(String name, String help) {
        this(name, help, false);
    }

    /**
     * Constructor.
     *
     * @param name     name
     * @param help     help text
     * @param settable whether the value can be set
     */
    public MonitoringSchemaDataPoint(String name, String help, boolean settable) {
        m_name = name;
        m_help = help;
        m_settable = settable;
    }

    public String getName() {
        return m_name;
    }

    public String getHelp() {
        return m_help;
    }

    public boolean isSettable() {
        return m_settable;
    }
}
