package internal.osp.servlet.http;

/**
 * A cookie sent by the client. A request's Cookie header carries only names and values, so that
 * is all this holds; the adapters copy them from the container's cookies.
 */
public class Cookie {

    /**
     * The fields are final and there are no setters. The copy keeps the values from wrap time and
     * never writes back to the container's cookie.
     */
    private final String m_name;
    private final String m_value;

    public Cookie(String name, String value) {
        m_name = name;
        m_value = value;
    }

    public String getName() {
        return m_name;
    }

    public String getValue() {
        return m_value;
    }

    /**
     * Copies an array of the container's cookies; null stays null, as the request gives null when
     * no cookie was sent.
     */
    public static Cookie[] wrap(javax.servlet.http.Cookie[] cookies) {
        if (cookies == null) return null;
        // The result has the same length and order as the container's array. An empty array gives
        // an empty array, not null.
        Cookie[] result = new Cookie[cookies.length];
        for (int i = 0; i < cookies.length; i++) {
            result[i] = new Cookie(cookies[i].getName(), cookies[i].getValue());
        }
        return result;
    }

    public static Cookie[] wrap(jakarta.servlet.http.Cookie[] cookies) {
        if (cookies == null) return null;
        Cookie[] result = new Cookie[cookies.length];
        for (int i = 0; i < cookies.length; i++) {
            result[i] = new Cookie(cookies[i].getName(), cookies[i].getValue());
        }
        return result;
    }

}
