package internal.osp.framework.monitoring.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A monitoring data set: a named node of the monitoring schema holding data
 * points and child data sets, and the implementation answering commands
 * addressed to it.
 */
public class MonitoringSchemaDataSet {
    private final String m_name;
    private final String m_help;
    private final boolean m_resettable;
    /**
     * Kept in order of addition. Lookups return the first name match ignoring case, so a later
     * child with an equal name cannot be reached by path.
     */
    private final List<MonitoringSchemaDataSet> m_dataSets = new ArrayList<>();
    private final List<MonitoringSchemaDataPoint> m_dataPoints = new ArrayList<>();
    /**
     * The only field settable after construction. Null means no implementation;
     * MonitoringParsedPath then shows the schema instead of running any command except resetAll.
     */
    private IMonitoringDataSetImpl m_impl;

    public MonitoringSchemaDataSet(String name) {
        this(name, null, false);
    }

    public MonitoringSchemaDataSet(String name, String help) {
        this(name, help, false);
    }

    /**
     * Constructor.
     *
     * @param name       name
     * @param help       help text
     * @param resettable whether the data set can be reset
     */
    public MonitoringSchemaDataSet(String name, String help, boolean resettable) {
        m_name = name;
        m_help = help;
        m_resettable = resettable;
    }

    public String getName() {
        return m_name;
    }

    public String getHelp() {
        return m_help;
    }

    public boolean isResettable() {
        return m_resettable;
    }

    public void addDataSet(MonitoringSchemaDataSet dataSet) {
        // Null data sets are skipped, so addDataSets accepts collections holding nulls.
        if (dataSet != null) {
            m_dataSets.add(dataSet);
        }
    }

    public void addDataSets(Collection<? extends MonitoringSchemaDataSet> dataSets) {
        if (dataSets != null) {
            for (MonitoringSchemaDataSet dataSet : dataSets) {
                addDataSet(dataSet);
            }
        }
    }

    public void addDataPoint(MonitoringSchemaDataPoint dataPoint) {
        m_dataPoints.add(dataPoint);
    }

    public List<MonitoringSchemaDataSet> getDataSets() {
        // Read-only view; later additions show through it.
        return Collections.unmodifiableList(m_dataSets);
    }

    public List<MonitoringSchemaDataPoint> getDataPoints() {
        return Collections.unmodifiableList(m_dataPoints);
    }

    /**
     * Returns a child data set.
     *
     * @param name name (compared ignoring case)
     * @return data set, or <code>null</code>
     */
    public MonitoringSchemaDataSet getDataSet(String name) {
        for (MonitoringSchemaDataSet dataSet : m_dataSets) {
            if (dataSet.getName().equalsIgnoreCase(name)) {
                return dataSet;
            }
        }
        return null;
    }

    /**
     * Returns a data point.
     *
     * @param name name (compared ignoring case)
     * @return data point, or <code>null</code>
     */
    public MonitoringSchemaDataPoint getDataPoint(String name) {
        for (MonitoringSchemaDataPoint dataPoint : m_dataPoints) {
            if (dataPoint.getName().equalsIgnoreCase(name)) {
                return dataPoint;
            }
        }
        return null;
    }

    public IMonitoringDataSetImpl getMonitoringDataSetImpl() {
        return m_impl;
    }

    public void setMonitoringDataSetImpl(IMonitoringDataSetImpl impl) {
        m_impl = impl;
    }

    @Override
    public String toString() {
        // Just the name, so data sets print by name in lists and log output.
        return m_name;
    }
}
