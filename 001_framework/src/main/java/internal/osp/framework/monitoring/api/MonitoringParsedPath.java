package internal.osp.framework.monitoring.api;

import internal.atlaslite.jcce.net.MediaType;
import internal.osp.framework.OSPRequestContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The monitoring request of the current thread, resolved against a
 * monitoring schema: the path elements name data sets from the root down,
 * optionally ending with a data point; the parameters <code>cmd</code>
 * (get, set, reset, resetAll or show; get by default), <code>value</code>
 * (for set) and <code>format</code> (html or text) complete it.
 */
public class MonitoringParsedPath {
    /**
     * Parameter naming the command.
     */
    public static final String PARAM_COMMAND = "cmd";
    /**
     * Parameter holding the value to set.
     */
    public static final String PARAM_VALUE = "value";
    /**
     * Parameter naming the output format.
     */
    public static final String PARAM_FORMAT = "format";
    /**
     * Command showing the schema.
     */
    public static final String COMMAND_SHOW = "show";

    private final MonitoringSchemaDataSet m_root;
    /**
     * Always starts with the root, so the list is never empty.
     */
    private final List<MonitoringSchemaDataSet> m_dataSets = new ArrayList<>();
    private MonitoringSchemaDataPoint m_dataPoint;
    private String m_unresolved;
    private final String m_command;
    private final String m_value;
    private final MediaType m_outputType;

    /**
     * Constructor; resolves the current request's path against a schema.
     *
     * @param root root data set of the schema
     */
    public MonitoringParsedPath(MonitoringSchemaDataSet root) {
        m_root = root;
        m_dataSets.add(root);
        OSPRequestContext context = OSPRequestContext.getThreadLocal();
        // The first path element is the monitor handler's token; the data sets follow it.
        List<String> path = context == null || context.getPath().isEmpty() ? Collections.<String>emptyList()
                : context.getPath().subList(1, context.getPath().size());
        MonitoringSchemaDataSet current = root;
        for (String element : path) {
            // A data point must be the last element: anything after a data point, or after an
            // unknown element, ends parsing with the path unresolved.
            if (m_dataPoint != null || m_unresolved != null) {
                m_unresolved = element;
                break;
            }
            // The root's own name may lead the path and is skipped, ignoring case. For example,
            // with root "osp", both "osp/threads" and "threads" reach "threads". This applies only
            // before any child matched.
            if (element.equalsIgnoreCase(current.getName()) && current == root && m_dataSets.size() == 1) {
                continue;
            }
            // A child data set wins over a data point of the same name.
            MonitoringSchemaDataSet next = current.getDataSet(element);
            if (next != null) {
                m_dataSets.add(next);
                current = next;
            } else {
                m_dataPoint = current.getDataPoint(element);
                if (m_dataPoint == null) {
                    m_unresolved = element;
                }
            }
        }
        String command = context == null ? null : context.getParameter(PARAM_COMMAND, true);
        // A missing command defaults to get. Later checks compare "show" ignoring case but
        // "resetAll" exactly.
        m_command = command == null ? "get" : command;
        m_value = context == null ? null : context.getParameter(PARAM_VALUE);
        m_outputType = getMonitoringType();
    }

    /**
     * Returns the output type requested by the current request: HTML unless
     * the <code>format</code> parameter asks for text.
     *
     * @return output type
     */
    public static MediaType getMonitoringType() {
        OSPRequestContext context = OSPRequestContext.getThreadLocal();
        String format = context == null ? null : context.getParameter(PARAM_FORMAT, true);
        // Any format other than "text" (ignoring case), including none or no request context,
        // gives HTML.
        return "text".equalsIgnoreCase(format) ? MediaType.TEXT_PLAIN : MediaType.TEXT_HTML;
    }

    public MonitoringSchemaDataSet getRootDataSet() {
        return m_root;
    }

    /**
     * Returns the data sets named by the path, root first.
     *
     * @return data sets
     */
    public List<MonitoringSchemaDataSet> getDataSets() {
        return Collections.unmodifiableList(m_dataSets);
    }

    public MonitoringSchemaDataSet getLastDataSet() {
        // Safe on an empty path because the root is always the first element.
        return m_dataSets.get(m_dataSets.size() - 1);
    }

    /**
     * Returns the data set of the path with a name.
     *
     * @param name name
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
     * Returns the data set of the path following the one with a name.
     *
     * @param name name
     * @return data set, or <code>null</code>
     */
    public MonitoringSchemaDataSet getNextDataSet(String name) {
        // The last data set has no successor, so matching it returns null. Names compare ignoring
        // case, and the first match wins.
        for (int i = 0; i < m_dataSets.size() - 1; i++) {
            if (m_dataSets.get(i).getName().equalsIgnoreCase(name)) {
                return m_dataSets.get(i + 1);
            }
        }
        return null;
    }

    public MonitoringSchemaDataPoint getDataPoint() {
        return m_dataPoint;
    }

    public String getCommand() {
        return m_command;
    }

    public String getValueToBeSet() {
        return m_value;
    }

    public MediaType getOutputType() {
        return m_outputType;
    }

    /**
     * Returns what to show instead of running the command: the schema when
     * it is asked for, or a failure when the path does not resolve.
     *
     * @return text, or <code>null</code> when the command is to be run
     */
    public String getDisplayText() {
        StringBuilder text = new StringBuilder();
        // The order matters: an unresolved path fails even for show. A data set without an
        // implementation shows its schema for every command except an exact "resetAll", which is
        // left to be run.
        if (m_unresolved != null) {
            OSPMonitoringUtil.showFailure(text, "unknownPathElement " + m_unresolved, m_outputType);
        } else if (COMMAND_SHOW.equalsIgnoreCase(m_command)) {
            OSPMonitoring.showDataSets(text, m_outputType, getLastDataSet());
        } else if (getLastDataSet().getMonitoringDataSetImpl() == null && !"resetAll".equals(m_command)) {
            OSPMonitoring.showDataSets(text, m_outputType, getLastDataSet());
        } else {
            return null;
        }
        return text.toString();
    }
}
