package internal.osp.common.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Formats request URIs for logging, with the values of registered query
 * items formatted by their formatters (for example masked).
 */
public class HttpRequestLogger implements HasUriLogString {
    /**
     * Formats the value of a query item for logging.
     */
    public interface QueryItemFormatter {
        /**
         * Returns the value to log.
         *
         * @param name  item name
         * @param value item value
         * @return value to log
         */
        String format(String name, String value);
    }

    /**
     * Formatter hiding a sensitive value (only its length shows).
     */
    public static final QueryItemFormatter SENSITIVE_QUERY_ITEM_FORMATTER =
            (name, value) -> value == null ? null : "*****(" + value.length() + ')';

    /**
     * Creates request loggers and holds the query item formatters they use.
     */
    public static class Factory {
        /**
         * A concurrent map, because items may be registered while existing loggers are formatting.
         */
        private final Map<String, QueryItemFormatter> m_formatters = new ConcurrentHashMap<>();

        /**
         * Registers the formatter of a query item.
         *
         * @param name      item name
         * @param formatter formatter
         */
        public void registerQueryItemFormatter(String name, QueryItemFormatter formatter) {
            m_formatters.put(name, formatter);
        }

        /**
         * Creates a logger using the registered formatters.
         *
         * @return logger
         */
        public HttpRequestLogger newInstance() {
            // The map is shared, not copied, so formatters registered later also apply to loggers
            // already created.
            return new HttpRequestLogger(m_formatters);
        }
    }

    private final Map<String, QueryItemFormatter> m_formatters;

    private HttpRequestLogger(Map<String, QueryItemFormatter> formatters) {
        m_formatters = formatters;
    }

    @Override
    public String uriToLogString(String fullUri) {
        int query = fullUri.indexOf('?');
        if (query < 0) {
            return fullUri;
        }
        // The fragment is searched only after the '?'. It is kept out of the query string and
        // appended unchanged.
        int fragment = fullUri.indexOf('#', query);
        String queryString = fragment < 0 ? fullUri.substring(query + 1) : fullUri.substring(query + 1, fragment);
        StringBuilder result = new StringBuilder(fullUri.substring(0, query + 1));
        boolean first = true;
        // split drops trailing empty items, so "a=1&" is logged as "a=1".
        for (String item : queryString.split("&")) {
            if (!first) {
                result.append('&');
            }
            first = false;
            int eq = item.indexOf('=');
            String name = eq < 0 ? item : item.substring(0, eq);
            QueryItemFormatter formatter = m_formatters.get(name);
            // An item without '=' is logged as is even when its name is registered. So is an item
            // with no formatter.
            if (formatter == null || eq < 0) {
                result.append(item);
            } else {
                // For example, "token=abcd" with SENSITIVE_QUERY_ITEM_FORMATTER gives
                // "token=*****(4)".
                result.append(name).append('=').append(formatter.format(name, item.substring(eq + 1)));
            }
        }
        if (fragment >= 0) {
            result.append(fullUri.substring(fragment));
        }
        return result.toString();
    }
}
