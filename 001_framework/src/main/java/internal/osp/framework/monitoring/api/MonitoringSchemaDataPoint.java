package internal.osp.framework.monitoring.api;

/**
 * A data point of a monitoring data set: a name, help text, and whether it
 * can be set.
 */
public class MonitoringSchemaDataPoint {
    /**
     * All fields are final; a data point does not change after construction.
     */
    private final String m_name;
    private final String m_help;
    private final boolean m_settable;
    private final boolean m_resettable;
    private final boolean m_multiValued;

    public MonitoringSchemaDataPoint(String name) {
        // Defaults: no help, not settable, not resettable, not multi-valued.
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
        // Not resettable and not multi-valued.
        this(name, help, settable, false, false);
    }

    /**
     * Constructor.
     *
     * @param name        name
     * @param help        help text
     * @param settable    whether the value can be set
     * @param resettable  whether the value can be reset
     * @param multiValued whether the data point has a numbered list of
     *                    values
     */
    public MonitoringSchemaDataPoint(String name, String help, boolean settable, boolean resettable,
            boolean multiValued) {
        m_name = name;
        m_help = help;
        m_settable = settable;
        m_resettable = resettable;
        m_multiValued = multiValued;
    }

    public String getName() {
        // Data sets look up data points by this name ignoring case, so of two names differing only
        // in case, only the first added can be reached.
        return m_name;
    }

    public String getHelp() {
        return m_help;
    }

    public boolean isSettable() {
        return m_settable;
    }

    public boolean isResettable() {
        return m_resettable;
    }

    public boolean isMultiValued() {
        return m_multiValued;
    }
}
