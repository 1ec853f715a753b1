package internal.osp.framework.monitoring.api;

import internal.atlaslite.jcce.net.MediaType;

/**
 * Formatting of monitoring output: one <code>name=value</code> item per
 * line, lines ending with a break in HTML output.
 */
public final class OSPMonitoringUtil {
    private OSPMonitoringUtil() {
    }

    /**
     * Returns the separator between a name and its value.
     *
     * @param outputType output type
     * @return separator
     */
    public static String getSeparator(MediaType outputType) {
        // The separator is the same for every output type; the parameter is not read.
        return "=";
    }

    /**
     * Returns the end of an output line.
     *
     * @param outputType output type
     * @return line end
     */
    public static String getLineEnd(MediaType outputType) {
        // A null output type counts as non-HTML and gets a plain newline.
        return outputType != null && outputType.getType() == MediaType.Type.HTML ? "<br/>\n" : "\n";
    }

    /**
     * Writes a failure status and its reason.
     *
     * @param buffer     output
     * @param reason     reason
     * @param outputType output type
     */
    public static void showFailure(StringBuilder buffer, String reason, MediaType outputType) {
        // This writes two lines, for example "[status]=failure" and "[reason]=unknownCommand". The
        // reason is not escaped for HTML.
        buffer.append("[status]").append(getSeparator(outputType)).append("failure").append(getLineEnd(outputType));
        buffer.append("[reason]").append(getSeparator(outputType)).append(reason).append(getLineEnd(outputType));
    }
}
