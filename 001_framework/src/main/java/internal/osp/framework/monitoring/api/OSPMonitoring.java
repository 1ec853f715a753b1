package internal.osp.framework.monitoring.api;

import internal.atlaslite.jcce.net.MediaType;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs monitoring requests: reads the parameters, writes the output's
 * framing and dispatches the command to the addressed data set.
 */
public final class OSPMonitoring {
    private OSPMonitoring() {
    }

    /**
     * Returns the parameters of a monitoring request.
     *
     * @param request  request
     * @param response response
     * @return parameters
     */
    public static Map<String, String[]> handleParameters(HttpServletRequest request, HttpServletResponse response) {
        // The servlet API makes the request's own parameter map unmodifiable, so this copy is what
        // later steps may change. A LinkedHashMap keeps the order in which the request map lists
        // the parameters.
        return new LinkedHashMap<>(request.getParameterMap());
    }

    /**
     * Writes what precedes the command's output (the HTML page start).
     *
     * @param request    request
     * @param response   response
     * @param parameters request parameters
     * @param outputType output type
     * @param buffer     output
     */
    public static void handlePreCommand(HttpServletRequest request, HttpServletResponse response,
            Map<String, String[]> parameters, MediaType outputType, StringBuilder buffer) {
        if (outputType.getType() == MediaType.Type.HTML) {
            buffer.append("<html><head><title>Monitoring</title></head><body>\n");
        }
    }

    /**
     * Writes what follows the command's output (the HTML page end).
     *
     * @param request    request
     * @param response   response
     * @param parameters request parameters
     * @param outputType output type
     * @param buffer     output
     */
    public static void handlePostCommand(HttpServletRequest request, HttpServletResponse response,
            Map<String, String[]> parameters, MediaType outputType, StringBuilder buffer) {
        if (outputType.getType() == MediaType.Type.HTML) {
            buffer.append("</body></html>\n");
        }
    }

    /**
     * Runs the command of a parsed monitoring request.
     *
     * @param buffer     output
     * @param parameters request parameters
     * @param outputType output type
     * @param dataStore  supporting objects (by class name)
     * @param parsedPath parsed request
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void handle(StringBuilder buffer, Map<String, String[]> parameters, MediaType outputType,
            Map<String, Object> dataStore, MonitoringParsedPath parsedPath) {
        // Display text, when the parsed path has any, is the whole answer, and no command runs.
        String displayText = parsedPath.getDisplayText();
        if (displayText != null) {
            buffer.append(displayText);
            return;
        }
        // This casts the same map, it does not copy it, so anything the implementations put in
        // params shows up in the caller's parameter map.
        Map<String, Object> params = (Map) parameters;
        String command = parsedPath.getCommand();
        if ("resetAll".equals(command)) {
            // This resets the whole subtree below the last data set, not just that set.
            resetAll(buffer, params, dataStore, parsedPath, parsedPath.getLastDataSet());
            return;
        }
        // Precondition: the addressed data set has an implementation. resetAll instead skips sets
        // without one.
        IMonitoringDataSetImpl impl = parsedPath.getLastDataSet().getMonitoringDataSetImpl();
        if ("get".equals(command)) {
            impl.get(buffer, params, dataStore, parsedPath);
        } else if ("set".equals(command)) {
            impl.set(buffer, params, dataStore, parsedPath);
        } else if ("reset".equals(command)) {
            impl.reset(buffer, params, dataStore, parsedPath);
        } else {
            // An unknown command is written as a failure status in the output, not thrown.
            OSPMonitoringUtil.showFailure(buffer, "unknownCommand", outputType);
        }
    }

    /**
     * Depth first, parent before children. A set that is not resettable or has no implementation
     * is skipped, but its children are still visited.
     */
    private static void resetAll(StringBuilder buffer, Map<String, Object> parameters, Map<String, Object> dataStore,
            MonitoringParsedPath parsedPath, MonitoringSchemaDataSet dataSet) {
        if (dataSet.isResettable() && dataSet.getMonitoringDataSetImpl() != null) {
            dataSet.getMonitoringDataSetImpl().reset(buffer, parameters, dataStore, parsedPath);
        }
        for (MonitoringSchemaDataSet child : dataSet.getDataSets()) {
            resetAll(buffer, parameters, dataStore, parsedPath, child);
        }
    }

    /**
     * Writes the schema of a data set: its data sets and data points with
     * their help, indented by depth.
     *
     * @param buffer     output
     * @param outputType output type
     * @param dataSet    data set
     */
    public static void showDataSets(StringBuilder buffer, MediaType outputType, MonitoringSchemaDataSet dataSet) {
        showDataSet(buffer, outputType, dataSet, "");
    }

    /**
     * Names are full paths. For example, root "a" with child "b" holding settable point "x" writes
     * "a", "a/b" and "a/b/x (settable)".
     */
    private static void showDataSet(StringBuilder buffer, MediaType outputType, MonitoringSchemaDataSet dataSet,
            String prefix) {
        String name = prefix + dataSet.getName();
        // Names and help are escaped only for HTML output; other output gets them verbatim.
        boolean html = outputType.getType() == MediaType.Type.HTML;
        buffer.append("[dataSet]").append(OSPMonitoringUtil.getSeparator(outputType))
                .append(html ? escape(name) : name);
        if (dataSet.getHelp() != null) {
            buffer.append(" - ").append(html ? escape(dataSet.getHelp()) : dataSet.getHelp());
        }
        buffer.append(OSPMonitoringUtil.getLineEnd(outputType));
        for (MonitoringSchemaDataPoint dataPoint : dataSet.getDataPoints()) {
            String pointName = name + '/' + dataPoint.getName() + (dataPoint.isSettable() ? " (settable)" : "");
            buffer.append("[dataPoint]").append(OSPMonitoringUtil.getSeparator(outputType))
                    .append(html ? escape(pointName) : pointName);
            if (dataPoint.getHelp() != null) {
                buffer.append(" - ").append(html ? escape(dataPoint.getHelp()) : dataPoint.getHelp());
            }
            buffer.append(OSPMonitoringUtil.getLineEnd(outputType));
        }
        for (MonitoringSchemaDataSet child : dataSet.getDataSets()) {
            showDataSet(buffer, outputType, child, name + '/');
        }
    }

    /**
     * "&" is replaced first so the entities added for "<" and ">" are not escaped again. Quotes
     * are left as they are, so this suits element text only, not attribute values.
     */
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
