package internal.osp.common.net;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Helpers for request parameter values.
 */
public final class RequestParamUtil {
    private RequestParamUtil() {
    }

    /**
     * Splits a parameter value in the legacy delimited form (values separated
     * by a delimiter, each possibly surrounded by white space); empty values
     * are left out.
     *
     * @param value     parameter value; may be <code>null</code>
     * @param delimiter delimiter
     * @return values, in order
     */
    public static Collection<String> parseLegacyDelimitedValue(String value, char delimiter) {
        Collection<String> result = new ArrayList<>();
        if (value != null) {
            int start = 0;
            // Using <= gives one more pass after the last delimiter, so the text after it is read.
            // With ';' as delimiter, "a;;b;" gives [a, b] and "" gives [].
            while (start <= value.length()) {
                int end = value.indexOf(delimiter, start);
                if (end < 0) {
                    end = value.length();
                }
                String item = value.substring(start, end).trim();
                if (!item.isEmpty()) {
                    result.add(item);
                }
                // Skips the delimiter. After the last item this passes the length and ends the
                // loop.
                start = end + 1;
            }
        }
        return result;
    }
}
