package internal.osp.framework;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSP page to show to the user, with the request attributes to set for
 * it.
 */
public class PageToShow {
    /**
     * JSP page name (without the extension).
     */
    private final String m_jspPage;
    /**
     * Attributes for the page, in the order added.
     */
    private final Map<String, Object> m_attributes = new LinkedHashMap<>();

    /**
     * Constructor.
     *
     * @param jspPage JSP page name
     */
    public PageToShow(String jspPage) {
        m_jspPage = jspPage;
    }

    /**
     * Returns the JSP page name.
     *
     * @return JSP page name
     */
    public String getJspPage() {
        return m_jspPage;
    }

    /**
     * Adds (or replaces) an attribute for the page.
     *
     * @param name  attribute name
     * @param value attribute value
     */
    public void addAttribute(String name, Object value) {
        m_attributes.put(name, value);
    }

    /**
     * Removes an attribute.
     *
     * @param name attribute name
     * @return removed value, or <code>null</code>
     */
    public Object removeAttribute(String name) {
        return m_attributes.remove(name);
    }

    /**
     * Returns an attribute.
     *
     * @param name attribute name
     * @return value, or <code>null</code>
     */
    public Object getAttribute(String name) {
        return m_attributes.get(name);
    }

    /**
     * Returns the attributes for the page.
     *
     * @return attributes, in the order added
     */
    public Map<String, Object> getAttributes() {
        return m_attributes;
    }

    @Override
    public String toString() {
        return "PageToShow[" + m_jspPage + ", " + m_attributes.keySet() + "]";
    }
}
