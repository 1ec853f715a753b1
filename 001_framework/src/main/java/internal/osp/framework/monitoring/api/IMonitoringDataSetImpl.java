package internal.osp.framework.monitoring.api;

import java.util.Map;

/**
 * Implementation of a monitoring data set: builds its schema and answers
 * the get, set and reset commands addressed to it.
 */
public interface IMonitoringDataSetImpl {
    /**
     * Builds the schema of the data set.
     *
     * @param dataStore supporting objects (by class name)
     * @return data set schema
     */
    MonitoringSchemaDataSet getDataSet(Map<String, Object> dataStore);

    /**
     * Writes the values of the data set.
     *
     * @param buffer     output
     * @param parameters request parameters
     * @param dataStore  supporting objects (by class name)
     * @param parsedPath parsed request path
     */
    void get(StringBuilder buffer, Map<String, Object> parameters, Map<String, Object> dataStore,
            MonitoringParsedPath parsedPath);

    /**
     * Sets the data point addressed by the path to the value of the
     * request.
     *
     * @param buffer     output
     * @param parameters request parameters
     * @param dataStore  supporting objects (by class name)
     * @param parsedPath parsed request path
     */
    void set(StringBuilder buffer, Map<String, Object> parameters, Map<String, Object> dataStore,
            MonitoringParsedPath parsedPath);

    /**
     * Resets the data set's statistics.
     *
     * @param buffer     output
     * @param parameters request parameters
     * @param dataStore  supporting objects (by class name)
     * @param parsedPath parsed request path
     */
    void reset(StringBuilder buffer, Map<String, Object> parameters, Map<String, Object> dataStore,
            MonitoringParsedPath parsedPath);
}
